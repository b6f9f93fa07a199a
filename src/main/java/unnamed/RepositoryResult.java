package unnamed;

/**
 * What AttachmentResolver hands back: content with its MIME type and file name, or a path.
 */
public final class RepositoryResult {
    public Object mimeType;
    public Object fileName;
    public Object path;
    public Object data;
}
