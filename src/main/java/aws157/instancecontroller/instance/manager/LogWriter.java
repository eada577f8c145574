/*
 * Writes timestamped log lines for one run into a "controller" file in a logging directory, and
 * mirrors each line to an SLF4J logger with an optional prefix. It also names "stdout" and
 * "stderr" files in the same directory, which callers can hand to a child process. Error codes are
 * turned into status messages, logged, then thrown as an InstanceConfiguratorException. The writer
 * owns the open file and must be closed, for example by try-with-resources.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.InstanceControllerProtos.InstanceStatusMessage;
import aws157.instancecontroller.InstanceControllerProtos.InstanceStatusMessage.InstanceErrorCode;
import aws157.instancecontroller.InstanceControllerProtos.InstanceStatusMessage.InstanceStatusMessageSource;
import aws157.instancecontroller.InstanceControllerProtos.LocalStartupFailReason;
import aws157.instancecontroller.common.model.InstanceConfiguratorException;
import aws157.instancecontroller.util.InstanceStatusMessageFactory;
import aws157.instancecontroller.util.InstanceStatusMessageFactory.InstanceStatusMessageInfo;
import aws157.instancecontroller.util.StringUtils;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.io.Files;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Class for writing logs to local files. Also deals with writing error messages with exceptions to local logs and
 * service logs.
 */
public class LogWriter implements Closeable {
    private Logger log;
    private String prefix;
    private File stdout;
    private File stderr;
    private PrintWriter printWriter;

    public LogWriter(File loggingDir, Logger log, String logPrefix) throws FileNotFoundException {
        File controller = new File(loggingDir, "controller");
        stdout = new File(loggingDir, "stdout");
        stderr = new File(loggingDir, "stderr");
        // Opens the controller file as UTF-8, replacing any earlier content; a missing directory
        // surfaces as FileNotFoundException.
        printWriter = new PrintWriter(Files.newWriter(controller, Charsets.UTF_8));
        this.log = log;
        // With prefix "Script a1", messages reach the logger as "Script a1 - message"; a null or
        // empty prefix adds nothing.
        if (StringUtils.isNullOrEmpty(logPrefix)) {
            this.prefix = "";
        } else {
            this.prefix = logPrefix + " - ";
        }
    }

    /**
     * Builds message strings from the error code and infos, then wraps them with the source and
     * exception in a status message. It delegates to the overload that logs and throws, so this
     * method never returns normally.
     */
    public void logAndThrowException(InstanceStatusMessageSource messageSource,
            LocalStartupFailReason localStartupFailReason, InstanceErrorCode errorCode, Exception e, Object... infos) {
        InstanceStatusMessageInfo messageInfo = InstanceStatusMessageFactory.buildMessageStrings(errorCode, infos);
        InstanceStatusMessage instanceStatusMessage = InstanceStatusMessageFactory.createInstanceStatusMessage(
                messageSource, errorCode, messageInfo, e);
        logAndThrowException(instanceStatusMessage, localStartupFailReason, e);
    }

    public void logAndThrowException(InstanceStatusMessageSource messageSource,
            LocalStartupFailReason localStartupFailReason, InstanceErrorCode errorCode, Object... infos) {
        logAndThrowException(messageSource, localStartupFailReason, errorCode, null, infos);
    }

    /**
     * Logs the message detail with its cause to both sinks before throwing, so the local file
     * records the failure even if a caller catches the exception.
     */
    public void logAndThrowException(InstanceStatusMessage instanceStatusMessage,
            LocalStartupFailReason localStartupFailReason, Exception e) {
        error(instanceStatusMessage.getDetail(), e);
        throw new InstanceConfiguratorException(localStartupFailReason, instanceStatusMessage, e);
    }

    @Override
    public void close() throws IOException {
        printWriter.close();
    }

    public File getStdout() {
        return stdout;
    }

    public File getStderr() {
        return stderr;
    }

    public void info(String message) {
        printWriter.println(Joiner.on(" ").join(new DateTime(), "INFO", message));
        // Flushing after each line keeps the file current while a long-running process writes
        // through it.
        printWriter.flush();
        log.info(prefix + message);
    }

    public void error(String message) {
        error(message, null);
    }

    public void error(String message, Exception e) {
        printWriter.println(Joiner.on(" ").join(new DateTime(), "ERROR", message));
        if (e != null) {
            // The stack trace goes to the controller file, and the exception is also passed to the
            // logger so both sinks keep it; flush follows in either branch.
            e.printStackTrace(printWriter);
            log.error(prefix + message, e);
        } else {
            log.error(prefix + message);
        }
        printWriter.flush();
    }

}
