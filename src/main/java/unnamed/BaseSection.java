package unnamed;

/**
 * Base of PlaceholderSection.
 */
public class BaseSection {
}
