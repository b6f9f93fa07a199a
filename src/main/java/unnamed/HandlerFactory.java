/*
 * Contract for building a Parser from parse options, a cursor and a callback.
 */
package unnamed;

public interface HandlerFactory {
    Parser create(ParseContext.Options options, Cursor cursor, ParseCallback parseCallback);
}
