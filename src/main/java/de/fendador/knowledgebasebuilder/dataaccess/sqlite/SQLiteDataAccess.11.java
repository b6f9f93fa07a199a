/*
 * Writes and reads rows of an SQLite knowledge base through JDBC prepared statements on a
 * connection the caller owns and keeps open. Deleting a template first detaches its items and tag
 * links. Inserting an attachment or item returns the new rowid. A JSON array of tag ids or names
 * becomes a list of distinct ids, and names not yet known are created. Relation sequences are
 * renumbered by the related item's name, and attachment lists are read from joins with Repository.
 * Every method catches SQLException, logs it to standard error and carries on, so callers learn of
 * failure only from a -1 id, an empty list or unchanged rows.
 */
package de.fendador.knowledgebasebuilder.dataaccess.sqlite;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import unnamed.Attachment;
import unnamed.RelationTemplate;
import unnamed.AbstractDataAccess;
import unnamed.ArrayValue;
import unnamed.JsonElement;
import unnamed.RecordDao;
import unnamed.BucketKey;
import unnamed.Item;
import unnamed.ItemTemplate;
import unnamed.JsonCodec;
import unnamed.TypeHolder;

/*
 * This file holds part of the SQLiteDataAccess class. This part deletes item templates,
 * inserts attachments and items, resolves tag lists, renumbers the relations of an item
 * and reads attachment lists. These members are declared in other parts and used here:
 * public final int countByName(Connection connection, String s)
 * public final int deleteRecord(Connection connection, ItemTemplate itemTemplate)
 * public final void setItemTags(Connection connection, int id, List<Integer> tags)
 * public final void setSearchText(Connection connection, int id, boolean flag)
 * public final boolean hasTagTables(Connection connection)
 * public final int insertCategory(Connection connection, RelationTemplate relationTemplate)
 * public final int countMatching(Connection connection, String s)
 * public final RelationTemplate findCategory(Connection connection, int id)
 * public final ItemTemplate findDetail(Connection connection, int id)
 */
public final class SQLiteDataAccess extends AbstractDataAccess implements RecordDao {

  /**
   * Accepts a four-digit year, optionally followed by month, then day, then hour and minute with
   * optional seconds. Each part is allowed only when the one before it is present, so a day
   * followed by an hour without minutes does not match.
   */
  public static final Pattern datePattern = Pattern.compile("^[0-9]{4}(-[0-9]{2}(-[0-9]{2}([T ][0-9]{2}:[0-9]{2}(:[0-9]{2})?)?)?)?$");
  public static final Charset utf8Charset = Charset.forName("UTF-8");

  public boolean dirty;
  public Boolean cachedFlag;

  /**
   * The value passed as itemID is matched against ItemTemplateID. Items using that template are
   * first moved to template -1 so none is left pointing at a removed row. Tag links are removed
   * next, and finally the template row itself.
   */
  @Override
  public final void markDeleted(Connection handle, int itemID) {
    PreparedStatement stmt = null;
    PreparedStatement stmt2 = null , stmt3=null;
    try {
      stmt = handle.prepareStatement("UPDATE Items SET ItemTemplateID=-1 WHERE ItemTemplateID=?;");
      stmt.setInt(1, itemID);
      stmt.executeUpdate();
      stmt.close();

      // Runs only when hasTagTables returns true; a failing DELETE here would jump to the catch
      // and skip the template delete below.
      if (hasTagTables(handle)) {
        stmt2 = handle.prepareStatement("DELETE FROM ItemTags WHERE ItemTemplateID=?;");
        stmt2.setInt(1, itemID);
        stmt2.executeUpdate();
        stmt2.close();
      }

      stmt3 = handle.prepareStatement("DELETE FROM ItemTemplates WHERE ItemTemplateID=?;");
      stmt3.setInt(1, itemID);
      stmt3.executeUpdate();
      stmt3.close();
    } catch (SQLException ex) {
      System.err.println(ex.getMessage());
    } finally {
      // Each statement was already closed after use; closing again here covers the path where an
      // exception left one open, and closing a closed JDBC statement does nothing.
      try {
        if (stmt != null) stmt.close();
        if (stmt2 != null) stmt2.close();
        if (stmt3 != null) stmt3.close();
      } catch (SQLException dbex) {
        System.err.println(dbex);
      }
    }
  }


