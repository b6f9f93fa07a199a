/*
 * Persists knowledge-base data in SQLite through JDBC: relations and their ordered tag lists,
 * search text for items, per-user review-log rows, and labels on a per-user undo stack. Every
 * method takes the caller's Connection, prepares its own statements and closes them in finally.
 * SQL errors are printed to standard error and swallowed, so callers get a default or partial
 * result instead of an exception. Tag work is gated by hasTagTables, whose answer is cached in
 * ready and dirty on the first call. storeEntry writes a relation and passes any supplied tags to
 * setRelationTags, and mapAll reads them back in the same Sequence order.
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
import unnamed.AbstractDataAccess;
import unnamed.RecordDao;
import unnamed.RelationRecord;

public final class SQLiteDataAccess extends AbstractDataAccess implements RecordDao {
  public static final Charset utf8Charset = Charset.forName("UTF-8");

  /**
   * Scopes the ReviewLog and undo-stack queries to one user; a negative value makes
   * listRangesByValue return null instead of a list.
   */
  public int userId;

  /**
   * ready is true once hasTagTables has run its query, and dirty then holds whether both tag
   * tables exist.
   */
  public boolean ready;
  public boolean dirty;

  /**
   * Replaces all tag rows of one relation with the given ids in list order, so Sequence runs 0, 1,
   * 2 and so on. Does nothing when the database lacks the tag tables.
   */
  public final void setRelationTags(Connection connection, int relationId, List<Integer> tagIds) {
    PreparedStatement delete = null;
    PreparedStatement add = null;

    try {
      if (!hasTagTables(connection)) {
        return;
      }

      // Null and negative ids are dropped and duplicates are kept: [5, null, -1, 7] becomes [5,
      // 7].
      final ArrayList<Integer> newTagIds = new ArrayList<Integer>();

      for (final Integer id : tagIds) {
        if (id == null || id < 0) {
          continue;
        }

        newTagIds.add(id);
      }

      // When getRelationTemplateIds returns something equal to the filtered list, nothing is
      // written; an empty filtered list that differs from the stored tags clears them all.
      if (getRelationTemplateIds(connection, relationId).equals(newTagIds)) {
        return;
      }

      // Every existing row for the relation is deleted before inserting, so rows from an earlier,
      // longer list cannot remain.
      delete = connection.prepareStatement("DELETE FROM RelationTags WHERE RelationID=?;");
      delete.setInt(1, relationId);
      delete.executeUpdate();
      delete.close();
      // Nulling the closed statement keeps the finally block from closing it a second time.
      delete = null;

      add = connection.prepareStatement("INSERT INTO RelationTags VALUES(NULL, ?, ?, ?);");

      // The example list [5, 7] inserts (relationId, 5, 0) and (relationId, 7, 1); the first
      // column is passed as NULL.
      int sequence = 0;

      for (final int id : newTagIds) {
        add.setInt(1, relationId);
        add.setInt(2, id);
        add.setInt(3, sequence++);
        add.executeUpdate();
        add.clearParameters();
      }
    } catch (final SQLException e) {
      System.err.println(e.getMessage());
    } finally {
      try {
        if (delete != null) {
          delete.close();
        }

        if (add != null) {
          add.close();
        }
      } catch (final SQLException e) {
        System.err.println(e);
      }
    }
  }

  /**
   * Returns every relation's tag ids, keyed by relation in ascending RelationID order, each list
   * in Sequence order as written by setRelationTags. Relations without tags have no key; the map
   * is empty when the tag tables are absent, and holds only the rows read before any SQL error.
   */
  @Override
  public final LinkedHashMap<Integer, List<Integer>> mapAll(Connection connection) {
    final LinkedHashMap<Integer, List<Integer>> result = new LinkedHashMap<>();

    if (!hasTagTables(connection)) {
      return result;
    }

    PreparedStatement s = null;

    try {
      s = connection.prepareStatement("SELECT RelationID, RelationTemplateID FROM RelationTags ORDER BY RelationID ASC, Sequence ASC;");

      final ResultSet rs = s.executeQuery();

      while (rs.next()) {
        final int relationId = rs.getInt("RelationID");
        // Rows arrive grouped by RelationID, so a list is created the first time an id appears and
        // appended to afterwards.
        List<Integer> tagIds = result.get(relationId);

        if (tagIds == null) {
          tagIds = new ArrayList<>();
          result.put(relationId, tagIds);
        }

        tagIds.add(rs.getInt("RelationTemplateID"));
      }
    } catch (final SQLException e) {
      System.err.println(e.getMessage());
    } finally {
      try {
        if (s != null) {
          s.close();
        }
      } catch (final SQLException e) {
        System.err.println(e);
      }
    }

    return result;
  }

  /**
   * Writes search rows for an item's name: the whole normalized, lowercased name first, then
   * shorter rows produced as deleteLeadingTerm strips leading terms.
   */
  public final void setSearchText(Connection connection, int itemId, boolean firstEntry) {
    PreparedStatement delete = null;
    PreparedStatement add = null;

    try {
      // Only the first call for an item clears its old rows; with firstEntry false, rows are
      // appended to those already stored.
      if (firstEntry) {
        delete = connection.prepareStatement("DELETE FROM SearchText WHERE ItemID=?;");
        delete.setInt(1, itemId);
        delete.executeUpdate();
        delete.close();
        delete = null;
      }

      add = connection.prepareStatement("INSERT INTO SearchText VALUES(?, ?, ?);");

      final int[] sequenceNumber = new int[] { 0 };
      String itemName = new String(AbstractDataAccess.normalizeText(getNameOf(connection, itemId).trim()).toLowerCase());

      // Strips leading symbol characters, so "★★ alpha" becomes " alpha" and then "alpha" after
      // trim. A name made only of symbols or spaces ends up empty and inserts no rows.
      itemName = itemName.replaceAll("^(\\p{S}|\\p{So})+", "");
      itemName = itemName.trim();

      boolean firstTerm = true;

      // The first row holds the whole text, each further row at most 20 characters of the remaining text.
      while (!itemName.isEmpty()) {
        // Math.min keeps substring in bounds when fewer than 20 characters remain.
        final String textToAdd = firstTerm? itemName: itemName.substring(0, Math.min(itemName.length(), 20));

        add.setInt(1, itemId);
        add.setInt(2, sequenceNumber[0]); // Given as a reference to deleteLeadingTerm().
        add.setString(3, textToAdd);
        add.executeUpdate();
        add.clearParameters();
        itemName = AbstractDataAccess.deleteLeadingTerm(itemName, sequenceNumber);
        firstTerm = false;
      }
    } catch (final SQLException e) {
      System.err.println(e.getMessage());
    } finally {
      try {
        if (delete != null) {
          delete.close();
        }

        if (add != null) {
          add.close();
        }
      } catch (final SQLException e) {
        System.err.println(e);
      }
    }
  }

  /**
   * Overwrites every column of the Relations row matching relationId; when no row has that id, the
   * UPDATE changes nothing and no row is created.
   */
  @Override
  public final void storeEntry(Connection connection, final RelationRecord relationRecord) {
    PreparedStatement statement = null;

    try {
      statement = connection.prepareStatement("UPDATE Relations SET RelationTemplateID=?, IDFrom=?, SequenceFrom=?, "
          + "IDTo=?, SequenceTo=?, VisibleUpToLevel=?, Name=?, BackRelName=?, Description=?, "
          + "DirectLinkURL=?, Properties=? WHERE RelationID=?;");

      statement.setInt(1, relationRecord.relationTemplateId);
      statement.setInt(2, relationRecord.idFrom);
      statement.setInt(3, relationRecord.sequenceFrom);
      statement.setInt(4, relationRecord.idTo);
      statement.setInt(5, relationRecord.sequenceTo);
      statement.setInt(6, relationRecord.visibleUpToLevel);
      statement.setString(7, relationRecord.name);
      statement.setString(8, relationRecord.backRelName);
      statement.setString(9, relationRecord.description);
      statement.setString(10, relationRecord.directLinkUrl);
      statement.setString(11, relationRecord.properties);
      statement.setInt(12, relationRecord.relationId);
      statement.executeUpdate();
      statement.close();
      statement = null;

      final List<Integer> tagIds = relationRecord.tagIds;

      // A null tagIds leaves stored tags untouched, while an empty list clears them. Tags are only
      // reached when the UPDATE did not throw.
      if (tagIds != null) {
        setRelationTags(connection, relationRecord.relationId, tagIds);
      }
    } catch (final SQLException e) {
      System.err.println(e.getMessage());
    } finally {
      try {
        if (statement != null) {
          statement.close();
        }
      } catch (final SQLException e) {
        System.err.println(e);
      }
    }
  }

  /**
   * Reads up to 50000 review-log rows of the current user with ReviewedAt at or after fromValue,
   * oldest first. Each row becomes a double[7] of ReviewedAt, Rating, State, TargetType, TargetID,
   * CardType and Direction, with the integer columns widened to double.
   */
  @Override
  public final List<double[]> listRangesByValue(Connection connection, double fromValue) {
    // null here means no user is set, while an empty list means no matching rows or an SQL error.
    if (userId < 0) {
      return null;
    }

    PreparedStatement statement = null;
    final ArrayList<double[]> result = new ArrayList<>();

    try {
      // createTables runs before the SELECT on every call.
      createTables(connection);
      statement = connection.prepareStatement("SELECT ReviewedAt, Rating, State, TargetType, TargetID, CardType, Direction "
          + "FROM ReviewLog WHERE UserID=? AND ReviewedAt>=? ORDER BY ReviewedAt LIMIT 50000;");
      statement.setInt(1, userId);
      statement.setDouble(2, fromValue);
      final ResultSet rs = statement.executeQuery();

      while (rs.next()) {
        result.add(new double[] { rs.getDouble(1), rs.getInt(2), rs.getInt(3), rs.getInt(4), rs.getInt(5), rs.getInt(6), rs.getInt(7) });
      }

      statement.close();
      statement = null;
    } catch (final SQLException e) {
      System.err.println(e.getMessage());
    } finally {
      try {
        if (statement != null) {
          statement.close();
        }
      } catch (final SQLException e) {
        System.err.println(e);
      }
    }

    return result;
  }

  // Checks once whether both tag tables exist and caches the answer.
  public final boolean hasTagTables(Connection connection) {
    // Once ready is set, the cached dirty value is returned without querying again, even if the
    // tables are created later.
    if (ready) {
      return dirty;
    }

    PreparedStatement statement = null;

    // ready is set before the query, so a failing query is never retried and dirty keeps its
    // value, false unless it was set before.
    ready = true;

    try {
      statement = connection.prepareStatement("SELECT COUNT(*) AS TableCount FROM sqlite_master WHERE type='table' AND name IN ('ItemTags','RelationTags');");

      final ResultSet resultSet = statement.executeQuery();

      if (resultSet.next()) {
        // The count must be exactly 2; a database with only one of ItemTags or RelationTags counts
        // as having no tag tables.
        dirty = resultSet.getInt("TableCount") == 2;
      }
    } catch (final SQLException e) {
      System.err.println(e.getMessage());
    } finally {
      try {
        if (statement != null) {
          statement.close();
        }
      } catch (final SQLException e) {
        System.err.println(e);
      }
    }

    return dirty;
  }

  /**
   * Makes undoStep the user's current undo position. It drops every later UndoStack entry and
   * widens undoStep's StepCount to cover all sub-steps up to the end of the step that was current.
   * label must not be null, because isEmpty is called on it.
   */
  @Override
  public final void setLabel(int undoStep, String label, Connection connection) {
    PreparedStatement getPosition = null;
    PreparedStatement getFirstStepID = null;
    PreparedStatement getUndoStepInfo = null;
    PreparedStatement cleanUndoStack = null;
    PreparedStatement updateUndoPos = null;
    PreparedStatement setStepLabel = null;

    try {
      int cutOffPos = -1;
      int stepCount = -1;

      getPosition = connection.prepareStatement("SELECT Pos FROM UndoPos WHERE UserID=?;");
      getPosition.setInt(1, userId);

      ResultSet resultSet = getPosition.executeQuery();

      if (resultSet.next()) {
        final int position = resultSet.getInt("Pos");

        getFirstStepID = connection.prepareStatement("SELECT FirstStepID, StepCount FROM UndoStack WHERE UndoStep=? AND UserID=?;");
        getFirstStepID.setInt(1, position);
        getFirstStepID.setInt(2, userId);
        resultSet = getFirstStepID.executeQuery();

        if (resultSet.next()) {
          // cutOffPos is one past the last sub-step of the current step: FirstStepID 40 with
          // StepCount 3 gives 43.
          cutOffPos = resultSet.getInt("FirstStepID") + resultSet.getInt("StepCount");
        }

        getFirstStepID.close();
        getFirstStepID = null;

        if (cutOffPos >= 0) {
          getUndoStepInfo = connection.prepareStatement("SELECT FirstStepID FROM UndoStack WHERE UndoStep=? AND UserID=?;");
          getUndoStepInfo.setInt(1, undoStep);
          getUndoStepInfo.setInt(2, userId);
          resultSet = getUndoStepInfo.executeQuery();

          if (resultSet.next()) {
            // With cutOffPos 43 and undoStep's FirstStepID 30, stepCount becomes 13, the sub-steps
            // from 30 to 42.
            stepCount = cutOffPos - resultSet.getInt("FirstStepID");
          }

          getUndoStepInfo.close();
          getUndoStepInfo = null;
        }
      }

      // When stepCount is zero or negative, or a lookup found no row, nothing is written.
      if (stepCount > 0) {
        // Deletion comes first, so later steps' entries are gone before Pos moves back to
        // undoStep.
        cleanUndoStack = connection.prepareStatement("DELETE FROM UndoStack WHERE UndoStep>? AND UserID=?;");
        cleanUndoStack.setInt(1, undoStep);
        cleanUndoStack.setInt(2, userId);
        cleanUndoStack.executeUpdate();
        cleanUndoStack.close();
        cleanUndoStack = null;
        updateUndoPos = connection.prepareStatement("UPDATE UndoPos SET Pos=? WHERE UserID=?;");
        updateUndoPos.setInt(1, undoStep);
        updateUndoPos.setInt(2, userId);
        updateUndoPos.executeUpdate();
        updateUndoPos.close();
        updateUndoPos = null;

        // An empty label keeps the existing Description and updates only StepCount.
        if (!label.isEmpty()) {
          setStepLabel = connection.prepareStatement("UPDATE UndoStack SET StepCount=?, Description=? WHERE UndoStep=? AND UserID=?;");
          setStepLabel.setInt(1, stepCount);
          setStepLabel.setString(2, label);
          setStepLabel.setInt(3, undoStep);
          setStepLabel.setInt(4, userId);
          setStepLabel.executeUpdate();
          setStepLabel.close();
          setStepLabel = null;
        } else {
          setStepLabel = connection.prepareStatement("UPDATE UndoStack SET StepCount=? WHERE UndoStep=? AND UserID=?;");
          setStepLabel.setInt(1, stepCount);
          setStepLabel.setInt(2, undoStep);
          setStepLabel.setInt(3, userId);
          setStepLabel.executeUpdate();
          setStepLabel.close();
          setStepLabel = null;
        }
      }
    } catch (final SQLException e) {
      System.err.println(e.getMessage());
    } finally {
      try {
        if (getPosition != null) {
          getPosition.close();
        }

        if (getFirstStepID != null) {
          getFirstStepID.close();
        }

        if (getUndoStepInfo != null) {
          getUndoStepInfo.close();
        }

        if (cleanUndoStack != null) {
          cleanUndoStack.close();
        }

        if (updateUndoPos != null) {
          updateUndoPos.close();
        }

        if (setStepLabel != null) {
          setStepLabel.close();
        }
      } catch (final SQLException e) {
        System.err.println(e);
      }
    }
  }
}
