/*
 * Builds a JSON string of template-name suggestions for a search term. It asks the data access
 * layer for template rows and adds one object per row. Each object holds the id, the raw name, and
 * an HTML-escaped display name in which the first case-insensitive match of the term sits inside a
 * searchhit span. The result has an array under h and a number n that is always zero.
 */
package unnamed;

import java.sql.Connection;
import java.util.ArrayList;

public final class SuggestionJson {

  /**
   * If searchTerm is null, no query runs and the result has an empty h array. maxResults and
   * templateType are used only by the query.
   */
  public static String buildSuggestions(final DataAccess da, final Connection dbCon, final String searchTerm, final int maxResults, final int templateType) {
    int searchLen = 0;
    String lowerSearchTerm = "";
    if (searchTerm != null) {
      // Cache the length of the search term.
      searchLen = searchTerm.length();
      lowerSearchTerm = searchTerm.toLowerCase();
    }

    JsonCodec jSuggest = new JsonCodec();

    JsonObject jsSuggest = new JsonObject();
    jsSuggest.add("h", new ArrayValue());
    jsSuggest.addNumber("n", 0);

    ArrayValue jsItems = jsSuggest.getArray("h");

    if (searchTerm != null) {
      ArrayList suggestions = da.searchTemplateNames(dbCon, searchTerm, maxResults, templateType);

      for (Object suggestionObj : suggestions) {
        SuggestionRow suggestion = (SuggestionRow) suggestionObj;
        JsonObject thisSuggestion;

        if (searchTerm.isEmpty()) {
          // An empty search term gets each item without a highlighted hit.
          String htmlEncoded = escapeHtml(suggestion.templateName);
          thisSuggestion = new JsonObject();
          thisSuggestion.addNumber("i", suggestion.templateId);
          thisSuggestion.addString("n", htmlEncoded);
          thisSuggestion.addString("v", suggestion.templateName);
        } else {      
          // The entry in the suggestion list for the search term.
          String finalEntry = "";

          // Case is ignored because both sides are lowercased. Example: for the name "Invoice" and
          // the term "vo", termStart is 2 and termEnd is 4, which gives "In<span
          // class="searchhit">vo</span>ice". If the term is not found, termStart falls back to 0,
          // so the first searchLen characters are highlighted anyway.
          int termStart = suggestion.templateName.toLowerCase().indexOf(lowerSearchTerm);
          if (termStart < 0) termStart = 0;

          finalEntry += escapeHtml(suggestion.templateName.substring(0, Math.min(termStart, suggestion.templateName.length())));

          // termEnd can run past the name's length. Math.min clamps it. Example: for the name "Ab"
          // and the unmatched term "xyz", termEnd is 3 and is clamped to 2, so the whole name is
          // highlighted and the tail is empty.
          int termEnd = termStart + searchLen;

          // Append the highlighted term.
          finalEntry += "<span class=\"searchhit\">";
          finalEntry += escapeHtml(suggestion.templateName.substring(Math.min(termStart, suggestion.templateName.length()), Math.min(termEnd, suggestion.templateName.length())));
          finalEntry += "</span>";

          // Append the suggestion tail beyond the search term.
          finalEntry += escapeHtml(suggestion.templateName.substring(Math.min(termEnd, suggestion.templateName.length())));

          thisSuggestion = new JsonObject();
          thisSuggestion.addNumber("i", suggestion.templateId);
          thisSuggestion.addString("n", finalEntry);
          thisSuggestion.addString("v", suggestion.templateName);
        }

        jsItems.add(thisSuggestion);
      }
    }

    // Convert JSON to a string
    return jSuggest.toJson(jsSuggest);
  }

  /**
   * & is replaced first so that the ampersands in the later entities are not escaped again; for
   * example, "a<b" becomes "a&lt;b". None of these patterns contains a regex metacharacter, so
   * replaceAll acts as a plain replacement.
   */
  public static String escapeHtml(final String str) {
    return str.replaceAll("&", "&amp;")
        .replaceAll("\"", "&quot;")
        .replaceAll("'", "&#39;")
        .replaceAll("<", "&lt;")
        .replaceAll(">", "&gt;");
  }
}
