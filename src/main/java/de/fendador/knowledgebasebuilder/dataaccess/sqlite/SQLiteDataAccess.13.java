/*
 * Deletes stored knowledge-base data through a caller-supplied JDBC connection and keeps a
 * per-user undo and redo history in SQLite tables. resetEntry removes an item and everything
 * attached to it, recordUndoStep pushes a range of logged steps onto the undo or redo stack, and
 * archiveEntry removes a relation template. All three use hasTagTables to skip the tag tables when
 * it reports false, and the undo methods read the shared userId field. Each SQLException is
 * printed to standard error rather than thrown, so a failing statement ends the method early
 * without undoing the statements that already ran.
 */
package de.fendador.knowledgebasebuilder.dataaccess.sqlite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import unnamed.AbstractDataAccess;
import unnamed.RecordDao;

// This file is one part of the SQLiteDataAccess class. It holds the methods that delete an item
// with everything attached to it, record an undo or redo step and delete a relation template.
// Members used here but declared in other parts of the class:
//   public final boolean hasTagTables(Connection connection)
public final class SQLiteDataAccess extends AbstractDataAccess implements RecordDao {

    /**
     * Keys every UndoPos, RedoPos, UndoStack and RedoStack row that recordUndoStep reads or
     * writes, so it must be set before that method is called.
     */
    public int userId;

    /**
     * Removes an item, its attachments, the relations that start or end at it together with their
     * attachments and tags, and its search text. If the ID matches nothing, every delete affects
     * zero rows and nothing fails.
     */
    @Override
    public final void resetEntry(Connection c, int itemID) {
        PreparedStatement itemPreparedStatement = null;
        PreparedStatement relationPreparedStatement = null;
        PreparedStatement attachmentPreparedStatement = null;
        PreparedStatement tagsPreparedStatement = null;
        PreparedStatement searchTextPreparedStatement = null;
        // The relation attachment and relation tag deletes find their rows through a subquery on
        // Relations, so they must run before the Relations delete; run after it, they would match
        // nothing and leave orphan rows behind.
        try {
            // Delete the item.
            itemPreparedStatement = c.prepareStatement(
                    "DELETE FROM Items WHERE ItemID=?;");
            itemPreparedStatement.setInt(1, itemID);
            itemPreparedStatement.executeUpdate();
            itemPreparedStatement.close();
            // Delete all item attachments.
            attachmentPreparedStatement = c.prepareStatement(
                    "DELETE FROM ItemAttachments WHERE ItemID=?;");
            attachmentPreparedStatement.setInt(1, itemID);
            attachmentPreparedStatement.executeUpdate();
            attachmentPreparedStatement.close();
            // Delete attachments of relations having item as an endpoint.
            attachmentPreparedStatement = c.prepareStatement(
                    "DELETE FROM RelationAttachments"
                    + " WHERE RelationID IN (SELECT RelationID FROM Relations WHERE (IDFrom=? OR IDTo=?));");
            // The same item ID is bound twice so that relations pointing either from or to the
            // item are covered.
            attachmentPreparedStatement.setInt(1, itemID);
            attachmentPreparedStatement.setInt(2, itemID);
            attachmentPreparedStatement.executeUpdate();
            attachmentPreparedStatement.close();
            // Delete tags of item and of its relations.
            if (hasTagTables(c)) {
                tagsPreparedStatement = c.prepareStatement(
                        "DELETE FROM ItemTags WHERE ItemID=?;");
                tagsPreparedStatement.setInt(1, itemID);
                tagsPreparedStatement.executeUpdate();
                tagsPreparedStatement.close();

                // The tags statement variable is reused, so the finally block only sees the last
                // statement assigned; the earlier one was already closed inline.
                tagsPreparedStatement = c.prepareStatement(
                        "DELETE FROM RelationTags"
                       + " WHERE RelationID IN (SELECT RelationID FROM Relations WHERE (IDFrom=? OR IDTo=?));");
                tagsPreparedStatement.setInt(1, itemID);
                tagsPreparedStatement.setInt(2, itemID);
                tagsPreparedStatement.executeUpdate();
                tagsPreparedStatement.close();
            }
            //Delete all relations.
            relationPreparedStatement = c.prepareStatement(
                    "DELETE FROM Relations WHERE (IDFrom=? OR IDTo=?);");
            // Runs after every subquery that depends on these relation rows has finished.
            relationPreparedStatement.setInt(1, itemID);
            relationPreparedStatement.setInt(2, itemID);
            relationPreparedStatement.executeUpdate();
            relationPreparedStatement.close();
            // Delete extracted search text.
            searchTextPreparedStatement = c.prepareStatement(
                    "DELETE FROM SearchText WHERE ItemID=?;");
            searchTextPreparedStatement.setInt(1, itemID);
            searchTextPreparedStatement.executeUpdate();
            searchTextPreparedStatement.close();
        } catch (SQLException err) {
            // Only the message is printed; statements that ran before the failure keep their
            // effect, and later deletes are skipped.
            System.err.println(err.getMessage());
        } finally {
            // Closing a JDBC statement that is already closed has no effect, so this block is only
            // needed for a statement left open when an exception cut the try block short.
            try {
                // Close the statements.
                if (itemPreparedStatement != null) {
                    itemPreparedStatement.close();
                }
                if (relationPreparedStatement != null) {
                    relationPreparedStatement.close();
                }
                if (attachmentPreparedStatement != null) {
                    attachmentPreparedStatement.close();
                }
                if (tagsPreparedStatement != null) {
                    tagsPreparedStatement.close();
                }
                if (searchTextPreparedStatement != null) {
                    searchTextPreparedStatement.close();
                }
            } catch (SQLException err) {
                System.err.println(err);
            }
        }
    }