  /**
   * Returns the new AttachmentID, or -1 when the insert or the rowid lookup fails.
   */
  @Override
  public final int insertLink(Connection handle, Attachment aDto) {
    int id = -1;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    // An empty timestamp is replaced on the caller's own object, so the caller sees the stored
    // value; this runs outside the try.
    if (aDto.timestamp.isEmpty())
      aDto.timestamp = newTimestamp();

    try {
      // NULL in the first column lets SQLite assign the rowid; the five values follow in table
      // column order.
      stmt = handle.prepareStatement("INSERT INTO ItemAttachments VALUES(NULL, ?, ?, ?, ?, ?);");
      stmt.setInt(1, aDto.itemId);
      stmt.setInt(2, aDto.recordId);
      stmt.setInt(3, aDto.sequence);
      stmt.setString(4, aDto.timestamp);
      stmt.setString(5, aDto.extraData);
      stmt.executeUpdate();
      stmt.close();

      // last_insert_rowid() is tracked per connection, so it must run on the same handle straight
      // after the insert. Every returned row carries the same value, and only the first is read.
      stmt = handle.prepareStatement("SELECT last_insert_rowid() AS AttachmentID FROM ItemAttachments;");
      rs = stmt.executeQuery();
      if (rs.next()) {
        id = rs.getInt("AttachmentID");
      }
    } catch (SQLException ex) {
      System.err.println(ex.getMessage());
    } finally {
      try {
        if (stmt != null) stmt.close();
      } catch (SQLException dbex) {
        System.err.println(dbex);
      }
    }

    return id;
  }


  /**
   * Same insert-then-read-rowid pattern as insertLink, but for Items, returning the new ItemID or
   * -1.
   */
  @Override
  public final int insertEntryRecord(Connection handle, Item iDto) {
    int id = -1;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    if (iDto.timestamp.isEmpty())
      iDto.timestamp = newTimestamp();

    try {
      stmt = handle.prepareStatement("INSERT INTO Items VALUES(NULL, ?, ?, ?, ?, ?, ?);");
      stmt.setInt(1, iDto.templateId);
      stmt.setString(2, iDto.name);
      stmt.setString(3, iDto.content);
      stmt.setString(4, iDto.properties);
      stmt.setString(5, iDto.timestamp);
      stmt.setString(6, iDto.extraData);
      stmt.executeUpdate();
      stmt.close();

      stmt = handle.prepareStatement("SELECT last_insert_rowid() AS ItemID FROM Items;");
      rs = stmt.executeQuery();
      if (rs.next()) {
        id = rs.getInt("ItemID");

        // Search text and tag links need the new id, so they are written only after the rowid was
        // read; a failed insert leaves neither behind. Tag links are written only when tagIds is
        // non-null.
        setSearchText(handle, id, false);

        List<Integer> categories = iDto.tagIds;
        if (categories != null) setItemTags(handle, id, categories);
      }
    } catch (SQLException ex) {
      System.err.println(ex.getMessage());
    } finally {
      try {
        if (stmt != null) stmt.close();
      } catch (SQLException dbex) {
        System.err.println(dbex);
      }
    }

    return id;
  }


