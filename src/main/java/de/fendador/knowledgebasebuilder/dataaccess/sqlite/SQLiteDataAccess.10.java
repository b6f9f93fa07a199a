/*
 * Maintains and queries a knowledge base stored in SQLite. isReady purges orphaned Repository,
 * BigBlob and BigText rows, empties every undo/redo table, rebuilds SearchText item by item and
 * then runs VACUUM. updateTitle records an undo step and then drops the user's redo history.
 * listRanges reads the user's LearnProgress rows as numeric arrays, and searchPaged returns
 * template names matching a term, up to a limit. The userId field selects the rows that listRanges
 * and updateTitle read and delete.
 */
package de.fendador.knowledgebasebuilder.dataaccess.sqlite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import unnamed.AbstractDataAccess;
import unnamed.RecordDao;
import unnamed.SuggestionRow;

/**
 * Provides access to a knowledge base which is stored within an SQLite
 * database.
 *
 */
public final class SQLiteDataAccess extends AbstractDataAccess implements RecordDao {

	/**
	 * Scopes the LearnProgress, RedoStack and RedoPos statements; a negative value makes
	 * listRanges return null.
	 */
	public int userId;

	public boolean flag;

	/**
	 * Removes orphaned records and undo/redo data, rebuilds the search text of
	 * all items and compacts the database.
	 */
	@Override
	public final boolean isReady(final Connection connection) {
		// hasRecords and isEmpty2 bracket each block of bulk changes here, and the search-text
		// rebuild below is bracketed the same way.
		hasRecords(connection);
		boolean cleaned;
		Statement fillDatabase1 = null;
		Statement fillDatabase2 = null;
		Statement fillDatabase3 = null;
		Statement fillDatabase4 = null;
		Statement fillDatabase5a = null;
		Statement fillDatabase5b = null;
		Statement fillDatabase6a = null;
		Statement fillDatabase6b = null;
		try {
			fillDatabase1 = connection.createStatement();
			// Repository is purged first so that the BigBlob and BigText deletes below check only
			// references from records that survive; if the order were reversed, data of records
			// deleted in this run would stay until the next run.
			fillDatabase1.executeUpdate("DELETE FROM Repository WHERE RecordID NOT IN "
					+ "(SELECT RecordID FROM ItemAttachments) AND RecordID NOT IN "
					+ "(SELECT RecordID FROM RelationAttachments);");
			fillDatabase2 = connection.createStatement();
			fillDatabase2.executeUpdate("DELETE FROM BigBlob WHERE BigBlobID NOT IN "
					+ "(SELECT DataID FROM Repository WHERE DataID IS NOT NULL) AND BigBlobID NOT IN "
					+ "(SELECT LargePreviewImgID FROM Repository WHERE LargePreviewImgID IS NOT NULL) AND BigBlobID NOT "
					+ "IN (SELECT SmallPreviewImgID FROM Repository WHERE SmallPreviewImgID IS NOT NULL);");
			fillDatabase3 = connection.createStatement();
			fillDatabase3.executeUpdate("DELETE FROM BigText WHERE BigTextID NOT IN "
					+ "(SELECT ContentID FROM Repository WHERE ContentID IS NOT NULL);");
			fillDatabase4 = connection.createStatement();
			// These deletes have no UserID filter, so undo and redo data of every user is removed.
			fillDatabase4.executeUpdate("DELETE FROM RedoPos;");
			fillDatabase5a = connection.createStatement();
			fillDatabase5a.executeUpdate("DELETE FROM UndoPos;");
			fillDatabase5b = connection.createStatement();
			fillDatabase5b.executeUpdate("DELETE FROM RedoStack;");
			fillDatabase6a = connection.createStatement();
			fillDatabase6a.executeUpdate("DELETE FROM UndoStack;");
			fillDatabase6b = connection.createStatement();
			fillDatabase6b.executeUpdate("DELETE FROM UndoLog;");
			// Set only when every delete succeeded; the first failure skips the remaining deletes,
			// and finally closes only the statements created so far.
			cleaned = true;
		} catch (final SQLException ex) {
			System.err.println(ex.getMessage());
			cleaned = false;
		} finally {
			try {
				if (fillDatabase1 != null) {
					fillDatabase1.close();
				}
				if (fillDatabase2 != null) {
					fillDatabase2.close();
				}
				if (fillDatabase3 != null) {
					fillDatabase3.close();
				}
				if (fillDatabase4 != null) {
					fillDatabase4.close();
				}
				if (fillDatabase5a != null) {
					fillDatabase5a.close();
				}
				if (fillDatabase5b != null) {
					fillDatabase5b.close();
				}
				if (fillDatabase6a != null) {
					fillDatabase6a.close();
				}
				if (fillDatabase6b != null) {
					fillDatabase6b.close();
				}
			} catch (final SQLException ex) {
				System.err.println(ex);
			}
		}
		isEmpty2(connection);
		// Raw list holding boxed ItemIDs, cast back to Integer in the loop below.
		final ArrayList itemIds = new ArrayList();
		Statement fillDatabase8 = null;
		ResultSet rst1 = null;
		try {
			fillDatabase8 = connection.createStatement();
			rst1 = fillDatabase8.executeQuery("SELECT ItemID FROM Items;");
			while (rst1.next()) {
				itemIds.add(rst1.getInt("ItemID"));
			}
			// With no items, SearchText is left as it is rather than cleared.
			if (!itemIds.isEmpty()) {
				hasRecords(connection);
				// Clears SearchText once, then setSearchText regenerates it for each collected
				// item.
				fillDatabase8.executeUpdate("DELETE FROM SearchText;");
				for (int i = 0; i < itemIds.size(); i++) {
					setSearchText(connection, (Integer) itemIds.get(i), false);
				}
				isEmpty2(connection);
			}
		} catch (final SQLException ex) {
			System.err.println(ex.getMessage());
		} finally {
			try {
				if (rst1 != null) {
					rst1.close();
				}
				if (fillDatabase8 != null) {
					fillDatabase8.close();
				}
			} catch (final SQLException ex) {
				System.err.println(ex);
			}
		}
		Statement fillDatabase9 = null;
		try {
			fillDatabase9 = connection.createStatement();
			fillDatabase9.executeUpdate("VACUUM;");
			// The result reflects the cleanup phase; if VACUUM fails, execution falls through to
			// return false.
			return cleaned;
		} catch (final SQLException ex) {
			System.err.println(ex.getMessage());
		} finally {
			try {
				if (fillDatabase9 != null) {
					fillDatabase9.close();
				}
			} catch (final SQLException ex) {
				System.err.println(ex);
			}
		}
		return false;
	}

