/*
 * SQLite-backed data access for a knowledge base: it evaluates JSON filter conditions against
 * records, reads and writes chunked large blobs and texts, and reads or deletes items, relation
 * tags, attachments, properties and undo/redo history. Each database method prepares one statement
 * on the caller's connection, closes it in a finally block, and prints SQL errors to stderr rather
 * than throwing. On failure, callers get a partial list, null or -1. The userId field must be set
 * before undo/redo descriptions are read, because it selects which user's stack is returned.
 */
package de.fendador.knowledgebasebuilder.dataaccess.sqlite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import unnamed.AbstractDataAccess;
import unnamed.ContentRecord;
import unnamed.ItemRecord;
import unnamed.JsonItem;
import unnamed.JsonMap;
import unnamed.RecordDao;

public final class SQLiteDataAccess extends AbstractDataAccess implements RecordDao {
	public static final Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * Selects whose UndoStack or RedoStack rows getUndoRedoDescriptions returns.
	 */
	public int userId;
	public boolean dirty;

	// Evaluates a filter condition against a record; null means the result cannot be decided.
	public static Boolean evaluateCondition(JsonMap jsonobject, JsonMap jsonobject1) {
		// Boolean operators combine their children in three-valued logic; every other operator
		// compares one record member, named by "k", with the operand "v".
		String s = getOperator(jsonobject);
		if(s.equals("and") || s.equals("or") || s.equals("not")) {
			// The accumulator starts true for "and" and "not" and false for "or", so an empty
			// child list yields true for "and", false for "or" and false for "not".
			Boolean boolean1 = Boolean.valueOf(!s.equals("or"));
			ArrayList arraylist1 = elementsOf(getMember(jsonobject, "c"));
			boolean flag = false;
			for(int j = 0, k = arraylist1.size(); j < k; j++) {
				JsonItem jsonelement = (JsonItem)arraylist1.get(j);
				// Only map children are evaluated; other elements in "c" are skipped without
				// affecting the result.
				if(jsonelement instanceof JsonMap) {
					Boolean boolean3 = evaluateCondition(jsonelement.asMap(), jsonobject1);
					// An undecided child does not change the accumulator but sets flag, so a
					// definite answer can still win. For example, "or" over false and undecided
					// gives null, but over true and undecided gives true.
					if(boolean3 == null)
						flag = true;
					else if(s.equals("or")) {
						if(!boolean1.booleanValue() && !boolean3.booleanValue())
							boolean1 = Boolean.valueOf(false);
						else
							boolean1 = Boolean.valueOf(true);
					} else if(boolean1.booleanValue() && boolean3.booleanValue())
						boolean1 = Boolean.valueOf(true);
					else
						boolean1 = Boolean.valueOf(false);
				}
			}
			Boolean boolean2;
			if(s.equals("or")) {
				if(boolean1.booleanValue())
					boolean2 = Boolean.valueOf(true);
				else if(!flag)
					boolean2 = Boolean.valueOf(false);
				else
					boolean2 = null;
			} else if(boolean1.booleanValue()) {
				if(!flag)
					boolean2 = Boolean.valueOf(true);
				else
					boolean2 = null;
			} else
				boolean2 = Boolean.valueOf(false);
			// "not" negates the AND of all its children, and an undecided inner result comes out
			// as true.
			if(s.equals("not")) {
				if(boolean2 == null)
					return true;
				return !boolean2.booleanValue();
			}
			return boolean2;
		}
		JsonItem jsonelement1 = getMember(jsonobject, "k");
		JsonItem jsonelement3 = getMember(jsonobject, "v");
		JsonItem jsonelement2;
		boolean flag1;
		if(jsonelement1 == null)
			jsonelement2 = null;
		else
			jsonelement2 = getMember(jsonobject1, jsonelement1.asString());
		// flag1 records whether the record has the member named by "k"; a null "k" counts as
		// absent.
		if(jsonelement2 != null)
			flag1 = true;
		else
			flag1 = false;
		if(s.equals("exists")) {
			// "exists" with no operand or a true operand tests presence; any other operand tests
			// absence.
			if(jsonelement3 == null || isBooleanValue(jsonelement3) && jsonelement3.asBoolean())
				return flag1;
			return !flag1;
		} else if(s.equals("ne"))
			return !flag1 || compareValues(jsonelement2, jsonelement3) != 0;
		else if(!flag1)
			return null;
		else if(s.equals("eq"))
			return compareValues(jsonelement2, jsonelement3) == 0;
		else if(s.equals("lt"))
			return compareValues(jsonelement2, jsonelement3) < 0;
		else if(s.equals("le"))
			return compareValues(jsonelement2, jsonelement3) <= 0;
		else if(s.equals("gt"))
			return compareValues(jsonelement2, jsonelement3) > 0;
		else if(s.equals("ge"))
			return compareValues(jsonelement2, jsonelement3) >= 0;
		else if(s.equals("between")) {
			// "between" is half-open: with v = [18, 65], a value of 30 passes and 65 fails. An
			// operand without exactly two elements gives false.
			ArrayList arraylist = elementsOf(jsonelement3);
			if(arraylist.size() != 2)
				return Boolean.valueOf(false);
			return compareValues(jsonelement2, (JsonItem)arraylist.get(0)) >= 0 && compareValues(jsonelement2, (JsonItem)arraylist.get(1)) < 0;
		} else if(s.equals("in")) {
			Iterator iterator = elementsOf(jsonelement3).iterator();
			while(iterator.hasNext())
				if(compareValues(jsonelement2, (JsonItem)iterator.next()) == 0)
					return Boolean.valueOf(true);
			return Boolean.valueOf(false);
		} else if(s.equals("contains"))
			return matchesText(toSqlText(jsonelement2), false, toSqlText(jsonelement3));
		else if(s.equals("startswith"))
			return matchesText(toSqlText(jsonelement2), true, toSqlText(jsonelement3));
		// Unknown operators evaluate to false.
		return Boolean.valueOf(false);
	}