    /**
     * Records the most recent undoSteps entries of UndoLog as one stack entry, pushed onto the
     * undo stack when addToUndoStack is true and onto the redo stack otherwise. On the undo side
     * only the newest 1000 entries per user are kept.
     */
    public final void recordUndoStep(Connection c, int undoSteps, String currentText,
            String originalText, boolean addToUndoStack) {
        int st, pos, firstId, stepCt;
        ResultSet rs;
        PreparedStatement stPrepStm = null, stackPrepStm = null,
                logPrepStm = null, setPosPrepStm = null, getPosPrepStm = null,
                getStPrepStm = null;
        try {
            // Get the highest step stored in the undo log.
            stPrepStm = c.prepareStatement(
                    "SELECT COALESCE(MAX(StepID),0) AS StepID FROM UndoLog;");
            // COALESCE turns an empty log into step 0, so the query always returns one row; for
            // example, with step IDs up to 10 it yields st = 10.
            rs = stPrepStm.executeQuery();
            if (rs.next()) {
                st = rs.getInt("StepID");
            } else {
                st = 0;
            }
            stPrepStm.close();
            // Record nothing if the log holds no step from the given one on.
            if (st >= undoSteps) {
                // Number of logged steps from the given one on.
                firstId = st - undoSteps + 1;
                // Get the new position.
                getPosPrepStm = c.prepareStatement(
                        (addToUndoStack ? "SELECT Pos FROM UndoPos WHERE UserID=?;"
                                : "SELECT Pos FROM RedoPos WHERE UserID=?;"));
                // The position counter is kept per user, so two users each have their own stack
                // positions.
                getPosPrepStm.setInt(1, userId);
                rs = getPosPrepStm.executeQuery();
                if (rs.next()) {
                    // A stored Pos of 4 yields position 5 for the new entry; a user with no row
                    // starts at 1.
                    pos = rs.getInt("Pos") + 1;
                } else {
                    pos = 1;
                }
                getPosPrepStm.close();
                // Write into the undo or redo stack.
                stackPrepStm = c.prepareStatement(
                        (addToUndoStack ? "INSERT INTO UndoStack VALUES(?, ?, ?, ?, ?, ?);"
                                : "INSERT INTO RedoStack VALUES(?, ?, ?, ?, ?, ?);"));
                // With st = 10 and undoSteps = 3, the entry stores step count 3 and first step 8,
                // meaning log steps 8 to 10.
                stackPrepStm.setInt(1, pos);
                stackPrepStm.setInt(2, userId);
                stackPrepStm.setInt(3, undoSteps);
                stackPrepStm.setInt(4, firstId);
                stackPrepStm.setString(5, currentText);
                stackPrepStm.setString(6, originalText);
                stackPrepStm.executeUpdate();
                stackPrepStm.close();
                // Create or update UndoPos/RedoPos.
                setPosPrepStm = c.prepareStatement(
                        pos == 1
                        ? (addToUndoStack ? "INSERT INTO UndoPos VALUES(?, ?);"
                                : "INSERT INTO RedoPos VALUES(?, ?);")
                        : (addToUndoStack ? "UPDATE UndoPos SET Pos=? WHERE UserID=?;"
                                : "UPDATE RedoPos SET Pos=? WHERE UserID=?;"));
                // Position 1 is taken to mean that the user has no position row yet, so it is
                // inserted; any higher position updates the existing row.
                setPosPrepStm.setInt(1, pos);
                setPosPrepStm.setInt(2, userId);
                setPosPrepStm.executeUpdate();
                setPosPrepStm.close();

                // Only the undo stack is trimmed; the redo stack has no limit here.
                if (addToUndoStack && pos > 1000) {
                    // Remove the oldest undo stack entries and their logged steps if more than
                    // 1000 undo steps are saved.
                    pos -= 999;
                    // After the shift, pos marks the oldest entry to keep; when a push reaches
                    // position 1001, pos becomes 2 and entry 1 is removed, leaving entries 2 to
                    // 1001.
                    getStPrepStm = c.prepareStatement(
                            "SELECT FirstStepID, StepCount"
                            + " FROM UndoStack WHERE UndoStep<? AND UserID=?;");
                    getStPrepStm.setInt(1, pos);
                    getStPrepStm.setInt(2, userId);
                    rs = getStPrepStm.executeQuery();
                    // Each old entry's logged steps are deleted before the entry itself, because
                    // the entry is what tells which log rows belong to it.
                    while (rs.next()) {
                        firstId = rs.getInt("FirstStepID");
                        // This is an exclusive end; a first step of 8 with a count of 3 deletes
                        // log steps 8, 9 and 10.
                        stepCt = firstId + rs.getInt("StepCount");
                        logPrepStm = c.prepareStatement(
                                "DELETE FROM UndoLog"
                                + " WHERE StepID>=? AND StepID<?;");
                        logPrepStm.setInt(1, firstId);
                        logPrepStm.setInt(2, stepCt);
                        logPrepStm.executeUpdate();
                        logPrepStm.close();
                    }
                    getStPrepStm.close();
                    // Reuses the stack variable, whose insert statement was already closed above.
                    stackPrepStm = c.prepareStatement(
                            "DELETE FROM " + "UndoStack"
                            + " WHERE UndoStep<? AND UserID=?;");
                    stackPrepStm.setInt(1, pos);
                    stackPrepStm.setInt(2, userId);
                    stackPrepStm.executeUpdate();
                    stackPrepStm.close();
                }
            }
        } catch (SQLException err) {
            // A failure part-way through can leave the stack entry written while the position row
            // is not updated; this method does not roll either back.
            System.err.println(err.getMessage());
        } finally {
            try {
                // Close the statements.
                if (stPrepStm != null) {
                    stPrepStm.close();
                }
                if (getPosPrepStm != null) {
                    getPosPrepStm.close();
                }
                if (stackPrepStm != null) {
                    stackPrepStm.close();
                }
                if (setPosPrepStm != null) {
                    setPosPrepStm.close();
                }
                if (getStPrepStm != null) {
                    getStPrepStm.close();
                }
                if (logPrepStm != null) {
                    logPrepStm.close();
                }
            } catch (SQLException err) {
                System.err.println(err);
            }
        }
    }

