package unnamed;

/**
 * A rendering feature an extension registers; kind tells which.
 */
public final class Feature {
    public final byte kind;

    public Feature(byte kind) {
        this.kind = kind;
    }
}
