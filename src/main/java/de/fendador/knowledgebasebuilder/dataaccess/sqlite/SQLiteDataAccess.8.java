/*
 * Reads and writes a SQLite knowledge base through JDBC: item templates, relations, relation
 * templates, repository records with their item and relation attachments, and the next step number
 * for the undo log. Every method takes an open Connection from the caller, prepares its own
 * statements and closes them in a finally block, so no statement or result set outlives a call.
 * The connection itself is never closed here. SQL errors never propagate: each method prints the
 * message to standard error and returns whatever it had built so far, or its default value.
 */
package de.fendador.knowledgebasebuilder.dataaccess.sqlite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import unnamed.AbstractDataAccess;
import unnamed.Attachment;
import unnamed.DataAccess;
import unnamed.ItemTemplate;
import unnamed.Relation;
import unnamed.RelationTemplate;
import unnamed.RepositoryRecord;

/**
 * Declares no fields of its own, so its methods share no state; createUniqueId and hasTagTables
 * are inherited, since this class does not declare them.
 */
public final class SQLiteDataAccess extends AbstractDataAccess implements DataAccess {

    /**
     * Loads every row of ItemTemplates into a new ItemTemplate. The query has no ORDER BY, so the
     * order is whatever SQLite returns. On an SQL error the rows read so far are still returned,
     * so an empty list can mean either an empty table or a failed query.
     */
    @Override
    public final ArrayList listNames(final Connection connection) {
        final ArrayList list;
        PreparedStatement prepareStatement = null;
        list = new ArrayList();
        try {
            try {
                prepareStatement = connection.prepareStatement("SELECT ItemTemplateID, TemplateName, Name, Description, DirectLinkURL, URI, Properties FROM ItemTemplates;");
                final ResultSet executeQuery = prepareStatement.executeQuery();
                while (executeQuery.next()) {
                    final ItemTemplate template = new ItemTemplate();
                    template.id = executeQuery.getInt("ItemTemplateID");
                    template.templateName = executeQuery.getString("TemplateName");
                    template.name = executeQuery.getString("Name");
                    template.description = executeQuery.getString("Description");
                    template.directLinkUrl = executeQuery.getString("DirectLinkURL");
                    template.uri = executeQuery.getString("URI");
                    template.properties = executeQuery.getString("Properties");
                    list.add(template);
                }
            }
            catch (SQLException ex) {
                System.err.println(ex.getMessage());
            }
            // The return sits inside the outer try, so the finally still closes the statement
            // after the list is chosen; under JDBC, closing a statement also closes its ResultSet.
            return list;
        }
        finally {
            if (prepareStatement != null) {
                try {
                    prepareStatement.close();
                }
                catch (SQLException ex2) {
                    System.err.println(ex2);
                }
            }
        }
    }

    // Renumbers the sequence of all relations of the given item in steps of 10.
    @Override
    public final void removeEntry(final Connection connection, final int n) {
        PreparedStatement prepareStatement = null;
        PreparedStatement prepareStatement2 = null;
        PreparedStatement prepareStatement3 = null;
        try {
            // The UNION merges relations where the item is the source, using SequenceFrom, with
            // relations where it is the target, using SequenceTo, into one list sorted by that
            // per-side value, so both sides share one numbering. For example, A (from,
            // SequenceFrom 5), B (to, SequenceTo 3) and C (from, SequenceFrom 7) come back as B,
            // A, C and get 10, 20, 30.
            prepareStatement = connection.prepareStatement("SELECT r.RelationID AS RelationID, r.SequenceFrom AS RelationOrder FROM Relations r WHERE r.IDFrom=? UNION SELECT r.RelationID AS RelationID, r.SequenceTo AS RelationOrder FROM Relations r WHERE r.IDTo=? ORDER BY RelationOrder ASC;");
            // Each update also filters on the item id, so only the column for the side the item is
            // on changes; for a relation seen from the other side, the update matches no row.
            prepareStatement2 = connection.prepareStatement("UPDATE Relations SET SequenceFrom=? WHERE RelationID=? AND IDFrom=?;");
            prepareStatement3 = connection.prepareStatement("UPDATE Relations SET SequenceTo=? WHERE RelationID=? AND IDTo=?;");
            prepareStatement.setInt(1, n);
            prepareStatement.setInt(2, n);
            final ResultSet executeQuery = prepareStatement.executeQuery();
            int n2 = 10;
            while (executeQuery.next()) {
                final int int1 = executeQuery.getInt("RelationID");
                // Both updates run for every relation because the result set does not say which
                // side the item is on; the WHERE clauses make the wrong one a no-op.
                prepareStatement2.setInt(1, n2);
                prepareStatement2.setInt(2, int1);
                prepareStatement2.setInt(3, n);
                prepareStatement2.executeUpdate();
                prepareStatement2.clearParameters();
                prepareStatement3.setInt(1, n2);
                prepareStatement3.setInt(2, int1);
                prepareStatement3.setInt(3, n);
                prepareStatement3.executeUpdate();
                prepareStatement3.clearParameters();
                // Steps of 10 leave nine unused values between neighbouring relations.
                n2 += 10;
            }
        }
        catch (SQLException ex) {
            // A failure mid-loop leaves the earlier relations renumbered and the later ones
            // unchanged, since there is no transaction here.
            System.err.println(ex.getMessage());
        }
        finally {
            try {
                if (prepareStatement != null) {
                    prepareStatement.close();
                }
                if (prepareStatement2 != null) {
                    prepareStatement2.close();
                }
                if (prepareStatement3 != null) {
                    prepareStatement3.close();
                }
            }
            catch (SQLException ex2) {
                System.err.println(ex2);
            }
        }
    }

