package unnamed;

/**
 * A committed transaction with its place on the back stack.
 */
public final class BackStackRecord extends TransactionBase {
    public int index = -1;
}
