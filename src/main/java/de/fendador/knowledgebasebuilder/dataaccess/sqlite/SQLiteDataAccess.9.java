/*
 * Reads and writes a SQLite knowledge base through a Connection supplied by the caller. It covers
 * item lists, name lookups, prefix search, template and category lookups, bucketed counts of JSON
 * user-data values, and batches of learning-progress and review-log rows. Each method prepares its
 * own statement and closes it in a finally block. On SQLException a method prints the message to
 * standard error and returns a fallback (empty list, empty string, null or -1) instead of
 * throwing. Writing a batch needs userId set to a non-negative value, and hasRecords opens the
 * write transaction the batch runs inside.
 */
package de.fendador.knowledgebasebuilder.dataaccess.sqlite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import unnamed.AbstractDataAccess;
import unnamed.Attachment;
import unnamed.BucketCount;
import unnamed.BucketKey;
import unnamed.BucketKeyComparator;
import unnamed.Cursor2;
import unnamed.Item;
import unnamed.ParsedJson;
import unnamed.ParsedJsonValue;
import unnamed.RecordDao;
import unnamed.RelationTemplate;

public final class SQLiteDataAccess extends AbstractDataAccess implements RecordDao
{
	/**
	 * Owner written into the UserID column of every row updateBatch inserts; a negative value
	 * makes updateBatch do nothing and return -1.
	 */
	public int userId;
	public boolean dirty;

