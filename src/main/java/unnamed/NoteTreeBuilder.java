/*
 * Builds one JSON string describing a bounded graph of items and relations around a root item read
 * through RecordDao. buildTree adds item pages breadth-first from the root, level by level, under
 * per-level child caps, a total item cap, filter maps and each relation's own depth limit, and
 * collects the drawn relations separately. The helpers build single page or link objects, fill
 * preview and tag data, decide filtering, pick a link's parent end and find a page's HTML
 * attachment. Inside buildTree, maps of item id to page index, drawn relation ids and an ordered
 * set of relation ids are shared by every pass. Expansion finishes before parallel-link counting
 * and template lookups read its results, and buildTree may call itself with a shorter relation
 * list before undo and redo lists are added.
 */
package unnamed;

import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static methods and no fields, so each buildTree call works on its own maps.
 */
public final class NoteTreeBuilder {

	/**
	 * Returns the serialized root. Every output key is created up front, so the keys are present
	 * even when no root item resolves and only "p", "bm", undo and redo data get filled. A
	 * negative limit or flag argument means the value is taken from the dp property. pDepth counts
	 * self-calls made to drop relation ids whose targets never joined the tree.
	 */
	public static String buildTree(RecordDao dao, Connection cn,
			int pId, String pName, int pMaxItem, int pMaxLinks, int pMaxC1, int pMaxC2, int pMaxC3, int pMaxC4,
			int pWithRevLinks, int pWithTagRelation, boolean pFillLinks, boolean pWithBookmarks, int pIncludeEx,
			int pExportMode, HashMap pHideId, HashMap pExcludeId, HashMap pGuideId, HashMap pSkipRelId, HashMap pTagRoot,
			int pTagMode, int pSkipHtmlId, boolean pWithImage, ArrayList pShowRelId, int pDepth) {
		int id, id1, n3;
		String s;
		JsonObject root, Page, Link, c1;
		ArrayValue aPage, aLink, aTag, aCode;
		List l;
		RelationRecord oLink;
		Item Code;
		// h maps item id to page index in aPage, h1 is the membership map behind aSeed, h3
		// collects item template ids, h4 marks drawn relation ids, h5 maps an endpoint-pair key to
		// the last link index in aLink, and h6 collects relation template ids.
		HashMap h, h1, h3, h4, h5, h6;
		LinkedHashMap h2;
		ArrayList<Integer> aSeed;
		// results holds {relation id, item id} pairs held back because the relation was in h1; l1
		// holds links before the parallel-link pass; l2 is the reduced relation list for a rerun.
		ArrayList results, l1, l2;
		int DescTagId;
		int LinkLevel1, LinkLevel2;
		int MaxItem, MaxLinks, MaxC1, MaxC2, MaxC3, MaxC4;
		JsonCodec g;
		// f1 turns on the h1/results tracking, is keeps adding levels after MaxLinks until none
		// grows, and TagExpr marks a "T:" label.
		boolean f1, TagExpr, is;

		g = new JsonCodec();
		root = new JsonObject();
		root.add("i", new ArrayValue());
		root.add("r", new ArrayValue());
		root.add("it", new ArrayValue());
		root.add("rt", new ArrayValue());
		root.add("a", new JsonObject());
		root.add("ui", new ArrayValue());
		root.add("ri", new ArrayValue());
		root.addString("p", "");
		root.addString("bm", "");
		root.add("hl", new ArrayValue());
		root.addNumber("d", -1);
		root.addNumber("n", 0);
		root.addNumber("l", 0);
		// These locals are read straight from root, so adding to them fills the output.
		aPage = root.getArray("i");
		aLink = root.getArray("r");
		aTag = root.getArray("it");
		aCode = root.getArray("rt");
		h1 = new HashMap();
		aSeed = new ArrayList<>();
		results = new ArrayList();
		// addUnseen drops duplicate ids from pShowRelId but keeps first-seen order; h1 is the
		// membership test used during expansion.
		for (Object oh : pShowRelId) {
			addUnseen(h1, aSeed, (Integer) oh);
		}
		// hl first gets the de-duplicated input; when f1 stays true it is replaced at the end by
		// the filtered, trimmed list.
		root.add("hl", toJsonArray(aSeed));
		// h2 gives each relation id its tag ids; DescTagId, the "#hidden" template id, makes
		// isBlocked hide items carrying that tag when it is a key of pGuideId.
		h2 = dao.mapRelationTags(cn);
		DescTagId = dao.findItemTemplateId(cn, "#hidden");
		// The name lookup wins over pId. An id that does not exist falls back to firstItemId, and
		// if that is negative the id stays -1 and no tree is built.
		id = dao.getIdByName(cn, pName);
		if (id < 0) {
			id = pId;
		}
		if (id >= 0) {
			if (dao.findEntryById(cn, id) == null) {
				id = -1;
			}
		}
		if (id < 0) {
			int nDefault = dao.firstItemId(cn);
			if (nDefault >= 0) {
				id = nDefault;
			}
		}
		// The dp text is copied into "p" as-is; when it parses, it supplies only the arguments
		// passed as negative, with 100, 1 or 0 as the fallbacks handed to getIntOr.
		s = dao.getDiagramProperty(cn, "dp");
		if (s != null) {
			root.addString("p", s);
			if (!s.isEmpty()) {
				c1 = g.fromJson(s, new TypeToken<JsonObject>() {
				});
				if (c1 != null) {
					if (pMaxItem < 0) {
						pMaxItem = KnowledgeBaseApi.getIntOr(c1, "mi", 100);
					}
					if (pMaxLinks < 0) {
						pMaxLinks = KnowledgeBaseApi.getIntOr(c1, "ml", 100);
					}
					if (pMaxC1 < 0) {
						pMaxC1 = KnowledgeBaseApi.getIntOr(c1, "c1", 100);
					}
					if (pMaxC2 < 0) {
						pMaxC2 = KnowledgeBaseApi.getIntOr(c1, "c2", 100);
					}
					if (pMaxC3 < 0) {
						pMaxC3 = KnowledgeBaseApi.getIntOr(c1, "c3", 100);
					}
					if (pMaxC4 < 0) {
						pMaxC4 = KnowledgeBaseApi.getIntOr(c1, "c4", 100);
					}
					if (pWithRevLinks < 0) {
						pWithRevLinks = KnowledgeBaseApi.getIntOr(c1, "wcl", 1);
					}
					if (pWithTagRelation < 0) {
						pWithTagRelation = KnowledgeBaseApi.getIntOr(c1, "wtr", 1);
					}
					if (pIncludeEx < 0) {
						pIncludeEx = KnowledgeBaseApi.getIntOr(c1, "iex", 0);
					}
					if (pExportMode < 0) {
						pExportMode = KnowledgeBaseApi.getIntOr(c1, "tv", 0);
					}
				}
			}
		}
		// Caps below 1, including a 0 from dp, become 100; only the two link-level flags keep 0,
		// which turns their feature off.
		MaxItem = pMaxItem;
		if (MaxItem < 1) {
			MaxItem = 100;
		}
		MaxLinks = pMaxLinks;
		if (MaxLinks < 1) {
			MaxLinks = 100;
		}
		MaxC1 = pMaxC1;
		if (MaxC1 < 1) {
			MaxC1 = 100;
		}
		MaxC2 = pMaxC2;
		if (MaxC2 < 1) {
			MaxC2 = 100;
		}
		MaxC3 = pMaxC3;
		if (MaxC3 < 1) {
			MaxC3 = 100;
		}
		MaxC4 = pMaxC4;
		if (MaxC4 < 1) {
			MaxC4 = 100;
		}
		LinkLevel1 = pWithRevLinks;
		if (LinkLevel1 < 0) {
			LinkLevel1 = 1;
		}
		LinkLevel2 = pWithTagRelation;
		if (LinkLevel2 < 0) {
			LinkLevel2 = 1;
		}
		is = pFillLinks;
		f1 = true;
		// Export mode 1 allows 10000 items, includes descriptions and keeps only the root's direct
		// neighbours: MaxLinks 1 with is false means the level loop never runs. It also turns off
		// h1 tracking and cross links, so the final pass counts the level-1 pages' other relations
		// in "mr" instead of drawing them.
		if (pExportMode == 1) {
			MaxItem = 10000;
			is = false;
			pIncludeEx = 1;
			MaxLinks = 1;
			f1 = false;
			MaxC1 = 10000;
			MaxC2 = 0;
			MaxC3 = 0;
			MaxC4 = 0;
			LinkLevel1 = 0;
		}
		if (pWithBookmarks) {
			s = dao.getDiagramProperty(cn, "bookmarks"); // könyvjelzõ
			if (s != null) {
				root.addString("bm", s);
			}
		}
		l2 = null;
		// Without a resolved root nothing below runs and the output has no pages or links.
		if (id >= 0) {
			Code = dao.findEntryById(cn, id);
			if (Code != null) {
				h = new HashMap();
				h5 = new HashMap();
				h3 = new HashMap();
				h6 = new HashMap();
				h4 = new HashMap();
				l1 = new ArrayList();
				// The root page sits at index 0 with level 0 and parent -1; descriptions are
				// copied only when pIncludeEx is positive, while "d" still says whether one
				// exists.
				int nPCodeIndex = findHtmlId(id, dao, cn);
				Page = newPageNode(Code.name, !Code.description.isEmpty(),
						(pIncludeEx > 0 ? Code.description : ""), id, Code.templateId, 0, -1, -1, nPCodeIndex,
						Code.directLinkUrl, Code.properties);
				fillContentInfo(cn, dao, id, pHideId, Page);
				aPage.add(Page);
				// pages.size() is the current page count, used by the caps and to derive h
				// indexes.
				ArrayList<JsonElement> pages = aPage.elements;
				h.put(id, 0);
				if (Code.templateId >= 0) {
					h3.put(Code.templateId, 0);
				}
				addTagIds(Page, Code, h3);
				// The root's HTML attachment goes to "a": "r" is its record id and "h" its
				// content, left empty when the id equals pSkipHtmlId.
				if (pWithImage && nPCodeIndex >= 0) {
					JsonObject Html = new JsonObject();
					Html.addNumber("r", nPCodeIndex);
					Html.addString("h", "");
					if (nPCodeIndex != pSkipHtmlId) {
						ContentRecord oText = dao.findSummary(cn, nPCodeIndex);
						if (oText != null) {
							byte[] pData = oText.data;
							String pText = oText.text;
							// Stored bytes win over text and are decoded as UTF-8, a charset every
							// Java runtime must support.
							if ((pData != null) && (pData.length > 0)) {
								try {
									Html.addString("h", new String(pData, "UTF-8"));
								} catch (UnsupportedEncodingException e) {
									Html.add("h", null);
								}
							} else if ((pText != null) && (pText.length() > 0)) {
								// Plain text becomes HTML, e.g. "a  \r\n\r\n\r\nb" loses the \r,
								// then the spaces before the newline, then three newlines shrink
								// to two, giving "a<br><br>b".
								s = pText;
								s = s.replaceAll("(?i)([\r])", "");
								s = s.replaceAll("(?i)([ ]+[\n])", "\n");
								s = s.replaceAll("(?i)([\n][\n][\n]+)", "\n\n");
								s = s.replaceAll("(?i)([\n])", "<br>");
								Html.addString("h", s);
							}
						}
					}
					root.add("a", Html);
				} // HTML leíró
				  // elsõfok
				l = dao.listByParentId(cn, id);
				int j = 0;
				for (int i1 = 0; i1 < l.size(); i1++) {
					oLink = (RelationRecord) l.get(i1);
					id1 = oLink.otherEnd(id);
					s = oLink.labelFor(id);
					// A "T:" label is a tag assignment: the rest of the label and the other end's
					// name go to the page's "tb" list. With LinkLevel2 0 the relation goes no
					// further; otherwise it is expanded like any relation, reusing the Code just
					// loaded.
					TagExpr = "T:".equals(s.substring(0, Math.min(s.length(), 2)));
					if (TagExpr) {
						s = s.substring(2);
						Code = dao.findEntryById(cn, id1);
						if (Code != null) {
							Link = new JsonObject();
							Link.addString("n", s);
							Link.addString("v", Code.name);
							aPage.get(0).getAsJsonObject().getArray("tb").add(Link);
						}
						if (LinkLevel2 == 0) {
							continue;
						}
					}
					if ((j < MaxC1) && (pages.size() < MaxItem)) {
						if (!TagExpr) {
							Code = dao.findEntryById(cn, id1);
						}
						if (Code != null) {
							// The item must not be excluded or hidden through pGuideId, and the
							// relation neither skipped nor hidden through pTagRoot; a failure only
							// adds to the root's "hr" count.
							if ((!pExcludeId.containsKey(id1))
									&& (!isBlocked(Code.templateId, Code.tagIds, pGuideId, pTagMode, DescTagId))
									&& (!pSkipRelId.containsKey(oLink.id))
									&& (!isBlocked(oLink.templateId, getRelationTagIds(oLink.id, h2), pTagRoot, pTagMode, -1))) {
								// A relation already in h1 whose other end is not yet a page is
								// held back: the pair goes to results and counts in "mr". If that
								// item never joins the tree, the end of the build drops the
								// relation from h1 and reruns.
								if ((f1) && (!h.containsKey(id1)) && (h1.containsKey(oLink.id))) {
									results.add(new int[] { oLink.id, id1 });
									aPage.get(0).getAsJsonObject().addNumber("mr", KnowledgeBaseApi
											.getIntOr(aPage.get(0).getAsJsonObject(), "mr", 0) + 1);
									continue;
								}
								// A new page gets level 1, parent index 0 and the relation's
								// sequenceFrom as "sn"; h records its index so later checks skip
								// the item.
								if (!h.containsKey(id1)) {
									n3 = findHtmlId(id1, dao, cn);
									Link = newPageNode(Code.name, !Code.description.isEmpty(),
											(pIncludeEx > 0 ? Code.description : ""), id1, Code.templateId, 1, 0,
											oLink.sequenceFrom, n3, Code.directLinkUrl, Code.properties);
									fillContentInfo(cn, dao, id1, pHideId, Link);
									aPage.get(0).getAsJsonObject().addNumber("c", KnowledgeBaseApi
											.getIntOr(aPage.get(0).getAsJsonObject(), "c", 0) + 1);
									aPage.add(Link);
									h.put(id1, pages.size() - 1);
									if (Code.templateId >= 0) {
										h3.put(Code.templateId, 0);
									}
									addTagIds(Link, Code, h3);
									j = j + 1;
								}
								// vonal
								int nID = oLink.id;
								int nCode = oLink.templateId;
								int pFrom;
								if (oLink.isFrom(id)) {
									pFrom = id;
								} else {
									pFrom = id1;
								}
								int pTo;
								if (!oLink.isFrom(id)) {
									pTo = id;
								} else {
									pTo = id1;
								}
								Link = newLinkNode(nID, nCode, pFrom, pTo, s, oLink.directLinkUrl, oLink.visibleUpToLevel,
										oLink.properties, 1.0);
								Link.add("tg", toJsonArray(getRelationTagIds(oLink.id, h2)));
								l1.add(Link);
								h4.put(oLink.id, 0);
								continue;
							}
							aPage.get(0).getAsJsonObject().addNumber("hr",
									KnowledgeBaseApi.getIntOr(aPage.get(0).getAsJsonObject(), "hr", 0) + 1);
						}
					} else if (!h.containsKey(id1)) {
						aPage.get(0).getAsJsonObject().addNumber("mr",
								KnowledgeBaseApi.getIntOr(aPage.get(0).getAsJsonObject(), "mr", 0) + 1);
					}
				}
				// további szintek
				int nLevel = 2;
				int IdCount1 = 1;
				int UniqCount2;
				while ((is) || (nLevel <= MaxLinks)) {
					UniqCount2 = pages.size();
					int MaxCount1;
					// Level 2 uses MaxC2, level 3 MaxC3 and each deeper level MaxC4.
					if (nLevel == 2) {
						MaxCount1 = MaxC2;
					} else if (nLevel == 3) {
						MaxCount1 = MaxC3;
					} else {
						MaxCount1 = MaxC4;
					}
					if (IdCount1 == UniqCount2) {
						break;
					}
					for (int n1 = IdCount1; n1 < UniqCount2; n1++) {
						int nId = KnowledgeBaseApi.getIntOr(aPage.get(n1).getAsJsonObject(), "i", 0);
						l = dao.listByParentId(cn, nId);
						// "p" is the parent's page index, so n becomes the parent's item id; k
						// finds the first relation to it, or -1.
						int n = KnowledgeBaseApi.getIntOr(aPage.get(n1).getAsJsonObject(), "p", 0);
						n = KnowledgeBaseApi.getIntOr(aPage.get(n).getAsJsonObject(), "i", 0);
						int k = 0;
						while (true) {
							if (k >= l.size()) {
								k = -1;
								break;
							}
							if (((RelationRecord) l.get(k)).otherEnd(nId) == n) {
								break;
							}
							k = k + 1;
						}
						// The list is rotated to start at that relation, e.g. [A, B, P, C] with P
						// at k=2 becomes [P, C, A, B]; since caps keep the first relations, this
						// decides which siblings are kept. k of 0 or -1 leaves the list as is.
						if (k > 0) {
							// rendezés a forrás elõl
							List sorted = new ArrayList();
							for (int k1 = k; k1 < l.size(); k1++) {
								sorted.add((RelationRecord) l.get(k1));
							}
							for (int k1 = 0; k1 < k; k1++) {
								sorted.add((RelationRecord) l.get(k1));
							}
							l = sorted;
						}
						int j1 = 0;
						for (int k2 = 0; k2 < l.size(); k2++) {
							oLink = (RelationRecord) l.get(k2);
							id1 = oLink.otherEnd(nId);
							s = oLink.labelFor(nId);
							TagExpr = "T:".equals(s.substring(0, Math.min(s.length(), 2)));
							if (TagExpr) {
								String sTag = s.substring(2);
								Code = dao.findEntryById(cn, id1);
								if (Code != null) {
									Link = new JsonObject();
									Link.addString("n", sTag);
									Link.addString("v", Code.name);
									aPage.get(n1).getAsJsonObject().getArray("tb").add(Link);
								}
								if (LinkLevel2 == 0) {
									continue;
								}
							}
							// The relation's visibleUpToLevel must reach this level; j1 counts
							// children this page adds, against MaxCount1.
							if ((nLevel <= oLink.visibleUpToLevel) && (j1 < MaxCount1) && (pages.size() < MaxItem)) {
								if (!TagExpr) {
									Code = dao.findEntryById(cn, id1);
								}
								if (Code != null) {
									// Past MaxLinks in is mode, drawn relations are skipped and
									// only relations pointing into nId from an item not yet in the
									// tree are followed; the rest count in "mr".
									if ((is) && (nLevel > MaxLinks)) {
										if (h4.containsKey(oLink.id)) {
											continue;
										}
										if (oLink.isFrom(nId) || h.containsKey(id1)) {
											aPage.get(n1).getAsJsonObject().addNumber("mr", KnowledgeBaseApi
													.getIntOr(aPage.get(n1).getAsJsonObject(), "mr", 0) + 1);
											continue;
										}
									}
									if ((!pExcludeId.containsKey(id1))
											&& (!isBlocked(Code.templateId, Code.tagIds, pGuideId, pTagMode, DescTagId))
											&& (!pSkipRelId.containsKey(oLink.id))
											&& (!isBlocked(oLink.templateId, getRelationTagIds(oLink.id, h2), pTagRoot,
													pTagMode, -1))) {
										// Same hold-back as level 1, except in the is rounds past
										// MaxLinks.
										if ((f1) && ((!is) || (nLevel <= MaxLinks)) && (!h.containsKey(id1))
												&& (h1.containsKey(oLink.id))) {
											results.add(new int[] { oLink.id, id1 });
											aPage.get(n1).getAsJsonObject().addNumber("mr", KnowledgeBaseApi
													.getIntOr(aPage.get(n1).getAsJsonObject(), "mr", 0) + 1);
											continue;
										}
										double nWeight;
										boolean added;
										// A new page makes a link of weight 1.0; a relation to an
										// existing page becomes a cross link of weight 0.25, and
										// its id joins h1/aSeed when f1 is on and it is not yet
										// drawn.
										if (!h.containsKey(id1)) {
											n3 = findHtmlId(id1, dao, cn);
											Link = newPageNode(Code.name, !Code.description.isEmpty(),
													(pIncludeEx > 0 ? Code.description : ""), id1, Code.templateId,
													nLevel, n1, oLink.sequenceFrom, n3, Code.directLinkUrl, Code.properties);
											fillContentInfo(cn, dao, id1, pHideId, Link);
											aPage.get(n1).getAsJsonObject().addNumber("c", KnowledgeBaseApi
													.getIntOr(aPage.get(n1).getAsJsonObject(), "c", 0) + 1);
											aPage.add(Link);
											h.put(id1, pages.size() - 1);
											if (Code.templateId >= 0) {
												h3.put(Code.templateId, 0);
											}
											addTagIds(Link, Code, h3);
											j1 = j1 + 1;
											nWeight = 1.0;
											added = true;
										} else {
											nWeight = 0.25;
											added = false;
										}
										if ((!added) && (f1) && (!h4.containsKey(oLink.id))) {
											addUnseen(h1, aSeed, oLink.id);
										}
										// Cross links are drawn only when LinkLevel1 is positive.
										// The link is oriented from the end pickParent returns and
										// any "T:" prefix is cut from its label.
										if (((LinkLevel1 > 0) || (added)) && (!h4.containsKey(oLink.id))) {
											int nParentId = pickParent(aPage, h, n1, id1);
											// vonal
											int nID = oLink.id;
											int nCode = oLink.templateId;
											int pFrom;
											if (oLink.isFrom(nParentId)) {
												pFrom = nParentId;
											} else {
												pFrom = oLink.otherEnd(nParentId);
											}
											int pTo;
											if (oLink.isFrom(nParentId)) {
												pTo = oLink.otherEnd(nParentId);
											} else {
												pTo = nParentId;
											}
											s = oLink.labelFor(nParentId);
											if (s.startsWith("T:")) {
												s = s.substring(2);
											}
											Link = newLinkNode(nID, nCode, pFrom, pTo, s, oLink.directLinkUrl, oLink.visibleUpToLevel,
													oLink.properties, nWeight);
											Link.add("tg", toJsonArray(getRelationTagIds(oLink.id, h2)));
											l1.add(Link);
											h4.put(oLink.id, 0);
											// Drawing a cross link to an existing page lowers that
											// page's "mr" by one, never below zero.
											if ((!added) && (KnowledgeBaseApi.getIntOr(
													aPage.get((Integer) h.get(id1)).getAsJsonObject(), "mr", 0) > 0)) {
												aPage.get((Integer) h.get(id1)).getAsJsonObject().addNumber("mr",
														KnowledgeBaseApi.getIntOr(
																aPage.get((Integer) h.get(id1)).getAsJsonObject(),
																"mr", 0) - 1);
											}
										}
										continue;
									}
									aPage.get(n1).getAsJsonObject().addNumber("hr", KnowledgeBaseApi
											.getIntOr(aPage.get(n1).getAsJsonObject(), "hr", 0) + 1);
								}
								continue;
							}
							if (!h.containsKey(id1)) {
								aPage.get(n1).getAsJsonObject().addNumber("mr", KnowledgeBaseApi
										.getIntOr(aPage.get(n1).getAsJsonObject(), "mr", 0) + 1);
							}
						}
					}
					nLevel = nLevel + 1;
					// The next round starts where this round's input ended.
					IdCount1 = UniqCount2;
				}
				// The last round's pages, never expanded, get only cross links of weight 0.25 to
				// items already in the tree, each counted in that page's "c"; the range is empty
				// when the loop stopped because a round added no page.
				UniqCount2 = pages.size(); // kapcsok rajzolása
				for (int n1 = IdCount1; n1 < UniqCount2; n1++) {
					int nId = KnowledgeBaseApi.getIntOr(aPage.get(n1).getAsJsonObject(), "i", 0);
					l = dao.listByParentId(cn, nId);
					for (int k = 0; k < l.size(); k++) {
						oLink = (RelationRecord) l.get(k);
						id1 = oLink.otherEnd(nId);
						s = oLink.labelFor(nId);
						if ("T:".equals(s.substring(0, Math.min(s.length(), 2)))) {
							String sTag = s.substring(2);
							Code = dao.findEntryById(cn, id1);
							if (Code != null) {
								Link = new JsonObject();
								Link.addString("n", sTag);
								Link.addString("v", Code.name);
								aPage.get(n1).getAsJsonObject().getArray("tb").add(Link);
							}
							if (LinkLevel2 == 0) {
								continue;
							}
						}
						if (!h4.containsKey(oLink.id)) {
							// The page's own level must not exceed visibleUpToLevel, and export
							// mode 1 never draws here.
							if ((h.containsKey(id1)) && (pExportMode != 1) && (KnowledgeBaseApi
									.getIntOr(aPage.get(n1).getAsJsonObject(), "l", 0) <= oLink.visibleUpToLevel)) {
								if ((!pSkipRelId.containsKey(oLink.id))
										&& (!isBlocked(oLink.templateId, getRelationTagIds(oLink.id, h2), pTagRoot, pTagMode,
												-1))) {
									if (f1) {
										addUnseen(h1, aSeed, oLink.id);
									}
									if (LinkLevel1 > 0) {
										int nParentId = pickParent(aPage, h, n1, id1);
										// vonal
										int nID = oLink.id;
										int nCode = oLink.templateId;
										int pFrom;
										if (oLink.isFrom(nParentId)) {
											pFrom = nParentId;
										} else {
											pFrom = oLink.otherEnd(nParentId);
										}
										int pTo;
										if (oLink.isFrom(nParentId)) {
											pTo = oLink.otherEnd(nParentId);
										} else {
											pTo = nParentId;
										}
										s = oLink.labelFor(nParentId);
										if (s.startsWith("T:")) {
											s = s.substring(2);
										}
										Link = newLinkNode(nID, nCode, pFrom, pTo, s, oLink.directLinkUrl, oLink.visibleUpToLevel,
												oLink.properties, 0.25);
										Link.add("tg", toJsonArray(getRelationTagIds(oLink.id, h2)));
										l1.add(Link);
										h4.put(oLink.id, 0);
										aPage.get(n1).getAsJsonObject().addNumber("c", KnowledgeBaseApi
												.getIntOr(aPage.get(n1).getAsJsonObject(), "c", 0) + 1);
										if (KnowledgeBaseApi.getIntOr(aPage.get((Integer) h.get(id1)).getAsJsonObject(),
												"mr", 0) > 0) {
											aPage.get((Integer) h.get(id1)).getAsJsonObject().addNumber("mr",
													KnowledgeBaseApi.getIntOr(
															aPage.get((Integer) h.get(id1)).getAsJsonObject(),
															"mr", 0) - 1);
										}
									}
									continue;
								}
								aPage.get(n1).getAsJsonObject().addNumber("hr", KnowledgeBaseApi
										.getIntOr(aPage.get(n1).getAsJsonObject(), "hr", 0) + 1);
								continue;
							}
							// Relations to items outside the tree, or refused by level or export
							// mode, count in "mr".
							aPage.get(n1).getAsJsonObject().addNumber("mr",
									KnowledgeBaseApi.getIntOr(aPage.get(n1).getAsJsonObject(), "mr", 0) + 1);
						}
					}
				} // kapcsolatrajz
				// Only links whose "t" end is a page are kept. Links sharing an endpoint pair,
				// keyed "min=max" in either direction, get "n" as ordinal and "c" as running
				// count, and h5 ends at the last one; e.g. three links between 4 and 7 get n 0, 1,
				// 2 and c 1, 2, 3.
				for (int k = 0; k < l1.size(); k++) { // párhuzamos vonalak számlálása
					Link = (JsonObject) l1.get(k);
					if (h.containsKey(KnowledgeBaseApi.getIntOr(Link, "t", -1))) {
						s = Integer.toString(
								Math.min(KnowledgeBaseApi.getIntOr(Link, "f", -1), KnowledgeBaseApi.getIntOr(Link, "t", -1)))
								+ "=" + Integer
										.toString(Math.max(KnowledgeBaseApi.getIntOr(Link, "f", -1),
												KnowledgeBaseApi.getIntOr(Link, "t", -1)));
						if (h5.containsKey(s)) {
							JsonObject Prev = aLink.get((Integer) h5.get(s)).getAsJsonObject();
							Link.addNumber("n", KnowledgeBaseApi.getIntOr(Prev, "n", 0) + 1);
							Link.addNumber("c", KnowledgeBaseApi.getIntOr(Prev, "c", 0) + 1);
						} else {
							Link.addNumber("n", 0);
							Link.addNumber("c", 1);
						}
						aLink.add(Link);
						h5.put(s, aLink.elements.size() - 1);
						// h6 collects the relation template id and each tag id of kept links for
						// the "rt" list.
						if (KnowledgeBaseApi.getIntOr(Link, "tr", -1) >= 0) {
							h6.put(KnowledgeBaseApi.getIntOr(Link, "tr", -1), 0);
						}
						for (JsonElement oTg : Link.getArray("tg").elements) {
							int nTr = oTg.getAsInt();
							if (nTr >= 0) {
								h6.put(nTr, 0);
							}
						}
					}
				}
				int nLinks = aLink.elements.size();
				// Each earlier link of a pair copies the last link's "c", so in that example all
				// three end with c 3.
				for (int k = 0; k < nLinks; k++) {
					Link = aLink.get(k).getAsJsonObject();
					s = Integer.toString(
							Math.min(KnowledgeBaseApi.getIntOr(Link, "f", -1), KnowledgeBaseApi.getIntOr(Link, "t", -1))) + "="
							+ Integer.toString(
									Math.max(KnowledgeBaseApi.getIntOr(Link, "f", -1), KnowledgeBaseApi.getIntOr(Link, "t", -1)));
					if (k != ((Integer) h5.get(s)).intValue()) {
						Link.addNumber("c", KnowledgeBaseApi.getIntOr(
								aLink.get((Integer) h5.get(s)).getAsJsonObject(), "c", 0));
					}
				}
				// h3 holds template ids and tag ids alike; each is looked up as an item template,
				// in HashMap order, and ids without one are left out of "it".
				for (Map.Entry entry : (Set<Map.Entry>) h3.entrySet()) {
					ItemTemplate oTag = dao.findItemTemplate(cn, (Integer) entry.getKey());
					if (oTag != null) {
						Integer n = (Integer) entry.getKey();
						String s1 = oTag.templateName;
						String o = oTag.properties;
						JsonObject Tag = new JsonObject();
						Tag.addNumber("ti", n);
						Tag.addString("tn", s1);
						Tag.addString("o", o);
						aTag.add(Tag);
					}
				}
				for (Map.Entry entry : (Set<Map.Entry>) h6.entrySet()) {
					RelationTemplate oCat = dao.findRelationTemplate(cn, (Integer) entry.getKey());
					if (oCat != null) {
						Integer n = (Integer) entry.getKey();
						String s1 = oCat.templateName;
						String o = oCat.properties;
						JsonObject Cat = new JsonObject();
						Cat.addNumber("tr", n);
						Cat.addString("tn", s1);
						Cat.addString("o", o);
						aCode.add(Cat);
					}
				}
				// A held-back pair whose item never became a page frees its relation: it leaves h1
				// and, below depth 10, causes a rerun with pShowRelId minus those ids.
				if (f1) {
					HashMap hGone = new HashMap(); // eltünt hivatkozás kiszûrés
					for (Object oPair : results) {
						int[] pair = (int[]) oPair;
						if (!h.containsKey(pair[1])) {
							h1.remove(Integer.valueOf(pair[0]));
							hGone.put(pair[0], 1);
						}
					}
					if ((hGone.size() > 0) && (pDepth < 10)) {
						l2 = new ArrayList();
						for (Object oRel : pShowRelId) {
							Integer nRel = (Integer) oRel;
							if (!hGone.containsKey(nRel)) {
								l2.add(nRel);
							}
						}
					}
					// hl keeps aSeed's order minus removed ids and only the newest 250; e.g. 300
					// ids give nSkip 50 and keep indexes 50 to 299.
					ArrayList l3 = new ArrayList();
					for (Integer nRel : aSeed) {
						if (h1.containsKey(nRel)) {
							l3.add(nRel);
						}
					}
					int nSkip = l3.size() - 250;
					root.add("hl", toJsonArray(nSkip > 0 ? l3.subList(nSkip, l3.size()) : l3));
				}
			}
		}
		// The rerun gets the caps and link levels already resolved, so dp is not read for them
		// again, and its result replaces this one.
		if (l2 != null) {
			return buildTree(dao, cn,
					id, pName, MaxItem, MaxLinks, MaxC1, MaxC2, MaxC3, MaxC4, LinkLevel1,
					LinkLevel2, is, pWithBookmarks, pIncludeEx, pExportMode, pHideId,
					pExcludeId, pGuideId, pSkipRelId, pTagRoot, pTagMode, pSkipHtmlId, pWithImage, l2,
					(pDepth + 1));
		}
		// Undo and redo descriptions are added only on the call that does not rerun.
		ArrayValue aUi = root.getArray("ui");
		l = dao.listUndoDescriptions(cn);
		for (Object n4 : l) {
			aUi.add(new JsonPrimitive((String) n4));
		}
		ArrayValue aRi = root.getArray("ri");
		l = dao.listRedoDescriptions(cn);
		for (Object n4 : l) {
			aRi.add(new JsonPrimitive((String) n4));
		}
		return g.toJson(root);
	}

