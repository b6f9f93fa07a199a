package unnamed;

import android.net.Uri;

import de.fendador.knowledgebasebuilder.android.JSInterface;
import de.fendador.knowledgebasebuilder.android.UriCallbackOpenHandler;

/**
 * Opens a knowledge base file the app was opened with, after asking about unsaved changes.
 */
public final class OpenDatabaseRunnable implements Runnable {
    public final JSInterface jsInterface;
    public final Uri uri;

    public OpenDatabaseRunnable(JSInterface jsInterface, Uri uri, byte task) {
        this.jsInterface = jsInterface;
        this.uri = uri;
    }

    @Override
    public final void run() {
        jsInterface.confirmUnsaved(new UriCallbackOpenHandler(jsInterface, uri));
    }
}
