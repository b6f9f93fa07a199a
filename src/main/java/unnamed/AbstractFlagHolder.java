/*
 * Abstract ContextBase subtype implementing Flagged, with a zero default flags constant.
 */
package unnamed;

public abstract class AbstractFlagHolder extends ContextBase implements Flagged {
  public static final int DEFAULT_FLAGS = 0;
}
