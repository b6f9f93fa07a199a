package unnamed;

/**
 * One row of ItemTemplates: templateName is the TemplateName column, name the Name column.
 */
public final class ItemTemplate {
    public int id;
    public String templateName;
    public String name;
    public String description;
    public String directLinkUrl;
    public String uri = "";
    public String properties;
}
