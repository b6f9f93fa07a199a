/*
 * Reads and writes a SQLite knowledge base through a JDBC connection that the caller supplies. It
 * covers a name/value Properties table, searches over item property text, attachment ordering and
 * preview lookup, item tags, and review log counts. Every method opens its own prepared statements
 * and closes them in finally blocks. An SQLException is printed to standard error, not thrown, so
 * a failed query yields an empty, partial or null result. Other failures go through the inherited
 * rethrow, and findItems relies on inherited helpers for parsing user data, checking conditions
 * and comparing values.
 */
package de.fendador.knowledgebasebuilder.dataaccess.sqlite;

import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import unnamed.AbstractDataAccess;
import unnamed.FileMeta;
import unnamed.Item;
import unnamed.RecordDao;
import unnamed.jc;
import unnamed.nc;
import unnamed.pc;
import unnamed.v9;

public final class SQLiteDataAccess extends AbstractDataAccess implements RecordDao {
	public static final Charset CHARSET = Charset.forName("UTF-8");
	/**
	 * Selects whose review log rows findIndicesByValue counts; a negative value makes that method
	 * return null without running any query.
	 */
	public int userId;
	public boolean enabled;

	/**
	 * Pairs a matched item with the value findItems sorts it by; link stays null when no sort keys
	 * are given.
	 */
	public static final class ObjectPair {
		public Item first;
		public jc link;
	}

	@Override
	public final void renameEntry(Connection connection, String name, String value) {
		String existing = getValueByKey(connection, name);
		PreparedStatement statement = null;
		if (existing != null) {
			try {
				statement = connection.prepareStatement("UPDATE Properties SET Value=? WHERE Name=?;");
				statement.setString(1, value);
				statement.setString(2, name);
				statement.executeUpdate();
				statement.close();
			} catch (SQLException e) {
				System.err.println(e.getMessage());
			} finally {
				if (statement != null) {
					try {
						statement.close();
					} catch (SQLException e) {
						System.err.println(e);
					}
				}
			}
		} else {
			try {
				statement = connection.prepareStatement("INSERT INTO Properties VALUES(?, ?);");
				statement.setString(1, name);
				statement.setString(2, value);
				statement.executeUpdate();
				statement.close();
			} catch (SQLException e) {
				System.err.println(e.getMessage());
			} finally {
				if (statement != null) {
					try {
						statement.close();
					} catch (SQLException e) {
						System.err.println(e);
					}
				}
			}
		}
	}

