package unnamed;

import java.util.Map;

/**
 * Writes HTML tags into a buffer.
 */
public final class HtmlWriter {
    public final StringBuilder buffer = new StringBuilder();

    public void openTag(String name, Map attributes, boolean voidElement) {
        buffer.append('<').append(name);
        for (Object o : attributes.entrySet()) {
            Map.Entry attribute = (Map.Entry) o;
            buffer.append(' ').append(attribute.getKey()).append("=\"")
                    .append(HtmlTextUtils.escapeHtml(String.valueOf(attribute.getValue()))).append('"');
        }
        if (voidElement) {
            buffer.append(" /");
        }
        buffer.append('>');
    }

    /** name includes the slash of an end tag, e.g. "/del". */
    public void closeTag(String name) {
        buffer.append('<').append(name).append('>');
    }
}
