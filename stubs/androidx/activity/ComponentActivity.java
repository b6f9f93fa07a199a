package androidx.activity;

/**
 * Stand-in for androidx.activity.ComponentActivity: only its nested ReportFullyDrawnExecutor type,
 * which CallbackQueueDrainer's constructor names (the library keeps it package-private).
 */
public class ComponentActivity {
    public interface ReportFullyDrawnExecutor {
    }
}
