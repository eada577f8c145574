package aws157.logpusher;

import aws157.instancecontroller.InstanceControllerProtos.SignedPolicy.Type;

import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Duration;

/**
 * This class keep tracks of the logs that we are interested in and the destination in s3
 * Redundantly, it also contains type of each log
 *  - System Logs
 *  - User Logs
 */

public class LogConfig {

    // captures the complete number of the format $0, $1, etc
    static final Pattern Regex$Numeric = Pattern.compile("\\$([0-9]+)");
    public String localDirectory;
    public String s3Path;
    List<Pattern> includes;
    List<Pattern> excludes;
    boolean recursive;
    boolean purgeKeys;
    int priority;
    boolean deleteEmptyDirectories;
    Duration retentionPeriod;
    public Set<Type> logTypes;

    public boolean isSystemLog() {
        return logTypes.contains(Type.SYSTEM_LOG);
    }

    public boolean isUserLog() {
        return logTypes.contains(Type.USER_LOG);
    }

    /**
     * Checks if both supplied lists of patterns contain the same patterns in the same order
     */
    private boolean areEqual(List<Pattern> a, List<Pattern> b) {
        // Two null lists are equal, and a null list never equals a non-null one.
        if (a == null) {
            return b == null;
        }
        if (b == null) {
            return false;
        }

        if (a.size() != b.size()) {
            return false;
        }

        for (int i = 0 ; i < a.size(); ++i) {
            // Pattern does not override equals, so the pattern strings are compared instead, in
            // order.
            if (!a.get(i).pattern().equals(b.get(i).pattern())) {
                return false;
            }
        }
        return true;
    }

