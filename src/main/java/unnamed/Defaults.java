/*
 * Holds one shared DefaultSettings instance, created when the class loads.
 */
package unnamed;

public final class Defaults
{
    public static final DefaultSettings INSTANCE = new DefaultSettings();
}
