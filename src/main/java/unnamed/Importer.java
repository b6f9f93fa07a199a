package unnamed;

/** One import run of a source into a knowledge base, as DatabaseImporter drives it. */
public interface Importer {
    void runImport(SqliteItemStore store, boolean convertProgress, ProgressSink progress);

    void close();
}
