/*
 * Reads and writes a SQLite knowledge base of items, item templates, relations, relation
 * attachments, a repository table and diagram properties. Each method prepares its SQL on a
 * connection the caller supplies. Reads fill blank item and relation fields from their template
 * through a LEFT OUTER JOIN and COALESCE, so a row without a template still loads. Inserts fill in
 * a missing unique id and then read back the generated row id. Every method catches SQLException,
 * prints it to standard error and returns a neutral value such as -1, null, false or a partial
 * list, so callers cannot tell a failure from an empty result; the only state kept between calls
 * is the cached JSON probe result.
 */
package de.fendador.knowledgebasebuilder.dataaccess.sqlite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.Attachment;
import unnamed.RelationRecord;
import unnamed.AbstractDataAccess;
import unnamed.RecordDao;
import unnamed.Item;
import unnamed.ItemTemplate;

public final class SQLiteDataAccess extends AbstractDataAccess implements RecordDao {
    /**
     * Holds the supportsJson1 result. Null means not yet probed; otherwise the stored answer is
     * reused on every later call, whatever connection is passed. Setting it back to null forces a
     * new probe.
     */
    public Boolean cachedFlag;

    @Override
    public final void updateRecord(Connection connection, ItemTemplate template) {
        PreparedStatement statement = null;
        try {
            // Overwrites every editable template column, selected by ItemTemplateID. The unique id
            // column is never changed here, and an id that matches no row updates nothing without
            // raising an error.
            statement = connection.prepareStatement("UPDATE ItemTemplates SET TemplateName=?, Name=?, Description=?, DirectLinkURL=?, Properties=? WHERE ItemTemplateID=?;");
            statement.setString(1, template.templateName);
            statement.setString(2, template.name);
            statement.setString(3, template.description);
            statement.setString(4, template.directLinkUrl);
            statement.setString(5, template.properties);
            statement.setInt(6, template.id);
            statement.executeUpdate();
            // The early close is repeated in finally. JDBC defines closing an already closed
            // statement as having no effect, so the finally block only matters when an earlier
            // step threw.
            statement.close();
        } catch (SQLException sqlex) {
            System.err.println(sqlex.getMessage());
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException sqlex) {
                    System.err.println(sqlex);
                }
            }
        }
    }

    @Override
    public final boolean isEmpty2(Connection connection) {
        PreparedStatement statement = null;
        try {
            // Commits whatever transaction the connection has open. SQLite rejects END TRANSACTION
            // when no transaction is active, so that case lands in the catch and yields false,
            // like any other error.
            statement = connection.prepareStatement("END TRANSACTION;");
            statement.execute();
        } catch (SQLException sqlex) {
            System.err.println(sqlex.getMessage());
            return false;
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException sqlex) {
                    System.err.println(sqlex);
                }
            }
        }
        // True means only that the statement ran; it says nothing about table contents.
        return true;
    }

    @Override
    public final void saveEntry(Connection connection, Item item, boolean searchTextStale) {
        PreparedStatement statement = null;
        try {
            // Only the Items row is written here. ItemID selects the row, and its ItemTemplateID
            // can be moved to a different template.
            statement = connection.prepareStatement("UPDATE Items SET ItemTemplateID=?, Name=?, Description=?, DirectLinkURL=?, Properties=? WHERE ItemID=?;");
            statement.setInt(1, item.templateId);
            statement.setString(2, item.name);
            statement.setString(3, item.description);
            statement.setString(4, item.directLinkUrl);
            statement.setString(5, item.properties);
            statement.setInt(6, item.id);
            statement.executeUpdate();
            statement.close();
            // A null tag list leaves the stored tags alone, while any non-null list is passed on,
            // so null means unchanged.
            if (item.tagIds != null) {
                setItemTags(connection, item.id, item.tagIds);
            }
            // Runs after the row update, so it sees the new values. If the update throws, neither
            // tags nor search text are touched.
            if (searchTextStale) {
                setSearchText(connection, item.id, true);
            }
        } catch (SQLException sqlex) {
            System.err.println(sqlex.getMessage());
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException sqlex) {
                    System.err.println(sqlex);
                }
            }
        }
    }

    @Override
    public final ArrayList listByParentId(Connection connection, int parentId) {
        PreparedStatement statement = null;
        ArrayList relations = new ArrayList();
        try {
            // Runs the query at most twice. A second pass happens only when the first result holds
            // a negative order, and the second result is returned even if negatives remain.
            for (int iteration = 0; iteration < 2; iteration++) {
                // The UNION merges relations leaving parentId, ordered by SequenceFrom, with
                // relations arriving at it, ordered by SequenceTo, into one list sorted by that
                // per-side order. A blank name, back name or link falls back to the template's
                // value, then to an empty string, while VisibleUpToLevel prefers the template's
                // value. UNION drops identical rows, so a relation from parentId to itself appears
                // twice only when its SequenceFrom and SequenceTo differ, for example 3 and 5.
                statement = connection.prepareStatement("SELECT r.RelationID AS RelationID, r.RelationTemplateID AS RelationTemplateID, " +
                        "r.IDFrom AS IDFrom, r.IDTo AS IDTo, COALESCE(NULLIF(r.Name,\"\"),t.Name,\"\") AS Name, " +
                        "COALESCE(NULLIF(r.BackRelName,\"\"),t.BackRelName,\"\") AS BackRelName, " +
                        "COALESCE(NULLIF(r.DirectLinkURL,\"\"),t.DirectLinkURL,\"\") AS DirectLinkURL, " +
                        "r.Properties AS Properties, r.SequenceFrom AS RelationOrder, " +
                        "COALESCE(t.VisibleUpToLevel,r.VisibleUpToLevel) AS VisibleUpToLevel " +
                        "FROM Relations r LEFT OUTER JOIN RelationTemplates t ON r.RelationTemplateID=t.RelationTemplateID " +
                        "WHERE r.IDFrom=? " +
                        "UNION SELECT r.RelationID AS RelationID, r.RelationTemplateID AS RelationTemplateID, " +
                        "r.IDFrom AS IDFrom, r.IDTo AS IDTo, COALESCE(NULLIF(r.Name,\"\"),t.Name,\"\") AS Name, " +
                        "COALESCE(NULLIF(r.BackRelName,\"\"),t.BackRelName,\"\") AS BackRelName, " +
                        "COALESCE(NULLIF(r.DirectLinkURL,\"\"),t.DirectLinkURL,\"\") AS DirectLinkURL, " +
                        "r.Properties AS Properties, r.SequenceTo AS RelationOrder, " +
                        "COALESCE(t.VisibleUpToLevel,r.VisibleUpToLevel) AS VisibleUpToLevel " +
                        "FROM Relations r LEFT OUTER JOIN RelationTemplates t ON r.RelationTemplateID=t.RelationTemplateID " +
                        "WHERE r.IDTo=? " +
                        "ORDER BY RelationOrder ASC");
                statement.setInt(1, parentId);
                statement.setInt(2, parentId);
                ResultSet resultSet = statement.executeQuery();
                boolean hasNegative = false;
                while (resultSet.next()) {
                    RelationRecord relation = new RelationRecord();
                    relation.id = resultSet.getInt("RelationID");
                    relation.templateId = resultSet.getInt("RelationTemplateID");
                    relation.fromId = resultSet.getInt("IDFrom");
                    // Both sequence fields get the same RelationOrder, which is SequenceFrom for
                    // outgoing rows and SequenceTo for incoming rows.
                    relation.sequenceFrom = resultSet.getInt("RelationOrder");
                    relation.toId = resultSet.getInt("IDTo");
                    relation.sequenceTo = resultSet.getInt("RelationOrder");
                    // getInt turns SQL NULL into 0, so a level missing on both template and
                    // relation reads as 0.
                    relation.visibleUpToLevel = resultSet.getInt("VisibleUpToLevel");
                    relation.name = resultSet.getString("Name");
                    relation.backRelName = resultSet.getString("BackRelName");
                    relation.directLinkUrl = resultSet.getString("DirectLinkURL");
                    relation.properties = resultSet.getString("Properties");
                    // Because sequenceFrom holds RelationOrder, a negative order on either side
                    // sets the flag. For example, an incoming relation with SequenceTo -1 triggers
                    // the re-read.
                    if (relation.sequenceFrom < 0) {
                        hasNegative = true;
                    }
                    relations.add(relation);
                }
                statement.close();
                // Stops after the first pass when every order is non-negative, and always stops
                // after the second pass.
                if (!hasNegative || iteration != 0) {
                    break;
                }
                // Negative order values: call removeEntry once and read the relations again
                removeEntry(connection, parentId);
                // Discards the first pass so rows are not listed twice. Nulling the statement
                // keeps the finally block from closing the old statement again if preparing the
                // next one fails.
                relations = new ArrayList();
                statement = null;
            }
        } catch (SQLException sqlex) {
            // An error during either pass returns whatever was collected so far, which may be an
            // empty list.
            System.err.println(sqlex.getMessage());
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException sqlex) {
                    System.err.println(sqlex);
                }
            }
        }
        return relations;
    }

    public final boolean supportsJson1(Connection connection) {
        Boolean flag = this.cachedFlag;
        if (flag == null) {
            boolean result = false;
            PreparedStatement statement = null;
            try {
                // Probes json_extract on a literal document and path and expects 1. If the
                // function is missing, prepare or execute throws, and the catch counts that as
                // unsupported.
                statement = connection.prepareStatement("SELECT json_extract(?, ?) AS Probe");
                statement.setString(1, "{\"a\":1}");
                statement.setString(2, "$.a");
                ResultSet resultSet = statement.executeQuery();
                // The result set is not closed on its own; closing the statement in finally
                // releases it, as JDBC specifies.
                if (resultSet.next() && resultSet.getInt("Probe") == 1) {
                    result = true;
                }
            } catch (Exception ex) {
                // probe failed: JSON functions are treated as unavailable
            } finally {
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException sqlex) {
                        System.err.println(sqlex);
                    }
                }
            }
            // The answer is cached even when false, so a probe that failed once is not retried
            // until cachedFlag is reset.
            flag = result;
            this.cachedFlag = flag;
        }
        return flag;
    }

    @Override
    public final Item findEntryById(Connection connection, int itemId) {
        PreparedStatement statement = null;
        Item item = null;
        try {
            // A blank item name, description or link is taken from the item's template, falling
            // back to an empty string; Properties is never inherited. An unknown ItemID yields no
            // row, and the method returns null.
            statement = connection.prepareStatement("SELECT i.ItemTemplateID AS ItemTemplateID, " +
                    "COALESCE(NULLIF(i.Name,\"\"),t.Name,\"\") AS Name, " +
                    "COALESCE(NULLIF(i.Description,\"\"),t.Description,\"\") AS Description, " +
                    "COALESCE(NULLIF(i.DirectLinkURL,\"\"),t.DirectLinkURL,\"\") AS DirectLinkURL, " +
                    "i.Properties AS Properties " +
                    "FROM Items i LEFT OUTER JOIN ItemTemplates t ON i.ItemTemplateID=t.ItemTemplateID " +
                    "WHERE i.ItemID=?");
            statement.setInt(1, itemId);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                item = new Item();
                // The id comes from the argument because the query does not select ItemID.
                item.id = itemId;
                item.templateId = resultSet.getInt("ItemTemplateID");
                item.name = resultSet.getString("Name");
                item.description = resultSet.getString("Description");
                item.directLinkUrl = resultSet.getString("DirectLinkURL");
                item.properties = resultSet.getString("Properties");
            }
        } catch (SQLException sqlex) {
            System.err.println(sqlex.getMessage());
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException sqlex) {
                    System.err.println(sqlex);
                }
            }
        }
        // Tags are loaded only for a found item, and only after the first statement is closed;
        // getItemTemplateIds receives the item id.
        if (item != null) {
            item.tagIds = getItemTemplateIds(connection, itemId);
        }
        return item;
    }

    @Override
    public final int countByName(Connection connection, String name) {
        PreparedStatement statement = null;
        int templateId = -1;
        try {
            // Returns the RelationTemplateID of the first template whose TemplateName matches,
            // ignoring case. SQLite's NOCASE folds only ASCII letters, so "Part" matches "PART"
            // but other letters must match exactly. -1 means no match or an error.
            statement = connection.prepareStatement("SELECT RelationTemplateID FROM RelationTemplates WHERE TemplateName=? COLLATE NOCASE;");
            statement.setString(1, name);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                templateId = resultSet.getInt("RelationTemplateID");
            }
        } catch (SQLException sqlex) {
            System.err.println(sqlex.getMessage());
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException sqlex) {
                    System.err.println(sqlex);
                }
            }
        }
        return templateId;
    }

    @Override
    public final boolean existsIn(Connection connection, String name, String[] columns) {
        // Passes the arguments on with false as the last one and returns whatever
        // applyUndoRedoStep answers.
        return applyUndoRedoStep(connection, name, columns, false);
    }

    @Override
    public final int updateField(Connection connection, String name, String dataType) {
        PreparedStatement statement = null;
        int recordId = -1;
        try {
            // Looks up a Repository row by the exact pair of Name and DataType. If several rows
            // match, the first one the engine returns wins; -1 means none matched or an error
            // occurred.
            statement = connection.prepareStatement("SELECT RecordID FROM Repository WHERE Name=? AND DataType=?;");
            statement.setString(1, name);
            statement.setString(2, dataType);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                recordId = resultSet.getInt("RecordID");
            }
        } catch (SQLException sqlex) {
            System.err.println(sqlex.getMessage());
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException sqlex) {
                    System.err.println(sqlex);
                }
            }
        }
        return recordId;
    }

    @Override
    public final int deleteRecord(Connection connection, ItemTemplate template) {
        // Fills in a unique id before the insert and writes it back into the passed template, so
        // the caller sees the stored id. A null uniqueId throws NullPointerException before any
        // SQL runs.
        if (template.uniqueId.isEmpty()) {
            template.uniqueId = createUniqueId();
        }
        PreparedStatement statement = null;
        PreparedStatement idStatement = null;
        int newId = -1;
        try {
            // NULL in the first position lets SQLite assign the new ItemTemplateID. The six values
            // are positional and must follow the table's column order after that id.
            statement = connection.prepareStatement("INSERT INTO ItemTemplates VALUES(NULL, ?, ?, ?, ?, ?, ?);");
            statement.setString(1, template.templateName);
            statement.setString(2, template.name);
            statement.setString(3, template.description);
            statement.setString(4, template.directLinkUrl);
            statement.setString(5, template.uniqueId);
            statement.setString(6, template.properties);
            statement.executeUpdate();
            statement.close();
            // last_insert_rowid() is per connection, so it returns the row just inserted. With
            // FROM ItemTemplates the query yields one identical row for each table row, and only
            // the first is read.
            idStatement = connection.prepareStatement("SELECT last_insert_rowid() AS ItemTemplateID FROM ItemTemplates;");
            ResultSet resultSet = idStatement.executeQuery();
            if (resultSet.next()) {
                newId = resultSet.getInt("ItemTemplateID");
            }
        } catch (SQLException sqlex) {
            System.err.println(sqlex.getMessage());
        } finally {
            // Both statements are closed in one try, so an error while closing the first one skips
            // closing idStatement.
            try {
                if (statement != null) {
                    statement.close();
                }
                if (idStatement != null) {
                    idStatement.close();
                }
            } catch (SQLException sqlex) {
                System.err.println(sqlex);
            }
        }
        // -1 means the insert or the id read failed.
        return newId;
    }

    public final int insertRelationAttachment(Connection connection, Attachment attachment) {
        // Follows the template insert: assign a unique id if it is blank, insert with NULL for the
        // id, then read the id back through last_insert_rowid().
        if (attachment.uniqueId.isEmpty()) {
            attachment.uniqueId = createUniqueId();
        }
        PreparedStatement statement = null;
        PreparedStatement idStatement = null;
        int newId = -1;
        try {
            // Stores the relation id, item id and sort order as integers ahead of the unique id
            // and properties; the values are positional.
            statement = connection.prepareStatement("INSERT INTO RelationAttachments VALUES(NULL, ?, ?, ?, ?, ?);");
            statement.setInt(1, attachment.relationId);
            statement.setInt(2, attachment.itemId);
            statement.setInt(3, attachment.sortOrder);
            statement.setString(4, attachment.uniqueId);
            statement.setString(5, attachment.properties);
            statement.executeUpdate();
            statement.close();
            idStatement = connection.prepareStatement("SELECT last_insert_rowid() AS AttachmentID FROM RelationAttachments;");
            ResultSet resultSet = idStatement.executeQuery();
            if (resultSet.next()) {
                newId = resultSet.getInt("AttachmentID");
            }
        } catch (SQLException sqlex) {
            System.err.println(sqlex.getMessage());
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
                if (idStatement != null) {
                    idStatement.close();
                }
            } catch (SQLException sqlex) {
                System.err.println(sqlex);
            }
        }
        return newId;
    }

    @Override
    public final String getNameById(Connection connection, String name) {
        // Null means no property of that name or an error.
        String result = null;
        PreparedStatement statement = null;
        try {
            // Looks up DiagramProperties by its Name key and returns the text Value of the first
            // match.
            statement = connection.prepareStatement("SELECT Value FROM DiagramProperties WHERE Name=?;");
            statement.setString(1, name);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                result = resultSet.getString("Value");
            }
        } catch (SQLException sqlex) {
            System.err.println(sqlex.getMessage());
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException sqlex) {
                    System.err.println(sqlex);
                }
            }
        }
        return result;
    }
}
