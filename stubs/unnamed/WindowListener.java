package unnamed;

/**
 * Stand-in for the appcompat listener a window callback wrapper reports to.
 */
public interface WindowListener {
}
