package unnamed;

import de.fendador.knowledgebasebuilder.dataaccess.sqlite.SQLiteDataAccess;
import java.io.File;
import java.util.Comparator;

/**
 * Sorts deck names (mode 0) ignoring case, files (mode 1) by name ignoring case, tag groups
 * (mode 3) in natural order, and bucket keys (the SQLiteDataAccess mode) by their UTF-8 bytes, as
 * SQLite's ORDER BY does.
 */
public final class BucketKeyComparator implements Comparator {
    public final byte mode;

    public BucketKeyComparator(byte mode) {
        this.mode = mode;
    }

    public BucketKeyComparator(SQLiteDataAccess dataAccess) {
        this.mode = 2;
    }

    @Override
    public int compare(Object first, Object second) {
        switch (mode) {
            case 0:
                return ((String) first).compareToIgnoreCase((String) second);
            case 1:
                return ((File) first).getName().compareToIgnoreCase(((File) second).getName());
            case 3:
                return HtmlUtils.compare((String) first, (String) second);
            default:
                return SQLiteDataAccess.compareUtf8Bytes((String) first, (String) second);
        }
    }
}
