/*
 * Command-line entry point that runs one system action named by the first argument and exits with
 * its result code. executeSystemAction looks up the action, parses the remaining arguments into
 * that action's input class and runs it. Failures from lookup, parsing or execution are turned
 * into a SystemActionOutput and passed to SystemAction.handleSystemActionOutput. A shared
 * return-code handler for scripts run through ScriptRunner rebuilds a SystemActionOutput from
 * captured stdout on a nonzero exit and raises it as a startup failure.
 */
package aws157.instancecontroller.util;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.instance.manager.LogWriter;
import aws157.instancecontroller.instance.manager.ScriptRunner;
import aws157.instancecontroller.util.systemaction.SystemAction;
import aws157.instancecontroller.util.systemaction.SystemActionException;
import aws157.instancecontroller.util.systemaction.SystemActionInput;
import aws157.instancecontroller.util.systemaction.SystemActionOutput;
import aws157.instancecontroller.util.systemaction.SystemActionUtils;

import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemActionMain {

  private static Logger logger = LoggerFactory.getLogger(SystemActionMain.class);

  public static final ScriptRunner.ReturnCodeHandler SYSTEM_ACTION_RETURN_CODE_HANDLER =
      new ScriptRunner.ReturnCodeHandler() {
        @Override
        public void handle(LogWriter logWriter,
            InstanceControllerProtos.InstanceStatusMessage.InstanceStatusMessageSource messageSource, String path,
            List<String> scriptArgs, int ret) {
          // Zero means success; any other code raises an instance status message built from the
          // output parsed out of stdout, tagged with the SYSTEM_ACTION fail reason.
          if (ret != 0) {
            logWriter.logAndThrowException(
                SystemActionUtils.buildInstanceStatusMessage(
                    SystemAction.getSystemActionOutputFromLog(logWriter.getStdout())),
                InstanceControllerProtos.LocalStartupFailReason.SYSTEM_ACTION, null);
          }
          else {
            logWriter.info("Execution succeeded");
          }
        }
      };

  private static void configureLog4j() {
    ConsoleAppender consoleAppender = new ConsoleAppender();
    // Logs go to stderr at INFO and above, so they do not mix into stdout.
    consoleAppender.setWriter(new OutputStreamWriter(System.err));
    consoleAppender.setLayout(new PatternLayout("%d{HH:mm:ss} %-5p : %m%n"));
    consoleAppender.setThreshold(Level.INFO);
    org.apache.log4j.Logger.getRootLogger().addAppender(consoleAppender);
  }

  public static void main(String[] args) {
    configureLog4j();
    // The process exit code is the int returned by the action or by the error handling.
    System.exit(executeSystemAction(args));
  }

  static int executeSystemAction(String[] args) {
    // Having no arguments at all is reported as an invalid action type with the text "null".
    if (args == null || args.length < 1) {
      return SystemAction.handleSystemActionOutput(SystemActionOutput.newBuilder()
          .withErrorCode(SystemActionOutput.ErrorCode.INVALID_SYSTEM_ACTION_TYPE, "null").build());
    }

    logger.info("Executing system action: {}.", StringUtils.join(' ', args));
    // args[0] names the action; an unknown name yields null and the same error code, with that
    // name as detail.
    SystemAction action = SystemAction.getSystemAction(args[0]);
    if (action == null) {
      return SystemAction.handleSystemActionOutput(SystemActionOutput.newBuilder()
          .withErrorCode(SystemActionOutput.ErrorCode.INVALID_SYSTEM_ACTION_TYPE, args[0]).build());
    }

    try {
      // Drops the action name; a single argument gives an empty option array.
      String[] actionArgs = Arrays.copyOfRange(args, 1, args.length);
      SystemActionInput input = SystemActionInput.build(action.getType().getInputClass(), actionArgs);
      return action.execute(input);
    } catch (SystemActionException e) {
      return SystemAction.handleSystemActionOutput(e.toSystemActionOutput());
    } catch (IllegalArgumentException e) {
      return SystemAction.handleSystemActionOutput(SystemActionOutput.newBuilder()
          .withType(action.getType())
          .withErrorCode(SystemActionOutput.ErrorCode.ILLEGAL_SYSTEM_ACTION_ARGUMENT, e.getMessage())
          .withException(e)
          .build());
    } catch (Exception e) {
      return SystemAction.handleSystemActionOutput(SystemActionOutput.newBuilder()
          .withType(action.getType())
          .withErrorCode(SystemActionOutput.ErrorCode.UNKNOWN_SYSTEM_ACTION_ERROR, e.getMessage())
          .withException(e)
          .build());
    }
  }
}
