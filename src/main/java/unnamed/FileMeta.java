package unnamed;

/**
 * Preview of an item's attachments: the first small preview image, whether its record has "ift"
 * set, and whether the item has attachments at all.
 */
public final class FileMeta {
    public byte[] smallPreviewImage;
    public boolean hasIft;
    public boolean hasAttachments;
}
