package unnamed;

import java.sql.Connection;
import java.util.UUID;

/**
 * The knowledge base's id, kept in Properties under "_database_id".
 */
public final class DatabaseIdProvider {

    public static final class Result {
        public Object value;
        /**
         * True when a new id was stored.
         */
        public boolean changed;
    }

    /**
     * A missing or empty id, or reset, stores a new random UUID.
     */
    public static Result getDatabaseId(RecordDao dao, Connection connection, boolean reset) {
        Result result = new Result();
        String id = dao.getProperty(connection, "_database_id");
        if (id == null || id.isEmpty() || reset) {
            id = UUID.randomUUID().toString();
            dao.setProperty(connection, "_database_id", id);
            result.changed = true;
        }
        result.value = id;
        return result;
    }
}
