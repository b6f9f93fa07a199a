package unnamed;

public final class Flags {
    public final boolean enabled;
    public final m7[] items;

    @Deprecated
    public Flags(int enabled, m7[] items) {
        // Any nonzero value counts as enabled, so 2 gives true.
        this.enabled = enabled != 0;
        this.items = items;
    }
}