	/**
	 * Resets "k", "f" and "s", then fills them from the item's preview unless pID is a key of
	 * pKey: "k" holds the small preview image as Base64, "f" and "s" are 1 or 0 for hasIft and
	 * hasAttachments.
	 */
	public static void fillContentInfo(Connection cn, RecordDao dao, int pID, HashMap pKey, JsonObject pNode) {
		FileMeta oState;
		pNode.addString("k", "");
		pNode.addNumber("f", 0);
		pNode.addNumber("s", 0);
		if (!pKey.containsKey(pID)) {
			oState = dao.findItemPreview(cn, pID);
			if (oState != null) {
				byte[] keyBytes = oState.smallPreviewImage;
				pNode.addString("k", keyBytes != null ? Base64Codec.encode(keyBytes) : "");
				pNode.addNumber("f", oState.hasIft ? 1 : 0);
				pNode.addNumber("s", oState.hasAttachments ? 1 : 0);
			}
		}
	}

	/**
	 * Writes the note's tag ids to "tg", null meaning none, and records each non-negative one in
	 * pResult so its template gets listed.
	 */
	public static void addTagIds(JsonObject pRegister, Item pNote, HashMap pResult) {
		List<Integer> ro1;

		ro1 = pNote.tagIds;
		if (ro1 == null) {
			ro1 = new ArrayList<>();
		}
		pRegister.add("tg", toJsonArray(ro1));
		for (Integer tag : ro1) {
			if (tag >= 0) {
				pResult.put(tag, 0);
			}
		}
	}

