package unnamed;

// Every method always throws a NullPointerException.
public class Placeholder {
  /**
   * Final, so no subclass can replace this always-throwing body.
   */
  public final void ensureInitialized() {
    throw null;
  }

  public void prepare() {
    throw null;
  }

  public void finish() {
    throw null;
  }
}