	// Reads the blob in chunks of 900000 bytes.
	public static byte[] readBigBlob(Connection connection, int i) {
		// Stays null on negative ids and on SQL or write errors; otherwise it becomes a byte
		// array, which is empty if no BigBlob row matches.
		byte abyte0[] = null;
		PreparedStatement preparedstatement = null;
		if(i < 0)
			return null;
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		try {
			// SQLite substr offsets are 1-based, so reading starts at position 1 and advances by
			// one full chunk per query.
			int j = 1;
			preparedstatement = connection.prepareStatement("SELECT substr(Data,?,?) FROM BigBlob WHERE BigBlobID=?");
			do {
				preparedstatement.clearParameters();
				preparedstatement.setInt(1, j);
				preparedstatement.setInt(2, 0xdbba0);
				preparedstatement.setInt(3, i);
				ResultSet resultset = preparedstatement.executeQuery();
				if(!resultset.next())
					break;
				byte abyte1[] = resultset.getBytes(1);
				if(abyte1.length > 0)
					bytearrayoutputstream.write(abyte1);
				// A chunk shorter than the chunk size ends the read; a blob of exactly one chunk
				// costs one further query that returns an empty chunk.
				if(abyte1.length != 0xdbba0)
					break;
				j += 0xdbba0;
			} while(true);
			abyte0 = bytearrayoutputstream.toByteArray();
		} catch(SQLException sqlexception1) {
			System.err.println(sqlexception1.getMessage());
		} catch(IOException ioexception1) {
			System.err.println(ioexception1.getMessage());
		} finally {
			if(preparedstatement != null)
				try {
					preparedstatement.close();
				} catch(SQLException sqlexception) {
					System.err.println(sqlexception);
				}
		}
		return abyte0;
	}