	/**
	 * "n" and "c" start at 0 for the parallel-link pass to set, and "tg" is replaced with the
	 * relation's tags once created; buildTree passes 1.0 for a link that added a page and 0.25 for
	 * a cross link.
	 */
	public static JsonObject newLinkNode(int pID, int pCode, int pFrom, int pTo, String s, String pURL, int pMaxLevel,
			String pOrigin, double nConnection) {
		JsonObject Link = new JsonObject();
		Link.addNumber("r", pID);
		Link.addNumber("tr", pCode);
		Link.addNumber("f", pFrom);
		Link.addNumber("t", pTo);
		Link.addString("s", ""); // vonal állapot
		Link.addString("l", s); // vonal címe
		Link.addString("u", pURL); // vonal hivatkozás
		Link.addNumber("v", pMaxLevel); // mélység korlát
		Link.addString("o", pOrigin);
		Link.addNumber("n", 0);
		Link.addNumber("c", 0); // egymás melletti vonalak száma
		Link.addNumber("w", nConnection); // vonalvastagság
		Link.add("tg", new ArrayValue());
		return Link;
	}

	/**
	 * "p" is the parent's index in the page array, -1 for the root, "a" the HTML attachment id or
	 * -1, and "c", "mr" and "hr" start at 0 for buildTree to raise.
	 */
	public static JsonObject newPageNode(String pText, boolean pDescription, String s, int pID, int pType,
			int pLevel, int pParent, int pNumber, int pContent, String pURL, String pOrigin) {
		JsonObject Page = new JsonObject();
		Page.addString("n", pText);
		Page.addNumber("d", (pDescription ? 1 : 0));
		Page.addString("dt", s);
		Page.addNumber("i", pID);
		Page.addNumber("ti", pType);
		Page.addNumber("l", pLevel);
		Page.addNumber("c", 0);
		Page.addNumber("p", pParent);
		Page.addNumber("sn", pNumber);
		Page.addNumber("mr", 0);
		Page.addNumber("hr", 0);
		Page.addNumber("a", pContent);
		Page.addString("k", "");
		Page.addNumber("f", 0);
		Page.addNumber("s", 0);
		Page.addString("u", pURL);
		Page.addString("o", pOrigin);
		Page.add("tg", new ArrayValue());
		Page.add("tb", new ArrayValue());
		return Page;
	}

