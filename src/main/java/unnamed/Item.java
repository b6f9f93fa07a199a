package unnamed;

import java.util.List;

/**
 * One row of Items. templateId -1 means no template; tagIds null leaves the stored tags unchanged.
 */
public final class Item {
    public int id;
    public int templateId = -1;
    public String name;
    public String description;
    public String directLinkUrl;
    public String uri = "";
    public String properties;
    public List<Integer> tagIds;
}
