/*
 * Expands a path pattern in which each segment after the literal prefix is a regex matched against
 * file names. The result maps each matching regular file to the regex groups captured on the way
 * to it. findFiles splits the pattern on the separator and moves leading segments with no regex
 * characters into an absolute starting directory. findFilesInternal then consumes one segment per
 * directory level, while the filter records each matched file's groups. Exclusion regexes are
 * tested against the full path of each candidate file.
 */
package aws157.instancecontroller.util;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileGlobber {
    private static final Logger logger = LoggerFactory.getLogger(FileGlobber.class);

    public Map<File, List<String>> findFiles(String glob) {
        return findFiles(glob, null);
    }

    public Map<File,List<String>> findFiles(String glob, List<String> excludeRegexes) {
        // On Windows the backslash separator must be escaped because split takes a regex.
        List<String> globParts = Lists.newArrayList(glob.split(File.separatorChar=='\\' ? "\\\\" : File.separator));
        List<String> cwdParts = Lists.newArrayList();
        // The prefix ends at the first segment with any regex character, and '.' counts. For
        // example, "/var/log/app-(\d+)/.*\.log" starts in /var/log and leaves two segments to
        // match.
        while(!globParts.isEmpty() && !hasRegexCharacters(globParts.get(0))){
            cwdParts.add(globParts.remove(0));
        }
        File cwd = new File(File.separator+ Joiner.on(File.separator).join(cwdParts));
        Map<File, List<String>> results = Maps.newHashMap();
        List<String> captured = Lists.newArrayList();
        findFilesInternal(results, globParts, excludeRegexes, cwd, captured);
        return results;
    }

    private void findFilesInternal(Map<File, List<String>> results, List<String> globParts, List<String> excludeRegexes, File cwd, List<String> captured) {
        if (!cwd.exists()) {
            return;
        }

        // Only regular files are recorded once every segment is used; directories that match the
        // last segment are dropped.
        if (globParts.size() == 0) {
            if (excludeRegexes==null || !matchesAtLastOneRegEx(excludeRegexes, cwd.getPath())) {
                if (cwd.isFile()) {
                    results.put(cwd, captured);
                }
            }
            return;
        }

        if (!cwd.isDirectory()) {
            return;
        }

        CapturingRegexFilenameFilter filter = new CapturingRegexFilenameFilter(globParts.get(0));
        
        File[] matchingFiles = cwd.listFiles(filter);
        // listFiles returns null on an I/O error or when the path cannot be listed.
        if(matchingFiles==null){
            logger.info("An unknown error occurred listing files for cwd={},filter={}", cwd, filter.pattern.pattern());
            return;
        }

        // Each child below gets its own copy of the remaining segments, so sibling branches all
        // see the same pattern.
        globParts.remove(0);
        
        for(File file:matchingFiles){
            List<String> captures = Lists.newArrayList(captured);
            // Captures accumulate in order from outer to inner levels, for example the app-(\d+)
            // group first and then any groups from the file segment.
            captures.addAll(filter.captures.get(file));
            findFilesInternal(results, Lists.newArrayList(globParts),excludeRegexes, file, captures);
        }
    }

    private boolean matchesAtLastOneRegEx(List<String> regexes, String input) {
        for (String regex: regexes) {
            if (input.matches(regex)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches any segment containing . | ( ) ^ $ + * ? [ or ]; such segments are compiled as
     * regexes.
     */
    private static final Pattern regexPattern = Pattern.compile(".*[\\.|\\||\\(|\\)|\\^|\\$|\\+|\\*|\\?|\\[|\\]].*");

    boolean hasRegexCharacters(String input) {
        Matcher matcher = regexPattern.matcher(input);
        return matcher.matches();
    }

    private static class CapturingRegexFilenameFilter implements FileFilter {
        private final Pattern pattern;
        public Map<File,List<String>> captures;

        private CapturingRegexFilenameFilter(String regex) {
            pattern = Pattern.compile(regex);
            captures = Maps.newHashMap();
        }

        @Override
        public boolean accept(File pathname) {
            // matches() requires the whole file name to match, not just a substring.
            Matcher matcher = pattern.matcher(pathname.getName());
            if(!matcher.matches()) {
                return false;
            }

            List<String> captured = Lists.newArrayList();
            // Group 0, the whole match, is skipped; an optional group that did not participate
            // adds null.
            for (int i = 0; i < matcher.groupCount(); i++) {
                captured.add(matcher.group(i + 1));
            }
            captures.put(pathname, captured);

            return true;
        }
    }
}
