package unnamed;

import java.util.ArrayList;

/**
 * One entry of the repository listing with the attachments that point at it.
 */
public final class RepositoryRecord {
    public int recordId;
    public int dataId;
    public String mimeType;
    public String dataType;
    public String name;
    public String description;
    public byte[] smallPreviewImage;
    public boolean html;
    public ArrayList<Attachment> attachments = new ArrayList<Attachment>();
}
