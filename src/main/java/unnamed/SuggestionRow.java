/*
 * Holds a template id together with its template name.
 */
package unnamed;

public final class SuggestionRow {
    public int templateId;
    public String templateName;
}
