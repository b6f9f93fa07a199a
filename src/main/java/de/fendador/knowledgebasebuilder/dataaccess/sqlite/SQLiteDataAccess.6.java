/*
 * Reads and writes a SQLite knowledge base through JDBC. It replays logged undo or redo steps,
 * finds a record ID by URI, reports an undo position count, inserts relations with their tags and
 * loads all relation templates. Every method takes a caller-owned Connection, prepares its own
 * statements and closes them in a finally block, so no statement outlives a call. SQL errors are
 * never thrown: they are printed to standard error and the method returns its default result
 * (false, -1, 1 or a partly filled list). The undo and redo position and stack tables are keyed by
 * userId, while UndoLog rows are addressed by StepID ranges.
 */
package de.fendador.knowledgebasebuilder.dataaccess.sqlite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import unnamed.RelationRecord;
import unnamed.RelationTemplate;
import unnamed.AbstractDataAccess;
import unnamed.JsonElement;
import unnamed.RecordDao;
import unnamed.Item;

/**
 * @file SQLiteDataAccess.java Database access. Database: SQLite3.
 */
public final class SQLiteDataAccess extends AbstractDataAccess
   implements RecordDao
{
   /**
    * Selects whose undo and redo positions and stacks are read and changed; every undo/redo query
    * binds it, so it must be set before applyUndoRedoStep or countAll is called.
    */
   public int userId;
   public boolean flag;

   /**
    * Holds an item together with a JSON element.
    */
   public static final class ObjectPair
   {
      public Item item;
      public JsonElement jsonElement;
   }

   /**
    * Runs the logged statements of the current undo (or redo) step, records the opposite step
    * and removes the step from its stack.
    */
   public final boolean applyUndoRedoStep (Connection conn, String undoDesc, String[] properties, boolean undo)
   {
      // Stays false unless a stack row exists at the current position and every step up to the log
      // deletion succeeds.
      boolean result = false;
      PreparedStatement posStmt = null;
      PreparedStatement pos2Stmt = null;
      PreparedStatement uStackDelStmt = null;
      PreparedStatement uLogStmt = null;
      PreparedStatement uStmt = null;
      PreparedStatement logDelStmt = null;
      PreparedStatement posDelStmt = null;
      PreparedStatement posUpdStmt = null;

      try
      {
         // The undo flag picks the table pair: UndoPos/UndoStack when true, RedoPos/RedoStack when
         // false.
         posStmt = conn.prepareStatement(undo ? "SELECT Pos FROM UndoPos WHERE UserID=?;" : "SELECT Pos FROM RedoPos WHERE UserID=?;");
         posStmt.setInt(1, userId);

         ResultSet rs = posStmt.executeQuery();

         // No position row means this user's stack is empty, so nothing changes and false is
         // returned.
         if (rs.next())
         {
            int pos = rs.getInt("Pos");
            pos2Stmt = conn.prepareStatement(undo ? "SELECT FirstStepID, StepCount, Description, Properties FROM UndoStack WHERE UndoStep=? AND UserID=?;" :
                                                    "SELECT FirstStepID, StepCount, Description, Properties FROM RedoStack WHERE RedoStep=? AND UserID=?;");
            pos2Stmt.setInt(1, pos);
            pos2Stmt.setInt(2, userId);

            rs = pos2Stmt.executeQuery();

            if (rs.next())
            {
               String desc = rs.getString("Description");

               // The caller must pass an array with at least one slot; it is written only when a
               // stack row is found.
               properties[0] = rs.getString("Properties");

               int firstStepId = rs.getInt("FirstStepID");
               // The range is half-open: FirstStepID 10 and StepCount 3 give end 13, which covers
               // log rows 10, 11 and 12.
               int end = firstStepId + rs.getInt("StepCount");
               // This value is read before the logged statements run and is later passed to
               // recordUndoStep.
               int stepId = countRecords(conn);

               // Descending order replays the step's statements last to first (12, 11, 10 in the
               // example), reversing the order in which they were logged.
               uLogStmt = conn.prepareStatement("SELECT UndoStatement FROM UndoLog WHERE StepID>=? AND StepID<? ORDER BY StepID DESC;");
               uLogStmt.setInt(1, firstStepId);
               uLogStmt.setInt(2, end);

               rs = uLogStmt.executeQuery();

               for (;  rs.next();)
               {
                  // Each log row holds a complete SQL statement that runs as-is with no
                  // parameters; it is closed on every pass, so only the last one is left for the
                  // finally block.
                  uStmt = conn.prepareStatement(rs.getString("UndoStatement"));
                  uStmt.executeUpdate();
                  uStmt.close();
               }

               uLogStmt.close();
               // Records the opposite kind of step (a redo step after an undo, an undo step after
               // a redo), passing the stack row's description, undoDesc and stepId.
               recordUndoStep(conn, stepId, desc, undoDesc, !undo);
               // Removes the replayed log rows so the same range cannot be replayed a second time.
               logDelStmt = conn.prepareStatement("DELETE FROM UndoLog WHERE StepID>=? AND StepID<?;");
               logDelStmt.setInt(1, firstStepId);
               logDelStmt.setInt(2, end);
               logDelStmt.executeUpdate();
               logDelStmt.close();
               result = true;
            }
            pos2Stmt.close();

            // The stack row at pos is deleted even when the lookup above found no row, so the
            // position is always consumed.
            String delStatement = undo ? "DELETE FROM UndoStack WHERE UndoStep=? AND UserID=?;" : "DELETE FROM RedoStack WHERE RedoStep=? AND UserID=?;";
            uStackDelStmt = conn.prepareStatement(delStatement);
            uStackDelStmt.setInt(1, pos);
            uStackDelStmt.setInt(2, userId);
            uStackDelStmt.executeUpdate();
            uStackDelStmt.close();

            // Pops the position: a Pos of 3 becomes 2 and is stored, while a Pos of 1 becomes 0
            // and the position row is deleted instead.
            if(--pos < 1)
            {
               posDelStmt = conn.prepareStatement(undo ? "DELETE FROM UndoPos WHERE UserID=?;" : "DELETE FROM RedoPos WHERE UserID=?;");
               posDelStmt.setInt(1, userId);
               posDelStmt.executeUpdate();
               posDelStmt.close();
            }
            else
            {
               posUpdStmt = conn.prepareStatement(undo ? "UPDATE UndoPos SET Pos=? WHERE UserID=?;" : "UPDATE RedoPos SET Pos=? WHERE UserID=?;");
               posUpdStmt.setInt(1, pos);
               posUpdStmt.setInt(2, userId);
               posUpdStmt.executeUpdate();
               posUpdStmt.close();
            }
         }

         posStmt.close();
      }
      catch (SQLException e)
      {
         System.err.println(e.getMessage());
      }
      finally
      {
         // Statements already closed above are closed again here; JDBC defines a second close on a
         // statement as having no effect.
         try
         {
            if (posStmt != null)
            {
               posStmt.close();
            }
            if (pos2Stmt != null)
            {
               pos2Stmt.close();
            }
            if (uLogStmt != null)
            {
               uLogStmt.close();
            }
            if (uStmt != null)
            {
               uStmt.close();
            }
            if (logDelStmt != null)
            {
               logDelStmt.close();
            }
            if (uStackDelStmt != null)
            {
               uStackDelStmt.close();
            }
            if (posDelStmt != null)
            {
               posDelStmt.close();
            }
            if (posUpdStmt != null)
            {
               posUpdStmt.close();
            }
         }
         catch (SQLException e)
         {
            System.err.println(e);
         }
      }
      return result;
   }

   @Override
   public final int lookupId(Connection conn, String uri)
   {
      PreparedStatement iStmt = null;
      // Returns the RecordID of the first Repository row whose URI matches, or -1 when there is no
      // match or an SQL error occurs.
      int result = -1;

      try
      {
         iStmt = conn.prepareStatement("SELECT RecordID FROM Repository WHERE URI=?;");
         iStmt.setString(1, uri);

         ResultSet rs = iStmt.executeQuery();

         if (rs.next())
         {
            result = rs.getInt("RecordID");
         }
      }
      catch (SQLException e)
      {
         System.err.println(e.getMessage());
      }
      finally
      {
         if (iStmt != null)
         {
            try
            {
               iStmt.close();
            }
            catch (SQLException e2)
            {
               System.err.println(e2);
            }
         }
      }
      return result;
   }

   @Override
   public final int countAll(Connection conn)
   {
      PreparedStatement pStmt = null;
      // Starts at 1, so the result is the user's undo position plus one: a Pos of 4 gives 5, and a
      // missing UndoPos row or an error gives 1. Only the undo table is read.
      int count = 1;

      try
      {
         pStmt = conn.prepareStatement("SELECT Pos FROM UndoPos WHERE UserID=?;");
         pStmt.setInt(1, userId);

         ResultSet rs = pStmt.executeQuery();

         if (rs.next())
         {
            count += rs.getInt("Pos");
         }
         pStmt.close();
      }
      catch (SQLException e)
      {
         System.err.println(e.getMessage());
      }
      finally
      {
         if (pStmt != null)
         {
            try
            {
               pStmt.close();
            }
            catch (SQLException e2)
            {
               System.err.println(e2);
            }
         }
      }
      return count;
   }

   @Override
   public final int insertEntry(Connection conn, RelationRecord r)
   {
      // r.uri must not be null. An empty URI is replaced by createUri() and written back into the
      // caller's record, so the caller sees the generated URI.
      if (r.uri.isEmpty())
      {
         r.uri = createUri();
      }

      int entryId = -1;
      PreparedStatement iStmt = null;
      PreparedStatement eStmt = null;

      try
      {
         // NULL in the first column lets SQLite assign the row ID; the twelve values that follow
         // must match the column order of Relations.
         iStmt = conn.prepareStatement("INSERT INTO Relations VALUES(NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
         iStmt.setInt(1, r.sourceId);
         iStmt.setInt(2, r.targetId);
         iStmt.setInt(3, r.typeId);
         iStmt.setInt(4, r.subtypeId);
         iStmt.setInt(5, r.visibleUpToLevel);
         iStmt.setInt(6, r.position);
         iStmt.setString(7, r.name);
         iStmt.setString(8, r.backRelName);
         iStmt.setString(9, r.description);
         iStmt.setString(10, r.directLinkUrl);
         iStmt.setString(11, r.uri);
         iStmt.setString(12, r.properties);
         iStmt.executeUpdate();
         iStmt.close();
         // last_insert_rowid() is tracked per connection, so it must run on the same connection as
         // the insert. With FROM Relations the value repeats on every row, and only the first row
         // is read.
         eStmt = conn.prepareStatement("SELECT last_insert_rowid() AS RelationID FROM Relations;");

         ResultSet rs = eStmt.executeQuery();

         if (rs.next())
         {
            entryId = rs.getInt("RelationID");

            // Tags are written only after an ID is obtained, and a null tagIds skips them. entryId
            // stays -1 if no row comes back or an error occurs.
            if (r.tagIds != null)
            {
               setRelationTags(conn, entryId, r.tagIds);
            }
         }
      }
      catch (SQLException e)
      {
         System.err.println(e.getMessage());
      }
      finally
      {
         try
         {
            if (iStmt != null)
            {
               iStmt.close();
            }
            if (eStmt != null)
            {
               eStmt.close();
            }
         }
         catch (SQLException e)
         {
            System.err.println(e);
         }
      }
      return entryId;
   }

   @Override
   public final ArrayList listIds(Connection conn)
   {
      // Despite the method name, the list is filled with RelationTemplate objects, one per
      // RelationTemplates row, in no guaranteed order. An empty table gives an empty list; on an
      // SQL error the list holds the rows read before the failure.
      ArrayList results = new ArrayList();
      PreparedStatement templateStmt = null;

      try
      {
         templateStmt = conn.prepareStatement("SELECT RelationTemplateID, " +
                                              "VisibleUpToLevel, " +
                                              "TemplateName, " +
                                              "Name, " +
                                              "BackRelName, " +
                                              "Description, " +
                                              "DirectLinkURL, " +
                                              "URI, " +
                                              "Properties " +
                                              "FROM RelationTemplates;");

         ResultSet rs = templateStmt.executeQuery();

         while (rs.next())
         {
            RelationTemplate template = new RelationTemplate();
            template.relationTemplateId = rs.getInt("RelationTemplateID");

            template.visibleUpToLevel = rs.getInt("VisibleUpToLevel");
            template.templateName = rs.getString("TemplateName");
            template.name = rs.getString("Name");
            template.backRelName = rs.getString("BackRelName");
            template.description = rs.getString("Description");
            template.directLinkUrl = rs.getString("DirectLinkURL");
            template.uri = rs.getString("URI");
            template.properties = rs.getString("Properties");

            results.add(template);
         }
      }
      catch (SQLException e)
      {
         System.err.println(e.getMessage());
      }
      finally
      {
         if (templateStmt != null)
         {
            try
            {
               templateStmt.close();
            }
            catch (SQLException e2)
            {
               System.err.println(e2);
            }
         }
      }
      return results;
   }
}
