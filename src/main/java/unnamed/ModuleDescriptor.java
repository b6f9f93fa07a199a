package unnamed;

/**
 * Describes a registered module; kind tells which.
 */
public final class ModuleDescriptor {
    public final byte kind;

    public ModuleDescriptor(byte kind) {
        this.kind = kind;
    }
}