    // Returns the next free undo step id.
    @Override
    public final int countRecords(final Connection connection) {
        PreparedStatement prepareStatement = null;
        // Stays 1 if the query fails or returns no row.
        int n = 1;
        try {
            // COALESCE turns the NULL that MAX gives on an empty UndoLog into 0, so an empty log
            // yields step 1; with steps 1 to 7 present the result is 8.
            prepareStatement = connection.prepareStatement("SELECT COALESCE(MAX(StepID),0) AS StepID FROM UndoLog;");
            final ResultSet executeQuery = prepareStatement.executeQuery();
            if (executeQuery.next()) {
                n = 1 + executeQuery.getInt("StepID");
            }
            // The finally closes the statement again, which JDBC treats as having no effect on an
            // already closed statement.
            prepareStatement.close();
        }
        catch (SQLException ex) {
            System.err.println(ex.getMessage());
            return n;
        }
        finally {
            if (prepareStatement != null) {
                try {
                    prepareStatement.close();
                }
                catch (SQLException ex2) {
                    System.err.println(ex2);
                }
            }
        }
        return n;
    }

    /**
     * Loads all relations sorted by source item and then by SequenceFrom, so each item's outgoing
     * relations come back together in the order that removeEntry's renumbering sets. The sequence
     * columns themselves are not copied into Relation. On failure, the rows read so far are
     * returned.
     */
    @Override
    public final ArrayList listEntries(final Connection connection) {
        final ArrayList list;
        PreparedStatement prepareStatement = null;
        list = new ArrayList();
        try {
            try {
                prepareStatement = connection.prepareStatement("SELECT RelationID, RelationTemplateID, IDFrom, IDTo, Name, BackRelName, Description, DirectLinkURL, Properties FROM Relations ORDER BY IDFrom ASC, SequenceFrom ASC");
                final ResultSet executeQuery = prepareStatement.executeQuery();
                while (executeQuery.next()) {
                    final Relation relation = new Relation();
                    relation.id = executeQuery.getInt("RelationID");
                    relation.templateId = executeQuery.getInt("RelationTemplateID");
                    relation.idFrom = executeQuery.getInt("IDFrom");
                    relation.idTo = executeQuery.getInt("IDTo");
                    relation.name = executeQuery.getString("Name");
                    relation.backRelName = executeQuery.getString("BackRelName");
                    relation.description = executeQuery.getString("Description");
                    relation.directLinkUrl = executeQuery.getString("DirectLinkURL");
                    relation.properties = executeQuery.getString("Properties");
                    list.add(relation);
                }
            }
            catch (SQLException ex) {
                System.err.println(ex.getMessage());
            }
            return list;
        }
        finally {
            if (prepareStatement != null) {
                try {
                    prepareStatement.close();
                }
                catch (SQLException ex2) {
                    System.err.println(ex2);
                }
            }
        }
    }

    /**
     * Inserts a relation template and returns its new RelationTemplateID, or -1 if any step fails.
     * The uniqueId filled in below stays on the passed template even when the insert fails.
     */
    @Override
    public final int insertCategory(final Connection connection, final RelationTemplate template) {
        PreparedStatement prepareStatement = null;
        PreparedStatement prepareStatement2 = null;
        int int1 = -1;
        // A template without an id gets a newly generated one.
        if (template.uniqueId.isEmpty()) {
            template.uniqueId = createUniqueId();
        }
        try {
            // NULL in the first column lets SQLite assign the row id. No column list is given, so
            // the eight values must follow the table's column order.
            prepareStatement = connection.prepareStatement("INSERT INTO RelationTemplates VALUES(NULL, ?, ?, ?, ?, ?, ?, ?, ?);");
            prepareStatement.setInt(1, template.visibleUpToLevel);
            prepareStatement.setString(2, template.templateName);
            prepareStatement.setString(3, template.name);
            prepareStatement.setString(4, template.backRelName);
            prepareStatement.setString(5, template.description);
            prepareStatement.setString(6, template.directLinkUrl);
            prepareStatement.setString(7, template.uniqueId);
            prepareStatement.setString(8, template.properties);
            prepareStatement.executeUpdate();
            prepareStatement.close();
            // last_insert_rowid() reports the most recent insert on this connection, so it must
            // run on the same connection right after the insert. The FROM clause yields one
            // identical row per table row, and only the first is read.
            prepareStatement2 = connection.prepareStatement("SELECT last_insert_rowid() AS RelationTemplateID FROM RelationTemplates;");
            final ResultSet executeQuery = prepareStatement2.executeQuery();
            if (executeQuery.next()) {
                int1 = executeQuery.getInt("RelationTemplateID");
            }
        }
        catch (SQLException ex) {
            System.err.println(ex.getMessage());
        }
        finally {
            try {
                if (prepareStatement != null) {
                    prepareStatement.close();
                }
                if (prepareStatement2 != null) {
                    prepareStatement2.close();
                }
            }
            catch (SQLException ex2) {
                System.err.println(ex2);
            }
        }
        return int1;
    }

