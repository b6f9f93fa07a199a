package de.fendador.knowledgebasebuilder.android;

import android.net.Uri;

/**
 * Shows the open dialog only when the preceding step reports false.
 */
public final class UriCallbackOpenHandler implements JSInterface.ResultCallback {

    public final JSInterface owner;

    public UriCallbackOpenHandler(JSInterface owner, Uri uri) {
        this.owner = owner;
    }

    @Override
    public final void onResult(boolean result) {
        if (!result) {
            this.owner.showOpenDialog();
        }
    }
}
