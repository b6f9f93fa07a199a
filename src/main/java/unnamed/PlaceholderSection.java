/*
 * BaseSection subclass with no members of its own.
 */
package unnamed;

public final class PlaceholderSection extends BaseSection {
}