	// Reads the text in chunks of 400000 code points; null if not even the first chunk exists.
	public static String readBigText(Connection connection, int i) {
		String s = null;
		PreparedStatement preparedstatement = null;
		if(i < 0)
			return null;
		StringBuilder stringbuilder = new StringBuilder();
		try {
			int j = 1;
			boolean flag = true;
			boolean flag1 = false;
			// Casting to TEXT makes substr count characters rather than bytes, which is why chunk
			// length is checked by code points, not by Java chars.
			preparedstatement = connection.prepareStatement("SELECT substr(CAST(Data AS TEXT),?,?) FROM BigText WHERE BigTextID=?");
			do {
				preparedstatement.clearParameters();
				preparedstatement.setInt(1, j);
				preparedstatement.setInt(2, 0x61a80);
				preparedstatement.setInt(3, i);
				ResultSet resultset = preparedstatement.executeQuery();
				String s1;
				// A missing row or SQL NULL ends the loop; flag is set from flag1, so the text is
				// kept when earlier chunks were read and is null when nothing was found.
				if(resultset.next() && (s1 = resultset.getString(1)) != null) {
					stringbuilder.append(s1);
					if(s1.codePointCount(0, s1.length()) != 0x61a80)
						break;
				} else {
					flag = flag1;
					break;
				}
				j += 0x61a80;
				flag1 = true;
			} while(true);
			if(flag)
				s = stringbuilder.toString();
			else
				s = null;
		} catch(SQLException sqlexception1) {
			System.err.println(sqlexception1.getMessage());
			s = null;
		} finally {
			if(preparedstatement != null)
				try {
					preparedstatement.close();
				} catch(SQLException sqlexception) {
					System.err.println(sqlexception);
				}
		}
		return s;
	}

	/**
	 * Returns 10 plus the highest existing Sequence for the item, or for the relation when flag is
	 * true. For example, a maximum of 30 gives 40, and no attachments or a NULL maximum gives 10,
	 * as does an SQL error.
	 */
	public static int nextAttachmentSequence(Connection connection, int i, boolean flag) {
		PreparedStatement preparedstatement;
		int j = 10;
		preparedstatement = null;
		try {
			if(flag)
				preparedstatement = connection.prepareStatement("SELECT MAX(Sequence) AS MaxSequence FROM RelationAttachments WHERE RelationID=?;");
			else
				preparedstatement = connection.prepareStatement("SELECT MAX(Sequence) AS MaxSequence FROM ItemAttachments WHERE ItemID=?;");
			preparedstatement.setInt(1, i);
			ResultSet resultset = preparedstatement.executeQuery();
			if(resultset.next()) {
				int k = resultset.getInt("MaxSequence");
				if(!resultset.wasNull())
					j += k;
			}
		} catch(SQLException sqlexception1) {
			System.err.println(sqlexception1.getMessage());
		} finally {
			if(preparedstatement != null)
				try {
					preparedstatement.close();
				} catch(SQLException sqlexception) {
					System.err.println(sqlexception);
				}
		}
		return j;
	}

	@Override
	public final int getIdForName(Connection connection, String s) {
		// Delegates to the shared lookup, passing this instance so it can use this class's
		// database methods.
		return AbstractDataAccess.lookupIdForName(this, connection, s);
	}

	public final ArrayList getRelationTemplateIds(Connection connection, int i) {
		ArrayList arraylist = new ArrayList();
		// When hasTagTables reports no tag tables, an empty list is returned without querying.
		if(!hasTagTables(connection))
			return arraylist;
		PreparedStatement preparedstatement;
		preparedstatement = null;
		try {
			// Ids come back in tag Sequence order; an SQL error returns whatever was read before
			// it.
			preparedstatement = connection.prepareStatement("SELECT RelationTemplateID FROM RelationTags WHERE RelationID=? ORDER BY Sequence ASC;");
			preparedstatement.setInt(1, i);
			ResultSet resultset = preparedstatement.executeQuery();
			while(resultset.next())
				arraylist.add(Integer.valueOf(resultset.getInt("RelationTemplateID")));
		} catch(SQLException sqlexception1) {
			System.err.println(sqlexception1.getMessage());
		} finally {
			if(preparedstatement != null)
				try {
					preparedstatement.close();
				} catch(SQLException sqlexception) {
					System.err.println(sqlexception);
				}
		}
		return arraylist;
	}

