package unnamed;

/** Immutable boolean holder. */
public final class Flag {
    public final boolean value;
    public Flag(boolean value) { this.value = value; }
}
