package unnamed;

/**
 * One row of RelationTemplates: templateName is the TemplateName column, name the Name column.
 */
public final class RelationTemplate {
    public int id;
    public int visibleUpToLevel;
    public String templateName;
    public String name;
    public String backRelName;
    public String description;
    public String directLinkUrl;
    public String uri = "";
    public String properties;
}
