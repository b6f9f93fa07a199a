package unnamed;

/**
 * One Repository record with its content: data and text live in BigBlob and BigText, the previews
 * in BigBlob.
 */
public final class ContentRecord {
    public int id;
    public String name;
    public String description;
    public String mimeType;
    public String dataType;
    public byte[] data;
    public String text;
    public byte[] smallDataPreview;
    public byte[] largeDataPreview;
    public String uniqueId = "";
    public String properties;
    public String url;
}
