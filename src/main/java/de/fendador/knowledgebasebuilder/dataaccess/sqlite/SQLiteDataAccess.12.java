/*
 * Reads items, item tags, attachments, relations and database statistics from SQLite tables over a
 * JDBC Connection that the caller supplies and keeps open. Each method prepares its own statement,
 * copies rows into records or collections, and closes the statement in a finally block. No
 * SQLException reaches the caller: the message is printed to stderr and the method returns what it
 * has so far or a default such as -1, null, 0 or an empty collection. queryComplex builds a nested
 * SQL query and collects its positional parameters in a list that is bound in order. The class
 * holds no state beyond its two constants.
 */
package de.fendador.knowledgebasebuilder.dataaccess.sqlite;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import unnamed.AbstractDataAccess;
import unnamed.BucketKey;
import unnamed.Item;
import unnamed.JsonObject;
import unnamed.RecordDao;
import unnamed.RelationRecord;

public final class SQLiteDataAccess extends AbstractDataAccess implements RecordDao {

	/**
	 * Matches a whole string holding optional surrounding whitespace, an optional sign, digits
	 * with an optional fraction or a fraction with a leading dot, and an optional exponent; "
	 * -3.5e2 " and ".5" match, while "1e" and "." do not.
	 */
	public static final Pattern NUMBER_PATTERN = Pattern.compile(
			"^[ \\t\\n\\r\\f]*[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([eE][+-]?[0-9]+)?" + "[ \\t\\n\\r\\f]*$");

	public static final Charset utf8Charset = Charset.forName("UTF-8");