	@Override
	public final List<double[]> listRanges(final Connection connection) {
		// A negative user yields null, whereas a query failure yields a list instead.
		if (userId < 0) {
			return null;
		}
		PreparedStatement fillDatabase1 = null;
		final List<double[]> list1 = new ArrayList<>();
		try {
			createTables(connection);
			fillDatabase1 = connection.prepareStatement(
					"SELECT TargetType, TargetID, CardType, Direction, State, Stability, Difficulty, Due, "
							+ "LastReview, Reps, Lapses, ScheduledDays FROM LearnProgress WHERE UserID=?;");
			double[] values;
			fillDatabase1.setInt(1, userId);
			final ResultSet rst1 = fillDatabase1.executeQuery();
			while (rst1.next()) {
				// One slot per selected column, in SELECT order from TargetType to ScheduledDays;
				// getDouble turns an SQL NULL into 0.0.
				values = new double[12];
				for (int i = 0; i < values.length; i++) {
					values[i] = rst1.getDouble(i + 1);
				}
				list1.add(values);
			}
			// On an SQL error, the rows read before the failure are still returned below.
			return list1;
		} catch (final SQLException ex) {
			System.err.println(ex.getMessage());
		} finally {
			try {
				if (fillDatabase1 != null) {
					fillDatabase1.close();
				}
			} catch (final SQLException ex) {
				System.err.println(ex);
			}
		}
		return list1;
	}

