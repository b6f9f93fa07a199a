package unnamed;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * MIME types of the file extensions the app opens in other apps, as Android's MimeTypeMap knows them.
 */
public final class MimeTypes {
    private MimeTypes() {
    }

    /** The MIME type of a file extension without the dot; application/octet-stream when unknown. */
    public static String fromExtension(String extension) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        return type != null ? type : "application/octet-stream";
    }
}
