package unnamed;

/**
 * A parsed inline node and the position after it.
 */
public final class TokenResult {
    public final Node node;
    public final int position;

    public TokenResult(Node node, int position) {
        this.node = node;
        this.position = position;
    }
}
