package unnamed;

import java.util.Set;

/**
 * Creates a Tokenizer for the characters it is started by.
 */
public interface TokenizerProvider {
    Tokenizer createTokenizer();

    Set<Character> getEscapeCharacters();
}
