package unnamed;

public final class ConnectionSettings {
    /**
     * The folder that holds the knowledge-base file.
     */
    public String dataDir;
}
