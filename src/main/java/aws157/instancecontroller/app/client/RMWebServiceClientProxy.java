/*
 * Builds a resource manager web service client that retries calls and can switch between a
 * changeable set of master hosts. The constructors fill in defaults (scheme "http", port 8088, 15
 * retries, 15 failovers and a new RMAwareJsonHttpClient). They then build one ProxyInfo per host,
 * each wrapping an AddressAwareRMWebServiceClient that shares the one httpClient, and hand the
 * list to a ConfiguredFailoverProxyProvider. createRMWebServiceClient wraps that provider in a
 * RetryProxy driven by the retry policy built here. updateProxies swaps the host set while keeping
 * ProxyInfo objects for hosts already known, and close shuts the shared HTTP client.
 */
package aws157.instancecontroller.app.client;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.hadoop.http.RMAwareJsonHttpClient;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.ResourceManagerWebService;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.RetryWithNextRMException;
import aws157.instancecontroller.proxy.ConfiguredFailoverProxyProvider;
import aws157.instancecontroller.proxy.FailoverProxyProvider;
import aws157.instancecontroller.proxy.FailoverProxyProvider.ProxyInfo;
import aws157.instancecontroller.proxy.RetryPolicies;
import aws157.instancecontroller.proxy.RetryPolicy;
import aws157.instancecontroller.proxy.RetryProxy;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class RMWebServiceClientProxy implements AutoCloseable {
  private static final int DEFAULT_MAX_FAILOVERS = 15;
  private static final int DEFAULT_MAX_RETRIES = 15;
  private static final String DEFAULT_URI_SCHEME = "http";

  private final int maxFailovers;
  private final int maxRetries;
  private final FailoverProxyProvider<ResourceManagerWebService> failoverProxyProvider;
  private final RetryPolicy retryPolicy;
  private final String uriScheme;
  private final int port;
  /**
   * Holds the ProxyInfo for each current host so that buildProxies can reuse an existing entry
   * instead of building a new client; updateProxies rebuilds it from the new host list.
   */
  private final Map<String, ProxyInfo<ResourceManagerWebService>> proxyInfoMap;
  private final Context context;
  private final RMAwareJsonHttpClient httpClient;

  public RMWebServiceClientProxy(Context context, Set<String> hosts) {
    // Uses 8088 as the port when none is given.
    this(context, hosts, 8088);
  }

  public RMWebServiceClientProxy(Context context, Set<String> hosts, int port) {
    this(context, DEFAULT_URI_SCHEME, hosts, port);
  }

  public RMWebServiceClientProxy(Context context, String uriScheme, Set<String> hosts, int port) {
    this(context, uriScheme, hosts, port, DEFAULT_MAX_RETRIES, DEFAULT_MAX_FAILOVERS,
         new RMAwareJsonHttpClient());
  }

  public RMWebServiceClientProxy(Context context, String uriScheme, Set<String> hosts, int port,
			  int maxRetries, int maxFailovers, RMAwareJsonHttpClient httpClient) {
    this.context = context;
    this.uriScheme = uriScheme;
    this.port = port;
    this.maxRetries = maxRetries;
    this.maxFailovers = maxFailovers;
    this.retryPolicy = createRetryPolicy(maxFailovers, maxRetries);
    // httpClient, context and uriScheme must be set before buildProxies runs, because
    // createProxyInfo reads them for every new proxy.
    this.httpClient = httpClient;
    // The map must exist before buildProxies, which looks hosts up in it; here it is still empty,
    // so every host gets a new ProxyInfo.
    this.proxyInfoMap = Maps.newConcurrentMap();
    List<ProxyInfo<ResourceManagerWebService>> proxyInfos = buildProxies(hosts, port);
    for (ProxyInfo<ResourceManagerWebService> proxyInfo : proxyInfos) {
      // Each ProxyInfo is built with the host as its first argument, and buildProxies looks
      // entries up by host.
      this.proxyInfoMap.put(proxyInfo.getKey(), proxyInfo);
    }
    this.failoverProxyProvider =
            new ConfiguredFailoverProxyProvider<>(ResourceManagerWebService.class, proxyInfos);
  }

  public ResourceManagerWebService createRMWebServiceClient() {
    return (ResourceManagerWebService)
            RetryProxy.create(ResourceManagerWebService.class, failoverProxyProvider, retryPolicy);
  }

  FailoverProxyProvider<ResourceManagerWebService> getFailoverProxyProvider() {
    return failoverProxyProvider;
  }

  /**
   * RetryWithNextRMException is the one exception listed for failover; the limits bound how many
   * failovers and retries RetryProxy attempts before giving up.
   */
  private RetryPolicy createRetryPolicy(int maxFailovers, int maxRetries) {
    Set<Class<? extends Exception>> failoverExceptions = Sets.newHashSet();
    failoverExceptions.add(RetryWithNextRMException.class);
    return RetryPolicies.failoverOnSpecificAndNetworkException(
            RetryPolicies.FAILOVER_AND_RETRY, maxFailovers, maxRetries, failoverExceptions);
  }

  ProxyInfo createProxyInfo(String host, int port) {
    return new ProxyInfo<>(
            host, new AddressAwareRMWebServiceClient(context, uriScheme, host, port, httpClient));
  }

  /**
   * Synchronized so that concurrent updates cannot interleave the provider swap and the map
   * rebuild. A null or empty set throws before anything changes. Example: known hosts {a, b}
   * updated to {b, c} reuse b's ProxyInfo, create one for c and drop a from the map.
   */
  public synchronized void updateProxies(Set<String> hosts) {
    if (hosts == null || hosts.isEmpty()) {
      throw new RuntimeException("Master instance addresses cannot be empty");
    }
    List<ProxyInfo<ResourceManagerWebService>> newProxies = buildProxies(hosts, this.port);
    this.failoverProxyProvider.updateProxies(newProxies);
    this.proxyInfoMap.clear();
    for (ProxyInfo<ResourceManagerWebService> proxyInfo : newProxies) {
      proxyInfoMap.put(proxyInfo.getKey(), proxyInfo);
    }
  }

  private List<ProxyInfo<ResourceManagerWebService>> buildProxies(Set<String> hosts, int port) {
    List<ProxyInfo<ResourceManagerWebService>> proxyInfos = Lists.newArrayList();
    // The proxy list follows the iteration order of the given set.
    for (String host : hosts) {
      ProxyInfo proxyInfo = proxyInfoMap.get(host);
      if (proxyInfo == null) {
        proxyInfo = createProxyInfo(host, port);
      }
      proxyInfos.add(proxyInfo);
    }
    return proxyInfos;
  }

  @Override
  public void close() {
    // Every proxy shares this client, so none of them can make calls after close.
    this.httpClient.close();
  }
}
