/*
 * Dialog button listener that passes false to the JSInterface.ResultCallback it was built with,
 * whichever button fired; it keeps no other state and does nothing else.
 */
package de.fendador.knowledgebasebuilder.android;

import android.content.DialogInterface;

public final class CallbackProceedListener implements DialogInterface.OnClickListener {

    public final JSInterface.ResultCallback callback;

    public CallbackProceedListener(JSInterface.ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Reports false to the callback for any button index.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        callback.onResult(false);
    }
}
