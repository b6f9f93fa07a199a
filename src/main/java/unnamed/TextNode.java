/*
 * Node holding a mutable literal string; accept dispatches itself to visitor.visit.
 */
package unnamed;

public final class TextNode extends Node {
  public String literal;

  public TextNode(String literal) {
    this.literal = literal;
  }

  @Override
  public final void accept(NodeVisitor visitor) {
    visitor.visit(this);
  }
}