  /**
   * Elements that are not BucketKey are skipped. Example with onlyCategories true, category 3
   * existing and "red" unknown: elements 3, " red ", 3 and "" give 3; then "red" after trimming,
   * which countByName reports negative, so insertCategory creates it and, say, returns 7; then the
   * repeated 3 is skipped and the empty name is ignored. The result is [3, 7].
   */
  @Override
  public final ArrayList queryByCriteria(Connection handle, ArrayValue criteria, boolean onlyCategories) {
    ArrayList<Integer> tagIDs = new ArrayList<Integer>();
    if (criteria != null) {
      List<JsonElement> tagsList = criteria.elements;
      int tagID;
      for (JsonElement jv : tagsList) {
        if (jv instanceof BucketKey) {
          BucketKey jp = (BucketKey) jv;
          Serializable jo = jp.value;
          tagID = -1;

          if (jo instanceof Number) { // tag given by ID
            int givenID = jp.getAsInt();
            // A numeric id is kept only if findCategory (or findDetail when onlyCategories is
            // false) returns an object. Negative ids pass this test but are still dropped by the
            // final non-negative check.
            if (givenID < 0 || (onlyCategories ? findCategory(handle, givenID) != null : findDetail(handle, givenID) != null)
              ) {
              tagID = givenID;
            }
          } else if (jo instanceof String) { // tag given by name
            String tagName = jp.getAsString().trim();
            if (!tagName.isEmpty()) {
              if (onlyCategories) {
                tagID = countByName(handle, tagName);
                if (tagID < 0) {
                  RelationTemplate tagObject = new RelationTemplate();
                  tagObject.name = tagName;
                  tagID = insertCategory(handle, tagObject);
                }
              } else {
                // Outside categories, a name with a negative countMatching result is turned into a
                // fresh ItemTemplate carrying only the name, and the value deleteRecord returns
                // for it is taken as the id.
                tagID = countMatching(handle, tagName);
                if (tagID < 0) {
                  ItemTemplate tDto = new ItemTemplate();
                  tDto.name = tagName;
                  tagID = deleteRecord(handle, tDto);
                }
              }
            }
          }

          // Keeps first-seen order and drops duplicates and every negative id, including those
          // from failed lookups or creations.
          if (tagID >= 0 && !tagIDs.contains(tagID)) tagIDs.add(tagID);
        }
      }
    }
    return tagIDs;
  }


  // renumbers the relations of the given item in order of the related item's name (descending if isEnabled)
  @Override
  public final void setEnabled(Connection handle, int relationID, boolean isEnabled) {
    PreparedStatement stmt = null;
    PreparedStatement ustmt1 = null;
    PreparedStatement ustmt2 = null;
    try {
      // The UNION gathers relations where the item is on either end and names each one by the
      // other end's search text at StartPos 0. The LEFT JOIN keeps relations that have no such
      // text; their Name is null, which SQLite sorts first ascending and last descending.
      stmt = handle.prepareStatement("SELECT r.RelationID AS RelationID, s.TextLC AS Name FROM Relations r LEFT OUTER JOIN SearchText s ON s.ItemID=r.IDTo AND s.StartPos=0 WHERE r.IDFrom=? UNION SELECT r.RelationID AS RelationID, s.TextLC AS Name FROM Relations r LEFT OUTER JOIN SearchText s ON s.ItemID=r.IDFrom AND s.StartPos=0 WHERE r.IDTo=? ORDER BY Name " + (isEnabled ? "DESC;" : "ASC;"));
      ustmt1 = handle.prepareStatement("UPDATE Relations SET SequenceFrom=? WHERE RelationID=? AND IDFrom=?;");
      ustmt2 = handle.prepareStatement("UPDATE Relations SET SequenceTo=? WHERE RelationID=? AND IDTo=?;");

      stmt.setInt(1, relationID);
      stmt.setInt(2, relationID);
      ResultSet rs = stmt.executeQuery();
      // Sequences run 10, 20, 30 and so on in result order, leaving gaps of ten between
      // neighbours.
      int newSequence = 10;
      while (rs.next()) {
        int rID = rs.getInt("RelationID");

        // Both updates run for every row, and the IDFrom or IDTo condition decides which side
        // changes. A relation whose two ends are both this item gets both sequences set.
        ustmt1.setInt(1, newSequence);
        ustmt1.setInt(2, rID);
        ustmt1.setInt(3, relationID);
        ustmt1.executeUpdate();
        ustmt1.clearParameters();

        ustmt2.setInt(1, newSequence);
        ustmt2.setInt(2, rID);
        ustmt2.setInt(3, relationID);
        ustmt2.executeUpdate();
        ustmt2.clearParameters();

        newSequence += 10;
      }
    } catch (SQLException ex) {
      System.err.println(ex.getMessage());
    } finally {
      try {
        if (stmt != null) stmt.close();
        if (ustmt1 != null) ustmt1.close();
        if (ustmt2 != null) ustmt2.close();
      } catch (SQLException ex) {
        System.err.println(ex);
      }
    }
  }