	/**
	 * Keeps pBuffer as an insertion-ordered list without duplicates, with pDestination as its
	 * membership map.
	 */
	public static void addUnseen(HashMap pDestination, ArrayList pBuffer, int pValue) {
		if (pDestination.containsKey(pValue)) {
			return;
		}
		pDestination.put(pValue, 1);
		pBuffer.add(Integer.valueOf(pValue));
	}

	// a kapcsolat kisebb szintû végpontja
	public static int pickParent(ArrayValue pDocument, HashMap pRegister, int offset, int relation) {
		JsonObject Page;

		// relation is an item id looked up in pRegister; it is returned when its page has a
		// strictly lower "l" than the page at offset, otherwise, ties included, the offset page's
		// item id is.
		Page = pDocument.get(offset).getAsJsonObject();
		if (pRegister.containsKey(relation) && KnowledgeBaseApi.getIntOr(
				pDocument.get((Integer) pRegister.get(relation)).getAsJsonObject(), "l", 0) < KnowledgeBaseApi
						.getIntOr(Page, "l", 0)) {
			return relation;
		}
		return KnowledgeBaseApi.getIntOr(Page, "i", 0);
	}

	/**
	 * A missing entry yields a fresh empty list, so callers can iterate without a null check.
	 */
	public static List getRelationTagIds(int relationId, Map tagIdsByRelation) {
		List tagIds;

		tagIds = (List) tagIdsByRelation.get(relationId);
		if (tagIds != null) {
			return tagIds;
		}
		return new ArrayList();
	}

