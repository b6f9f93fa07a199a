/*
 * Callback pair that receives an Event at start and at stop.
 */
package unnamed;

public interface LifecycleListener {
    void onStart(Event event);
    void onStop(Event event);
}
