/*
 * Holds the concurrent-step settings that the step runner reads from a properties file whose path
 * comes from ApplicationProperties. Callers must invoke reloadConfigFile to pick up the file's
 * contents. Until that is called, and after any failed reload, the getters return the current
 * field values, which start as a pool size of 5 with concurrent mode off.
 */
package aws157.instancecontroller.master.steprunner;

import aws157.instancecontroller.ApplicationProperties;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepExecutionManagerConfig {
    private static final Logger log = LoggerFactory.getLogger(StepExecutionManagerConfig.class);
    private static final int DEFAULT_THREAD_COUNT = 5;

    private final String NUM_CONCURRENT_STEPS_KEY = "NumConcurrentSteps";
    private final String CONCURRENT_STEPS_ENABLED = "ConcurrentStepsEnabled";

    private int maxPoolSize = DEFAULT_THREAD_COUNT;
    private boolean isConcurrentMode = false;
    final String configFilePath;

    public StepExecutionManagerConfig(ApplicationProperties properties) {
        this.configFilePath = properties.getConcurrentStepsConfigPath();
    }

    /**
     * Read in file with the following key & value parameters
     * NumConcurrentSteps=5
     * ConcurrentStepsEnabled=true
     */
    public void reloadConfigFile() {
        try {
            File configFile = new File(configFilePath);
            // A missing or unreadable file turns concurrent mode off but leaves maxPoolSize at
            // whatever it was last set to.
            if (!configFile.exists() || !configFile.canRead()) {
                isConcurrentMode = false;
                return;
            }
            Properties configProperties = new Properties();
            try (FileReader configFileReader = new FileReader(configFile)) {
                configProperties.load(configFileReader);
            }
            if (configProperties.containsKey(NUM_CONCURRENT_STEPS_KEY)) {
                // A non-numeric value throws NumberFormatException before isConcurrentMode is
                // touched, so both fields keep their previous values.
                maxPoolSize = Integer.parseInt(configProperties.getProperty(NUM_CONCURRENT_STEPS_KEY));
            }
            if(configProperties.containsKey(CONCURRENT_STEPS_ENABLED)) {
                // Any value other than "true" in any letter case, such as "yes" or "1", disables
                // concurrent mode.
                isConcurrentMode = configProperties.getProperty(CONCURRENT_STEPS_ENABLED).equalsIgnoreCase("true");
            } else {
                isConcurrentMode = true; //running in concurrent step mode as the file exists
            }

        } catch (Exception e) {
            // Failures are only logged; each field keeps whatever value it had when the exception
            // was thrown.
            log.error("Failed to Configure StepExecutionManager: {}", e.getMessage(), e);
        }
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public boolean isConcurrentStepsEnabled() {
        return isConcurrentMode;
    }
}
