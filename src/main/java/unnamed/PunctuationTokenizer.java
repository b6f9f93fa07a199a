/*
 * Tokenizes an escape sequence. nextToken first advances one position, then consumes a following
 * newline as a newline token or a following punctuation character as literal text. The nested
 * factory creates the tokenizer and declares the backslash as its only escape character.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

public final class PunctuationTokenizer implements Tokenizer {
    public static final Pattern PUNCTUATION = Pattern.compile("^[!\"#$%&'()*+,./:;<=>?@\\[\\\\\\]^_`{|}~-]");

    @Override
    public final TokenResult nextToken(ParseContext context) {
        Cursor cursor = context.cursor;
        cursor.advance();
        char c = cursor.peek();
        if (c == '\n') {
            cursor.advance();
            return new TokenResult(new NewlineToken(), cursor.snapshot());
        }
        if (PUNCTUATION.matcher(String.valueOf(c)).matches()) {
            cursor.advance();
            return new TokenResult(new TextNode(String.valueOf(c)), cursor.snapshot());
        }
        // Any other character is left unread. For an escape followed by a, the result is a lone
        // backslash as text, and a is read next.
        return new TokenResult(new TextNode("\\"), cursor.snapshot());
    }

    public static final class TokenizerFactory implements TokenizerProvider {
        @Override
        public final Tokenizer createTokenizer() {
            return new PunctuationTokenizer();
        }

        @Override
        public final Set<Character> getEscapeCharacters() {
            return Collections.singleton('\\');
        }
    }
}
