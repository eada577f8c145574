/*
 * Runs Hadoop and HDFS command-line tools through a bash login shell and parses their text output
 * into job statuses, job counters and datanode reports. Each query builds a stateful Guava
 * LineProcessor and hands it, with a command, to executeCommand. executeCommand runs the process,
 * feeds each stdout line to the processor in order, then asks it for the result. A non-zero exit
 * code skips parsing, writes stdout and stderr to timestamped files and throws a RuntimeException;
 * the methods whose names end in __dontThrow catch that and log it instead. The namenode and ZKFC
 * setup methods run shell pipelines and discard their output.
 */
package aws157.instancecontroller.common;

import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.ProcessRunner;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.LineProcessor;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for invoking Hadoop code.
 * 
 *  For methods we don't want to crash if Hadoop fails, use __dontThrow naming.
 */
public class HadoopConnector {

    private static Logger log = LoggerFactory.getLogger(HadoopConnector.class);
    
    static final File hadoopHome = new File("/home/hadoop");
    
    /**
     * Maps the numeric state column of the job list to JobStatus.State; a code outside 1 to 5 gets
     * null from this map, so the parsed JobStatus then carries a null state.
     */
    static final Map<Integer, JobStatus.State> stateCodes = Maps.newHashMap();
    
    // numeric job state codes as printed by 'mapred job -list'
    static {
        stateCodes.put(1, JobStatus.State.RUNNING);
        stateCodes.put(2, JobStatus.State.SUCCEEDED);
        stateCodes.put(3, JobStatus.State.FAILED);
        stateCodes.put(4, JobStatus.State.PREP);
        stateCodes.put(5, JobStatus.State.KILLED);
    }
    
    
    /**
     * Return data class for parsed job status lines.
     */
    public static class JobStatus {
        /**
         * One row of the job list: the job id, its state, the StartTime column parsed as a long,
         * and the user name.
         */
        public final String jobId;
        public final State state;
        public final long startTime;
        public final String user;

        public enum State {
            RUNNING, SUCCEEDED, FAILED, PREP, KILLED
        }

        public JobStatus(String jobId, State state, long startTime, String user) {
            this.jobId = jobId;
            this.state = state;
            this.startTime = startTime;
            this.user = user;
        }
        
        /**
         * Equality and hashCode use all four fields, so two rows are equal only when id, state,
         * start time and user all match; Objects.equal treats two null ids or users as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof JobStatus) {
                JobStatus that = (JobStatus)o;
                return Objects.equal(this.jobId, that.jobId) && 
                        this.state == that.state &&
                        this.startTime == that.startTime && Objects.equal(this.user, that.user);
            }
            return false;
        }
        
        @Override
        public int hashCode() {
            return Objects.hashCode(jobId, state, startTime, user);
        }
    }

    public enum DataNodeState {
        DECOMMISSIONING, DECOMMISSIONED, DEAD, LIVE
    }

    /**
     * Return data class for a datanode entry of the dfsadmin report.
     */
    public static class DataNodeStatus {
        /**
         * hostName is fixed at construction and is the map key used by getDataNodeStatuses; the
         * other fields are filled in afterwards as report lines are parsed, and stay 0 or null
         * when their line is absent.
         */
        public final String hostName;
        public String name;
        public DataNodeState state;
        public long configuredCapacity;
        public long dfsUsed;
        public long nonDfsUsed;
        public long dfsRemaining;
        public double dfsUsedPct;
        public double dfsRemainingPct;
        public long lastContact;

        /**
         * State starts as LIVE; the report parser then overwrites it with the state of the section
         * the node appears in.
         */
        public DataNodeStatus(String hostName) {
            this.hostName = hostName;
            this.state = DataNodeState.LIVE;
        }
    }
    
