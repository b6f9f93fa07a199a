package unnamed;

import java.io.IOException;

/** Not enough room for path: bytesNeeded is the limit hit, or -1 when free space ran low. */
public class StorageFullException extends IOException {
    public final long bytesNeeded;
    public final String path;

    public StorageFullException(long bytesNeeded, String path) {
        super("storage full: " + path);
        this.bytesNeeded = bytesNeeded;
        this.path = path;
    }
}