	/**
	 * Returns at most numEntriesReqd items ordered by ItemID, or by the value at pathToContent
	 * with ItemID as tie-breaker. A true alphabeticalOrderingReqd gives descending order. A
	 * nextItemIDReq of zero or more pages past a cursor, which is that item ID plus cursorValue
	 * when ordering by content.
	 */
	@Override
	public final ArrayList queryComplex(Connection cnx, JsonObject root, ArrayList pathToContent,
										boolean alphabeticalOrderingReqd, int numEntriesReqd, BucketKey cursorValue, int nextItemIDReq) {
		ArrayList rv = new ArrayList();
		String firstSubSQL;
		String outerSubSQL;
		ArrayList structuredLikeParams = new ArrayList();

		// When supportsJson1 reports false, the whole request is handed to findItems with the same
		// arguments.
		if (!supportsJson1(cnx)) {
			return findItems(cnx, root, pathToContent, alphabeticalOrderingReqd, numEntriesReqd, cursorValue, nextItemIDReq);

		} else {
			// The parameter list must follow the order of the ? marks in the final SQL, so this
			// LIKE value comes first because its placeholder opens the WHERE clause.
			structuredLikeParams.add("%\"ud\":%");

			firstSubSQL = "i.Properties LIKE ?";
			if (root != null) {
				// buildCondition receives the same list, so any values it adds sit after the LIKE
				// value, in text order.
				firstSubSQL += " AND " + buildCondition(root, structuredLikeParams);
			}

			String primaryOrderingFrag;
			String secondaryOrderingFrag;
			String outerOrderingFrag;
			if (alphabeticalOrderingReqd) {
				secondaryOrderingFrag = " DESC";
			} else {
				secondaryOrderingFrag = " ASC";
			}
			if (pathToContent.isEmpty()) {
				// Keyset paging on ItemID alone: ascending with nextItemIDReq 40 adds "i.ItemID>?"
				// bound to 40, so the cursor item itself is left out of the page.
				if (nextItemIDReq >= 0) { // a paging condition is on hand
					primaryOrderingFrag = "i.ItemID" + secondaryOrderingFrag;
					if (alphabeticalOrderingReqd) { // descending ordering
						firstSubSQL += " AND i.ItemID<?";
					} else { // ascending (i.e. normal) ordering
						firstSubSQL += " AND i.ItemID>?";
					}
					structuredLikeParams.add((long)nextItemIDReq);
					outerOrderingFrag = "q.ItemID" + secondaryOrderingFrag;
				} else {
					primaryOrderingFrag = "i.ItemID" + secondaryOrderingFrag;
					outerOrderingFrag = "q.ItemID" + secondaryOrderingFrag;
				}

			} else { // ordering by data contents
				// leftExp is used both to order and to filter, so rows with no value there are
				// dropped by the IS NOT NULL test.
				String leftExp = bindValue("i", pathToContent);
				String rightExp;
				String pgCondOperator;
				if (alphabeticalOrderingReqd) { // descending ordering
					pgCondOperator = "<";
				} else { // ascending (i.e. normal) ordering
					pgCondOperator = ">";
				}
				primaryOrderingFrag = leftExp + secondaryOrderingFrag + ", i.ItemID" + secondaryOrderingFrag;
				firstSubSQL += " AND " + leftExp;
				firstSubSQL += " IS NOT NULL";
				// The condition reads (v > c OR (v = c AND ItemID > id)) for ascending order, so
				// items that tie on the cursor value still page by ID. bindValueOfType is called
				// once for each comparison with the same list, and the ID is added last, matching
				// the order of the placeholders.
				if (nextItemIDReq >= 0) { // a paging condition is on hand
					rightExp = bindValueOfType(cursorValue, structuredLikeParams);
					firstSubSQL += " AND (" + leftExp + pgCondOperator + rightExp;
					rightExp = bindValueOfType(cursorValue, structuredLikeParams);
					firstSubSQL += " OR (" + leftExp + "=" + rightExp;
					firstSubSQL += " AND i.ItemID" + pgCondOperator + "?))";
					structuredLikeParams.add((long)nextItemIDReq);
				}
				// The outer ORDER BY repeats the inner ordering on alias q because the join does
				// not keep the order of the subquery.
				outerOrderingFrag = bindValue("q", pathToContent) + secondaryOrderingFrag + ", q.ItemID" + secondaryOrderingFrag;
			}

			firstSubSQL = "SELECT i.ItemID AS ItemID, i.Properties AS Properties FROM Items i WHERE " + firstSubSQL;
			firstSubSQL += " ORDER BY " + primaryOrderingFrag;
			// LIMIT is applied inside the subquery, so only the page's rows are joined with Items
			// and ItemTemplates.
			firstSubSQL += " LIMIT " + numEntriesReqd;
			// Name falls back from the item's own non-empty name to its template's name, then to
			// empty. The LEFT OUTER JOIN keeps items whose template row is missing.
			outerSubSQL = "SELECT q.ItemID AS ItemID, i.ItemTemplateID AS ItemTemplateID, COALESCE(NULLIF(i.Name,\"\"),t.Name,\"\") AS Name, q.Properties AS Properties FROM (";
			outerSubSQL += firstSubSQL;
			outerSubSQL += ") q INNER JOIN Items i ON i.ItemID=q.ItemID LEFT OUTER JOIN ItemTemplates t ON i.ItemTemplateID=t.ItemTemplateID ORDER BY ";
			outerSubSQL += outerOrderingFrag;

			PreparedStatement pstmt = null;
			try {
				pstmt = cnx.prepareStatement(outerSubSQL);

				bindParameters(pstmt, structuredLikeParams);

				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					Item item = new Item();
					item.a = rs.getInt("ItemID");
					item.b = rs.getInt("ItemTemplateID");
					String value = rs.getString("Name");
					// Null columns are stored as empty strings, so the resulting items never hold
					// null text.
					if (value == null) {
						value = "";
					}
					item.c = value;
					value = rs.getString("Properties");
					if (value == null) {
						value = "";
					}
					item.g = value;

					rv.add(item);
				}
			} catch (SQLException e) {
				System.err.println(e.getMessage());
			} finally {
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException ignore) {
						System.err.println(ignore);
					}
				}
			}
			return rv;
		}
	}

	@Override
	public final LinkedHashMap mapIndex(Connection cnx) {
		LinkedHashMap rv = new LinkedHashMap();
		int itemID;
		Integer itemIDkey;

		if (hasTagTables(cnx)) {
			PreparedStatement pstmt = null;
			try {
				pstmt = cnx.prepareStatement( "SELECT ItemID, ItemTemplateID FROM ItemTags ORDER BY ItemID ASC, Sequence ASC;" );

				ResultSet rs = pstmt.executeQuery();
				List tags;
				while ( rs.next() ) {
					itemID = rs.getInt( "ItemID" );
					itemIDkey = Integer.valueOf(itemID);
					tags = (List)rv.get( itemIDkey );
					// The first row for an item creates its list; later rows for that ID add to
					// the same list.
					if ( tags == null ) {
						tags = new ArrayList();
						rv.put( itemIDkey, tags );
					}
					tags.add( Integer.valueOf( rs.getInt( "ItemTemplateID" ) ) );
				}
			} catch (SQLException e) {
				System.err.println(e.getMessage());
			} finally {
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException ignore) {
						System.err.println(ignore);
					}
				}
			}
		}
		return rv;
	}

	@Override
	public final int countBetween(Connection cnx, int objectIDinRepository, int coveredObjectID) {
		PreparedStatement pstmt = null;
		int rv = -1; /* in case no result is returned */
		try {
			pstmt = cnx.prepareStatement("SELECT AttachmentID FROM ItemAttachments WHERE ItemID=? AND RecordID=?;");
			pstmt.setInt(1, objectIDinRepository);
			pstmt.setInt(2, coveredObjectID);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				rv = rs.getInt("AttachmentID");
			}
		} catch (SQLException e) {
			System.err.println(e.getMessage());
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException ignore) {
					System.err.println(ignore);
				}
			}
		}
		return rv;
	}

	@Override
	public final int getVersion(Connection cnx, int objectID) {
		PreparedStatement pstmt = null;
		int rv = -1;
		try {
			pstmt = cnx.prepareStatement("SELECT SequenceFrom FROM Relations WHERE IDFrom=? ORDER BY SequenceFrom DESC;");
			pstmt.setInt(1, objectID);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				rv = rs.getInt("SequenceFrom") + 1;
			}
		} catch (SQLException e) {
			System.err.println(e.getMessage());
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException ignore) {
					System.err.println(ignore);
				}
			}
		}
		return rv;
	}

	@Override
	public final RelationRecord findRecord(Connection cnx, int relationID) {
		PreparedStatement pstmt = null;
		RelationRecord rv = null;
		try {
			pstmt = cnx.prepareStatement("SELECT r.RelationTemplateID AS RelationTemplateID," +
					" r.IDFrom AS IDFrom," +
					" r.SequenceFrom AS SequenceFrom," +
					" r.IDTo AS IDTo," +
					" r.SequenceTo AS SequenceTo," +
					" COALESCE(NULLIF(r.Name,\"\"),t.Name,\"\") AS Name," +
					" COALESCE(NULLIF(r.BackRelName,\"\"),t.BackRelName,\"\") AS BackRelName," +
					" COALESCE(NULLIF(r.Description,\"\"),t.Description,\"\") AS Description," +
					" COALESCE(NULLIF(r.DirectLinkURL,\"\"),t.DirectLinkURL,\"\") AS DirectLinkURL," +
					" r.Properties AS Properties FROM Relations r LEFT OUTER JOIN RelationTemplates t ON r.RelationTemplateID=t.RelationTemplateID WHERE r.RelationID=?");
			pstmt.setInt(1, relationID);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				rv = new RelationRecord();
				rv.a = relationID;
				rv.b = rs.getInt("RelationTemplateID");
				rv.c = rs.getInt("IDFrom");
				rv.d = rs.getInt("SequenceFrom");
				rv.e = rs.getInt("IDTo");
				rv.f = rs.getInt("SequenceTo");
				rv.h = rs.getString("Name");
				rv.i = rs.getString("BackRelName");
				rv.j = rs.getString("Description");
				rv.k = rs.getString("DirectLinkURL");
				rv.m = rs.getString("Properties");
			}
		} catch (SQLException e) {
			System.err.println(e.getMessage());
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException ignore) {
					System.err.println(ignore);
				}
			}
		}
		// getRelationTemplateIds runs only after this method's statement is closed, and only for a
		// relation that was found.
		if (rv != null) {
			rv.n = getRelationTemplateIds(cnx, relationID);
		}
		return rv;
	}

	@Override
	public final ArrayList listRange(Connection cnx, int nextItemID, int numToFind) {
		ArrayList rv = new ArrayList();
		PreparedStatement pstmt = null;
		try {
			if (nextItemID < 0) {
				pstmt = cnx.prepareStatement(
						"SELECT ItemID FROM Items ORDER BY ItemID DESC;");
			} else {
				pstmt = cnx.prepareStatement(
						"SELECT ItemID FROM Items WHERE ItemID<=? ORDER BY ItemID DESC;");
				pstmt.setInt(1, nextItemID);
			}
			ResultSet rs = pstmt.executeQuery();
			int counter = 0;
			while (rs.next()) {
				rv.add(Integer.valueOf(rs.getInt("ItemID")));
				counter++;
				if (counter >= numToFind) {
					break;
				}
			}
		} catch (SQLException e) {
			System.err.println(e.getMessage());
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException ignore) {
					System.err.println(ignore);
				}
			}
		}
		return rv;
	}

	@Override
	public final int countTotal(Connection cnx) {
		PreparedStatement pstmt = null;
		int rv = -1; /* in case no result is returned */

		try {
			pstmt = cnx.prepareStatement("SELECT ItemID FROM Items");
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				rv = rs.getInt("ItemID");
			}
		} catch (SQLException e) {
			System.err.println(e.getMessage());
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException ignore) {
					System.err.println(ignore);
				}
			}
		}
		return rv;
	}

	@Override
	public final Map<String, Integer> countByGroup(Connection cnx) {
		Map<String, Integer> stats = new LinkedHashMap<>();
		LinkedHashMap<String, String> queries = new LinkedHashMap<>();
		
		// Statistic key mapped to the query that yields its value
		queries.put("item_count", "SELECT COUNT(*) FROM Items;");
		queries.put("relation_count", "SELECT COUNT(*) FROM Relations;");
		// Items and relations with template ID -1 are not counted among the used templates.
		queries.put("used_itemtemplates", "SELECT COUNT(DISTINCT ItemTemplateID) FROM Items WHERE ItemTemplateID <> -1;");
		queries.put("used_relationtemplates", "SELECT COUNT(DISTINCT RelationTemplateID) FROM Relations WHERE RelationTemplateID <> -1;");
		queries.put("defined_itemtemplates", "SELECT COUNT(*) FROM ItemTemplates;");
		queries.put("defined_relationtemplates", "SELECT COUNT(*) FROM RelationTemplates;");
		queries.put("repository_entries", "SELECT COUNT(*) FROM Repository;");
		queries.put("undo_entries", "SELECT COUNT(*) FROM UndoStack;");
		queries.put("database_size", "SELECT page_size * page_count FROM pragma_page_count(), pragma_page_size();");
		
		try {
			for (Map.Entry<String, String> queryEntry : queries.entrySet()) {
				String key = queryEntry.getKey();
				String sql = queryEntry.getValue();
				PreparedStatement pstmt = null;
				ResultSet rs = null;
				try {
					pstmt = cnx.prepareStatement(sql);
					rs = pstmt.executeQuery();
					
					if (rs.next()) {
						stats.put(key, rs.getInt(1));
					} else {
						// A query that returns no row is recorded as 0.
						stats.put(key, 0);
					}
				} catch (SQLException e) {
					System.err.println("Query failed for key: " + key + " - " + e.getMessage());
					stats.put(key, 0);
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (SQLException ignore) {
							// ignore
						}
					}
					if (pstmt != null) {
						try {
							pstmt.close();
						} catch (SQLException ignore) {
							// ignore
						}
					}
				}
			}
		} catch (Exception e) {
			System.err.println("Unexpected error in getDatabaseStatistics: " + e.getMessage());
		}
		
		return stats;
	}


}
