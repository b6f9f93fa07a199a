package androidx.activity;

/**
 * Stand-in for androidx.activity.ComponentActivity: only its nested ReportFullyDrawnExecutor type
 * (obfuscated `e`), which CallbackQueueDrainer's constructor names.
 */
public class ComponentActivity {
    public interface e {
    }
}
