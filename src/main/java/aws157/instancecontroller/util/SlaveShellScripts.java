/*
 * Generates, under a given directory, a newline-separated host list plus bash scripts that loop
 * over that list and run scp or ssh against each host, and copies a .pem key beside them. The
 * no-argument generate reads the job flow state and keeps remote instances whose
 * instance-controller check-in is at most ten minutes old. It passes their private DNS names to
 * generate(List, dir), which writes each file in turn. All four scripts share the loop from
 * appendHostsCommand and refer to the host list and key by path rather than embedding them. Every
 * write goes through updateFileIfDiff, so unchanged files are left alone.
 */
package aws157.instancecontroller.util;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.JobFlowStateUpdater;
import aws157.instancecontroller.master.model.RemoteInstanceState;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlaveShellScripts {
  private static Logger logger = LoggerFactory.getLogger(SlaveShellScripts.class);

  public static final String SLAVES_FILE = "slaves.txt";
  public static final String SCP_TO_SLAVES_FILE = "scp_to_slaves_template";
  public static final String RESTART_ON_SLAVES_FILE = "restart_on_slaves_template";
  public static final String EXECUTE_ON_SLAVES_FILE = "execute_on_slaves_template";
  public static final String RESTART_SLAVES_IC_FILE = "restart_slaves_ic";

  /**
   * Destination name for the copied key; preparePermFile creates it once and every script passes
   * its path to -i.
   */
  public static final String PERM_FILE = "my-perf-file.pem";

  /**
   * Generate all those template files.
   */
  public static void generate(List<String> slaves, String dir) {
    // The host list is written first; the scripts only reference its path, so they stay valid when
    // only the list changes.
    updateSlavesListFile(slaves, dir);
    updateScpToSlavesTemplateFile(dir);
    updateRestartSlavesTemplateFile(dir);
    updateExecuteOnSlavesTemplateFile(dir);
    updateRestartSlavesICFile(dir);
    preparePermFile(dir);
  }

  public static String getSlavesFile(String dir) {
    return FileUtils.combinePath(dir, SLAVES_FILE);
  }

  public static String getScpToSlavesFile(String dir) {
    return FileUtils.combinePath(dir, SCP_TO_SLAVES_FILE);
  }

  public static String getRestartOnSlavesFile(String dir) {
    return FileUtils.combinePath(dir, RESTART_ON_SLAVES_FILE);
  }

  public static String getExecuteOnSlavesFile(String dir) {
    return FileUtils.combinePath(dir, EXECUTE_ON_SLAVES_FILE);
  }

  public static String getRestartSlaveICFile(String dir) {
    return FileUtils.combinePath(dir, RESTART_SLAVES_IC_FILE);
  }

  public static String getPermFile(String dir) {
    return FileUtils.combinePath(dir, PERM_FILE);
  }

  public static void generate() {
    InstanceControllerProtos.JobFlowStateRecord jfstate = JobFlowStateUpdater.getJobFlowState();
    generate(jfstate, "/home/hadoop/ictool/");
  }

  public static void generate(InstanceControllerProtos.JobFlowStateRecord jfstate, String dir) {
    List<String> activeSlaves = new ArrayList<String>();
    for (InstanceControllerProtos.RemoteInstanceRecord r : jfstate.getRemoteInstancesList()) {
      RemoteInstanceState ris = new RemoteInstanceState(r);
      // Instances whose last check-in is more than 600 seconds old are left out: an age of 601 is
      // skipped, 600 is kept.
      if (ris.getICCheckinAgeSec() > 10*60) {
        continue;
      }
      activeSlaves.add(r.getPrivateDnsName());
    }
    generate(activeSlaves, dir);
  }

  public static void updateSlavesListFile(List<String> slaves, String dir) {
    // Append newline delimited list of slave hostnames to the slaves file
    StringBuilder sb = new StringBuilder();
    for (String slave : slaves) {
      // Every host, including the last, ends with a newline, so the scripts' wc -l count equals
      // the number of hosts; an empty list gives an empty file and a TOTAL of 0.
      sb.append(slave + "\n");
    }
    updateFileIfDiff(getSlavesFile(dir), sb.toString());
  }

  public static void updateScpToSlavesTemplateFile(String dir) {
    // $SRC, $DST, $PERM and $host are left for bash to expand when the script runs; SRC is written
    // as TBD and DST defaults to the same path as SRC.
    String cmd = "scp -o StrictHostKeyChecking=no -i $PERM $SRC hadoop@$host:$DST";

    StringBuilder sb = new StringBuilder();
    sb.append("SRC=TBD\n");
    sb.append("DST=$SRC\n");
    sb.append("PERM=" + getPermFile(dir) + "\n");
    appendHostsCommand(dir, sb, cmd);
    updateFileIfDiff(getScpToSlavesFile(dir), sb.toString());
  }

  public static void updateRestartSlavesTemplateFile(String dir) {
    // The \\$ escapes reach the script as \$, so inside the double quotes $(...) and $2 are
    // expanded on the remote host, not locally; the command kills the first process id whose ps
    // line matches DAEMON. ssh -n stops ssh from reading stdin, which would otherwise swallow the
    // host lines the while loop is reading.
    String cmd = "ssh -n -o StrictHostKeyChecking=no -i $PERM hadoop@$host \"kill \\$(ps -ef | grep DAEMON | grep -v grep | awk '{ print \\$2}' | head -1)\"";

    StringBuilder sb = new StringBuilder();
    sb.append("PERM=" + getPermFile(dir) + "\n");
    appendHostsCommand(dir, sb, cmd);
    updateFileIfDiff(getRestartOnSlavesFile(dir), sb.toString());
  }

  public static void updateRestartSlavesICFile(String dir) {
    // Same shape as the restart template but matches the instance controller's main class; the dot
    // is escaped so grep matches it literally.
    String cmd = "ssh -n -o StrictHostKeyChecking=no -i $PERM hadoop@$host \"kill \\$(ps -ef | grep instancecontroller\\.Main | grep -v grep | awk '{ print \\$2}' | head -1)\"";

    StringBuilder sb = new StringBuilder();
    sb.append("PERM=" + getPermFile(dir) + "\n");
    appendHostsCommand(dir, sb, cmd);
    updateFileIfDiff(getRestartSlaveICFile(dir), sb.toString());
  }


  public static void updateExecuteOnSlavesTemplateFile(String dir) {
    String cmd = "ssh -n -i $PERM hadoop@$host $CMD";

    StringBuilder sb = new StringBuilder();
    // CMD defaults to ls -l; the single quotes keep it one assignment, and $CMD is later expanded
    // unquoted so its words become separate remote arguments.
    sb.append("CMD='ls -l'\n");
    sb.append("PERM=" + getPermFile(dir) + "\n");
    appendHostsCommand(dir, sb, cmd);
    updateFileIfDiff(getExecuteOnSlavesFile(dir), sb.toString());
  }

  public static void appendHostsCommand(String dir, StringBuilder sb, String cmd) {
    // The host list is re-read by cat each time a script runs, so regenerating only the list
    // changes which hosts a script visits.
    sb.append("HOSTS=" + getSlavesFile(dir) + "\n\n");
    sb.append("TOTAL=$(cat $HOSTS | wc -l)\n");
    // For three hosts this prints start 1/3 host, runs the command, then prints completed 1/3
    // host, and so on; idx uses bash $[...] arithmetic, so the scripts need bash rather than plain
    // sh.
    sb.append("idx=0\n"
        + "cat $HOSTS | while read host\n"
        + "do\n"
        + "  idx=$[idx+1]\n"
        + "  echo     start $idx/$TOTAL $host\n"
        + "  " + cmd + "\n"
        + "  echo completed $idx/$TOTAL $host\n"
        + "done\n");
  }

  public static void updateFileIfDiff(String filename, String newContent) {
    // The || short-circuits, so the file is read only when it exists; writing and logging happen
    // only when the content is new or changed.
    if ((!FileUtils.fileExists(filename))
        || (!newContent.equals(FileUtils.readFileAsString(filename)))) {
      FileUtils.writeStringToFile(newContent, filename);
      logger.info("Updated {}", filename);
    }
  }

  static void preparePermFile(String dir) {
    try {
      String perfFile = getPermFile(dir);
      // An existing key file is never replaced, even if the source key has changed.
      if (new File(perfFile).exists()) {
        // makes no sense to update
        return;
      }

      // List files in source dir and use the first pem file found there.
      File[] candidates = new File("/home/hadoop/").listFiles(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          if (name.endsWith(".pem")) {
            return true;
          }
          return false;
        }
      });
      // With no .pem found no key file is created, and the scripts' -i then names a path that does
      // not exist.
      if(candidates.length == 0) {
        return;
      }
      logger.info("cp {} {}", candidates[0].getPath(), perfFile);
      // Files.copy without options fails if the target exists; the check above returns before that
      // can happen.
      Files.copy(Paths.get(candidates[0].getPath()), Paths.get(perfFile));

      Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
      perms.add(PosixFilePermission.OWNER_READ);
      // Owner read only (0400); ssh rejects private key files that others can read.
      Files.setPosixFilePermissions(Paths.get(perfFile), perms);
    } catch (Exception e) {
      // Any failure, including a missing source directory, is logged at info and swallowed, so
      // generate still finishes.
      logger.info("preparePermFile error {}", e.getMessage());
    }
  }
}