    /**
     * Each call returns a fresh processor because the collected rows and the header flag are never
     * reset, so one instance serves one command's output.
     */
    public LineProcessor<List<JobStatus>> newLineProcessor() {
        return new LineProcessor<List<JobStatus>>() {
            List<JobStatus> statuses = Lists.newArrayList();
            boolean reachedList = false;

            @Override
            public boolean processLine(String line) throws IOException {
                // Lines up to and including the header row are skipped; the header is recognised
                // by its first four whitespace-separated tokens being JobId, State, StartTime and
                // UserName, after tabs are turned into spaces.
                if (!reachedList) {
                    String tmpLine = line.replace('\t', ' ').trim();
                    String[] tmpParts = tmpLine.split("\\s+");
                    reachedList = tmpParts.length >= 4 &&
                                  "JobId".equals(tmpParts[0].trim()) &&
                                  "State".equals(tmpParts[1].trim()) &&
                                  "StartTime".equals(tmpParts[2].trim()) &&
                                  "UserName".equals(tmpParts[3].trim());
                } else { // We've reached list
                    String statusLine = line.replace('\t', ' ');
                    String[] parts = statusLine.trim().split("\\s+");
                    // A row with fewer than four tokens is logged and returns false, but
                    // executeCommand does not check that return value, so the rows after it are
                    // still parsed.
                    if (parts.length < 4) {
                        log.warn("Invalid line " + line);
                        return false;
                    } else if (StringUtils.isNumeric(parts[1].trim())) {
                        statuses.add(new JobStatus(parts[0].trim(), stateCodes.get(Integer.parseInt(parts[1].trim())),
                                Long.parseLong(parts[2].trim()), parts[3].trim()));
                    } else { // state given by name instead of numeric code
                        // valueOf throws IllegalArgumentException for a name that is not one of
                        // the five State constants, and that exception propagates out of
                        // executeCommand.
                        statuses.add(new JobStatus(parts[0].trim(), JobStatus.State.valueOf(parts[1].trim()),
                                Long.parseLong(parts[2].trim()), parts[3].trim()));
                    }
                }
                return true;
            }
            @Override
            public List<JobStatus> getResult() {
                // Throwing when no header was seen tells output that lacked a job list apart from
                // an empty list; a header with no rows yields an empty list.
                if (!reachedList) {
                    throw new RuntimeException("Call to getJobStatuses() failed, never got list");
                }
                return statuses;
            }
        };
    }
    
    /**
     * Runs 'mapred job -list all' and returns result.
     */
    public List<JobStatus> getJobStatuses() {
        log.info("Contacting Hadoop master for JobStatuses");
        // executeCommand splits this string on whitespace and passes a timeout argument of 0.
        return executeCommand("mapred job -list all", newLineProcessor());
    }
    
    /**
     * Attempts to kill given job.
     */
    public void killJob__dontThrow(String jobId) {
        // executeCommand throws on a non-zero exit code; this catch turns that, or any other
        // exception, into a warning, so the caller gets no sign of whether the kill worked.
        try {
            log.info("Attempting to kill job '" + jobId  + "'");
            executeCommand("mapred job -kill " + jobId, null);
        } catch (Exception e) {
            log.warn("Error while attemting to kill job", e);
            // ignore
        }
    }
    
