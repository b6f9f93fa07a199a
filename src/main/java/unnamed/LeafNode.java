package unnamed;

/**
 * Base of the leaf nodes StringNode, VisitableNode and SelfVisitingNode.
 */
public abstract class LeafNode extends Node {
}
