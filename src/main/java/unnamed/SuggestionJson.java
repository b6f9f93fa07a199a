package unnamed;

import java.sql.Connection;
import java.util.ArrayList;

public final class SuggestionJson {

  /**
   * Builds a JSON object whose array "h" holds one entry per suggestion: id "i", display HTML "n"
   * and raw text "v". A null search term gives an empty array without querying.
   */
  public static String buildSuggestions(final DataAccess da, final Connection dbCon, final String searchTerm, final int startAt, final int excludingBefore) {
    int searchLen = 0;
    String lowerSearchTerm = "";
    if (searchTerm != null) {
      // Cache the length of the search term.
      searchLen = searchTerm.length();
      lowerSearchTerm = searchTerm.toLowerCase();
    }

    Gson jSuggest = new Gson();

    JsonObject jsSuggest = new JsonObject();
    jsSuggest.add("h", new JsonArray());
    // Nothing in this method changes this top-level count from 0.
    jsSuggest.addProperty("n", 0);

    JsonArray jsItems = jsSuggest.k("h");

    if (searchTerm != null) {
      ArrayList suggestions = da.searchPaged(dbCon, searchTerm, startAt, excludingBefore);

      for (Object suggestionObj : suggestions) {
        SuggestionRow suggestion = (SuggestionRow) suggestionObj;
        JsonObject thisSuggestion;

        if (searchTerm.isEmpty()) {
          // An empty search term gets each item without a highlighted hit.
          String htmlEncoded = escapeHtml(suggestion.text);
          thisSuggestion = new JsonObject();
          thisSuggestion.addProperty("i", suggestion.id);
          thisSuggestion.addProperty("n", htmlEncoded);
          thisSuggestion.addProperty("v", suggestion.text);
        } else {      
          // The entry in the suggestion list for the search term.
          String finalEntry = "";

          int termStart = suggestion.text.toLowerCase().indexOf(lowerSearchTerm);
          // Text without the term still gets its leading characters highlighted: term "ab" on text
          // "xyz" wraps "xy" in the span.
          if (termStart < 0) termStart = 0;

          // Every index is clamped to the text length so substring never runs past the end.
          finalEntry += escapeHtml(suggestion.text.substring(0, Math.min(termStart, suggestion.text.length())));

          int termEnd = termStart + searchLen;

          // Append the highlighted term.
          finalEntry += "<span class=\"searchhit\">";
          finalEntry += escapeHtml(suggestion.text.substring(Math.min(termStart, suggestion.text.length()), Math.min(termEnd, suggestion.text.length())));
          finalEntry += "</span>";

          // Append the suggestion tail beyond the search term.
          finalEntry += escapeHtml(suggestion.text.substring(Math.min(termEnd, suggestion.text.length())));

          thisSuggestion = new JsonObject();
          thisSuggestion.addProperty("i", suggestion.id);
          thisSuggestion.addProperty("n", finalEntry);
          thisSuggestion.addProperty("v", suggestion.text);
        }

        jsItems.g(thisSuggestion);
      }
    }

    // Convert JSON to a string
    return jSuggest.f(jsSuggest);
  }

  public static String escapeHtml(final String str) {
    // Ampersands go first so the entities added by later replacements are not escaped again.
    return str.replaceAll("&", "&amp;")
        .replaceAll("\"", "&quot;")
        .replaceAll("'", "&#39;")
        .replaceAll("<", "&lt;")
        .replaceAll(">", "&gt;");
  }
}
