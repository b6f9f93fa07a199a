package unnamed;

/**
 * Receives what a Parser produces.
 */
public interface ParseCallback {
}