    /**
     * Runs 'mapred job -status' and returns the job counters by group, limited to the given
     * counter names if any are given. Returns null on failure.
     */
    public Map<String, Map<String, Long>> getCountersForJob__dontThrow(String jobId, final String... counterFilters) {
        try {
            log.info("Contacting Hadoop master for job counters");
            // This is the only query here that passes a non-zero timeout, 60, to the process
            // runner.
            int getCounterTimeoutSec = 60;
            return executeCommand("mapred job -status " + jobId, new LineProcessor<Map<String, Map<String, Long>>>() {
                // Calling with no counter names gives an empty filter set, and an empty set keeps
                // every counter.
                Set<String> counterFilterList = Sets.newHashSet(counterFilters);
                Map<String, Map<String, Long>> counters = Maps.newHashMap();
                boolean reachedCounters = false;
                String groupName = "";
                @Override
                public boolean processLine(String line) throws IOException {
                    // Everything before the line starting with "Counters:" is ignored.
                    if (!reachedCounters) {
                        reachedCounters = line.startsWith("Counters:");
                    }
                    else if (line.startsWith("\t\t")) {
                        String withoutTabs = line.trim();
                        // Splitting at the last '=' keeps any '=' inside the counter name; for
                        // "\t\tMap input records=42" the key is "Map input records" and the value
                        // is 42.
                        int equalsLocation = withoutTabs.lastIndexOf("=");
                        String key = withoutTabs.substring(0, equalsLocation);
                        String value = withoutTabs.substring(equalsLocation + 1);
                        if (counterFilterList.isEmpty() || counterFilterList.contains(key)) {
                            Map<String, Long> groupMap;
                            // A group map is created only when one of its counters passes the
                            // filter, so groups with no wanted counters are absent; counters seen
                            // before any group line go under the empty group name.
                            if (counters.containsKey(groupName)) {
                                groupMap = counters.get(groupName);
                            } else {
                                groupMap = Maps.newHashMap();
                                counters.put(groupName, groupMap);
                            }
                            // A repeated key within a group keeps the last value; a value that is
                            // not a whole number throws NumberFormatException, which the outer
                            // catch turns into a null result.
                            groupMap.put(key, Long.parseLong(value));
                        }
                    }
                    else if (line.startsWith("\t")) {
                        groupName = line.substring(1).trim();
                    }
                    return true;
                }
                @Override
                public Map<String, Map<String, Long>> getResult() {
                    if (!reachedCounters) {
                        throw new RuntimeException("Call to getCountersForJob__dontThrow() failed, never got counter list");
                    }
                    return counters;
                }
            }, getCounterTimeoutSec);
        }
        catch (Exception e) {
            // Any failure, including a non-zero exit code or a missing Counters section, gives
            // null, so callers must check for it.
            log.warn("Error while attempting to read counters", e);
            return null;
        }
    }
    
    /**
     * Strips one trailing '%' and parses the rest, so "45.30%" gives 45.3; the result stays a
     * percentage, not a fraction.
     */
    double parseDfsReportPercet(String v) {
        if (v.charAt(v.length() - 1)=='%') {
            v = v.substring(0, v.length() - 1); 
        }
        return Double.parseDouble(v);
    }

    /** 
     * Tries to parse HDFS dfsadmin report for the "last contact" date.
     */
    public static long tryParseDfsReportDate(String dateStr) {
        // Turns the report's last-contact text into epoch milliseconds using English day and month
        // names; SimpleDateFormat is not thread-safe, so a new one is made for each call.
        DateFormat df = new SimpleDateFormat("EEE MMM dd kk:mm:ss z yyyy", Locale.ENGLISH);
        
        try {
            Date date = df.parse(dateStr);
            return date.getTime();
        } catch (Exception e) {
            //ignore and move on
            log.warn("Unexpected dfsadmin report date {}", dateStr);
        }
        // 0 stands for a date that could not be parsed.
        return 0;
    }
    
    /**
     * Trims anything from " (" on.
     */
    private static String trimNote(String value) {
        if (value == null) {
            return null;
        }
        // Example: "1000 (1 KB)" gives "1000"; a value with no " (" is only trimmed.
        int i = value.indexOf(" (");
        if (i >= 0) {
            return value.substring(0, i).trim();
        } else {
            return value.trim();
        }
    }

