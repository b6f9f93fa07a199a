package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;

import androidx.activity.result.PickVisualMediaRequest;

/**
 * Stands in for androidx.activity.result.contract.ActivityResultContracts, with the photo-picker
 * contract and media type the app uses. The real PickMultipleVisualMedia takes the real
 * PickVisualMediaRequest, whose media type the app cannot set (see that stand-in).
 */
public final class ActivityResultContracts {

    /**
     * Stands in for androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia:
     * the system photo picker from API 33, before that a document picker for several images.
     */
    public static final class PickMultipleVisualMedia {

        public Intent createIntent(Context context, PickVisualMediaRequest request) {
            if (Build.VERSION.SDK_INT >= 33) {
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                intent.setType("image/*");
                intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MediaStore.getPickImagesMaxLimit());
                return intent;
            }
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            return intent;
        }
    }

    public static final class PickVisualMedia {

        /**
         * Stands in for androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly:
         * the "images only" media type of a photo-picker request.
         */
        public static final class ImageOnly {
            public static final ImageOnly INSTANCE = new ImageOnly();
        }
    }
}
