/*
 * Reads and writes item tag lists, diagram properties, item templates and repository records in a
 * SQLite database through JDBC prepared statements on a connection the caller supplies. Each
 * method prepares one statement, binds its parameters, runs it and closes the statement in a
 * finally block. SQL errors are printed to standard error and swallowed, so callers see an empty
 * list, a null result or no change rather than an exception. Repository records refer to their
 * large binary data and text by integer IDs, which readBigBlob, readBigText, insertBigBlob and
 * insertBigText turn into data and back.
 */
package de.fendador.knowledgebasebuilder.dataaccess.sqlite;

import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import unnamed.AbstractDataAccess;
import unnamed.ImageRecord;
import unnamed.Item;
import unnamed.ItemLink;
import unnamed.ItemTemplate;
import unnamed.JsonConverter;
import unnamed.RecordDao;
import unnamed.TypeCapture;

public final class SQLiteDataAccess extends AbstractDataAccess implements RecordDao {

    /**
     * Shared UTF-8 charset constant, resolved once when the class loads.
     */
    public static final Charset utf8Charset = Charset.forName("UTF-8");
    public boolean dirty;

    /**
     * Returns the template IDs tagged on one item in ascending Sequence order, as boxed Integers
     * in a raw list; the list is empty when there are no tag tables, no matching rows, or the
     * query fails before the first row.
     */
    public final ArrayList getItemTemplateIds(Connection connection, int itemId) {
        ArrayList result = new ArrayList();
        // The ItemTags query runs only when hasTagTables reports true; otherwise the empty list is
        // returned without touching the database.
        if (hasTagTables(connection)) {
            PreparedStatement preparedStatement = null;
            try {
                preparedStatement =
                    connection.prepareStatement("SELECT ItemTemplateID FROM ItemTags WHERE ItemID=? ORDER BY Sequence ASC;");
                preparedStatement.setInt(1, itemId);
                ResultSet rs = preparedStatement.executeQuery();
                while (rs.next()) {
                    int itid = rs.getInt("ItemTemplateID");
                    result.add(itid);
                }
            } catch (SQLException e) {
                // On an error part-way through the rows, the IDs already added stay in the
                // returned list.
                System.err.println(e.getMessage());
            } finally {
                // Closing the statement also closes its ResultSet under JDBC rules, so rs is never
                // closed separately.
                if (preparedStatement != null) {
                    try {
                        preparedStatement.close();
                    } catch (SQLException ex) {
                        System.err.println(ex);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final void replaceName(Connection connection, String name, String value) {
        PreparedStatement preparedStatement = null;
        if (getNameById(connection, name) != null) {
            try {
                preparedStatement = connection.prepareStatement("UPDATE DiagramProperties SET Value=? WHERE Name=?;");
                preparedStatement.setString(1, value);
                preparedStatement.setString(2, name);
                preparedStatement.executeUpdate();
                // The statement is closed here and again in finally; JDBC treats closing an
                // already closed statement as a no-op.
                preparedStatement.close();
            } catch (SQLException e) {
                System.err.println(e.getMessage());
            } finally {
                if (preparedStatement != null) {
                    try {
                        preparedStatement.close();
                    } catch (SQLException ex) {
                        System.err.println(ex);
                    }
                }
            }
        } else {
            try {
                // The positional VALUES(?, ?) depends on the table's column order being Name then
                // Value, matching the bind order below.
                preparedStatement = connection.prepareStatement("INSERT INTO DiagramProperties VALUES(?, ?);");
                preparedStatement.setString(1, name);
                preparedStatement.setString(2, value);
                preparedStatement.executeUpdate();
                preparedStatement.close();
            } catch (SQLException e) {
                System.err.println(e.getMessage());
            } finally {
                if (preparedStatement != null) {
                    try {
                        preparedStatement.close();
                    } catch (SQLException ex) {
                        System.err.println(ex);
                    }
                }
            }
        }   // else
    }

    @Override
    public final ItemTemplate findDetail(Connection connection, int itemTemplateId) {
        PreparedStatement preparedStatement = null;
        ItemTemplate result = null;
        try {
            preparedStatement = connection.prepareStatement("SELECT TemplateName, Name, Description, DirectLinkURL, URI, "
                + "Properties FROM ItemTemplates WHERE ItemTemplateID=?;");
            preparedStatement.setInt(1, itemTemplateId);
            ResultSet rs = preparedStatement.executeQuery();
            if (rs.next()) {
                result = new ItemTemplate();
                result.itemTemplateId = itemTemplateId;
                result.templateName = rs.getString("TemplateName");
                result.name = rs.getString("Name");
                result.description = rs.getString("Description");
                result.directLinkURL = rs.getString("DirectLinkURL");
                result.uri = rs.getString("URI");
                result.properties = rs.getString("Properties");
            }
        } catch (SQLException e) {
            System.err.println(e.getMessage());
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (SQLException ex) {
                    System.err.println(ex);
                }
            }
        }
        return result;
    }

    @Override
    public final ImageRecord findSummary(Connection connection, int recordId) {
        byte[] nullArray = null;
        ImageRecord result = null;
        PreparedStatement preparedStatement = null;
        try {
            // IFNULL turns missing IDs into -1 because getInt returns 0 for SQL NULL, which could
            // not be told apart from a real ID of 0.
            preparedStatement = connection.prepareStatement("SELECT IFNULL(r.DataID,-1) AS DataID, r.DataType, r.MimeType, r.Name, "
                + "IFNULL(r.ContentID,-1) AS ContentID, IFNULL(r.LargePreviewImgID,-1) AS LargePreviewImgID, "
                + "IFNULL(r.SmallPreviewImgID,-1) AS SmallPreviewImgID, r.Properties "
                + "FROM Repository r WHERE r.RecordID=?");
            preparedStatement.setInt(1, recordId);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                result = new ImageRecord();
                result.name = resultSet.getString("Name");
                result.mimeType = resultSet.getString("MimeType");
                result.dataType = resultSet.getString("DataType");
                result.data = readBigBlob(connection, resultSet.getInt("DataID"));
                int ldpid = resultSet.getInt("LargePreviewImgID");
                int sdpid = resultSet.getInt("SmallPreviewImgID");
                int cid = resultSet.getInt("ContentID");
                String props = resultSet.getString("Properties");

                byte[] imgArray = readBigBlob(connection, ldpid);
                // Preview blobs are normalized: a null or zero-length array, e.g. byte[0], is
                // stored as null, so callers only have to check for null. nullArray is never
                // assigned anything but null.
                if (imgArray != null && imgArray.length > 0) {
                    result.largeDataPreview = imgArray;
                } else {
                    result.largeDataPreview = nullArray;
                    nullArray = null;
                } // else

                imgArray = readBigBlob(connection, sdpid);
                if (imgArray != null && imgArray.length > 0) {
                    result.smallDataPreview = imgArray;
                } else {
                    result.smallDataPreview = nullArray;
                } // else

                // The content ID may be -1 here when the column was NULL; readBigText receives it
                // unchanged.
                result.content = readBigText(connection, cid);

                // Properties holds a JSON object of string values; only a non-empty "url" entry is
                // copied. For example {"url":"a.png","x":"1"} sets result.url to "a.png" and
                // ignores "x".
                if (props != null && !props.isEmpty()) {
                    JsonConverter jsonConverter = new JsonConverter();
                    // The anonymous subclass keeps the generic argument Map<String, String> in its
                    // class signature, and its type field is passed to fromJson as the target
                    // type.
                    Type propsType = new TypeCapture<Map<String, String>>() {
                    }.type;
                    Map<String, String> propsMap = (Map<String, String>) jsonConverter.fromJson(props, propsType);
                    if (propsMap != null) {
                        String url = propsMap.get("url");
                        if (url != null && !url.isEmpty()) {
                            result.url = url;
                        }   // if
                    }   // if
                }   // if
            }   // if
        } catch (SQLException e) {
            System.err.println(e.getMessage());
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (SQLException ex) {
                    System.err.println(ex);
                }
            }
        }
        return result;
    }

    @Override
    public final void saveSummary(Connection connection, ImageRecord summary) {
        int dataId = insertBigBlob(connection, summary.data);
        int contentId = insertBigText(connection, summary.content);
        int smallPreviewId = insertBigBlob(connection, summary.smallDataPreview);
        int largePreviewId = insertBigBlob(connection, summary.largeDataPreview);
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE Repository SET DataID=?, ContentID=?, SmallPreviewImgID=?, "
                + "LargePreviewImgID=?, DataType=?, MimeType=?, Name=?, "
                + "Description=?, Properties=? WHERE RecordID=?;");
            ps.setInt(1, dataId);
            ps.setInt(2, contentId);
            ps.setInt(3, smallPreviewId);
            ps.setInt(4, largePreviewId);
            ps.setString(5, summary.dataType);
            ps.setString(6, summary.mimeType);
            // The Name column is written from summary.title, while findSummary reads the same
            // column back into the name field.
            ps.setString(7, summary.title);
            ps.setString(8, summary.description);
            ps.setString(9, summary.properties);
            ps.setInt(10, summary.id);
            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println(e.getMessage());
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    System.err.println(ex);
                }
            }
        }
    }

    /**
     * The byte argument is passed straight to the superclass constructor.
     */
    public SQLiteDataAccess(byte b) {
        super(b);
    }

    /**
     * Public mutable holder pairing an Item with an ItemLink; both fields start as null.
     */
    public static final class ObjectPair {

        public Item first;
        public ItemLink link;
    }
}
