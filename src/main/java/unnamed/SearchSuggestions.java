/*
 * Turns a search query into JSON suggestions: an "h" array of hits, each with the item id "i", an
 * HTML-escaped name "n" whose matched text is wrapped in a searchhit span, and the plain name "v".
 * Names are read through RecordDao, unescaped when they start with an html tag, then escaped again
 * for output. If a pass yields no hits, the query loses its last character and is tried again,
 * down to an empty query whose results are listed without highlighting.
 */
package unnamed;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class SearchSuggestions {
    /**
     * Only text starting with "<html>" in any case is processed; shorter text, or text without
     * that prefix, is returned unchanged.
     */
    public static String unescapeHtml(String text) {
        if (text.length() < 6 || !text.substring(0, 6).equalsIgnoreCase("<html>")) {
            return text;
        }
        // Breaks and list-item ends become spaces before all other tags are stripped. Entities are
        // decoded only after tags are removed, so a decoded "<" is never taken as a tag. &amp; is
        // decoded after &lt;, so "&amp;lt;" yields "&lt;".
        text = text.replaceAll("(?i)[<]br[ /]*[>]", " ");
        text = text.replaceAll("(?i)[<][/]li[>]", " ");
        text = text.replaceAll("(?i)[<][^>]+[>]", "");
        text = text.replaceAll("(?i)[&]nbsp[;]", " ");
        text = text.replaceAll("(?i)[&]lt[;]", "<");
        text = text.replaceAll("(?i)[&]gt[;]", ">");
        text = text.replaceAll("(?i)[&]quot[;]", "\"");
        text = text.replaceAll("(?i)[&]amp[;]", "&");
        text = text.replaceAll("(?i)[&][#]39[;]", "'");
        text = text.replaceAll("(?i)[&][#]x27[;]", "'");
        return text;
    }

    /**
     * Ampersands are replaced first so the ones added by later replacements are not escaped twice:
     * "<" becomes "&lt;", not "&amp;lt;".
     */
    public static String escapeHtml(String query) {
        query = query.replaceAll("&", "&amp;");
        query = query.replaceAll("\"", "&quot;");
        query = query.replaceAll("'", "&#39;");
        query = query.replaceAll("<", "&lt;");
        query = query.replaceAll(">", "&gt;");
        return query;
    }

    public static String querySuggestions(RecordDao recordDao, Connection connection, String query, int limit) {
        JsonCodec gson = new JsonCodec();

        JsonObject result = new JsonObject();
        result.add("h", new ArrayValue());
        result.addNumber("n", 0);

        ArrayValue hits = result.getArray("h");
        // A null query gives an empty "h" array; an empty query goes straight to the unhighlighted
        // branch.
        if (query != null) {
            String word = query.toLowerCase();
            while (true) {
                // Results here skip the word-boundary test and the duplicate-id check, and get no
                // span.
                if (word.isEmpty()) {
                    for (SearchTextHit hit : recordDao.searchByName(limit, word, connection)) {
                        String name = unescapeHtml(recordDao.getNameOf(connection, hit.itemId).trim());

                        String escapedName = escapeHtml(name);
                        int dbIndex = hit.itemId;

                        JsonObject hitJson = new JsonObject();
                        hitJson.addNumber("i", dbIndex);
                        hitJson.addString("n", escapedName);
                        hitJson.addString("v", name);
                        hits.add(hitJson);
                    }
                    break;
                }

                int length = word.length();
                int count = 0;
                int index = 0;

                List<JsonObject> extraHits = new ArrayList<>();

                HashMap<Integer, Integer> seen = new HashMap<>();
                // Twice the limit is fetched because the boundary test below can drop results.
                int fetchLimit = 2 * limit;
                for (SearchTextHit hit : recordDao.searchByName(fetchLimit, word, connection)) {
                    String name = unescapeHtml(recordDao.getNameOf(connection, hit.itemId).trim());
                    int idx = 0;

                    // Seeks a case-insensitive match at the start of the name or right after a
                    // character that is not a letter or digit; idx becomes -1 if none exists. With
                    // word "shop", "book shop" gives idx 5, while "bookshop" is skipped.
                    while (true) {
                        int j = name.toLowerCase(Locale.ROOT).indexOf(word.toLowerCase(Locale.ROOT), idx);

                        if (j < 0) {
                            idx = -1;
                            break;
                        }

                        if (j != 0 && Character.isLetterOrDigit(name.charAt(j - 1))) {
                            idx = j + 1;
                            continue;
                        }

                        idx = j;
                        break;
                    }

                    if (idx < 0) {
                        continue;
                    }

                    int endidx = Math.min(idx + length, name.length());

                    // Each of the three segments is escaped on its own, so only the inserted span
                    // tags remain as markup.
                    String escapedName = escapeHtml(name.substring(0, idx)) + "<span class=\"searchhit\">" + escapeHtml(name.substring(idx, endidx)) + "</span>" + escapeHtml(name.substring(endidx));
                    int dbIndex = hit.itemId;

                    JsonObject hitJson = new JsonObject();
                    hitJson.addNumber("i", dbIndex);
                    hitJson.addString("n", escapedName);
                    hitJson.addString("v", name);

                    // Matches at the very start of the name are added at once, one per item id;
                    // other matches wait in extraHits.
                    if (idx == 0) {
                        if (!seen.containsKey(KnowledgeBaseApi.getIntOr(hitJson, "i", -1))) {
                            seen.put(KnowledgeBaseApi.getIntOr(hitJson, "i", -1), 1);
                            hits.add(hitJson);
                            ++count;
                        }
                    } else {
                        extraHits.add(hitJson);
                        ++index;
                    }

                    // Reading stops once limit start matches are added or fetchLimit inner matches
                    // are held.
                    if (count >= limit) {
                        break;
                    }
                    if (index >= fetchLimit) {
                        break;
                    }
                }

                // Second pass: add hits from extraHits
                if (count < limit) {
                    // Inner matches fill any remaining slots in search order, skipping ids already
                    // added.
                    for (int i = 0; i < index; ++i) {
                        JsonObject element = extraHits.get(i);

                        if (!seen.containsKey(KnowledgeBaseApi.getIntOr(element, "i", -1))) {
                            seen.put(KnowledgeBaseApi.getIntOr(element, "i", -1), 1);
                            hits.add(element);
                            ++count;

                            if (count >= limit) {
                                break;
                            }
                        }
                    }
                }

                // Example: "lampx" with no hits is retried as "lamp", then "lam", and so on; once
                // a pass adds any hit the loop ends.
                word = word.substring(0, word.length() - 1);

                if (hits.elements.size() != 0) {
                    break;
                }
            }
        }

        return gson.toJson(result);
    }
}
