/*
 * Finds the first '.' at or after a start index in a character sequence and returns -1 when there
 * is none. String inputs go straight to String.indexOf, and other sequences are scanned one
 * character at a time up to the last index of a range.
 */
package unnamed;

public final class CharSequenceSearch extends CharSequenceBase {
    // Liefert den Index des ersten '.' ab startIndex oder -1
    public static final int indexOfDot(int startIndex, CharSequence input) {
        if (input instanceof String) {
            return ((String) input).indexOf(".", startIndex);
        } else {
            int length = input.length();
            // A negative start is clamped to 0, as String.indexOf also treats it.
            if (startIndex < 0) startIndex = 0;
            int inputLength;
            IndexRange range = new IndexRange(startIndex, length > (inputLength = input.length()) ? inputLength : length, 1);
            boolean isString = input instanceof String;
            int last = range.last;
            if (isString) {
                if (startIndex <= last) {
                    for (; !".".regionMatches(0, (String) input, startIndex, 1); startIndex++) {
                        if (startIndex == last) {
                            return -1;
                        }
                    }
                    return startIndex;
                }
            } else if (startIndex <= last) {
                // Indices outside the sequence are skipped instead of read; for "ab.c" from 0 it
                // passes 'a' and 'b' and returns 2, unless index last is reached first.
                for (; startIndex < 0 || startIndex > input.length() - 1 || ".".charAt(0) != input.charAt(startIndex); startIndex++) {
                    if (startIndex == last) {
                        return -1;
                    }
                }
                return startIndex;
            }
            // A start index beyond last means there is nothing to scan.
            return -1;
        }
    }
}
