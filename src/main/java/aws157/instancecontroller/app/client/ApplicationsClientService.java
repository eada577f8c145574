/*
 * Keeps clients for the resource manager, job history server and MapReduce application master web
 * services, plus a REST client for the current leader instance. serviceStart builds those clients
 * aimed at the local private DNS name, reading the RM web port from the ports map. serviceWork
 * runs through SingleThreadedService, polls the state store and rebuilds the leader REST client
 * whenever the leader's id changes. UPDATE_CONFIG events pass through handle under a lock. Each
 * newer configuration version recomputes the enabled application names and RM hosts and repoints
 * the history client. The volatile fields carry these results to callers on other threads.
 */
package aws157.instancecontroller.app.client;

import aws157.instancecontroller.app.ApplicationComponent;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.ComponentInstance;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceAllocation;
import aws157.instancecontroller.event.EventHandler;
import aws157.instancecontroller.hadoop.mapred.applicationmaster.MapReduceApplicationMasterClient;
import aws157.instancecontroller.hadoop.mapred.applicationmaster.MapReduceApplicationMasterWebService;
import aws157.instancecontroller.hadoop.mapred.historyserver.HistoryServerWebService;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.ResourceManagerWebService;
import aws157.instancecontroller.instance.rest.RestClient;
import aws157.instancecontroller.service.SingleThreadedService;
import aws157.instancecontroller.statestore.StateStore;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationsClientService extends SingleThreadedService
    implements ApplicationsClient, EventHandler<ApplicationsClientEvent> {
  private static final Logger log = LoggerFactory.getLogger(ApplicationsClientService.class);
  /**
   * Passed to SingleThreadedService as the service's timing value, in milliseconds.
   */
  private static final int LEADER_CHECK_INTERVAL_MS = 10000;
  private RMWebServiceClientProxy rmWebServiceClientProxy;
  private ResourceManagerWebService resourceManagerWebService;
  private AddressAwareHistoryServerClient historyServerClient;
  private MapReduceApplicationMasterWebService applicationMasterWebServiceClient;
  /**
   * The last accepted configuration; its version decides whether a later event is applied.
   */
  private volatile ApplicationsConfiguration applicationsConfiguration;
  /**
   * Serializes handle calls so configuration updates apply one at a time.
   */
  private final ReentrantLock lock;
  /**
   * Both flags stay false until an accepted configuration names hosts for the matching component.
   */
  private volatile boolean rmEnabled;
  private volatile boolean jhsEnabled;
  /**
   * Null until the first configuration is accepted.
   */
  private volatile Set<String> enabledApplicationNames;
  private volatile RestClient leaderRestClient;
  private volatile Instance currentLeader;
  /**
   * The leader is contacted on this instance's own local REST port.
   */
  private final int icLocalRestPort;
  private Map<ApplicationComponent, String> applicationComponentNamesMap;
  private Map<ApplicationComponent, Integer> applicationComponentPortsMap;

  public ApplicationsClientService(Context context) {
    super("ApplicationsClientService", LEADER_CHECK_INTERVAL_MS);
    this.setContext(context);
    this.rmEnabled = false;
    this.jhsEnabled = false;
    this.lock = new ReentrantLock();
    this.leaderRestClient = null;
    this.currentLeader = null;
    this.icLocalRestPort = context.getApplicationProperties().getLocalRestPort();
  }

  @Override
  protected void serviceStart() throws Exception {
    super.serviceStart();
    // Set up all of the Application Clients
    Context context = this.getContext();
    // Until a configuration arrives, the RM proxy and the history client both target this
    // instance.
    String localPrivateDns = context.getEc2Metadata().getPrivateDnsName();
    // Unboxing throws NullPointerException if the ports map was not set or lacks this key, so
    // setApplicationComponentPorts must run before start.
    int rmWebServicePort = applicationComponentPortsMap.get(ApplicationComponent.YARN_RESOURCE_MANAGER_WEBAPP);
    this.rmWebServiceClientProxy = new RMWebServiceClientProxy(
        context, Sets.newHashSet(localPrivateDns), rmWebServicePort);
    this.historyServerClient = new AddressAwareHistoryServerClient(context, localPrivateDns);
    this.applicationMasterWebServiceClient = new MapReduceApplicationMasterClient(context);
  }

  @Override
  protected void serviceStop() throws Exception {
    super.serviceStop();
    // Clean up REST client
    closeRestClient();

    // Clean up all of the Application Clients
    this.closeClient(rmWebServiceClientProxy);
    this.closeClient(historyServerClient);
    this.closeClient(applicationMasterWebServiceClient);
  }

  @Override
  protected boolean serviceWork() throws Exception {
    StateStore stateStore = getContext().getStateStore();
    // A state store that is missing or not ready skips the leader check for this round.
    if (stateStore != null && stateStore.isReady()) {
      Instance leader = stateStore.getLeader();
      // Detect a leader change by instanceId
      if (leader != null &&
          (currentLeader == null || !currentLeader.getInstanceId().equals(leader.getInstanceId()))) {
        // Leaders are compared only by instanceId, so a leader with the same id but a changed DNS
        // name keeps the old client.
        currentLeader = leader;
        createLeaderRestClient(currentLeader);
      }
    }
    return true;
  }

  private void closeRestClient() {
    if (leaderRestClient != null) {
      leaderRestClient.close();
      leaderRestClient = null;
    }
  }

  /**
   * Accepts null so that clients never created by serviceStart can be passed safely.
   */
  private void closeClient(AutoCloseable closable) throws Exception {
    if (closable != null) {
      closable.close();
    }
  }

  @Override
  public boolean isResourceManagerEnabled() {
    return this.rmEnabled;
  }

  @Override
  public boolean isJobHistoryServerEnabled() {
    return this.jhsEnabled;
  }

  /**
   * Created on first call and then cached. Calling this before serviceStart fails because the
   * proxy is still null.
   */
  @Override
  public synchronized ResourceManagerWebService getRMWebServiceClient() {
    if (resourceManagerWebService == null) {
      this.resourceManagerWebService = this.rmWebServiceClientProxy.createRMWebServiceClient();
    }
    return this.resourceManagerWebService;
  }

  @Override
  public HistoryServerWebService getHistoryServerWebServiceClient() {
    return this.historyServerClient;
  }

  @Override
  public MapReduceApplicationMasterWebService getApplicationMasterWebServiceClient() {
    return this.applicationMasterWebServiceClient;
  }

  @Override
  public Set<String> getEnabledApplicationNames() {
    return this.enabledApplicationNames;
  }

  /**
   * Closes any previous client first, so at most one is open. A leader without a DNS name leaves
   * the client null, and because the caller has already stored it as currentLeader, it is not
   * retried until the leader id changes.
   */
  private synchronized void createLeaderRestClient(Instance leaderInstance) {
    // Close existing RestClient
    this.closeRestClient();

    if (leaderInstance != null && !Strings.isNullOrEmpty(leaderInstance.getPrivateDnsName())) {
      log.info("Created RestClient for leader: {}", leaderInstance.getPrivateDnsName());
      this.leaderRestClient = new RestClient(leaderInstance.getPrivateDnsName(), this.icLocalRestPort);
    }
  }

  @Override
  public RestClient getLeaderRestClient() {
    return this.leaderRestClient;
  }

  /**
   * The names map and both component names must be present, or Preconditions throws
   * NullPointerException, which handle logs.
   */
  public void processUpdateConfigEvent(ApplicationsClientUpdateConfigEvent event) {
    Preconditions.checkNotNull(applicationComponentNamesMap);
    String yarnResourceManagerComponentName =
        applicationComponentNamesMap.get(ApplicationComponent.YARN_RESOURCE_MANAGER);
    Preconditions.checkNotNull(yarnResourceManagerComponentName);
    String historyServerComponentName =
        applicationComponentNamesMap.get(ApplicationComponent.MAPREDUCE_HISTORY_SERVER);
    Preconditions.checkNotNull(historyServerComponentName);

    if (event.getApplicationsConfiguration() != null
        && event.getApplicationsConfiguration().getApplicationsAllocation() != null) {
      // Only apply a configuration with a newer version
      if (this.applicationsConfiguration == null
          || this.applicationsConfiguration.getVersion() < event.getApplicationsConfiguration().getVersion()) {
        // Only a strictly newer version is applied. For example, with the current version at 5, an
        // event with version 5 is ignored and one with 6 is applied.
        this.applicationsConfiguration = event.getApplicationsConfiguration();

        // Check for Application Names
        this.enabledApplicationNames = this.findEnabledApplicationNames(
            this.applicationsConfiguration.getApplicationsAllocation());

        // Check for Resource Manager Client
        Set<String> rmHosts = this.findHostsForComponent(this.applicationsConfiguration.getApplicationsAllocation(),
            yarnResourceManagerComponentName);
        // All RM hosts found go to the proxy; with none, the RM is reported disabled and the proxy
        // keeps its previous hosts.
        if (!rmHosts.isEmpty()) {
          this.rmWebServiceClientProxy.updateProxies(rmHosts);
          this.rmEnabled = true;
        } else {
          this.rmEnabled = false;
        }

        // Check for Job History Server Client
        Set<String> jhsHosts = this.findHostsForComponent(this.applicationsConfiguration.getApplicationsAllocation(),
            historyServerComponentName);
        // Only a single instance of the Job History Server is supported
        if (jhsHosts.size() == 1) {
          // Exactly one host enables the history server, and only its host changes; its scheme and
          // port stay. Zero hosts, or two or more, disable it.
          this.historyServerClient.setJhsHost(jhsHosts.iterator().next());
          this.jhsEnabled = true;
        } else {
          log.warn("Found {} instances of job history server in ApplicationsAllocation", jhsHosts.size());
          this.jhsEnabled = false;
        }
      }
    }
  }

  @Override
  public void setApplicationComponentNames(Map<ApplicationComponent, String> applicationComponnetNamesMap) {
    this.applicationComponentNamesMap = applicationComponnetNamesMap;
  }

  @Override
  public void setApplicationComponentPorts(Map<ApplicationComponent, Integer> applicationComponentPortsMap) {
    this.applicationComponentPortsMap = applicationComponentPortsMap;
  }

  /**
   * Names come from server allocations only; client allocations are not read.
   */
  Set<String> findEnabledApplicationNames(ApplicationsAllocation applicationsAllocation) {
    Set<String> appNames = Sets.newHashSet();
    if (applicationsAllocation.getServerAllocations() != null) {
      for (InstanceAllocation instanceAllocation : applicationsAllocation.getServerAllocations()) {
        if (instanceAllocation.getComponentInstances() != null) {
          for (ComponentInstance componentInstance : instanceAllocation.getComponentInstances()) {
            appNames.add(componentInstance.getAppName());
          }
        }
      }
    }
    return appNames;
  }

  /**
   * Component names are compared case-insensitively, and the set collapses repeats. A component
   * placed on 3 instances with 2 distinct DNS names yields 2 hosts.
   */
  Set<String> findHostsForComponent(ApplicationsAllocation applicationsAllocation, String componentName) {
    Set<String> hosts = Sets.newHashSet();
    if (applicationsAllocation.getServerAllocations() != null) {
      for (InstanceAllocation instanceAllocation : applicationsAllocation.getServerAllocations()) {
        if (instanceAllocation.getComponentInstances() != null) {
          for (ComponentInstance componentInstance : instanceAllocation.getComponentInstances()) {
            if (componentName.equalsIgnoreCase(componentInstance.getComponentName())) {
              hosts.add(instanceAllocation.getInstance().getPrivateDnsName());
            }
          }
        }
      }
    }
    return hosts;
  }

  /**
   * Any exception is logged and swallowed, and the lock is always released, so one bad event does
   * not block later ones.
   */
  @Override
  public void handle(ApplicationsClientEvent event) {
    ApplicationsClientEventType type = event.getType();
    log.info("Processing {}", event);
    lock.lock();
    try {
      switch (type) {
        case UPDATE_CONFIG:
          // Assumes every UPDATE_CONFIG event is an ApplicationsClientUpdateConfigEvent; a plain
          // event of that type throws ClassCastException, which is then logged.
          ApplicationsClientUpdateConfigEvent updateConfigEvent = (ApplicationsClientUpdateConfigEvent) event;
          processUpdateConfigEvent(updateConfigEvent);
          break;
        default:
          break;
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    } finally {
      lock.unlock();
    }
  }
}