    /**
     * Obtains the results of HDFS dfsadmin -report
     * @return a TreeMap of DataNodeStatuses whose keys are the datanode's hostname.
     */
    public TreeMap<String, DataNodeStatus> getDataNodeStatuses() {
    	String command = String.format("hdfs dfsadmin -report");
    	return this.executeCommand(command, new LineProcessor<TreeMap<String, DataNodeStatus>>() {
    		// Sorted by hostname; a hostname seen twice keeps the later entry.
    		TreeMap<String, DataNodeStatus> nodes = new TreeMap<String, DataNodeStatus>();
    		boolean callSuccessful = false;
    		String name = "";
    		DataNodeStatus n = null;
    		// State of the report section being read, applied to each node created within it;
    		// section headers are checked on every line before anything else.
    		DataNodeState currentDataNodeState = DataNodeState.LIVE;
    		
    		private void updateDataNodeReportTypeIfNecessary(String line) {
    			if (line.contains("Dead datanodes")) {
    				currentDataNodeState = DataNodeState.DEAD;
    			} else if (line.contains("Live datanodes")) {
    				currentDataNodeState = DataNodeState.LIVE;
    			} else if (line.contains("Decommissioning datanodes")) {
    				currentDataNodeState = DataNodeState.DECOMMISSIONING;
    			}
    		}

			@Override
			public boolean processLine(String line) throws IOException {
				updateDataNodeReportTypeIfNecessary(line);

				if (!callSuccessful) {
					// The dashed separator line is the only proof that real report output arrived;
					// getResult throws if it never appears.
					callSuccessful = line.startsWith("-------------------------------------------------");
				}
				int i = line.indexOf(":");
				// Lines with no colon, or starting with one, carry no key and are skipped; indexOf
				// finds the first colon, so values that hold a time of day keep their own colons.
				if (i <= 0) {
					return true;
				}
				String key = line.substring(0, i).trim();
				// Name comes on the line before Hostname in each node block, so it is held until
				// the Hostname line creates the node.
				if (key.equals("Name")) {
					name = HadoopConnector.trimNote(line.substring(i + 1));
				}
				if (key.equals("Hostname")) {
					n = new DataNodeStatus(HadoopConnector.trimNote(line.substring(i + 1)));
					n.name = name; // set in previous line
					nodes.put(n.hostName, n);
					name = "";
					n.state = currentDataNodeState;
				} else if (n == null) {
					return true;
				} else if (key.equals("Decommission Status")) {
					String v = line.substring(i + 1).trim();
					if (v!=null && v.equals("Decommission in progress")) {
						if (n.state != DataNodeState.DEAD) {
							n.state = DataNodeState.DECOMMISSIONING;
						}
					} else if (v!=null && v.equals("Decommissioned") && n.state!=DataNodeState.DEAD) {
						n.state = DataNodeState.DECOMMISSIONED;
					}
				} else if (key.equals("Configured Capacity")) {
					// Byte counts take the number before any " (...)" note; a non-numeric value
					// throws NumberFormatException out of executeCommand.
					n.configuredCapacity = Long.parseLong(HadoopConnector.trimNote(line.substring(i + 1)));
				} else if (key.equals("DFS Used")) {
					n.dfsUsed = Long.parseLong(HadoopConnector.trimNote(line.substring(i + 1)));
				} else if (key.equals("Non DFS Used")) {
					n.nonDfsUsed = Long.parseLong(HadoopConnector.trimNote(line.substring(i + 1)));
				} else if (key.equals("DFS Remaining")) {
					n.dfsRemaining = Long.parseLong(HadoopConnector.trimNote(line.substring(i + 1)));
				} else if (key.equals("DFS Used%")) {
					n.dfsUsedPct = parseDfsReportPercet(line.substring(i + 1).trim());
				} else if (key.equals("DFS Remaining%")) {
					n.dfsRemainingPct = parseDfsReportPercet(line.substring(i + 1).trim());
				} else if (key.equals("Last contact")) {
					// A date that cannot be parsed is logged and stored as 0, and the rest of the
					// report is still parsed.
					n.lastContact = tryParseDfsReportDate(line.substring(i + 1).trim());
				}
				return true;
			}

			@Override
			public TreeMap<String, DataNodeStatus> getResult() {
				if (!callSuccessful) {
					throw new RuntimeException("Call to 'hdfs dfsadmin -report' failed, didn't receive expected output.");
				}
				return nodes;
			}
    	});
	}
    
    public void formatNameNode() throws IOException {
      // The single-element array is joined into one bash -c string, so the pipe runs in the shell
      // and yes answers Y to any confirmation prompt.
      String[] cmdargs = {"/usr/bin/yes Y | hdfs namenode -format"};
      executeCommand(cmdargs, null, 0);
    }

    public void bootstrapStandby() throws IOException {
      String[] cmdargs = {"/usr/bin/yes Y | hdfs namenode -bootstrapStandby"};
      executeCommand(cmdargs, null, 0);
    }
    
    public void initializeSharedEdits() throws IOException {
      // No answer is piped in here, unlike the format commands.
      String[] cmdargs = {"hdfs namenode -initializeSharedEdits -newEditsOnly"};
      executeCommand(cmdargs, null, 0);
    }

