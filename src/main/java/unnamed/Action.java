package unnamed;

/**
 * Something ActionPerformer performs.
 */
public interface Action {
    void perform();
}
