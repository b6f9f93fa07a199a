/*
 * Holds an enabled switch, true for any nonzero int, plus an array of flag items.
 */
package unnamed;

public final class Flags {
    public final boolean enabled;
    public final FlagItem[] items;

    @Deprecated
    public Flags(int enabled, FlagItem[] items) {
        this.enabled = enabled != 0;
        this.items = items;
    }
}