    /**
     * Deletes a relation template; relations that used it are detached from it.
     */
    @Override
    public final void archiveEntry(Connection c, int relTemplID) {
        // Relations are detached first so that none keeps pointing at the template once it is
        // removed; -1 stands in for no template.
        PreparedStatement relPrepStm = null, tagsPrepStm = null, rtPrepStm = null;
        try {
            // Relations are kept rather than deleted; only their template reference changes.
            relPrepStm = c.prepareStatement(
                    "UPDATE Relations SET RelationTemplateID=-1 WHERE RelationTemplateID=?;");
            relPrepStm.setInt(1, relTemplID);
            relPrepStm.executeUpdate();
            relPrepStm.close();
            // Delete tags of relation template.
            if (hasTagTables(c)) {
                // Only the tag rows keyed by this template ID are removed.
                tagsPrepStm = c.prepareStatement(
                        "DELETE FROM RelationTags"
                        + " WHERE RelationTemplateID=?;");
                tagsPrepStm.setInt(1, relTemplID);
                tagsPrepStm.executeUpdate();
                tagsPrepStm.close();
            }
            // Runs last, after every row that refers to the template has been updated or removed.
            rtPrepStm = c.prepareStatement(
                    "DELETE FROM RelationTemplates WHERE RelationTemplateID=?;");
            rtPrepStm.setInt(1, relTemplID);
            rtPrepStm.executeUpdate();
            rtPrepStm.close();
        } catch (SQLException err) {
            // As in the other methods, the error is printed and the remaining statements are
            // skipped without rolling back the earlier ones.
            System.err.println(err.getMessage());
        } finally {
            try {
                // Close the statements.
                if (relPrepStm != null) {
                    relPrepStm.close();
                }
                if (tagsPrepStm != null) {
                    tagsPrepStm.close();
                }
                if (rtPrepStm != null) {
                    rtPrepStm.close();
                }
            } catch (SQLException err) {
                System.err.println(err);
            }
        }
    }

}
