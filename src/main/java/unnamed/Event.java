package unnamed;

/**
 * A lifecycle or context event handed to LifecycleListener and ConfigurationHost.
 */
public final class Event {
}
