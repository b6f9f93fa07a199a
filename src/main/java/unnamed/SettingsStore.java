/*
 * Merges a JSON object of imported settings into the JSON kept in the DiagramProperties row named
 * "dp". Keys the import names overwrite the stored ones, and other stored keys stay. The table is
 * created if missing, the old value is read and merged key by key, and the result is written back
 * by UPDATE when the row exists or by INSERT otherwise.
 */
package unnamed;

import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** The knowledge base's diagram settings, the JSON stored as DiagramProperties "dp". */
public final class SettingsStore {
    /** Merges the given keys into the stored settings, creating them if missing. */
    public static void applyImportSettings(SqliteItemStore store, JSONObject settings) throws JSONException {
        store.database.execSQL("CREATE TABLE IF NOT EXISTS DiagramProperties(Name TEXT, Value TEXT);");
        String stored = null;
        SQLiteStatement statement = store.getStatement("SELECT Value FROM DiagramProperties WHERE Name=?");
        try {
            SqliteItemStore.bindArgs(statement, new Object[]{"dp"});
            // With no "dp" row this throws SQLiteDoneException, and the empty catch leaves stored
            // null, so the merge starts from an empty object.
            stored = statement.simpleQueryForString();
        } catch (SQLiteDoneException ignored) {
        }
        JSONObject merged = new JSONObject(stored == null || stored.isEmpty() ? "{}" : stored);
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            merged.put(key, settings.get(key));
        }
        if (store.queryLong("SELECT 1 FROM DiagramProperties WHERE Name=?", "dp") >= 0L) {
            store.execStatement("UPDATE DiagramProperties SET Value=? WHERE Name=?", merged.toString(), "dp");
        } else {
            store.execStatement("INSERT INTO DiagramProperties VALUES(?, ?)", "dp", merged.toString());
        }
    }
}
