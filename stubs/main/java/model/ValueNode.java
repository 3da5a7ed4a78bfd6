package model;

/**
 * Stand-in for Guava's internal MoreObjects.ToStringHelper.ValueHolder: one value of the text, and
 * the next. The int stands for the library's kind of holder; this stand-in has one kind.
 */
public final class ValueNode {
    public Object value;
    public ValueNode next;

    public ValueNode(int kind) {
    }
}
