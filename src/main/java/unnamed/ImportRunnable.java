package unnamed;

import android.net.Uri;

import de.fendador.knowledgebasebuilder.android.JSInterface;

import java.util.ArrayList;

/**
 * Hands a file of a format the page imports (json, csv, xml, markdown, text, opml, freemind) to the
 * page, with the format as callback id of loadimagecallback.
 */
public final class ImportRunnable implements Runnable {
    public final JSInterface jsInterface;
    public final Uri uri;
    public final String format;

    public ImportRunnable(JSInterface jsInterface, Uri uri, String displayName, String format) {
        this.jsInterface = jsInterface;
        this.uri = uri;
        this.format = format;
    }

    @Override
    public final void run() {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(uri);
        jsInterface.sendImages(format, uris, true);
    }
}
