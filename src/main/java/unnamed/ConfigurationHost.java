/*
 * Lets callers register listeners for configuration changes and for context events.
 */
package unnamed;

import android.content.res.Configuration;

public interface ConfigurationHost {
    void addConfigurationListener(ResultCallback<Configuration> consumer);

    void addContextListener(Event listener);
}