    /**
     * Builds the repository listing in three passes: records sorted by name, then item
     * attachments, then relation attachments. Each attachment is added to the record it points at.
     * The map from RecordID to list index lets the later passes find that record directly instead
     * of searching the list.
     */
    @Override
    public final ArrayList listValues(final Connection connection) {
        PreparedStatement prepareStatement = null;
        PreparedStatement prepareStatement2 = null;
        PreparedStatement prepareStatement3 = null;
        final ArrayList<RepositoryRecord> list = new ArrayList<RepositoryRecord>();
        final LinkedHashMap<Integer, Integer> linkedHashMap = new LinkedHashMap<Integer, Integer>();
        try {
            // The LEFT OUTER JOIN keeps records without a preview image; for them, getBytes yields
            // null for SmallPreviewImg.
            prepareStatement = connection.prepareStatement("SELECT r.RecordID, r.DataID, r.DataType, r.MimeType, r.Name, r.Description, r.Properties, b.Data AS SmallPreviewImg FROM Repository r LEFT OUTER JOIN BigBlob b ON (r.SmallPreviewImgID=b.BigBlobID) ORDER BY r.Name ASC;");
            final ResultSet executeQuery = prepareStatement.executeQuery();
            while (executeQuery.next()) {
                final RepositoryRecord record = new RepositoryRecord();
                record.recordId = executeQuery.getInt("RecordID");
                record.dataId = executeQuery.getInt("DataID");
                record.mimeType = executeQuery.getString("MimeType");
                record.dataType = executeQuery.getString("DataType");
                record.name = executeQuery.getString("Name");
                record.description = executeQuery.getString("Description");
                executeQuery.getString("Properties");
                record.smallPreviewImage = executeQuery.getBytes("SmallPreviewImg");
                final String mimeType = record.mimeType;
                // A null MimeType counts as not HTML. The comparison ignores case, so TEXT/HTML
                // also matches.
                boolean html = false;
                if (mimeType != null) {
                    html = record.mimeType.equalsIgnoreCase("text/html");
                }
                record.html = html;
                // The index is stored before add, so size() is exactly the position the record
                // takes; the third record read maps to 2.
                linkedHashMap.put(record.recordId, list.size());
                list.add(record);
            }
            prepareStatement.close();
            // The INNER JOIN drops attachments whose item row is missing. Ordering by Sequence
            // makes each record's item attachments follow that order.
            prepareStatement2 = connection.prepareStatement("SELECT a.AttachmentID, a.RecordID, a.ItemID, i.Name FROM ItemAttachments a INNER JOIN Items i ON (a.ItemID=i.ItemID) ORDER BY a.Sequence ASC;");
            final ResultSet executeQuery2 = prepareStatement2.executeQuery();
            while (executeQuery2.next()) {
                final Integer value = linkedHashMap.get(executeQuery2.getInt("RecordID"));
                // Attachments whose RecordID was not loaded in the first pass are skipped.
                if (value != null) {
                    final Attachment attachment = new Attachment();
                    attachment.attachmentId = executeQuery2.getInt("AttachmentID");
                    attachment.targetId = executeQuery2.getInt("ItemID");
                    attachment.forRelation = false;
                    attachment.targetName = executeQuery2.getString("Name");
                    ((RepositoryRecord)list.get(value)).attachments.add(attachment);
                }
            }
            prepareStatement2.close();
            // Joins both end items of the relation so the label can name its source and target; an
            // attachment whose relation or either item is missing produces no row.
            prepareStatement3 = connection.prepareStatement("SELECT a.AttachmentID, a.RecordID, a.RelationID, f.Name AS NameFrom, t.Name AS NameTo FROM RelationAttachments a INNER JOIN Relations rel ON (a.RelationID=rel.RelationID) INNER JOIN Items f ON (rel.IDFrom=f.ItemID) INNER JOIN Items t ON (rel.IDTo=t.ItemID) ORDER BY a.Sequence ASC;");
            final ResultSet executeQuery3 = prepareStatement3.executeQuery();
            while (executeQuery3.next()) {
                final Integer value2 = linkedHashMap.get(executeQuery3.getInt("RecordID"));
                if (value2 != null) {
                    final Attachment attachment2 = new Attachment();
                    attachment2.attachmentId = executeQuery3.getInt("AttachmentID");
                    attachment2.targetId = executeQuery3.getInt("RelationID");
                    attachment2.forRelation = true;
                    // A relation from item Paris to item France gives the label "Paris → France".
                    // Because this pass runs after the item pass, a record's item attachments
                    // always precede its relation attachments in its list.
                    attachment2.targetName = executeQuery3.getString("NameFrom") + " → " + executeQuery3.getString("NameTo");
                    ((RepositoryRecord)list.get(value2)).attachments.add(attachment2);
                }
            }
            prepareStatement3.close();
        }
        catch (SQLException ex) {
            // On error the list is returned as far as it was filled, possibly with some
            // attachments missing.
            System.err.println(ex.getMessage());
        }
        finally {
            try {
                if (prepareStatement != null) {
                    prepareStatement.close();
                }
                if (prepareStatement2 != null) {
                    prepareStatement2.close();
                }
                if (prepareStatement3 != null) {
                    prepareStatement3.close();
                }
            }
            catch (SQLException ex2) {
                System.err.println(ex2);
            }
        }
        return list;
    }

