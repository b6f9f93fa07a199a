/*
 * Turns a stored record into what a caller should serve: bytes with a MIME type and a sanitized
 * file name, or the record's URL when no bytes are stored. The record comes from
 * RecordDao.findSummary over the given connection. Every outcome is written into the caller's
 * RepositoryResult rather than returned. With renderable set, displayable forms take priority over
 * the raw content.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;

public final class AttachmentResolver {
    /**
     * Results go out only through repositoryResult. Each branch sets mimeType, fileName and data
     * together, or sets only path, and leaves the other fields as they were.
     */
    public static void resolveAttachment(RecordDao recs, Connection con, int id, boolean renderable, RepositoryResult repositoryResult) throws UnsupportedEncodingException {
        byte[] textBytes;
        ContentRecord record;
        // A negative id skips the lookup, and an unknown id leaves the result untouched.
        if (id >= 0 && (record = recs.findSummary(con, id)) != null) {
            // Each character outside ASCII letters, digits and underscore becomes an underscore,
            // so a name like "Q3 report.v2" gives "Q3_report_v2".
            String safeTitle = record.name.replaceAll("[^a-zA-Z0-9_]", "_");
            String mimeType = record.mimeType;
            String extension = record.dataType;
            byte[] content = record.data;
            // The branches below are tried in order: image content, large preview, PDF, HTML
            // content, extracted text, other text content, small preview. The first non-empty
            // match wins.
            if (renderable) {
                byte[] image = record.largeDataPreview;
                byte[] preview = record.smallDataPreview;
                String text = record.text;
                if (text != null) {
                    textBytes = text.getBytes("UTF-8");
                } else {
                    textBytes = null;
                }
                // mimeType is dereferenced here, so a renderable record needs a non-null MIME
                // type.
                if (mimeType.length() >= 6 && mimeType.substring(0, 6).equals("image/") && content != null && content.length > 0) {
                    repositoryResult.mimeType = mimeType;
                    repositoryResult.fileName = safeTitle + "." + extension;
                    repositoryResult.data = content;
                    return;
                } else if (image != null && image.length > 0) {
                    String imageExtension = DocumentTextUtils.detectImageExtension(image);
                    String detectedExtension = DocumentTextUtils.detectImageExtension(image);
                    // The file extension falls back to png when detection returns null. The MIME
                    // type follows the detected value instead: jpg gives image/jpeg, gif gives
                    // image/gif, and anything else, including null, keeps image/png.
                    if (imageExtension == null) {
                        imageExtension = "png";
                    }
                    String imageMimeType = "image/png";
                    if ("jpg".equals(detectedExtension)) {
                        imageMimeType = "image/jpeg";
                    } else if ("gif".equals(detectedExtension)) {
                        imageMimeType = "image/gif";
                    }
                    repositoryResult.mimeType = imageMimeType;
                    repositoryResult.fileName = safeTitle + "." + imageExtension;
                    repositoryResult.data = image;
                    return;
                } else if (mimeType.equals("application/pdf") && content != null && content.length > 0) {
                    repositoryResult.mimeType = mimeType;
                    repositoryResult.fileName = safeTitle + "." + extension;
                    repositoryResult.data = content;
                    return;
                } else if (mimeType.equalsIgnoreCase("text/html") && content != null && content.length > 0) {
                    repositoryResult.mimeType = "text/html; charset=utf-8";
                    repositoryResult.fileName = safeTitle + ".html";
                    repositoryResult.data = content;
                    return;
                } else if (textBytes != null && textBytes.length > 0) {
                    // (?s) lets the dot span newlines, so multi-line text whose first non-blank
                    // character is '<', such as "  <p>Hi</p>", is served as HTML.
                    if (record.text.matches("(?s)^\\s*<.*")) {
                        repositoryResult.mimeType = "text/html; charset=utf-8";
                        repositoryResult.fileName = safeTitle + ".html";
                    } else {
                        repositoryResult.mimeType = "text/plain; charset=utf-8";
                        repositoryResult.fileName = safeTitle + ".txt";
                    }
                    repositoryResult.data = textBytes;
                    return;
                } else if (mimeType.length() >= 5 && mimeType.substring(0, 5).equals("text/") && content != null && content.length > 0) {
                    repositoryResult.mimeType = "text/plain; charset=utf-8";
                    repositoryResult.fileName = safeTitle + "." + extension;
                    repositoryResult.data = content;
                    return;
                } else if (preview != null && preview.length > 0) {
                    repositoryResult.mimeType = "image/png";
                    repositoryResult.fileName = safeTitle + ".png";
                    repositoryResult.data = preview;
                    return;
                } else {
                    return;
                }
            } else if (content != null && content.length > 0) {
                repositoryResult.mimeType = mimeType;
                repositoryResult.fileName = safeTitle + "." + extension;
                repositoryResult.data = content;
            } else {
                // With no stored bytes, the caller gets the record's URL instead of data.
                repositoryResult.path = record.url;
            }
        }
    }
}