	@Override
	public final ArrayList listPage(Connection connection, int itemTemplateId, int limit)
	{
		ArrayList items = new ArrayList();
		PreparedStatement stmt = null;
		try
		{
			// When tag tables exist, an item also belongs to the template through an ItemTags row;
			// UNION merges both sources and drops rows that appear in both.
			if (hasTagTables(connection))
			{
				stmt = connection.prepareStatement(
						"SELECT ItemID, Name FROM Items WHERE ItemTemplateID=?" + " UNION SELECT i.ItemID AS ItemID, i.Name AS Name FROM Items i INNER JOIN ItemTags t ON i.ItemID=t.ItemID WHERE t.ItemTemplateID=?;");
				stmt.setInt(1, itemTemplateId);
				stmt.setInt(2, itemTemplateId);
			}
			else
			{
				stmt = connection.prepareStatement("SELECT ItemID, Name FROM Items WHERE " + "ItemTemplateID=?;");
				stmt.setInt(1, itemTemplateId);
			}
			ResultSet rs = stmt.executeQuery();
			int count = 0;
			while (rs.next())
			{
				Item item = new Item();
				item.a = rs.getInt("ItemID");
				item.c = rs.getString("Name");
				items.add(item);
				// The limit is checked after the add, so a limit of zero or less still returns the
				// first row, while a limit of 3 returns at most three items.
				if (++count >= limit)
				{
					break;
				}
			}
		}
		catch (SQLException e)
		{
			System.err.println(e.getMessage());
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
					System.err.println(e);
				}
			}
		}
		return items;
	}

	@Override
	public final String getNameOf(Connection connection, int id)
	{
		// Stays empty when no item has this id or the query fails.
		String name = "";
		PreparedStatement stmt = null;
		try
		{
			// An item with an empty or null name falls back to its template's name, and to an
			// empty string when the template has none either.
			stmt = connection
					.prepareStatement("SELECT COALESCE(NULLIF(i.Name,\"\"),t.Name,\"\") AS Name FROM Items i" + " LEFT OUTER JOIN ItemTemplates t ON i.ItemTemplateID=t.ItemTemplateID" + " WHERE i.ItemID=?");
			stmt.setInt(1, id);
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
			{
				name = rs.getString("Name");
			}
		}
		catch (SQLException e)
		{
			System.err.println(e.getMessage());
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
					System.err.println(e);
				}
			}
		}
		return name;
	}

	@Override
	public final ArrayList searchByName(int limit, String text, Connection connection)
	{
		ArrayList cursors = new ArrayList();
		PreparedStatement stmt = null;
		try
		{
			// Empty text lists each item once, by its row with StartPos 0, in name order.
			// Otherwise every row whose lowercased text starts with the text matches, so one item
			// can appear once per matching position.
			if (text.isEmpty())
			{
				stmt = connection.prepareStatement("SELECT ItemID FROM SearchText WHERE StartPos=0" + " ORDER BY TextLC ASC");
			}
			else
			{
				stmt = connection.prepareStatement("SELECT ItemID, StartPos FROM SearchText WHERE TextLC LIKE ?" + " ORDER BY TextLC ASC");
				stmt.setString(1, text + "%");
			}
			ResultSet rs = stmt.executeQuery();
			int count = 0;
			while (rs.next())
			{
				Cursor2 cursor = new Cursor2();
				cursor.a = rs.getInt("ItemID");
				// The empty-text query selects no StartPos column, so the position is fixed at 0
				// there.
				cursor.b = text.isEmpty() ? 0 : rs.getInt("StartPos");
				cursors.add(cursor);
				if (++count >= limit)
				{
					break;
				}
			}
		}
		catch (SQLException e)
		{
			System.err.println(e.getMessage());
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
					System.err.println(e);
				}
			}
		}
		return cursors;
	}

	@Override
	public final ArrayList listDescriptors(Connection connection)
	{
		// listDescriptors and listHistory share getUndoRedoDescriptions and differ only in the
		// flag, true here.
		return getUndoRedoDescriptions(connection, true);
	}

	@Override
	public final int countMatching(Connection connection, String name)
	{
		PreparedStatement stmt = null;
		try
		{
			// Returns the ItemTemplateID of the first template whose name matches ignoring case,
			// not a count; -1 means no match or a failed query.
			stmt = connection.prepareStatement("SELECT ItemTemplateID FROM ItemTemplates WHERE TemplateName=?" + " COLLATE NOCASE;");
			stmt.setString(1, name);
			ResultSet rs = stmt.executeQuery();
			return rs.next() ? rs.getInt("ItemTemplateID") : -1;
		}
		catch (SQLException e)
		{
			System.err.println(e.getMessage());
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
					System.err.println(e);
				}
			}
		}
		return -1;
	}

	@Override
	public final ArrayList queryFiltered(Connection connection, ParsedJson query, ArrayList fields, String granularity)
	{
		ArrayList counts = new ArrayList();
		ArrayList params = new ArrayList();
		boolean supportsJson1 = supportsJson1(connection);
		PreparedStatement stmt = null;
		try
		{
			if (!supportsJson1)
			{
				// Without JSON support in the database the buckets are counted in memory
				HashMap buckets = new HashMap();
				// Uses Integer.MAX_VALUE as the limit, so every matching item is loaded and held
				// before counting starts.
				ArrayList records = findItems(connection, query, fields, false, Integer.MAX_VALUE, null, -1);
				for (Iterator recordIter = records.iterator(); recordIter.hasNext();)
				{
					Item record = (Item) recordIter.next();
					ParsedJson userDataObj = parseUserData(record.g);
					ParsedJsonValue value = null;
					if (userDataObj != null)
					{
						// The first field present in the record decides its bucket
						Iterator fieldIter = fields.iterator();
						while (fieldIter.hasNext())
						{
							String field = (String) fieldIter.next();
							value = getMember(userDataObj, field);
							if (value != null)
								break;
						}
					}
					if (value != null)
					{
						// Worked example: a value normalized to the form YYYY-MM-DD... becomes
						// YYYY for year, YYYY-MM for month and YYYY-MM-DD for day; any other
						// granularity keeps the whole key.
						String bucketKey = toSqlText(value);
						String normalized = normalizeDate(value);
						if (normalized != null)
							bucketKey = normalized;
						if (granularity.equals("year"))
							bucketKey = truncateCodePoints(4, bucketKey);
						else if (granularity.equals("month"))
							bucketKey = truncateCodePoints(7, bucketKey);
						else if (granularity.equals("day"))
							bucketKey = truncateCodePoints(10, bucketKey);
						Integer current = (Integer) buckets.get(bucketKey);
						// Records with no user data, or with none of the fields present, are
						// skipped and count toward no bucket.
						buckets.put(bucketKey, current != null ? current + 1 : 1);
					}
				}
				ArrayList keys = new ArrayList(buckets.keySet());
				// Sorting with BucketKeyComparator gives the keys a defined order; HashMap
				// iteration order alone is unspecified.
				Collections.sort(keys, new BucketKeyComparator(this));
				Iterator keyIter = keys.iterator();
				while (keyIter.hasNext())
				{
					String key = (String) keyIter.next();
					BucketCount bc = new BucketCount();
					bc.a = new BucketKey(key);
					bc.b = (Integer) buckets.get(key);
					counts.add(bc);
				}
				return counts;
			}

			// In the SQL path the value is extracted from the fields on alias i. The date form
			// from buildDateCoalesce is used only when a granularity cuts the value down;
			// otherwise the raw extracted value is grouped.
			String extractExpr = buildJsonExtract("i", fields);
			String coalesceExpr = buildDateCoalesce(extractExpr);
			String groupExpr = extractExpr;
			// SQLite's substr is 1-based, so substr(x,1,4) keeps the first four characters, the
			// same lengths 4, 7 and 10 used by the in-memory path.
			if (granularity.equals("year"))
				groupExpr = "substr(" + coalesceExpr + "" + ",1,4)";
			else if (granularity.equals("month"))
				groupExpr = "substr(" + coalesceExpr + "" + ",1,7)";
			else if (granularity.equals("day"))
				groupExpr = "substr(" + coalesceExpr + "" + ",1,10)";
			// Only items that carry user data
			params.add("%\"ud\":%");
			// This pattern goes into params before buildCondition runs, so it stays first in the
			// list, just as its placeholder is first in the WHERE clause.
			String where = "i.Properties LIKE ?";
			if (query != null)
			{
				where = where + " AND " + buildCondition(query, params);
			}

			where = where + " AND " + extractExpr + " IS NOT NULL";
			// The IS NOT NULL condition leaves out items where no field yields a value, so no NULL
			// bucket appears; the groups come back sorted by key.
			stmt = connection.prepareStatement("SELECT " + groupExpr + " AS BucketKey, COUNT(*) AS BucketCount FROM Items i WHERE " + where + " GROUP BY BucketKey ORDER BY BucketKey ASC");
			bindParameters(stmt, params);
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
			{
				BucketCount bc = new BucketCount();
				bc.a = readBucketKey(rs);
				bc.b = rs.getInt("BucketCount");
				counts.add(bc);
			}
		}
		catch (SQLException e)
		{
			// An error returns whatever buckets were collected before it, possibly none.
			System.err.println(e.getMessage());
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
					System.err.println(e);
				}
			}
		}
		return counts;
	}

	@Override
	public final int updateBatch(Connection connection, ArrayList items, ArrayList logs)
	{
		int count = -1;
		if (userId >= 0)
		{
			PreparedStatement stmt = null;
			try
			{
				// Tables are created first if needed. hasRecords then starts an immediate
				// transaction, so the inserts below run inside one write transaction that is
				// rolled back on any SQLException.
				createTables(connection);
				hasRecords(connection);
				// INSERT OR REPLACE replaces a row that conflicts with a uniqueness constraint of
				// LearnProgress instead of failing.
				stmt = connection.prepareStatement("INSERT OR REPLACE INTO LearnProgress(UserID, TargetType, TargetID," + " CardType, Direction, State, Stability, Difficulty, Due, LastReview," + " Reps, Lapses, ScheduledDays)" + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);");
				count = 0;
				Iterator rowIter = items.iterator();
				while (rowIter.hasNext())
				{
					// Each progress row is a double array read by position: 0–4 as TargetType,
					// TargetID, CardType, Direction and State; 5 and 6 as Stability and
					// Difficulty; 7–10 as Due, LastReview, Reps and Lapses; 11 as ScheduledDays.
					// Null or shorter rows are skipped and not counted.
					double[] item = (double[]) rowIter.next();
					if (item != null && item.length >= 12)
					{
						stmt.setInt(1, userId);
						for (int i = 0; i < 5; ++i)
							stmt.setLong(2 + i, (long) item[i]);
						stmt.setDouble(7, item[5]);
						stmt.setDouble(8, item[6]);
						stmt.setLong(9, (long) item[7]);
						stmt.setLong(10, (long) item[8]);
						stmt.setLong(11, (long) item[9]);
						stmt.setLong(12, (long) item[10]);
						stmt.setDouble(13, item[11]);
						stmt.executeUpdate();
						++count;
					}
				}
				stmt.close();
				// Log rows are plain inserts, so each one adds a row. Positions: 0–5 as
				// TargetType, TargetID, CardType, Direction, Rating and State; 6 as Due; 7–10 as
				// Stability, Difficulty, ElapsedDays and ScheduledDays; 11 as ReviewTimeMs; 12 as
				// ReviewedAt. Null or shorter rows are skipped, and logs never change the returned
				// count.
				stmt = connection.prepareStatement("INSERT INTO ReviewLog(UserID, TargetType, TargetID, CardType, Direction," + " Rating, State, Due, Stability, Difficulty, ElapsedDays, ScheduledDays," + " ReviewTimeMs, ReviewedAt)" + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
				rowIter = logs.iterator();
				while (rowIter.hasNext())
				{
					double[] log = (double[]) rowIter.next();
					if (log != null && log.length >= 13)
					{
						stmt.setInt(1, userId);
						for (int i = 0; i < 6; ++i)
							stmt.setLong(2 + i, (long) log[i]);
						stmt.setLong(8, (long) log[6]);
						stmt.setDouble(9, log[7]);
						stmt.setDouble(10, log[8]);
						stmt.setDouble(11, log[9]);
						stmt.setDouble(12, log[10]);
						stmt.setLong(13, (long) log[11]);
						stmt.setLong(14, (long) log[12]);
						stmt.executeUpdate();
					}
				}
				stmt.close();
				isEmpty2(connection);
			}
			catch (SQLException e)
			{
				System.err.println(e.getMessage());
				// Any failure resets the count to -1 even if some rows were inserted, and the
				// transaction is rolled back.
				count = -1;
				rollbackTransaction(connection);
			}
			finally
			{
				if (stmt != null)
				{
					try
					{
						stmt.close();
					}
					catch (SQLException e)
					{
						System.err.println(e);
					}
				}
			}
		}
		return count;
	}

	@Override
	public final ArrayList listHistory(Connection connection)
	{
		return getUndoRedoDescriptions(connection, false);
	}

	@Override
	public final int updateFlag(Connection connection, int relationTemplateId, int itemTemplateId, boolean isRelation)
	{
		int newId = -1;
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		try
		{
			// The repository record's Properties are copied onto the new attachment; when the
			// record is missing, nothing is inserted and -1 is returned.
			stmt1 = connection.prepareStatement("SELECT Properties FROM Repository WHERE RecordID=?;");
			stmt1.setInt(1, relationTemplateId);
			ResultSet rs = stmt1.executeQuery();
			String properties = null;
			boolean found = false;
			if (rs.next())
			{
				found = true;
				properties = rs.getString("Properties");
			}
			stmt1.close();
			if (!found)
				return newId;
			Attachment attachment = new Attachment();
			attachment.d = relationTemplateId;
			attachment.e = nextAttachmentSequence(connection, itemTemplateId, isRelation);
			attachment.o = "";
			attachment.f = properties;
			// isRelation decides between two routes: the item template id goes into field c and
			// insertRelationAttachment, or into field b and insertLink. The sequence is taken for
			// that same id and flag.
			if (isRelation)
			{
				attachment.c = itemTemplateId;
				newId = insertRelationAttachment(connection, attachment);
			}
			else
			{
				attachment.b = itemTemplateId;
				newId = insertLink(connection, attachment);
			}
			if (newId >= 0)
			{
				// The record's rows with ItemID -1 are deleted only after a successful insert, so
				// a failed insert leaves them in place.
				stmt2 = connection.prepareStatement("DELETE FROM ItemAttachments WHERE RecordID=? AND ItemID=-1;");
				stmt2.setInt(1, relationTemplateId);
				stmt2.executeUpdate();
			}
		}
		catch (SQLException e)
		{
			System.err.println(e.getMessage());
		}
		finally
		{
			if (stmt1 != null)
			{
				try
				{
					stmt1.close();
				}
				catch (SQLException e)
				{
					System.err.println(e);
				}
			}
			if (stmt2 != null)
			{
				try
				{
					stmt2.close();
				}
				catch (SQLException e)
				{
					System.err.println(e);
				}
			}
		}
		return newId;
	}

	@Override
	public final RelationTemplate findCategory(Connection connection, int categoryId)
	{
		PreparedStatement stmt = null;
		// Stays null when no template has this id or the query fails.
		RelationTemplate category = null;
		try
		{
			stmt = connection.prepareStatement("SELECT VisibleUpToLevel, TemplateName, Name, BackRelName, Description," + " DirectLinkURL, URI, Properties FROM RelationTemplates" + " WHERE RelationTemplateID=?;");
			stmt.setInt(1, categoryId);
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
			{
				category = new RelationTemplate();
				category.a = categoryId;
				category.b = rs.getInt("VisibleUpToLevel");
				category.c = rs.getString("TemplateName");
				category.d = rs.getString("Name");
				category.e = rs.getString("BackRelName");
				category.f = rs.getString("Description");
				category.g = rs.getString("DirectLinkURL");
				category.h = rs.getString("URI");
				category.i = rs.getString("Properties");
			}
		}
		catch (SQLException e)
		{
			System.err.println(e.getMessage());
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
					System.err.println(e);
				}
			}
		}
		return category;
	}

	@Override
	public final boolean hasRecords(Connection connection)
	{
		PreparedStatement stmt = null;
		try
		{
			// BEGIN IMMEDIATE takes SQLite's write lock at once rather than at the first write. It
			// fails, and the method returns false, when another writer holds the database or a
			// transaction is already open on this connection.
			stmt = connection.prepareStatement("BEGIN IMMEDIATE TRANSACTION;");
			stmt.execute();
		}
		catch (SQLException e)
		{
			System.err.println(e.getMessage());
			return false;
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
					System.err.println(e);
				}
			}
		}
		return true;
	}
}
