package unnamed;

/**
 * Base of LegacyViewBase.
 */
public class ViewBase {
}
