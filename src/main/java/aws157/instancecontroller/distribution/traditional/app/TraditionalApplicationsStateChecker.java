/*
 * Blocks until Hadoop answers on this node or a deadline passes. isRunning delegates to a polling
 * loop that sleeps one poll period, then asks HadoopConnector for job statuses and the
 * ResourceManager web service for its nodes' host names. The master counts as up once both calls
 * succeed; on a slave node, the local canonical host name must also appear among those nodes. The
 * loop ends when both conditions hold or the wait period elapses, then throws
 * ApplicationsTimeoutException naming the side still down.
 */
package aws157.instancecontroller.distribution.traditional.app;

import aws157.instancecontroller.app.ApplicationsStateChecker;
import aws157.instancecontroller.app.ApplicationsTimeoutException;
import aws157.instancecontroller.app.client.ApplicationsClient;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.HadoopConnector;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.NodesResponse;
import aws157.instancecontroller.util.userdata.UserDataProvider;

import com.google.common.base.Joiner;
import com.google.common.base.Stopwatch;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Minutes;
import org.joda.time.Seconds;
import org.joda.time.format.PeriodFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraditionalApplicationsStateChecker implements ApplicationsStateChecker {
  private static Logger log = LoggerFactory.getLogger(TraditionalApplicationsStateChecker.class);

  /**
   * Defaults are a 5-second poll and a 10-minute wait; the five-argument constructor lets callers
   * supply other periods and a HadoopConnector.
   */
  private static final Duration HADOOP_START_POLL_PERIOD = Seconds.seconds(5).toStandardDuration();
  private static final Duration HADOOP_START_WAIT_PERIOD = Minutes.minutes(10).toStandardDuration();
  private final Duration hadoopStartPollPeriod;
  private final Duration hadoopStartWaitPeriod;
  private final HadoopConnector hadoopConnector;
  private final Context context;
  private final ApplicationsClient applicationsClient;

  public TraditionalApplicationsStateChecker(Context context, ApplicationsClient applicationsClient) {
    this(context, applicationsClient, new HadoopConnector(), HADOOP_START_POLL_PERIOD, HADOOP_START_WAIT_PERIOD);
  }

  public TraditionalApplicationsStateChecker(Context context, ApplicationsClient applicationsClient, HadoopConnector hadoopConnector,
          Duration hadoopStartPollPeriod, Duration hadoopStartWaitPeriod) {
    this.context = context;
    this.applicationsClient = applicationsClient;
    this.hadoopConnector = hadoopConnector;
    this.hadoopStartPollPeriod = hadoopStartPollPeriod;
    this.hadoopStartWaitPeriod = hadoopStartWaitPeriod;
  }

  private void pollForMasterHadoopToStart() throws InterruptedException {
    log.info("Waiting up to {} for Hadoop to start", PeriodFormat.getDefault().print(hadoopStartWaitPeriod.toPeriod()));
    context.getEc2Metadata();
    Stopwatch stopwatch = Stopwatch.createStarted();
    DateTime start = new DateTime();
    DateTime giveUpDateTime = start.plus(hadoopStartWaitPeriod);
    boolean masterSuccess = false;
    // Non-slave nodes start with slaveSuccess true, so only the master check gates them.
    boolean slaveSuccess = !UserDataProvider.getUserData().isSlave;
    // The deadline is checked before each sleep, so the last attempt can run up to one poll period
    // past it; with the defaults that is roughly 120 attempts.
    while ((!masterSuccess || !slaveSuccess) && new DateTime().isBefore(giveUpDateTime)) {
      log.info("Hadoop not started, sleeping for {}", PeriodFormat.getDefault().print(hadoopStartPollPeriod.toPeriod()));
      // Sleeping before the first attempt means even a ready cluster takes at least one poll
      // period.
      Thread.sleep(hadoopStartPollPeriod.getMillis());

      try {
        hadoopConnector.getJobStatuses();
        Set<String> hadoopKnownSlaveHostNames = getYarnNodePrivateDnsNames();
        // Set only when both calls above returned without throwing; once true it stays true even
        // if a later attempt fails.
        masterSuccess = true;
        if (UserDataProvider.getUserData().isSlave) {
          String localHostName = InetAddress.getLocalHost().getCanonicalHostName();
          // Exact string match against ResourceManager host names, so a short name never matches a
          // fully qualified one.
          slaveSuccess = hadoopKnownSlaveHostNames.contains(localHostName);
          if (!slaveSuccess) {
            log.info("known names does not contain '" + localHostName + "', only contains: " + Joiner.on(",").join(hadoopKnownSlaveHostNames));
          }
        }
      } catch (Exception e) {
        // TODO: be more specific about the errors caught here
        log.info("Failed in test of Hadoop", e);
      }
    }

    // When both checks failed, the master failure is the one reported.
    if (!masterSuccess) {
      throw new ApplicationsTimeoutException("Hadoop master failed to start after waiting " + hadoopStartWaitPeriod, hadoopStartWaitPeriod);
    } else if (!slaveSuccess) {
      throw new ApplicationsTimeoutException("Hadoop slave failed to start after waiting " + hadoopStartWaitPeriod, hadoopStartWaitPeriod);
    } else {
      log.info("Hadoop started in {} seconds", stopwatch.elapsed(TimeUnit.SECONDS));
    }
  }

  /**
   * Collects the hostName of each node the ResourceManager reports; repeated names collapse into
   * one set entry.
   */
  private Set<String> getYarnNodePrivateDnsNames() {
    Set<String> yarnNodePrivateDnsNames = new HashSet<>();

    List<NodesResponse.Node> nodes = applicationsClient.getRMWebServiceClient().getNodes();

    for (NodesResponse.Node node : nodes) {
      yarnNodePrivateDnsNames.add(node.hostName);
    }
    return yarnNodePrivateDnsNames;
  }

  @Override
  public boolean isRunning() throws ApplicationsTimeoutException, InterruptedException {
    // Never returns false: it either returns true or throws.
    pollForMasterHadoopToStart();
    return true;
  }
}
