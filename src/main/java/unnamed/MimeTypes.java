package unnamed;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;

/**
 * MIME types of the file extensions the app opens in other apps.
 */
public final class MimeTypes {
    private static final HashMap<String, String> TYPES = new HashMap<>();

    static {
        String[] pairs = {
                "pdf", "application/pdf", "doc", "application/msword",
                "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "xls", "application/vnd.ms-excel",
                "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "ppt", "application/vnd.ms-powerpoint",
                "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "rtf", "application/rtf", "odt", "application/vnd.oasis.opendocument.text",
                "ods", "application/vnd.oasis.opendocument.spreadsheet",
                "odp", "application/vnd.oasis.opendocument.presentation",
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "webp", "image/webp", "bmp", "image/bmp", "heic", "image/heic", "heif", "image/heif",
                "svg", "image/svg+xml", "tif", "image/tiff", "tiff", "image/tiff",
                "txt", "text/plain", "html", "text/html", "htm", "text/html"};
        for (int i = 0; i < pairs.length; i += 2) {
            TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    private MimeTypes() {
    }

    /** The MIME type of a file extension without the dot; application/octet-stream when unknown. */
    public static String fromExtension(String extension) {
        String ext = extension.toLowerCase(Locale.ROOT);
        String type = TYPES.get(ext);
        if (type == null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return type != null ? type : "application/octet-stream";
    }
}
