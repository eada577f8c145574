package aws157.instancecontroller.distribution.traditional.app.hadoop;

import aws157.instancecontroller.InstanceControllerProtos.HadoopConfigEntry;
import aws157.instancecontroller.InstanceControllerProtos.HadoopConfigEntry.HadoopConfigName;
import aws157.instancecontroller.InstanceControllerProtos.InstanceGroupConfiguration;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.HadoopConnector;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.distribution.api.CoordinationProtocol;
import aws157.instancecontroller.distribution.traditional.common.AbstractComponentExecutor;
import aws157.instancecontroller.util.ServiceNannyController;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executor for Hadoop components. One instance of Hadoop executor class only
 * deals with one component.
 * 
 * 
 */
public abstract class HadoopComponentExecutor extends AbstractComponentExecutor {
  private static Logger log = LoggerFactory
      .getLogger(HadoopComponentExecutor.class);
  
  /**
   * Wait time after starting a component. Unit is millisecond.
   */
  protected static final long START_WAIT_TIME_IN_MILLISECONDS = 2000;

  /**
   * Restart operation for a given service is comprised of stop and start operation. The system
   * is given this wait time to settle down between them.
   * Unit is millisecond.
   */
  protected static final long RESTART_WAIT_TIME_IN_MILLISECONDS = 5000;

  /**
   * This is the default Hadoop configuration file directory.
   */
  public static final File hadoopConfigDir = new File("/home/hadoop/conf/");

  /**
   * A single static connector is shared by every executor instance.
   */
  protected static HadoopConnector hadoopConnector = new HadoopConnector();

  /**
   * The alias is the process name passed to ServiceNannyController to enable or disable the
   * component.
   */
  private final String alias;

  /**
   * @see AbstractComponentExecutor#AbstractComponentExecutor(String, String, CoordinationProtocol).
   */
  public HadoopComponentExecutor(
      String appName,
      String name,
      String alias,
      CoordinationProtocol coordinationProtocol) {
    super(appName, name, coordinationProtocol);
    this.alias = alias;
  }

  public String getAlias() {
    return alias;
  }

  /**
   * Callable factory which will enable the Callable to be retried under 
   * specified scenarios.
   */
  protected class ComponentExecutorCaller {
    Retryer<Boolean> retryer;

    /**
     * Create a caller with a given retry strategy.
     * 
     * @param fixedSleepMs
     *          fixed wait in milliseconds before retrying if the Callable
     *          throws an Exception.
     * @param maxAttempts
     *          {@code StopStrategy} specifies the maximum number of attempts.
     */
    public ComponentExecutorCaller(long fixedSleepMs, int maxAttempts) {
      // Only IOException and runtime exceptions are retried, after a fixed wait. A false result or
      // another checked exception is not retried. Example: a 1000 ms sleep with 3 attempts gives
      // at most three calls and about 2 s of waiting.
      retryer =
          RetryerBuilder.<Boolean>newBuilder()
              .retryIfExceptionOfType(IOException.class)
              .retryIfRuntimeException()
              .withWaitStrategy(WaitStrategies.fixedWait(fixedSleepMs,
                  TimeUnit.MILLISECONDS))
              .withStopStrategy(StopStrategies.stopAfterAttempt(maxAttempts))
              .build();
    }

    /**
     * Execute the Callable with a predefined retry strategy.
     * 
     * @param callable
     *          A {@code Callable} to be invoked.
     * @return Return
     *         <code>true</code> if the Callable returns a {@code true} and no
     *         Exception are thrown. Otherwise, <code>false</code> will be
     *         returned.
     */
    public boolean call(Callable<Boolean> callable) {
      try {
        // Exhausted retries and non-retried exceptions are logged and reported as false; callers
        // never see them thrown.
        return retryer.call(callable).booleanValue();
      } catch (ExecutionException | RetryException e) {
        log.error("Exception caught while processing executor.", e);
      }
      return false;
    }
  }