    public void formatZKFC() throws IOException {
      String[] cmdargs = {"/usr/bin/yes Y | hdfs zkfc -formatZK"};
      executeCommand(cmdargs, null, 0);
    }

    <T> T executeCommand(String[] originalArgs, LineProcessor<T> lineProcessor, int timeoutSec) {
      // We run this thru a bash login shell so the Hadoop env variables (like PATH) will get set.
      String[] cmdargs = { "bash", "-l", "-c", Joiner.on(' ').join(originalArgs) };
      // The quoted form is used only in log and error text; the process itself is started from
      // cmdargs.
      String fullCommand = "bash -l -c \"" + Joiner.on(' ').join(originalArgs) + "\"";
      ProcessRunner.CommandResult commandResult = ProcessRunner.execCommand(cmdargs, timeoutSec);
        if (commandResult.code == 0) {
            // Trimming before splitting drops leading and trailing blank lines; empty stdout still
            // yields one empty line, which the processor sees.
            List<String> lines = Arrays.asList(commandResult.stdout.trim().split("\\n"));
            
            // prevent huge amounts of output in the logs
            log.info("{}:\n  {}", fullCommand, Joiner.on("\n  ").join(getTopLinesToLog(lines, 8, 32)));
            
            // With a null processor the output is only logged and null is returned; the kill and
            // namenode commands call it this way.
            T result = null;
            if (lineProcessor != null) {
                for (String line : lines) {
                    try {
                        lineProcessor.processLine(line);
                    } catch (IOException e) {
                        // Guava's processLine declares IOException, so it is wrapped to keep this
                        // method free of checked exceptions.
                        throw new RuntimeException(e);
                    }
                }
                // Processors report missing expected output by throwing from getResult, and that
                // RuntimeException reaches the caller unchanged.
                result = lineProcessor.getResult();
            }
            return result;
        } else {
            // Output is saved before the command text is shortened, so the saved-output log line
            // names the full command.
            saveCommandOutputToFiles(fullCommand, commandResult);

            // Example: a 75-character command becomes its first 57 characters plus "...", 60
            // characters in all.
            if (fullCommand.length() > 60)
                fullCommand = fullCommand.substring(0, 60 - 3) + "...";
            String message = String.format("Non-zero return code of %d for command: '%s'", commandResult.code, fullCommand);
            throw new RuntimeException(message);
        }
    }

    <T> T executeCommand(String cmd, LineProcessor<T> lineProcessor) {
      return executeCommand(cmd, lineProcessor, 0);
    }
    
    <T> T executeCommand(String cmd, LineProcessor<T> lineProcessor, int timeoutSec) {
        cmd = cmd.trim();
        String[] cmdargs = cmd.split("\\s+");
        return this.executeCommand(cmdargs, lineProcessor, timeoutSec);
    }
    
    /**
     * Example with min 8 and max 32: 32 lines are logged in full, while 100 lines give the first 8
     * plus one note that 92 were skipped.
     */
    private List<String> getTopLinesToLog(List<String> lines, int min, int max) {
        if (lines.size() <= max)
            return lines;
        List<String> output = new ArrayList<>(lines.subList(0, min));
        output.add(String.format("...... emr logging skipped %d additional lines ......", lines.size() - min));
        return output;
    }
    
    private void saveCommandOutputToFiles(String command, ProcessRunner.CommandResult commandResult) {
        File outputDir = new File("/emr/instance-controller/log/hadoop-commands/");
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
            
        DateTime now = new DateTime();
        // The file prefix is the current time in ISO 8601 form from Joda's DateTime.toString, and
        // it is shared by the .stdout and .stderr files of one failure.
        String fileNamePrefix = now.toString();
            
        // stdout and stderr are written to separate files
        log.warn("Return code of {} for command '{}', saving output to hadoop-commands/{}", 
                commandResult.code, command, fileNamePrefix);
            
        File stdoutFile = new File(outputDir, fileNamePrefix + ".stdout");
        FileUtils.writeStringToFile(stdoutFile, commandResult.stdout);

        File stderrFile = new File(outputDir, fileNamePrefix + ".stderr");
        FileUtils.writeStringToFile(stderrFile, commandResult.stderr);
            
    }

}
