package unnamed;

/**
 * Parses one inline token at the cursor of a ParseContext.
 */
public interface Tokenizer {
    TokenResult nextToken(ParseContext context);
}
