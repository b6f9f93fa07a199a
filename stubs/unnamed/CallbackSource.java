package unnamed;

/**
 * Stand-in for the Kotlin function (kotlin.jvm.functions.Function0) that androidx.activity's
 * FullyDrawnReporter takes; only CallbackQueueDrainer's stray constructor names it.
 */
public interface CallbackSource {
}