	@Override
	public final void updateTitle(final Connection connection, final int i, final String s, final String s2) {
		PreparedStatement fillDatabase1 = null;
		PreparedStatement fillDatabase2 = null;
		PreparedStatement fillDatabase3 = null;
		PreparedStatement fillDatabase4 = null;
		try {
			// The undo step is written first; the redo history is discarded afterwards, so redo
			// data never outlives a new step.
			recordUndoStep(connection, i, s, s2, true);

			int from;
			int to;

			fillDatabase1 = connection.prepareStatement("SELECT FirstStepID, StepCount FROM RedoStack WHERE UserID=?;");
			fillDatabase1.setInt(1, userId);
			final ResultSet rst1 = fillDatabase1.executeQuery();
			while (rst1.next()) {
				from = rst1.getInt("FirstStepID");
				// The end bound is exclusive: FirstStepID 40 with StepCount 3 gives to = 43 and
				// deletes StepIDs 40, 41 and 42.
				to = rst1.getInt("StepCount") + from;
				// Prepared and closed once per redo entry, while rst1 is still open.
				fillDatabase2 = connection.prepareStatement("DELETE FROM UndoLog WHERE StepID>=? AND StepID<?;");
				fillDatabase2.setInt(1, from);
				fillDatabase2.setInt(2, to);
				fillDatabase2.executeUpdate();
				fillDatabase2.close();
			}
			fillDatabase1.close();
			// RedoStack rows are deleted only after their UndoLog ranges have been read; deleting
			// them earlier would lose the ranges.
			fillDatabase3 = connection.prepareStatement("DELETE FROM RedoStack WHERE UserID=?;");
			fillDatabase3.setInt(1, userId);
			fillDatabase3.executeUpdate();
			fillDatabase3.close();

			fillDatabase4 = connection.prepareStatement("DELETE FROM RedoPos WHERE UserID=?;");
			fillDatabase4.setInt(1, userId);
			fillDatabase4.executeUpdate();
			fillDatabase4.close();
		} catch (final SQLException ex) {
			System.err.println(ex.getMessage());
		} finally {
			try {
				if (fillDatabase1 != null) {
					fillDatabase1.close();
				}
				if (fillDatabase2 != null) {
					fillDatabase2.close();
				}
				if (fillDatabase3 != null) {
					fillDatabase3.close();
				}
				if (fillDatabase4 != null) {
					fillDatabase4.close();
				}
			} catch (final SQLException ex) {
				System.err.println(ex);
			}
		}
	}

	@Override
	public final boolean hasAnyIn(final Connection connection, final String s, final String[] ss) {
		// Passes true as the last flag to applyUndoRedoStep and returns its result.
		return applyUndoRedoStep(connection, s, ss, true);
	}

	@Override
	public final ArrayList searchPaged(final Connection connection, final String term, final int num,
			final int entityType) {
		final ArrayList<SuggestionRow> r = new ArrayList<>();
		PreparedStatement fillDatabase1 = null;
		try {
			// 0 selects item templates; any other value selects relation templates.
			if (entityType == 0) {
				if (term.isEmpty()) {
					fillDatabase1 = connection.prepareStatement(
							"SELECT ItemTemplateID AS TemplateID, TemplateName FROM ItemTemplates ORDER BY TemplateName ASC");
				} else {
					fillDatabase1 = connection.prepareStatement(
							"SELECT ItemTemplateID AS TemplateID, TemplateName FROM ItemTemplates WHERE TemplateName LIKE ? "
									+ "COLLATE NOCASE ORDER BY TemplateName ASC");
					// Wrapping the term in % gives a case-insensitive substring match; % or _ in
					// the term act as wildcards.
					fillDatabase1.setString(1, "%" + term + "%");
				}
			} else {
				if (term.isEmpty()) {
					fillDatabase1 = connection.prepareStatement(
							"SELECT RelationTemplateID AS TemplateID, TemplateName FROM RelationTemplates ORDER BY "
									+ "TemplateName ASC");
				} else {
					fillDatabase1 = connection.prepareStatement(
							"SELECT RelationTemplateID AS TemplateID, TemplateName FROM RelationTemplates WHERE TemplateName "
									+ "LIKE ? COLLATE NOCASE ORDER BY TemplateName ASC");
					fillDatabase1.setString(1, "%" + term + "%");
				}
			}
			final ResultSet rst1 = fillDatabase1.executeQuery();
			int cnt = 0;
			while (rst1.next()) {
				final SuggestionRow oneRow = new SuggestionRow();
				oneRow.templateId = rst1.getInt("TemplateID");
				oneRow.templateName = rst1.getString("TemplateName");
				r.add(oneRow);
				cnt++;
				// The count is checked after each add, so a num of 5 gives at most five rows, and
				// a num of 0 or less still yields the first row.
				if (!(cnt < num)) {
					break;
				}
			}
		} catch (final SQLException ex) {
			System.err.println(ex.getMessage());
		} finally {
			try {
				if (fillDatabase1 != null) {
					fillDatabase1.close();
				}
			} catch (final SQLException ex) {
				System.err.println(ex);
			}
		}
		// Holds the rows gathered before any SQL error, which is only logged.
		return r;
	}
}