  /**
   * Find the HadoopConfigEntry list for a particular instance group.
   * 
   * @param configList
   *          InstanceGroupConfiguration list from master node
   * @param instanceGroupId
   *          string
   * @return HadoopConfigEntry list if found or raise exception.
   */
  public static List<HadoopConfigEntry> getInstanceGroupConfig(
      List<InstanceGroupConfiguration> configList,
      String instanceGroupId) {
    // The first matching id wins. A missing id throws instead of returning an empty list.
    for (InstanceGroupConfiguration config : configList) {
      if (config.getInstanceGroupId().equals(instanceGroupId)) {
        return config.getSiteConfigList();
      }
    }
    throw new RuntimeException("Cannot find instanceGroupId:" + instanceGroupId
        + " in the list sent from master");
  }

  /**
   * Utility which creates a Hadoop configuration based on the current
   * Configuration on this instance.
   * 
   * @return New Configuration.
   */
  public static Configuration getHadoopConfiguration(ExtraInstanceData extraInstanceData) {
    try {
      // core-default.xml is added only if the context class loader finds it, and it goes first so
      // site files override it. Any failure is rethrown unchecked.
      Configuration conf = new Configuration();
      URL defaultResource =
          Thread.currentThread().getContextClassLoader().getResource(
              "core-default.xml");
      if (defaultResource != null) {
        conf.addResource(defaultResource);
      }
      addHadoopSiteConfiguration(conf);
      return conf;
    } catch (Exception e) {
      throw new RuntimeException("Error creating Configuration.", e);
    }

  }

  protected static void addHadoopSiteConfiguration(Configuration conf)
      throws Exception {
    // Only files that exist are added, in tag declaration order. A later file overrides keys set
    // by an earlier one unless a key is marked final.
    for (HadoopConfigName configName : HadoopConfigName.values()) {
      File hadoopSiteConfig =
          new File(hadoopConfigDir, getHadoopConfigFileNameFromTag(configName));
      if (hadoopSiteConfig.exists()) {
        conf.addResource(hadoopSiteConfig.toURI().toURL());
      }
    }
  }

  /**
   * Get the Hadoop configuration's filename from its tag.
   * 
   * @param tag the tag of the config.
   * @return  filename
   */
  public static String getHadoopConfigFileNameFromTag(HadoopConfigName tag) {
    // The site tag maps to hadoop-site.xml, not "site-site.xml".
    if (tag == HadoopConfigName.site) {
      return "hadoop-site.xml";
    } else {
      // Example: a tag named core gives "core-site.xml" inside hadoopConfigDir.
      return tag.toString() + "-site.xml";
    }
  }
  /**
   * No prepare needed for all components by default.
   */
  @Override
  public void prepare(Context context) throws Exception {
    
  }
  
  @Override
  public void restart(Context context) throws Exception {
    stop(context);
    try {
      // If interrupted, the interrupt flag is restored and start runs at once, without waiting out
      // the pause.
      Thread.sleep(RESTART_WAIT_TIME_IN_MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    start(context);
  }

  /**
   * No init needed for all components by default.
   */
  @Override
  public void init(Context context, ApplicationsAllocation applicationAllocation)
      throws Exception {

  }

  /**
   * No reinit needed for all components by default.
   */
  @Override
  public void reinit(Context context,
      ApplicationsAllocation applicationAllocation) throws IOException {
  }

  @Override
  public void start(Context context) throws Exception {
    ServiceNannyController.enableProcess(alias);
    // This is a fixed pause after enabling the process; nothing checks that the process actually
    // came up.
    Thread.sleep(START_WAIT_TIME_IN_MILLISECONDS);
  }

  @Override
  public void stop(Context context) throws Exception {
    ServiceNannyController.disableProcess(alias);
  }

  /**
   * By default the component will be restarted to get its configuration
   * reloaded.
   */
  @Override
  public void reconfigure(Context context) throws Exception {
    // A reconfigure therefore costs at least 7 s: the 5 s restart pause plus the 2 s start wait.
    restart(context);
  }
}