	/**
	 * A pTagCode in pResult hides anything tagged with it. With pGroup 1 every tag must be in
	 * pResult, and pID too when non-negative; e.g. pID 5 in the map with tags [8, 9] and only 8
	 * present is not hidden, and a negative pID with no tags is not hidden. Other pGroup values
	 * hide on pID or any single tag in pResult.
	 */
	public static boolean isBlocked(int pID, List pRegister, HashMap pResult, int pGroup, int pTagCode) {
		if (pRegister == null) {
			pRegister = new ArrayList();
		}
		if ((pTagCode >= 0) && (pResult.containsKey(pTagCode)) && (pRegister.contains(pTagCode))) {
			return true;
		}
		if (pGroup == 1) {
			boolean result;
			if (pID >= 0) {
				if (!pResult.containsKey(pID)) {
					return false; // nem rejtett
				}
				result = true;
			} else {
				result = false;
			}
			for (Integer parent : (List<Integer>) pRegister) {
				if (pResult.containsKey(parent)) {
					result = true;
				} else {
					return false; // nem rejtett
				}
			}
			return result;
		}
		if (pResult.containsKey(pID)) {
			return true;
		}
		for (Integer parent : (List<Integer>) pRegister) {
			if (pResult.containsKey(parent)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the recordId of the first attachment whose MIME type is exactly "text/html", or -1
	 * when none matches.
	 */
	public static int findHtmlId(int pID, RecordDao dao, Connection cn) {
		ArrayList list = dao.listAttachments(cn, pID, -1, false);
		for (Object o : list) {
			Attachment riHolder = (Attachment) o;
			if (riHolder.mimeType.equals("text/html")) {
				return riHolder.recordId;
			}
		}
		return -1;
	}

	/**
	 * Turns each id into a JSON number, keeping list order.
	 */
	public static ArrayValue toJsonArray(List<Integer> ids) {
		ArrayValue array;

		array = new ArrayValue();
		for (Integer id : ids) {
			array.add(new JsonPrimitive(id));
		}
		return array;
	}
}
