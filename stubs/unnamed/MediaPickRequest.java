package unnamed;

/**
 * Stands in for androidx.activity.result.PickVisualMediaRequest: the media type to pick.
 */
public final class MediaPickRequest {
    public ImageMediaType mediaType;
}