    // Hashes the pattern strings, consistent with areEqual
    private int patternsHashCode(List<Pattern> patterns) {
        // This uses the same 31-based scheme as List.hashCode, applied to the pattern strings.
        // Lists that areEqual treats as equal therefore hash the same.
        int hashCode = 1;
        for (Pattern p : patterns) {
            hashCode = 31 * hashCode + p.pattern().hashCode();
        }
        return hashCode;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof LogConfig)) {
            return false;
        }
        if (this == obj) {
            return true;
        }

        final LogConfig that = (LogConfig) obj;

        return localDirectory.equals(that.localDirectory) &&
                s3Path.equals(that.s3Path) &&
                areEqual(includes, that.includes) &&
                logTypes.equals(that.logTypes) &&
                areEqual(excludes, that.excludes);

    }

    @Override
    public int hashCode() {
        // The fields combined here are the ones equals compares, so equal configs hash equally.
        int hashCode = localDirectory.hashCode();

        hashCode ^= s3Path.hashCode();
        hashCode ^= patternsHashCode(includes);
        hashCode ^= logTypes.hashCode();
        if (excludes != null) {
            hashCode ^= patternsHashCode(excludes);
        }
        return hashCode;
    }

    @Override
    public String toString() {
        return "LogConfig[localDirectory: " + localDirectory
                + ", s3Path: " + s3Path
                + ", systemLog: " + isSystemLog()
                + ", userLog: " + isUserLog() + "]";
    }

    /**
     * Extracts the path relative to the configured directory from provided string
     * @param input assumed to start with configured directory
     * @return relative path, or null if input is not under the configured directory
     */
    private String extractSubPath(String input) {
        // A trailing separator is enforced so that "/var/log" does not claim "/var/logs/x". Only
        // input that starts with this prefix (index 0) counts as under the directory.
        String path2Match = localDirectory + (localDirectory.endsWith(File.separator) ? "" : File.separator);

        int startIdx = input.indexOf(path2Match);
        if (startIdx != 0) {
            return null;
        }

        return ConfigDeserializer.makeRelative(input.substring(path2Match.length()));
    }

    /**
     * Iterates over include patterns and checks if the input path matches any of them
     *
     * @param input
     * @return Matcher instance that matches the input, could be anon empty string
     *         Empty regex ("") is meant for files directly under the directory root.
     *         Null indicates that input doesn't match any of include set
     */
    public Matcher findMatch(String input) {
        String path = extractSubPath(input);
        if (path == null) {
            return null;
        }

        // Excludes are checked first, so a path that matches both an exclude and an include is
        // rejected.
        Matcher matcher = null;
        for (int i = 0; excludes != null && i < excludes.size(); ++i) {
            matcher = excludes.get(i).matcher(path);
            if (matcher.matches()) {
                return null;
            }
        }
        // The first include that fully matches wins, which fixes which capturing groups later feed
        // the s3Path substitution.
        for (int i = 0; includes != null && i < includes.size(); ++i) {
            matcher = includes.get(i).matcher(path);
            if (matcher.matches()) {
                return matcher;
            }
        }

        return null;
    }

    public boolean accepts(String path) {
        return findMatch(path) != null;
    }

    /**
     * Assumes the path is one that matches
     * @param path
     * @return capturing groups, if any, found in path based on matching regex
     */
    List<String> extractMatches(String path) {
        List<String> result = Collections.emptyList();
        Matcher match = findMatch(path);
        if (match != null && match.groupCount() > 0) {
            result = new ArrayList<String>(match.groupCount());
            // Group 0 is the whole match, so list index i holds group i+1. This is the value that
            // $i in s3Path refers to.
            for (int i = 0; i < match.groupCount(); ++i) {
                result.add(match.group(i + 1));
            }
        }

        return result;
    }

    /**
     * Generates final S3 target location by substituting s3Path
     * @param input
     * @param context contains mapping of additional custom keys to their values
     * @return S3 key (bucket level)
     */
    public String getTargetS3Path(String input, Map<String, String> context) {
        String path = s3Path;
        List<String> extractedMatches = extractMatches(input);
        // Indices are replaced from highest to lowest so that $1 does not eat the prefix of $10.
        // For example, include "(\w+)/(\d+)\.log" with input under the directory "app/12.log", and
        // s3Path "logs/$0/$1", gives "logs/app/12".
        for (int i = extractedMatches.size() - 1; i >= 0; --i) {
            String value = extractedMatches.get(i);
            path = path.replaceAll("\\$" + i, Matcher.quoteReplacement(value == null ? "" : value));
        }
        // Context keys are substituted after the numeric references, so any numeric key in context
        // only sees references the groups left untouched.
        for (Map.Entry<String, String> entry : context.entrySet()) {
            path = path.replaceAll("\\$" + entry.getKey(), entry.getValue());
        }

        return path;
    }


    /**
     * Validates the contents provided by the user.
     */
    void validate() {

            // Include patterns must have same number of capturing groups.

            int groupCount = -1;
            String pattern = null;
            for (Pattern p : includes) {
                // Calling groupCount on a matcher over "" gives the pattern's group count without
                // needing a match.
                int thisPatternGroupCount = p.matcher("").groupCount();
                String thisPatternString = p.toString();
                if (pattern == null) {
                    pattern = thisPatternString;
                    groupCount = thisPatternGroupCount;
                    continue;
                } else if (groupCount != thisPatternGroupCount) {
                    throw new JsonSyntaxException("all includes patterns must have same capturing groups. "
                            + thisPatternString + " and " + pattern
                            + " have " + thisPatternGroupCount + " and " + groupCount
                            + " respectively");
                }
            }

            // Now that all patterns have same count, check that every numeric reference in s3Path
            // is within the capturing group count
            Matcher matcher = Regex$Numeric.matcher(s3Path);
            while (matcher.find()) {
                int parsedCapturingIndex = Integer.parseInt(matcher.group(1));
                // $n needs n+1 groups because $0 maps to group 1. With no includes, groupCount
                // stays -1, and any $n reference is rejected.
                if (parsedCapturingIndex >= groupCount) {
                    throw new JsonSyntaxException("Invalid configuration for s3Path: (" + s3Path
                            + "). Expects " + parsedCapturingIndex
                            + " capturing groups but includes has " + groupCount + " capturing groups only");
                }
            }

            if (!ConfigDeserializer.isValidRetentionPeriod(retentionPeriod)) {
                throw new JsonSyntaxException("log retention period must be between "
                        + Constants.MinLogRetentionPeriod.getStandardHours() + " hours and "
                        + Constants.MaxLogRetentionPeriod.getStandardDays() + " days");
            }
    }
}
