package unnamed;

/**
 * Stand-in for androidx.core's FontRequest: the font asked of a font provider.
 */
public final class FontRequest {
}