	@Override
	public final ArrayList listAll(Connection connection) {
		ArrayList arraylist = new ArrayList();
		PreparedStatement preparedstatement = null;
		try {
			// Loads every Items row into an ItemRecord; the list can be large and is partial if
			// reading fails midway.
			preparedstatement = connection.prepareStatement("SELECT ItemID, ItemTemplateID, Name, Description, DirectLinkURL, Properties FROM Items");
			ResultSet resultset = preparedstatement.executeQuery();
			while(resultset.next()) {
				ItemRecord itemrecord = new ItemRecord();
				itemrecord.itemId = resultset.getInt("ItemID");
				itemrecord.itemTemplateId = resultset.getInt("ItemTemplateID");
				itemrecord.name = resultset.getString("Name");
				itemrecord.description = resultset.getString("Description");
				itemrecord.directLinkUrl = resultset.getString("DirectLinkURL");
				itemrecord.properties = resultset.getString("Properties");
				arraylist.add(itemrecord);
			}
		} catch(SQLException sqlexception) {
			System.err.println(sqlexception.getMessage());
		} finally {
			if(preparedstatement != null)
				try {
					preparedstatement.close();
				} catch(SQLException sqlexception1) {
					System.err.println(sqlexception1);
				}
		}
		return arraylist;
	}

	public final ArrayList getUndoRedoDescriptions(Connection connection, boolean flag) {
		ArrayList arraylist = new ArrayList();
		PreparedStatement preparedstatement = null;
		try {
			String s = "SELECT Description FROM RedoStack WHERE UserID=? ORDER BY RedoStep DESC;";
			// flag true reads the undo stack, false the redo stack; both are listed newest step
			// first.
			if(flag)
				s = "SELECT Description FROM UndoStack WHERE UserID=? ORDER BY UndoStep DESC;";
			preparedstatement = connection.prepareStatement(s);
			preparedstatement.setInt(1, userId);
			ResultSet resultset = preparedstatement.executeQuery();
			// At most 10 descriptions are returned.
			while(resultset.next() && arraylist.size() < 10)
				arraylist.add(resultset.getString("Description"));
		} catch(SQLException sqlexception) {
			System.err.println(sqlexception.getMessage());
		} finally {
			if(preparedstatement != null)
				try {
					preparedstatement.close();
				} catch(SQLException sqlexception1) {
					System.err.println(sqlexception1);
				}
		}
		return arraylist;
	}

	@Override
	public final void deleteRecord(Connection connection, int i) {
		PreparedStatement preparedstatement = null;
		try {
			// Each statement is closed and nulled before the next is prepared, so the finally
			// block closes only the one still open. An error stops the remaining deletes.
			preparedstatement = connection.prepareStatement("DELETE FROM Repository WHERE RecordID=?;");
			preparedstatement.setInt(1, i);
			preparedstatement.executeUpdate();
			preparedstatement.close();
			preparedstatement = null;
			preparedstatement = connection.prepareStatement("DELETE FROM ItemAttachments WHERE RecordID=?;");
			preparedstatement.setInt(1, i);
			preparedstatement.executeUpdate();
			preparedstatement.close();
			preparedstatement = null;
			preparedstatement = connection.prepareStatement("DELETE FROM RelationAttachments WHERE RecordID=?;");
			preparedstatement.setInt(1, i);
			preparedstatement.executeUpdate();
		} catch(SQLException sqlexception) {
			System.err.println(sqlexception.getMessage());
		} finally {
			if(preparedstatement != null)
				try {
					preparedstatement.close();
				} catch(SQLException sqlexception1) {
					System.err.println(sqlexception1);
				}
		}
	}

