/*
 * Holds the number of steps that may run at once, which defaults to 1 so that steps run one after
 * another, and loads it from a properties file.
 */
package aws157.instancecontroller.stepsv2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepsConfig {

    private final static Logger logger = LoggerFactory.getLogger(StepsConfig.class);

    private int concurrentStepsCount = 1;

    public int getConcurrentStepsCount() {
        return concurrentStepsCount;
    }

    public void setConcurrentStepsCount(int concurrentStepsCount) {
        this.concurrentStepsCount = concurrentStepsCount;
    }

    /**
     * Never throws for a missing or malformed file, and falls back to the default of 1 in both
     * cases. Example: "NumConcurrentSteps=4" gives 4, while "NumConcurrentSteps=abc" raises
     * NumberFormatException, which gets logged, and leaves the count at 1. The parsed value is not
     * range-checked, so 0 or a negative number passes through.
     */
    public static StepsConfig readStepsConfig(String configFilePath) {
        StepsConfig stepsConfig = new StepsConfig();
        File configFile = new File(configFilePath);
        Properties configProperties = new Properties();
        try (FileReader configFileReader = new FileReader(configFile)) {
            configProperties.load(configFileReader);
            if (configProperties.containsKey("NumConcurrentSteps")) {
                // The "1" fallback matters only if the key maps to null, since containsKey already
                // confirmed the key exists.
                stepsConfig.setConcurrentStepsCount(Integer.parseInt(
                    configProperties.getProperty("NumConcurrentSteps", "1")));
            }
        } catch (FileNotFoundException fe) {
            logger.info("couldn't read {}, steps would be executed serially", configFilePath);
        } catch (Exception e) {
            logger.error("Failed to parse configurations for concurrent steps", e);
        }
        return stepsConfig;
    }
}
