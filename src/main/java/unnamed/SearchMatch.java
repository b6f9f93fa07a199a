package unnamed;

/**
 * A title search hit; hits sort by text, then by position, then by id.
 */
public final class SearchMatch implements Comparable<SearchMatch> {
    public int id;
    public String text;
    public int position;

    @Override
    public int compareTo(SearchMatch other) {
        int result = text.compareTo(other.text);
        if (result == 0) {
            result = Integer.compare(position, other.position);
        }
        return result != 0 ? result : Integer.compare(id, other.id);
    }
}
