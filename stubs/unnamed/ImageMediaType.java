package unnamed;

/**
 * Stands in for androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly:
 * the "images only" media type of a photo-picker request.
 */
public final class ImageMediaType {
    public static final ImageMediaType instance = new ImageMediaType();
}
