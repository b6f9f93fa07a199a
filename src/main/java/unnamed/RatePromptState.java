package unnamed;

import java.util.Date;

/**
 * When to ask for a rating: after config.launches launches and config.days days since installDate
 * (prefs "ratedialog": installdate, launchtimes, disabled), unless disabled.
 */
public final class RatePromptState {
    public static final class Config {
        public int launches = 10;
        public int days = 7;
    }

    public static Config config = new Config();
    public static boolean disabled;
    public static int launchCount;
    public static Date installDate;
}