	/**
	 * Loads every item whose properties mention user data and keeps those that pass the filter and
	 * have a sort value. It sorts them and returns up to limit items lying beyond the pivot. A
	 * pivotItemId below zero turns the pivot off, so the list starts from the first sorted item.
	 */
	public final ArrayList findItems(Connection connection, nc filter, ArrayList keys, boolean reverse, int limit,
                                     pc pivotValue, int pivotItemId) {
		try {
			ArrayList matches = new ArrayList<>();
			ArrayList result = new ArrayList<>();
			PreparedStatement statement = null;
			try {
				// An item with an empty or null name takes its template's name, and with no
				// template it falls back to an empty name.
				statement = connection.prepareStatement(
						"SELECT i.ItemID AS ItemID, i.ItemTemplateID AS ItemTemplateID, COALESCE(NULLIF(i.Name,\"\"),t.Name,\"\") AS Name, i.Properties AS Properties FROM Items i LEFT OUTER JOIN ItemTemplates t ON i.ItemTemplateID=t.ItemTemplateID WHERE i.Properties LIKE ?");
				// only items whose properties carry user data
				statement.setString(1, "%\"ud\":%");
				ResultSet set = statement.executeQuery();

				while (set.next()) {
					Item item = new Item();
					item.itemId = set.getInt("ItemID");
					item.itemTemplateId = set.getInt("ItemTemplateID");
					String name = set.getString("Name");
					if (name == null) {
						name = "";
					}

					item.name = name;
					String properties = set.getString("Properties");
					if (properties == null) {
						properties = "";
					}

					item.properties = properties;
					nc userData = parseUserData(properties);
					// Items for which parseUserData gives null are dropped even when there is no
					// filter and there are no keys.
					if (userData == null) {
						continue;
					}

					if (filter != null) {
						Boolean matched = evaluateCondition(filter, userData);
						// Only an explicit TRUE keeps the item; a null or FALSE result drops it.
						if (!Boolean.TRUE.equals(matched)) {
							continue;
						}
					}

					// the first key present in the user data gives the sort value
					jc sortValue = null;
					if (!keys.isEmpty()) {
						for (Object key : keys) {
							sortValue = getMember(userData, (String) key);
							if (sortValue != null) {
								break;
							}
						}

						// With keys [a, b], user data holding only b sorts by b, while user data
						// holding neither key drops the item.
						if (sortValue == null) {
							continue;
						}
					}

					ObjectPair pair = new ObjectPair();
					pair.first = item;
					pair.link = sortValue;
					matches.add(pair);
				}
			} catch (SQLException e) {
				System.err.println(e.getMessage());
			} finally {
				if (statement != null) {
					try {
						statement.close();
					} catch (SQLException e) {
						System.err.println(e);
					}
				}
			}

			Collections.sort(matches, new ItemComparator(this, keys, reverse));

			for (Object o : matches) {
				ObjectPair pair = (ObjectPair) o;
				// skip items that do not lie beyond the pivot
				if (pivotItemId >= 0) {
					int comparison;
					if (keys.isEmpty()) {
						comparison = 0;
					} else {
						comparison = compareValues(pair.link, pivotValue);
					}

					if (comparison == 0) {
						int itemId = pair.first.itemId;
						if (itemId < pivotItemId) {
							comparison = -1;
						} else if (itemId > pivotItemId) {
							comparison = 1;
						} else {
							comparison = 0;
						}
					}

					if (reverse ? comparison >= 0 : comparison <= 0) {
						continue;
					}
				}

				result.add(pair.first);
				// The size check follows the add, so a limit of zero or less still returns one
				// item when any qualifies.
				if (result.size() >= limit) {
					break;
				}
			}

			return result;
		} catch (Throwable failure) {
			throw rethrow(failure);
		}
	}

