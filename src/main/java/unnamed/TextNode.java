package unnamed;

public final class TextNode extends Node {
  public String text;

  @Override
  public final void accept(NodeVisitor visitor) {
    visitor.visit(this);
  }
}
