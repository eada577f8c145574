/*
 * Gives callers a SlaveInternalClient that spreads calls across a set of hosts, with failover and
 * retry. One ProxyInfo is built per host, keyed by host name and wrapping a
 * DefaultSlaveInternalClient; the list goes to a ConfiguredFailoverProxyProvider, and createClient
 * wraps that provider in a RetryProxy with a retry policy built from the failover and retry
 * limits. updateProxies replaces the host list, reusing the ProxyInfo of hosts that are still
 * present.
 */
package aws157.instancecontroller.instance;

import aws157.instancecontroller.proxy.ConfiguredFailoverProxyProvider;
import aws157.instancecontroller.proxy.FailoverProxyProvider;
import aws157.instancecontroller.proxy.FailoverProxyProvider.ProxyInfo;
import aws157.instancecontroller.proxy.RetryPolicies;
import aws157.instancecontroller.proxy.RetryPolicy;
import aws157.instancecontroller.proxy.RetryProxy;
import aws157.instancecontroller.util.SslConfigurer;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the instance of SlaveInternalClient used to call slave instances.
 * It provides the failover and retry mechanism when calling slave instances.
 */
public class SlaveInternalClientProxy {
  private static Logger log = LoggerFactory.getLogger(SlaveInternalClientProxy.class);

  /**
   * Default limits used by the three-argument constructor.
   */
  private static final int DEFAULT_MAX_FAILOVERS = 30;
  private static final int DEFAULT_MAX_RETRIES = 30;
  private final SslConfigurer sslConfigurer;
  private final int maxFailovers;
  private final int maxRetries;
  private final FailoverProxyProvider<SlaveInternalClient> failoverProxyProvider;
  private final RetryPolicy retryPolicy;
  private final int port;
  private final Map<String, ProxyInfo<SlaveInternalClient>> proxyInfoMap;

  public SlaveInternalClientProxy(SslConfigurer sslConfigurer, Set<String> hosts, int port, int maxFailovers, int maxRetries) {
    this.sslConfigurer = sslConfigurer;
    this.maxFailovers = maxFailovers;
    this.maxRetries = maxRetries;
    this.port = port;
    this.retryPolicy = createRetryPolicy(maxFailovers, maxRetries);
    // The map must exist before buildProxies runs because buildProxies reads it; it is empty at
    // this point, so every host gets a new ProxyInfo.
    this.proxyInfoMap = Maps.newConcurrentMap();
    List<ProxyInfo<SlaveInternalClient>> proxyInfos = buildProxies(hosts, port);
    for (ProxyInfo<SlaveInternalClient> proxyInfo : proxyInfos) {
      proxyInfoMap.put(proxyInfo.getKey(), proxyInfo);
    }
    failoverProxyProvider = new ConfiguredFailoverProxyProvider<SlaveInternalClient>
        (SlaveInternalClient.class, proxyInfos);
  }

  public SlaveInternalClientProxy(SslConfigurer sslConfigurer, Set<String> hosts, int port) {
    this(sslConfigurer, hosts, port, DEFAULT_MAX_FAILOVERS, DEFAULT_MAX_RETRIES);
  }

  FailoverProxyProvider<SlaveInternalClient> getFailoverProxyProvider() {
    return failoverProxyProvider;
  }

  /**
   * Combines the RETRY_FOREVER fallback with the given failover and retry limits through
   * RetryPolicies.failoverOnNetworkException.
   */
  private RetryPolicy createRetryPolicy(int maxFailovers, int maxRetries) {
    RetryPolicy fallbackPolicy = RetryPolicies.RETRY_FOREVER;
    return RetryPolicies.failoverOnNetworkException(
        fallbackPolicy, maxFailovers, maxRetries);
  }

  /**
   * A host already in the map keeps its existing ProxyInfo and client, so an update does not
   * rebuild connections to hosts that remain. The list order follows the iteration order of the
   * given set.
   */
  private List<ProxyInfo<SlaveInternalClient>> buildProxies(Set<String> hosts, int port) {
    List<ProxyInfo<SlaveInternalClient>> proxyInfos = Lists.newArrayList();
    for (String host : hosts) {
      ProxyInfo proxyInfo = proxyInfoMap.get(host);
      if (proxyInfo == null) {
        proxyInfo = createProxyInfo(host, port);
      }
      proxyInfos.add(proxyInfo);
    }
    return proxyInfos;
  }

  ProxyInfo createProxyInfo(String host, int port) {
    return new ProxyInfo<SlaveInternalClient>(host, new DefaultSlaveInternalClient(sslConfigurer, host, port));
  }

  /**
   * Update the proxies to use the changed hosts
   * @param hosts the changed host addresses
   */
  public synchronized void updateProxies(Set<String> hosts) {
    if (hosts != null && !hosts.isEmpty()) {
      log.info("Updating proxies to {}", Joiner.on(",").join(hosts));
      List<ProxyInfo<SlaveInternalClient>> newProxies = buildProxies(hosts, port);
      failoverProxyProvider.updateProxies(newProxies);

      proxyInfoMap.clear();
      for (ProxyInfo<SlaveInternalClient> proxyInfo : newProxies) {
        proxyInfoMap.put(proxyInfo.getKey(), proxyInfo);
        log.info("Adding proxy {}", proxyInfo.getKey());
      }
    } else {
      // A null or empty host set throws and leaves both the provider and the map unchanged.
      throw new RuntimeException("Master instance addresses cannot be empty");
    }
  }

  /**
   * Each call builds a new retrying proxy, but every proxy uses the same failoverProxyProvider and
   * retryPolicy held by this object.
   */
  public SlaveInternalClient createClient() {
    return (SlaveInternalClient)RetryProxy.create(
        SlaveInternalClient.class, failoverProxyProvider, retryPolicy);
  }

  Map<String, ProxyInfo<SlaveInternalClient>> getProxyInfoMap() {
    return this.proxyInfoMap;
  }
}
