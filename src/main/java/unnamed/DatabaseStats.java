/*
 * Turns the statistics a DAO reports for a connection into a JSON string with nine short keys.
 * Every key is first set to zero so all of them are present, then set again from the map entry
 * with the matching long name, with zero as the fallback.
 */
package unnamed;

import java.sql.Connection;
import java.util.LinkedHashMap;

public final class DatabaseStats {

    public static String collectStats(RecordDao dao, Connection conn) {
        JsonCodec encoder = new JsonCodec();
        // Basiswerte in Standardreihenfolge bestücken
        JsonObject current = new JsonObject();
        // One boxed zero serves both as the initial value and as the default for every
        // getOrDefault below.
        Integer zero = 0;
        current.addNumber("ic", zero); // item_count
        current.addNumber("rc", zero); // relation_count
        current.addNumber("uitc", zero); // used_itemtemplates
        current.addNumber("urtc", zero); // used_relationtemplates
        current.addNumber("itc", zero); // defined_itemtemplates
        current.addNumber("rtc", zero); // defined_relationtemplates
        current.addNumber("ric", zero); // repository_entries
        current.addNumber("uic", zero); // undo_entries
        current.addNumber("dbs", zero); // database_size

        // The cast requires getDatabaseStatistics to return a LinkedHashMap; only the nine long names below
        // are read, and any other key is ignored.
        LinkedHashMap<String, Integer> statCounts = (LinkedHashMap) dao.getDatabaseStatistics(conn);
        // A missing long name falls back to zero; for example, a map with no "undo_entries" entry
        // leaves uic at 0.
        current.addNumber("ic", statCounts.getOrDefault("item_count", zero));
        current.addNumber("rc", statCounts.getOrDefault("relation_count", zero));
        current.addNumber("uitc", statCounts.getOrDefault("used_itemtemplates", zero));
        current.addNumber("urtc", statCounts.getOrDefault("used_relationtemplates", zero));
        current.addNumber("itc", statCounts.getOrDefault("defined_itemtemplates", zero));
        current.addNumber("rtc", statCounts.getOrDefault("defined_relationtemplates", zero));
        current.addNumber("ric", statCounts.getOrDefault("repository_entries", zero));
        current.addNumber("uic", statCounts.getOrDefault("undo_entries", zero));
        current.addNumber("dbs", statCounts.getOrDefault("database_size", zero));

        // The codec serializes the object as filled above.
        return encoder.toJson(current);
    }
}