	@Override
	public final void deleteItemAttachment(Connection connection, int i) {
		PreparedStatement preparedstatement = null;
		try {
			// Removes one item attachment by its AttachmentID, not by record.
			preparedstatement = connection.prepareStatement("DELETE FROM ItemAttachments WHERE AttachmentID=?;");
			preparedstatement.setInt(1, i);
			preparedstatement.executeUpdate();
		} catch(SQLException sqlexception) {
			System.err.println(sqlexception.getMessage());
		} finally {
			if(preparedstatement != null)
				try {
					preparedstatement.close();
				} catch(SQLException sqlexception1) {
					System.err.println(sqlexception1);
				}
		}
	}

	@Override
	public final String getProperty(Connection connection, String s) {
		// Returns null when no Properties row has this name or the query fails.
		String s1 = null;
		PreparedStatement preparedstatement = null;
		try {
			preparedstatement = connection.prepareStatement("SELECT Value FROM Properties WHERE Name=?;");
			preparedstatement.setString(1, s);
			ResultSet resultset = preparedstatement.executeQuery();
			if(resultset.next())
				s1 = resultset.getString("Value");
		} catch(SQLException sqlexception) {
			System.err.println(sqlexception.getMessage());
		} finally {
			if(preparedstatement != null)
				try {
					preparedstatement.close();
				} catch(SQLException sqlexception1) {
					System.err.println(sqlexception1);
				}
		}
		return s1;
	}

	@Override
	public final int insertRecord(Connection connection, ContentRecord contentrecord) {
		// An empty uniqueId is replaced with a generated one before insertion, so the caller's
		// record is updated in place.
		if(contentrecord.uniqueId.isEmpty())
			contentrecord.uniqueId = createUniqueId();
		// Payloads are stored first so their BigBlob and BigText ids can be written into the
		// Repository row.
		int i = insertBigBlob(connection, contentrecord.data);
		int j = insertBigText(connection, contentrecord.text);
		int k = insertBigBlob(connection, contentrecord.thumbnail);
		int l = insertBigBlob(connection, contentrecord.preview);
		PreparedStatement preparedstatement;
		PreparedStatement statement;
		int i1;
		preparedstatement = null;
		statement = null;
		i1 = -1;
		try {
			// NULL in the first column lets SQLite assign the row id; the remaining values are
			// positional and must follow the table's column order.
			preparedstatement = connection.prepareStatement("INSERT INTO Repository VALUES(NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			preparedstatement.setInt(1, i);
			preparedstatement.setInt(2, j);
			preparedstatement.setInt(3, k);
			preparedstatement.setInt(4, l);
			preparedstatement.setString(5, contentrecord.fileName);
			preparedstatement.setString(6, contentrecord.mimeType);
			preparedstatement.setString(7, contentrecord.name);
			preparedstatement.setString(8, contentrecord.description);
			preparedstatement.setString(9, contentrecord.uniqueId);
			preparedstatement.setString(10, contentrecord.properties);
			preparedstatement.executeUpdate();
			// last_insert_rowid is per connection, so this must run on the same connection right
			// after the insert; only the first returned row is read.
			statement = connection.prepareStatement("SELECT last_insert_rowid() AS RecordID FROM Repository;");
			ResultSet resultset = statement.executeQuery();
			if(resultset.next())
				i1 = resultset.getInt("RecordID");
		} catch(SQLException sqlexception) {
			System.err.println(sqlexception.getMessage());
		} finally {
			try {
				if(preparedstatement != null)
					preparedstatement.close();
				if(statement != null)
					statement.close();
			} catch(SQLException sqlexception1) {
				System.err.println(sqlexception1);
			}
		}
		// -1 signals that the insert or the id lookup failed.
		return i1;
	}
}