  /**
   * Returns an empty list without querying when both ids are negative. When relID is non-negative,
   * relation attachments are read and recordID is ignored; otherwise item attachments are read.
   * Rows come in ascending Sequence order.
   */
  @Override
  public final ArrayList queryPaged(Connection handle, int recordID, int relID, boolean getSmallImage) {
    ArrayList<Attachment> attachments = new ArrayList<Attachment>();
    if (recordID >= 0 || relID >= 0) {
      PreparedStatement stmt = null;

      try {
        // Only the getSmallImage variants join BigBlob, so SmallPreviewImg may be read only when
        // that flag is set.
        stmt = handle.prepareStatement(
          relID >= 0 ?
            getSmallImage ?
              "SELECT a.AttachmentID, r.RecordID, r.DataID, r.DataType, r.MimeType, r.Name, r.Description, r.Properties, b.Data AS SmallPreviewImg FROM RelationAttachments a INNER JOIN Repository r ON (a.RecordID=r.RecordID) LEFT OUTER JOIN BigBlob b ON (r.SmallPreviewImgID=b.BigBlobID) WHERE a.RelationID=? ORDER BY a.Sequence ASC"
              :
              "SELECT a.AttachmentID, r.RecordID, r.DataID, r.DataType, r.MimeType, r.Name, r.Description, r.Properties FROM RelationAttachments a INNER JOIN Repository r ON (a.RecordID=r.RecordID) WHERE a.RelationID=? ORDER BY a.Sequence ASC"
            :
            getSmallImage ?
              "SELECT a.AttachmentID, r.RecordID, r.DataID, r.DataType, r.MimeType, r.Name, r.Description, r.Properties, b.Data AS SmallPreviewImg FROM ItemAttachments a INNER JOIN Repository r ON (a.RecordID=r.RecordID) LEFT OUTER JOIN BigBlob b ON (r.SmallPreviewImgID=b.BigBlobID) WHERE a.ItemID=? ORDER BY a.Sequence ASC"
              :
              "SELECT a.AttachmentID, r.RecordID, r.DataID, r.DataType, r.MimeType, r.Name, r.Description, r.Properties FROM ItemAttachments a INNER JOIN Repository r ON (a.RecordID=r.RecordID) WHERE a.ItemID=? ORDER BY a.Sequence ASC"
        );
        stmt.setInt(1, relID >= 0 ? relID : recordID);
        ResultSet rs = stmt.executeQuery();

        Attachment aDto;

        while (rs.next()) {
          aDto = new Attachment();
          aDto.attachmentId = rs.getInt("AttachmentID");
          aDto.recordId = rs.getInt("RecordID");
          aDto.dataId = rs.getInt("DataID");
          aDto.mimeType = rs.getString("MimeType");
          aDto.dataType = rs.getString("DataType");
          aDto.name = rs.getString("Name");
          aDto.description = rs.getString("Description");
          // Marks the attachment as loaded from the database.
          aDto.persisted = true;

          if (getSmallImage) {
            byte[] img = rs.getBytes("SmallPreviewImg");
            // A null or empty blob leaves smallPreviewImage unchanged.
            if (img != null && img.length > 0) {
              aDto.smallPreviewImage = img;
            }
          }

          String props = rs.getString("Properties");
          if (props != null && !props.isEmpty()) {
            // Properties holds JSON. A non-zero "ift" entry sets hasIft, while a missing, zero or
            // unparsable entry leaves it unset.
            Map<String, Object> parsed = (Map<String, Object>) new JsonCodec().fromJson(props, new TypeHolder<Map<String, Object>>(){}.type);
            Object o;
            if (parsed != null) {
              o = parsed.get("ift");
              if (o != null && ((Double) o) != 0.0) {
                aDto.hasIft = true;
              }
            }
          }

          attachments.add(aDto);
        }
      } catch (SQLException ex) {
        System.err.println(ex.getMessage());
      } finally {
        try {
          if (stmt != null) stmt.close();
        } catch (SQLException ex) {
          System.err.println(ex);
        }
      }
    }
    return attachments;
  }

}
