package unnamed;

import android.net.Uri;

/** A file or folder to import, with the name it was opened or shared under. */
public final class ImportSource {
    public enum ImportSourceType {ANKI, OBSIDIAN_FOLDER, OBSIDIAN_ZIP}

    public final ImportSourceType type;
    public final Uri uri;
    public final String name;

    public ImportSource(ImportSourceType type, Uri uri, String name) {
        this.type = type;
        this.uri = uri;
        this.name = name;
    }
}
