package unnamed;

/**
 * A row of ItemAttachments or RelationAttachments, together with the fields of the Repository
 * record and the target that the listings fill in.
 */
public final class Attachment {
    public int attachmentId;
    public int itemId;
    public int relationId;
    public int recordId;
    public int sequence;
    public String uri = "";
    public String properties;

    public int targetId;
    public boolean forRelation;
    public String targetName;
    public int dataId;
    public String mimeType;
    public String dataType;
    public String name;
    public String description;
    public byte[] smallPreviewImage;
    public boolean hasIft;
    public boolean persisted;
}
