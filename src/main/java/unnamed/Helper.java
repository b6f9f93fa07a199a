package unnamed;

/**
 * The helper SharedHelper holds and HelperProvider supplies.
 */
public class Helper {
}
