package unnamed;

/**
 * The view a ViewFactory creates.
 */
public interface LegacyBaseView {
}
