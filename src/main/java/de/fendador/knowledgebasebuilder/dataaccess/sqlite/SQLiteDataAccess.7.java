/*
 * Opens a JDBC connection to a SQLite knowledge base file in a configured base directory and
 * prepares it for use. The URL prefix picks one of two drivers. After connecting, the code makes
 * sure a default user row exists and stores its id in userId. It then reads a stored schema
 * version and, if it is below 5, runs upgrade steps in order: tables, indexes and undo-logging
 * triggers are added, and version 5 is written at the end. Problems before the connection exists
 * print a message and return null, while SQL errors after that are printed and the connection is
 * still returned.
 */
package de.fendador.knowledgebasebuilder.dataaccess.sqlite;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import unnamed.Assertions;
import unnamed.AbstractDataAccess;
import unnamed.ConnectionSettings;
import unnamed.RecordDao;

/**
 * userId is set only as a side effect of openConnection, so it holds the default user's id only
 * after a call that got past connecting, and -1 if the lookup and insert both failed.
 */
final public class SQLiteDataAccess extends AbstractDataAccess
	implements RecordDao {
//--- Attribute --------------------------------------------------------------
	public int userId;
//--- openConnection ---------------------------------------------------------
	@Override
	public final Connection openConnection(
		final String url_p,
		final ConnectionSettings settings_p) {
		// result stays null on every early exit: an unknown prefix, a missing file, a missing
		// driver class or a failed connect.
		Connection result = null;
		final String URLPrefixSquare = "sqldroid://", URLPrefixLite = "sqlite://";
		// indexDriver only selects which prefix is stripped from url_p further down.
		final int DRIVER_SQUARE = 1, DRIVER_LITE = 0;
		int indexDriver;
		String driverName;
		String databaseUrl;
		// indexOf == 0 means url_p starts with the prefix; any other string, including a bare
		// path, returns null at once.
		if (url_p.indexOf(URLPrefixLite) == 0) {
			driverName = "org.sqlite.JDBC";
			indexDriver = DRIVER_LITE;
			databaseUrl = "sqlite:";
		} else if (url_p.indexOf(URLPrefixSquare) == 0) {
			driverName = "org.sqldroid.SQLDroidDriver";
			indexDriver = DRIVER_SQUARE;
			databaseUrl = "sqldroid:";
		} else
			return null;
		final String connectionString = url_p.substring((indexDriver == DRIVER_LITE ?
			URLPrefixLite : URLPrefixSquare).length());
		// Staying empty means no usable file was found, and the check below then skips connecting,
		// so null is returned.
		var connectionUrl = "";
		// Die Datenbank wird im Basisverzeichnis gesucht; bei sqlite nur, wenn der Name weder / noch \ enthält
		if (indexDriver != DRIVER_LITE ||
			(connectionString.indexOf('/') < 0 && connectionString.indexOf('\\') < 0)) {
			// A sqlite name containing / or \ never reaches this block, so connectionUrl stays
			// empty and no connection is made; sqldroid names are always joined to the base
			// directory. baseDirectory is cast to String, so it must hold one.
			final String filePath = FileNames.concat(
				new StringBuilder().append((String) settings_p.baseDirectory), File.separator, connectionString);
			// Only an existing file yields a URL, so no connection is attempted for a file that is
			// not there.
			connectionUrl = new File(filePath).exists() ?
				databaseUrl.concat(filePath) : "";
		}
		if (!connectionUrl.isEmpty()) {
			try {
				// Loading the class by name lets the driver register itself with DriverManager; if
				// the class is absent the stack trace is printed and null returned.
				Class.forName(driverName);
			} catch (ClassNotFoundException esec) {
				esec.printStackTrace();
				return null;
			}
			try {
				// Example: a sqlite file gives "jdbc:sqlite:" followed by the joined path.
				connectionUrl = "jdbc:".concat(connectionUrl);
				result = DriverManager.getConnection(connectionUrl);
			} catch (SQLException esql) {
				System.err.println(esql.getMessage());
				return null;
			}
			// From here on, failures no longer return null; the open connection is returned even
			// if user setup or the upgrade fails.
			if (result != null) {
				final String username = "_default_user_";
				final String LowerCaseUserName = username.toLowerCase();
				// -1 remains if neither query yields a row or an SQLException interrupts them, and
				// it is then copied into userId.
				int identityId = -1;
				PreparedStatement sql = null, sqlUser = null,
					sqlIdentity = null;
				try {
					sql = result.prepareStatement("SELECT UserID FROM Users WHERE UserNameLC=?;");
					sql.setString(1, LowerCaseUserName);
					ResultSet resultUser = sql.executeQuery();
					if (resultUser.next())
						identityId = resultUser.getInt("UserID");
					else { // Kein Benutzer in der Tabelle, also erzeugen wir einen
						// NULL goes into the first column, followed by the name, its lowercase
						// form and three empty strings.
						sqlUser = result.prepareStatement(
							"INSERT INTO Users VALUES(NULL, ?, ?, ?, ?, ?);");
						sqlUser.setString(1, username);
						sqlUser.setString(2, LowerCaseUserName);
						sqlUser.setString(3, "");
						sqlUser.setString(4, "");
						sqlUser.setString(5, "");
						sqlUser.executeUpdate();
						// It is nulled after closing so the finally block does not close it a
						// second time.
						sqlUser.close();
						// last_insert_rowid() gives the rowid of the latest insert on this
						// connection, i.e. the new user; FROM Users repeats that value once per
						// row, and only the first row is read.
						sqlIdentity = result.prepareStatement(
							"SELECT last_insert_rowid() AS UserID FROM Users;");
						sqlUser = null;
						resultUser = sqlIdentity.executeQuery();
						if (resultUser.next())
							identityId = resultUser.getInt("UserID");
					}
				} catch (SQLException esql) {
					System.err.println(esql.getMessage());
				} finally {
					try {
						// Each statement is closed only if it was created, since an exception may
						// have stopped the sequence early.
						if (sql != null) {
							sql.close();
							sql = null;
						}
						if (sqlUser != null) {
							sqlUser.close();
							sqlUser = null;
						}
						if (sqlIdentity != null) {
							sqlIdentity.close();
							sqlIdentity = null;
						}

					} catch(SQLException esql) {
						System.err.println(esql);
					}
				}
				// Und diese UserId nehmen wir als Standard
				userId = identityId;
				// A missing or non-numeric "dbvers" value counts as 0, so every upgrade step runs.
				String dbversion = getValueByKey(result, "dbvers");
				var dbv = 0;
				if (dbversion != null)
					try {
						dbv = Integer.parseInt(dbversion);
					} catch(NumberFormatException enfe) {
						dbv = 0;
					}
				// The steps are cumulative; for example dbv 3 skips the <2 and <3 blocks and runs
				// <4 and <5. A dbv of 5 or more skips everything, including isEmpty2.
				if (dbv < 5) {
					// hasRecords runs before any schema change and its return value is ignored.
					hasRecords(result);
					try {
						sql = null;
						// IF NOT EXISTS lets these steps run again without error if an earlier run
						// stopped partway, because the version stays below 5 until every step
						// succeeds.
						if (dbv < 2) {
							sql = result.prepareStatement(
								"CREATE TABLE IF NOT EXISTS DiagramProperties(Name TEXT, Value TEXT);");
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE INDEX IF NOT EXISTS DiagramProperties_Name_IDX ON DiagramProperties(Name);");
							sql.executeUpdate();
							sql.close();
							// Each trigger stores, as SQL text in UndoLog, the statement that
							// reverses the change; for an insert that is a DELETE of the new
							// rowid.
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS DiagramProperties_Insert_Trigger AFTER INSERT ON DiagramProperties " +
									"BEGIN " +
									"INSERT INTO UndoLog " +
									"VALUES(" +
									"NULL, \"DELETE " +
									"FROM DiagramProperties " +
									"WHERE rowid=\"||new.rowid" +
									"); " +
									"END;");
							sql.executeUpdate();
							sql.close();
							// The update trigger stores an UPDATE that puts back the old values;
							// quote() turns text into escaped SQL literals, so quotes inside a
							// value do not break the stored statement.
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS DiagramProperties_Update_Trigger AFTER UPDATE ON DiagramProperties " +
									"BEGIN " +
									"INSERT INTO UndoLog " +
									"VALUES(" +
									"NULL, \"UPDATE DiagramProperties " +
									"SET Name=\"||quote(old.Name)||\",Value=\"||quote(old.Value)||\" " +
									"WHERE rowid=\"||old.rowid" +
									"); " +
									"END;");
							sql.executeUpdate();
							sql.close();
							// The delete trigger stores an INSERT that recreates the removed row
							// from its old values.
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS DiagramProperties_Delete_Trigger BEFORE DELETE ON DiagramProperties " +
									"BEGIN " +
									"INSERT INTO UndoLog " +
									"VALUES(" +
									"NULL, \"INSERT " +
									"INTO DiagramProperties(Name,Value) " +
									"VALUES(\"||quote(old.Name)||\",\"||quote(old.Value)||\")\"" +
									"); " +
									"END;");
							sql.executeUpdate();
							sql.close();
							String dp = getValueByKey(result, "dp");
							if (dp != null)
								replaceName(result, "dp", dp);
						}
						if (dbv < 3) {
							// Repository is rebuilt by copying into a new table, dropping the old
							// one and renaming the copy. RecordID is left out of the copy, so
							// AUTOINCREMENT assigns new ids, and the Deleted column does not carry
							// over.
							sql = result.prepareStatement(
								"CREATE TABLE IF NOT EXISTS Repository_Temp(RecordID INTEGER PRIMARY KEY AUTOINCREMENT, DataID INTEGER, ContentID INTEGER, SmallPreviewImgID INTEGER, LargePreviewImgID INTEGER, DataType TEXT, MimeType TEXT, Name TEXT, Description TEXT, URI TEXT, Properties TEXT);");
							sql.executeUpdate();
							sql.close();

							sql = result.prepareStatement(
								"INSERT INTO Repository_Temp(DataID, ContentID, SmallPreviewImgID, LargePreviewImgID, DataType, MimeType, Name, Description, URI, Properties) " +
									"SELECT DataID, ContentID, SmallPreviewImgID, LargePreviewImgID, DataType, MimeType, Name, Description, URI, Properties " +
									"FROM Repository;");
							sql.executeUpdate();
							sql.close();

							// This has to run while Repository still exists, before the DROP
							// below.
							sql = result.prepareStatement(
								"DELETE FROM Repository_Temp " +
									"WHERE RecordID=(" +
									"SELECT RecordID " +
									"FROM Repository " +
									"WHERE Deleted=1);");
							sql.executeUpdate();
							sql.close();

							// Dropping the table also drops the index and triggers on it, which is
							// why they are created again after the rename.
							sql = result.prepareStatement(
								"DROP TABLE Repository;");
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"ALTER TABLE Repository_Temp RENAME TO Repository;");
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE INDEX IF NOT EXISTS Repository_URI_IDX ON Repository(URI);");
							sql.executeUpdate();
							sql.close();

							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS Repository_Insert_Trigger AFTER INSERT ON Repository " +
									"BEGIN " +
									"INSERT INTO UndoLog " +
									"VALUES(" +
									"NULL, \"DELETE FROM Repository " +
									"WHERE rowid=\"||new.rowid" +
									"); " +
									"END;"
							);
							sql.executeUpdate();
							sql.close();
							// Integer columns are concatenated directly, while text columns go
							// through quote().
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS Repository_Update_Trigger AFTER UPDATE ON Repository " +
									"BEGIN " +
									"INSERT INTO UndoLog " +
									"VALUES(" +
									"NULL, \"UPDATE Repository " +
									"SET RecordID=\"||old.RecordID||\",DataID=\"||old.DataID||\",ContentID=\"||old.ContentID||\"," +
									"SmallPreviewImgID=\"||old.SmallPreviewImgID||\",LargePreviewImgID=\"||old.LargePreviewImgID||\"," +
									"DataType=\"||quote(old.DataType)||\",MimeType=\"||quote(old.MimeType)||\",Name=\"||quote(old.Name)||\"," +
									"Description=\"||quote(old.Description)||\",URI=\"||quote(old.URI)||\",Properties=\"||quote(old.Properties)||\" " +
									"WHERE rowid=\"||old.rowid" +
									"); " +
									"END;"
							);
							sql.executeUpdate();
							sql.close();
							// The stored INSERT includes old.rowid, so an undo restores the row
							// under its original rowid.
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS Repository_Delete_Trigger BEFORE DELETE ON Repository " +
									"BEGIN " +
									"INSERT INTO UndoLog " +
									"VALUES(" +
									"NULL, \"INSERT " +
									"INTO Repository(" +
									"rowid," +
									"RecordID," +
									"DataID," +
									"ContentID," +
									"SmallPreviewImgID," +
									"LargePreviewImgID," +
									"DataType," +
									"MimeType," +
									"Name," +
									"Description," +
									"URI," +
									"Properties" +
									") " +
									"VALUES(" +
									"\"||old.rowid||\"," +
									"\"||old.RecordID||\"," +
									"\"||old.DataID||\"," +
									"\"||old.ContentID||\"," +
									"\"||old.SmallPreviewImgID||\"," +
									"\"||old.LargePreviewImgID||\"," +
									"\"||quote(old.DataType)||\"," +
									"\"||quote(old.MimeType)||\"," +
									"\"||quote(old.Name)||\"," +
									"\"||quote(old.Description)||\"," +
									"\"||quote(old.URI)||\"," +
									"\"||quote(old.Properties)||\")\"" +
									"); " +
									"END;"
							);
							sql.executeUpdate();
							sql.close();
						}
						if (dbv < 4) {
							// Item and relation tag tables get the same pattern: a table, an index
							// on each id column, and three undo triggers.
							sql = result.prepareStatement(
								"CREATE TABLE IF NOT EXISTS ItemTags(ItemTagID INTEGER PRIMARY KEY AUTOINCREMENT, ItemID INTEGER, ItemTemplateID INTEGER, Sequence INTEGER);");
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE INDEX IF NOT EXISTS ItemTags_ItemID_IDX ON ItemTags(ItemID);");
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE INDEX IF NOT EXISTS ItemTags_ItemTemplateID_IDX ON ItemTags(ItemTemplateID);");
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS ItemTags_Insert_Trigger AFTER INSERT ON ItemTags " +

									"BEGIN " +

									"INSERT INTO UndoLog VALUES(" +
									"NULL, \"DELETE FROM ItemTags WHERE rowid=\"||new.rowid); " +

									"END;"
							);
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS ItemTags_Update_Trigger AFTER UPDATE ON ItemTags " +

									"BEGIN " +

									"INSERT INTO UndoLog VALUES(" +
									"NULL, \"UPDATE ItemTags SET " +
									"ItemTagID=\"||old.ItemTagID||\"," +
									"ItemID=\"||old.ItemID||\"," +
									"ItemTemplateID=\"||old.ItemTemplateID||\"," +
									"Sequence=\"||old.Sequence||\" " +
									"WHERE rowid=\"||old.rowid" +
									"); " +

									"END;"
							);
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS ItemTags_Delete_Trigger BEFORE DELETE ON ItemTags " +

									"BEGIN " +

									"INSERT INTO UndoLog " +
									"VALUES(" +
									"NULL, \"INSERT INTO ItemTags(" +
									"rowid,ItemTagID,ItemID,ItemTemplateID,Sequence) " +
									"VALUES(" +
									"\"||old.rowid||\"," +
									"\"||old.ItemTagID||\"," +
									"\"||old.ItemID||\"," +
									"\"||old.ItemTemplateID||\"," +
									"\"||old.Sequence||\")\"" +
									"); " +

									"END;"
							);
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE TABLE IF NOT EXISTS RelationTags(RelationTagID INTEGER PRIMARY KEY AUTOINCREMENT, RelationID INTEGER, RelationTemplateID INTEGER, Sequence INTEGER);");
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE INDEX IF NOT EXISTS RelationTags_RelationID_IDX ON RelationTags(RelationID);");
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE INDEX IF NOT EXISTS RelationTags_RelationTemplateID_IDX ON RelationTags(RelationTemplateID);");
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS RelationTags_Insert_Trigger AFTER INSERT ON RelationTags " +

									"BEGIN " +

									"INSERT INTO UndoLog VALUES(" +
									"NULL, \"DELETE FROM RelationTags WHERE rowid=\"||new.rowid); " +

									"END;"
							);
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS RelationTags_Update_Trigger AFTER UPDATE ON RelationTags " +

									"BEGIN " +

									"INSERT INTO UndoLog VALUES(" +
									"NULL, \"UPDATE RelationTags SET " +
									"RelationTagID=\"||old.RelationTagID||\"," +
									"RelationID=\"||old.RelationID||\"," +
									"RelationTemplateID=\"||old.RelationTemplateID||\"," +
									"Sequence=\"||old.Sequence||\" " +
									"WHERE rowid=\"||old.rowid" +
									"); " +

									"END;"
							);
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS RelationTags_Delete_Trigger BEFORE DELETE ON RelationTags " +

									"BEGIN " +

									"INSERT INTO UndoLog " +
									"VALUES(" +
									"NULL, \"INSERT INTO RelationTags(" +
									"rowid,RelationTagID,RelationID,RelationTemplateID,Sequence) " +
									"VALUES(" +
									"\"||old.rowid||\"," +
									"\"||old.RelationTagID||\"," +
									"\"||old.RelationID||\"," +
									"\"||old.RelationTemplateID||\"," +
									"\"||old.Sequence||\")\"" +
									"); " +

									"END;"
							);
							sql.executeUpdate();
							sql.close();
						}
						// Within the outer dbv < 5 block this is always true, so createTables runs
						// on every upgrade.
						if (dbv < 5) {
							createTables(result);
						}
						// This is reached only if nothing above threw, because an SQLException
						// jumps to the catch. A failed upgrade therefore keeps the old version and
						// runs again on the next open.
						renameEntry(result, "dbvers", "5");
					} catch (SQLException esql) {
						System.err.println(esql.getMessage());
					} finally {
						try {
							// sql may still hold the statement whose execution failed, so it is
							// closed here.
							if (sql != null)
								sql.close();
						} catch(SQLException esql) {
							System.err.println(esql);
						}
					}
					// isEmpty2 runs after every upgrade attempt, whether or not it succeeded.
					isEmpty2(result);
				}
			}
		}
		// Either an open connection, possibly with an incomplete upgrade, or null.
		return result;
	}
}
