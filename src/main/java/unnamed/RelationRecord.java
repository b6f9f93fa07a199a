package unnamed;

import java.util.List;

/**
 * One row of Relations. templateId -1 means no template; tagIds null leaves the stored tags
 * unchanged.
 */
public final class RelationRecord {
    public int id;
    public int templateId = -1;
    public int idFrom;
    public int sequenceFrom;
    public int idTo;
    public int sequenceTo;
    public int visibleUpToLevel;
    public String name;
    public String backRelName;
    public String description;
    public String directLinkUrl;
    public String uri = "";
    public String properties;
    public List<Integer> tagIds;

    public boolean isFrom(int itemId) {
        return idFrom == itemId;
    }

    // The item at the far end as seen from itemId.
    public int otherEnd(int itemId) {
        return idFrom == itemId ? idTo : idFrom;
    }

    // The name read from itemId's side: the relation name from the source, the back name from the
    // target.
    public String labelFor(int itemId) {
        return idFrom == itemId ? name : backRelName;
    }
}