    /**
     * Deletes one relation by RelationID, together with its attachment links and, when the
     * database has tag tables, its tags. The deletes are separate statements with no transaction
     * here, so under auto-commit a failure midway leaves the earlier deletes applied.
     */
    @Override
    public final void touchEntry(final Connection connection, final int n) {
        PreparedStatement prepareStatement = null;
        PreparedStatement prepareStatement2 = null;
        PreparedStatement prepareStatement3 = null;
        try {
            prepareStatement = connection.prepareStatement("DELETE FROM Relations WHERE RelationID=?;");
            prepareStatement.setInt(1, n);
            prepareStatement.executeUpdate();
            prepareStatement.close();
            // Only the link rows are removed; the Repository records they referred to remain.
            prepareStatement2 = connection.prepareStatement("DELETE FROM RelationAttachments WHERE RelationID=?;");
            prepareStatement2.setInt(1, n);
            prepareStatement2.executeUpdate();
            prepareStatement2.close();
            // When hasTagTables reports no tag tables, RelationTags is not touched; the early
            // return still runs the finally block.
            if (!this.hasTagTables(connection)) {
                return;
            }
            prepareStatement3 = connection.prepareStatement("DELETE FROM RelationTags WHERE RelationID=?;");
            prepareStatement3.setInt(1, n);
            prepareStatement3.executeUpdate();
            prepareStatement3.close();
        }
        catch (SQLException ex) {
            System.err.println(ex.getMessage());
        }
        finally {
            try {
                if (prepareStatement != null) {
                    prepareStatement.close();
                }
                if (prepareStatement2 != null) {
                    prepareStatement2.close();
                }
                if (prepareStatement3 != null) {
                    prepareStatement3.close();
                }
            }
            catch (SQLException ex2) {
                System.err.println(ex2);
            }
        }
    }

    /**
     * Overwrites every editable column of the relation template whose RelationTemplateID equals
     * template.id. uniqueId is not written, so it keeps the value stored at insert. An id that
     * matches no row updates nothing and raises no error.
     */
    @Override
    public final void saveCategory(final Connection connection, final RelationTemplate template) {
        PreparedStatement prepareStatement = null;
        try {
            prepareStatement = connection.prepareStatement("UPDATE RelationTemplates SET VisibleUpToLevel=?,TemplateName=?,Name=?,BackRelName=?,Description=?,DirectLinkURL=?,Properties=? WHERE RelationTemplateID=?;");
            prepareStatement.setInt(1, template.visibleUpToLevel);
            prepareStatement.setString(2, template.templateName);
            prepareStatement.setString(3, template.name);
            prepareStatement.setString(4, template.backRelName);
            prepareStatement.setString(5, template.description);
            prepareStatement.setString(6, template.directLinkUrl);
            prepareStatement.setString(7, template.properties);
            prepareStatement.setInt(8, template.id);
            prepareStatement.executeUpdate();
            prepareStatement.close();
        }
        catch (SQLException ex) {
            System.err.println(ex.getMessage());
        }
        finally {
            if (prepareStatement != null) {
                try {
                    prepareStatement.close();
                }
                catch (SQLException ex2) {
                    System.err.println(ex2);
                }
            }
        }
    }
}
