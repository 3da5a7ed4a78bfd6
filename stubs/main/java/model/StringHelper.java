package model;

/**
 * Stand-in for Guava's MoreObjects.ToStringHelper: prints ClassName{value, value}.
 */
public final class StringHelper {
    private final String className;
    private final ValueNode head = new ValueNode(0);
    public Object tail = head;

    public StringHelper(String className) {
        this.className = className;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(className).append('{');
        String separator = "";
        for (ValueNode node = head.next; node != null; node = node.next) {
            // Unlike Guava, prints no name= prefix and no array contents.
            text.append(separator).append(node.value);
            separator = ", ";
        }
        return text.append('}').toString();
    }
}
