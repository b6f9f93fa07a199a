package unnamed;

/**
 * Base of DefaultHost.
 */
public class HostBase {
}
