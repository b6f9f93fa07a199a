package androidx.activity.result;

import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Stands in for androidx.activity.result.PickVisualMediaRequest: the media type to pick. The real
 * request sets its media type only through its Builder (the setter is internal to the library).
 */
public final class PickVisualMediaRequest {
    public ActivityResultContracts.PickVisualMedia.ImageOnly mediaType;
}
