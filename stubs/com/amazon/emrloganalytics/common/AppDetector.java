// Stand-in for the step-failure log analyser's AppDetector (com.amazon.emrloganalytics.common),
// which no registry serves: tells the kind of program from a step's command line.
package com.amazon.emrloganalytics.common;

import com.amazon.emrloganalytics.common.constants.JobType;

public class AppDetector {

    /**
     * The command is the step's arguments joined by spaces, e.g. "hadoop jar /x/command-runner.jar
     * spark-submit --class A app.jar". A spark-submit or Hive script argument decides over the
     * "hadoop jar" that launches it; any other "hadoop jar" command is HADOOP; the rest UNKNOWN.
     */
    public static JobType getJobType(String stepCommand) {
        if (stepCommand == null) {
            return JobType.UNKNOWN;
        }
        String[] tokens = stepCommand.trim().split("\\s+");
        for (String token : tokens) {
            String name = token.substring(token.lastIndexOf('/') + 1);
            if (name.equals("spark-submit")) {
                return JobType.SPARK;
            }
            if (name.equals("hive-script") || name.equals("hive")) {
                return JobType.HIVE;
            }
        }
        if (tokens.length >= 2 && tokens[0].equals("hadoop") && tokens[1].equals("jar")) {
            return JobType.HADOOP;
        }
        return JobType.UNKNOWN;
    }
}
