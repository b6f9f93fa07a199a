package unnamed;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Lets directories through, and files whose name ends with one of the extensions (any case).
 */
public final class ListFileFilter implements FileFilter {
    public final ArrayList extensions;

    public ListFileFilter(ArrayList extensions) {
        this.extensions = extensions;
    }

    @Override
    public final boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (Object extension : extensions) {
            if (name.endsWith(((String) extension).trim().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
