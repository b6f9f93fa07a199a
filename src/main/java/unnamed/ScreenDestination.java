package unnamed;

/**
 * toStringAttributes() prints both fields as "destination=…, title=…"; null fields print as the text "null".
 */
public final class ScreenDestination extends Node {

    public String destination;

    public String title;

    public ScreenDestination(String destination, String title) {
        this.destination = destination;
        this.title = title;
    }

    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public final String toStringAttributes() {
        return "destination=" + this.destination + ", title=" + this.title;
    }

    public ScreenDestination() {
    }
}
