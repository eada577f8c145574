// Stand-in for the step-failure log analyser's RootCauseDetector (com.amazon.emrloganalytics.common),
// which no registry serves. It reads a failed step's log files and reports the last Java exception
// with a stack trace that it finds there: its first line as the failure reason, the whole trace,
// and the log file's name.
package com.amazon.emrloganalytics.common;

import com.amazon.emrloganalytics.common.constants.JobType;
import com.amazon.emrloganalytics.common.model.RootCause;
import com.amazon.emrloganalytics.common.model.RootCauseRequest;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RootCauseDetector {
    private static final Logger logger = LoggerFactory.getLogger(RootCauseDetector.class);

    /**
     * The step runner sends the program's output to stdout and stderr and Hadoop's log to syslog.
     */
    private static final List<String> DRIVER_ON_STDERR = Arrays.asList("stderr", "syslog", "stdout");
    private static final List<String> DRIVER_ON_SYSLOG = Arrays.asList("syslog", "stderr", "stdout");

    /** A line naming an exception class, e.g. 'Exception in thread "main" java.io.IOException: x'. */
    private static Pattern exceptionLine;
    /** A line that continues a stack trace. */
    private static Pattern traceLine;

    public static synchronized void init() {
        exceptionLine = Pattern.compile(
            "^(?:.*?\\s)?((?:[A-Za-z_$][\\w$]*\\.)+[A-Za-z_$][\\w$]*(?:Exception|Error|Throwable))(:\\s*.*)?$");
        traceLine = Pattern.compile("^\\s+at \\S.*|^\\s+\\.\\.\\. \\d+ more$|^\\s*(?:Caused by|Suppressed): .*");
    }

    /**
     * Reads the step's log files in the order its job type gives and returns the cause found in
     * the first file that holds a stack trace, or null when none does, the directory is missing,
     * or the time limit ran out first.
     */
    public static RootCause getRootCause(RootCauseRequest request) throws IOException {
        if (exceptionLine == null) {
            init();
        }
        long deadline = System.currentTimeMillis() + request.getMaxRunSecs() * 1000;
        List<String> fileNames =
            request.getJobType() == JobType.HADOOP ? DRIVER_ON_SYSLOG : DRIVER_ON_STDERR;
        for (String fileName : fileNames) {
            if (System.currentTimeMillis() > deadline) {
                logger.info("Root cause analysis of {} ran out of time", request.getLogDir());
                return null;
            }
            File file = new File(request.getLogDir(), fileName);
            if (!file.isFile()) {
                continue;
            }
            RootCause rootCause = analyse(readTail(file, request.getMaxFileKb() * 1024), fileName, request);
            if (rootCause != null) {
                return rootCause;
            }
        }
        return null;
    }

    /**
     * Finds the last exception line that a stack trace line follows, and takes the trace up to
     * the first line that does not continue it.
     */
    private static RootCause analyse(List<String> lines, String fileName, RootCauseRequest request) {
        for (int i = lines.size() - 2; i >= 0; i--) {
            // The cheap anchored test on the next line goes first, so the exception pattern
            // only runs on lines that start a trace.
            if (!traceLine.matcher(lines.get(i + 1)).matches() || lines.get(i).startsWith("Caused by: ")) {
                continue;
            }
            Matcher m = exceptionLine.matcher(lines.get(i));
            if (!m.matches()) {
                continue;
            }
            String reason = m.group(1) + (m.group(2) == null ? "" : m.group(2));
            StringBuilder trace = new StringBuilder(reason);
            for (int j = i + 1; j < lines.size() && traceLine.matcher(lines.get(j)).matches(); j++) {
                trace.append('\n').append(lines.get(j));
            }
            return new RootCause(cut(reason, request.getMaxReasonLength()),
                request.isIncludeStackTrace() ? cut(trace.toString(), request.getMaxStackTraceLength()) : null,
                fileName);
        }
        return null;
    }

    /**
     * Reads the last maxBytes bytes of the file as lines; a line cut at the start is dropped.
     */
    private static List<String> readTail(File file, long maxBytes) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long start = Math.max(0, in.length() - maxBytes);
            byte[] bytes = new byte[(int) (in.length() - start)];
            in.seek(start);
            in.readFully(bytes);
            List<String> lines = new ArrayList<>(Arrays.asList(
                new String(bytes, StandardCharsets.UTF_8).split("\r?\n")));
            if (start > 0 && !lines.isEmpty()) {
                lines.remove(0);
            }
            return lines;
        }
    }

    private static String cut(String text, int maxLength) {
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }
}
