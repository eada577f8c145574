/*
 * Contract for the applications client: callers check whether the resource manager and job history
 * server are enabled, fetch the matching web service clients, and get a REST client for the
 * leader. Component names and ports are supplied through the two setters. In
 * ApplicationsClientService, the ports must be set before the service starts and the names before
 * any UPDATE_CONFIG event arrives.
 */
package aws157.instancecontroller.app.client;

import aws157.instancecontroller.app.ApplicationComponent;
import aws157.instancecontroller.hadoop.mapred.applicationmaster.MapReduceApplicationMasterWebService;
import aws157.instancecontroller.hadoop.mapred.historyserver.HistoryServerWebService;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.ResourceManagerWebService;
import aws157.instancecontroller.instance.rest.RestClient;

import java.util.Map;
import java.util.Set;

/**
 * Interface for the RM, JHS, AppM WebServiceClients
 */
public interface ApplicationsClient {
  public boolean isResourceManagerEnabled();

  public boolean isJobHistoryServerEnabled();

  public ResourceManagerWebService getRMWebServiceClient();

  public HistoryServerWebService getHistoryServerWebServiceClient();

  public MapReduceApplicationMasterWebService getApplicationMasterWebServiceClient();

  public Set<String> getEnabledApplicationNames();
  
  public RestClient getLeaderRestClient();

  public void setApplicationComponentNames(Map<ApplicationComponent, String> applicationComponentNamesMap);

  public void setApplicationComponentPorts(Map<ApplicationComponent, Integer> applicationComponentPortsMap);
}
