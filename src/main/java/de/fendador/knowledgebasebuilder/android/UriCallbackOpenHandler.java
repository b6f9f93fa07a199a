package de.fendador.knowledgebasebuilder.android;

import android.net.Uri;

/**
 * Opens the knowledge base at uri only when the preceding step reports false.
 */
public final class UriCallbackOpenHandler implements JSInterface.ResultCallback {

    public final JSInterface owner;
    public final Uri uri;

    public UriCallbackOpenHandler(JSInterface owner, Uri uri) {
        this.owner = owner;
        this.uri = uri;
    }

    @Override
    public final void onResult(boolean result) {
        if (!result) {
            this.owner.loadDatabaseFromUri(this.uri, true, false);
        }
    }
}
