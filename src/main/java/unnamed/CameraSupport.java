package unnamed;

import android.content.Context;

import java.io.File;

/**
 * The camera state of the activity: its context, and the file the camera app writes the picture
 * taken last into (request code 1).
 */
public final class CameraSupport {
    public final Context context;
    public File captureFile;

    public CameraSupport(Context context) {
        this.context = context;
    }

    public final void setCaptureFile(File captureFile) {
        this.captureFile = captureFile;
    }
}