	@Override
	public final void updateSequences(Connection connection, ArrayList attachmentIds) {
		PreparedStatement statement = null;

		try {
			statement = connection.prepareStatement("UPDATE ItemAttachments SET Sequence=? WHERE AttachmentID=?;");
			int sequence = 10;

			for (Object o : attachmentIds) {
				int attachmentId = (Integer) o;
				statement.setInt(1, sequence);
				statement.setInt(2, attachmentId);
				statement.executeUpdate();
				statement.clearParameters();
				sequence += 10;
			}
		} catch (SQLException e) {
			System.err.println(e.getMessage());
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					System.err.println(e);
				}
			}
		}
	}

	@Override
	public final FileMeta findItem(Connection connection, int itemId) {
		try {
			v9 codec = new v9();
			PreparedStatement statement = null;
			FileMeta meta = null;

			try {
				statement = connection.prepareStatement(
						"SELECT b.Data AS SmallPreviewImg, r.Properties AS Properties FROM Repository r INNER JOIN ItemAttachments a ON (r.RecordID=a.RecordID) LEFT OUTER JOIN BigBlob b ON (r.SmallPreviewImgID=b.BigBlobID) WHERE a.ItemID=? ORDER BY a.Sequence ASC;");
				statement.setInt(1, itemId);
				ResultSet set = statement.executeQuery();

				while (set.next()) {
					if (meta == null) {
						meta = new FileMeta();
						meta.smallPreviewImage = null;
						meta.hasIft = false;
						meta.hasAttachments = true;
					}

					// the first attachment with a preview image wins
					if (meta.smallPreviewImage == null) {
						byte[] bytes = set.getBytes("SmallPreviewImg");
						if (bytes != null && bytes.length > 0) {
							meta.smallPreviewImage = bytes;
							String properties = set.getString("Properties");
							if (properties != null && !properties.isEmpty()) {
								Type type = new SQLiteDataAccess$1().b;
								Map map = (Map) codec.b(properties, type);
								if (map != null) {
									Object ift = map.get("ift");
									// A missing ift entry or a zero value leaves hasIft false; any
									// other number sets it.
									if (ift != null && ((Double) ift).doubleValue() != 0.0) {
										meta.hasIft = true;
									}
								}
							}
							// Stops at the first preview so that later attachments cannot replace
							// it.
							break;
						}
					}
				}
			} catch (SQLException e) {
				System.err.println(e.getMessage());
			} finally {
				if (statement != null) {
					try {
						statement.close();
					} catch (SQLException e) {
						System.err.println(e);
					}
				}
			}

			return meta;
		} catch (Throwable failure) {
			throw rethrow(failure);
		}
	}

	/**
	 * Does nothing unless hasTagTables reports the tag tables. Null and negative ids are
	 * discarded, so [4, null, -1, 9] becomes [4, 9].
	 */
	public final void setItemTags(Connection connection, int itemId, List<Integer> tagIds) {
		try {
			if (hasTagTables(connection)) {
				ArrayList<Integer> validTagIds = new ArrayList<>();
				for (Integer tagId : tagIds) {
					if (tagId != null && tagId.intValue() >= 0) {
						validTagIds.add(tagId);
					}
				}

				// rewrite the tags only when they changed
				if (!getItemTemplateIds(connection, itemId).equals(validTagIds)) {
					PreparedStatement deleteStatement = null;
					PreparedStatement insertStatement = null;

					try {
						// Replaces the whole set: every existing row for the item is deleted, then
						// the kept ids are inserted with sequences 0, 1, 2 in list order, so [4,
						// 9] stores 4 at 0 and 9 at 1.
						deleteStatement = connection.prepareStatement("DELETE FROM ItemTags WHERE ItemID=?;");
						deleteStatement.setInt(1, itemId);
						deleteStatement.executeUpdate();
						deleteStatement.close();

						insertStatement = connection.prepareStatement("INSERT INTO ItemTags VALUES(NULL, ?, ?, ?);");
						int sequence = 0;

						for (Integer tagId : validTagIds) {
							insertStatement.setInt(1, itemId);
							insertStatement.setInt(2, tagId);
							insertStatement.setInt(3, sequence);
							insertStatement.executeUpdate();
							insertStatement.clearParameters();
							sequence++;
						}
					} catch (SQLException e) {
						System.err.println(e.getMessage());
					} finally {
						try {
							if (deleteStatement != null) {
								deleteStatement.close();
							}
							if (insertStatement != null) {
								insertStatement.close();
							}
						} catch (SQLException e) {
							System.err.println(e);
						}
					}
				}
			}
		} catch (Throwable failure) {
			throw rethrow(failure);
		}
	}

	@Override
	public final int[] findIndicesByValue(Connection connection, double since) {
		try {
			PreparedStatement statement = null;
			if (this.userId < 0) {
				return null;
			}

			// Both counts stay zero when a query fails, because the exception is only printed.
			int[] counts = new int[]{0, 0};

			try {
				createTables(connection);
				statement = connection.prepareStatement(
						"SELECT COUNT(*) FROM (SELECT DISTINCT TargetType, TargetID, CardType, Direction FROM ReviewLog WHERE UserID=? AND ReviewedAt>=? AND State=0);");
				statement.setInt(1, this.userId);
				statement.setDouble(2, since);
				ResultSet set = statement.executeQuery();
				if (set.next()) {
					counts[0] = set.getInt(1);
				}

				statement.close();
				// The NOT EXISTS subquery reuses the same since bound, which is why since is bound
				// twice below.
				statement = connection.prepareStatement(
						"SELECT COUNT(*) FROM (SELECT DISTINCT r.TargetType, r.TargetID, r.CardType, r.Direction FROM ReviewLog r WHERE r.UserID=? AND r.ReviewedAt>=? AND r.State IN (2, 3) AND NOT EXISTS (SELECT 1 FROM ReviewLog n WHERE n.UserID=r.UserID AND n.TargetType=r.TargetType AND n.TargetID=r.TargetID AND n.CardType=r.CardType AND n.Direction=r.Direction AND n.State=0 AND n.ReviewedAt>=?));");
				statement.setInt(1, this.userId);
				statement.setDouble(2, since);
				statement.setDouble(3, since);
				set = statement.executeQuery();
				if (set.next()) {
					counts[1] = set.getInt(1);
				}

				statement.close();
			} catch (SQLException e) {
				System.err.println(e.getMessage());
			} finally {
				if (statement != null) {
					try {
						statement.close();
					} catch (SQLException e) {
						System.err.println(e);
					}
				}
			}

			return counts;
		} catch (Throwable failure) {
			throw rethrow(failure);
		}
	}

}
