package unnamed;

/**
 * g() prints both fields as "destination=…, title=…"; null fields print as the text "null".
 */
public final class ScreenDestination extends gf {

    public String destination;

    public String title;

    public ScreenDestination(String destination, String title) {
        this.destination = destination;
        this.title = title;
    }

    @Override
    public final void a(NodeVisitor visitor) {
        visitor.N(this);
    }

    @Override
    public final String g() {
        return "destination=" + this.destination + ", title=" + this.title;
    }

    public ScreenDestination() {
    }
}
