/*
 * Holds a list of keyed proxies for one interface and hands out the one at a current index. That
 * index moves round-robin on each failover, and each failover is counted. updateProxies swaps in a
 * new list but keeps the index on the entry with the same key, and close closes each proxy that is
 * Closeable. The methods that change or read the list synchronize on the provider.
 */
package aws157.instancecontroller.proxy;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfiguredFailoverProxyProvider<T> implements FailoverProxyProvider<T> {

    private static Logger log = LoggerFactory.getLogger(ConfiguredFailoverProxyProvider.class);

    private final Class<T> xface;

    private final List<ProxyInfo<T>> proxies = Lists.newArrayList();

    /**
     * Index into proxies of the proxy that getProxy returns; the list must be non-empty for
     * getProxy and performFailover to work.
     */
    private int currentProxyIndex = 0;

    private long failoverCount = 0;

    public ConfiguredFailoverProxyProvider(Class<T> xface, List<ProxyInfo<T>> proxyInfos) {
        this.xface = xface;
        proxies.addAll(proxyInfos);
    }

    public long getFailoverCount() {
        return failoverCount;
    }

    public synchronized void updateProxies(List<ProxyInfo<T>> proxyInfos) {
        // Looks for the current entry's key in the new list; with duplicate keys the last match
        // wins, and if nothing matches the index falls back to 0.
        ProxyInfo<T> current = proxies.get(currentProxyIndex);
        int index = 0;
        for (int i = 0; i < proxyInfos.size(); i++) {
            FailoverProxyProvider.ProxyInfo<T> proxyInfo = proxyInfos.get(i);
            if (current.getKey().equals(proxyInfo.getKey())) {
                index = i;
            }
        }

        proxies.clear();
        proxies.addAll(proxyInfos);

        if (log.isDebugEnabled()) {
            log.debug("Updated proxies to {}", Joiner.on(",").join(Lists.transform(proxies, new Function<FailoverProxyProvider.ProxyInfo<T>, String>() {
                @Override
                @Nullable
                public String apply(@Nullable FailoverProxyProvider.ProxyInfo<T> tProxyInfo) {
                    return tProxyInfo.getKey();
                }
            })));
        }
        this.currentProxyIndex = index;
    }

    public synchronized T getProxy() {
        return this.proxies.get(this.currentProxyIndex).getProxy();
    }

    public synchronized void performFailover(T currentProxy) {
        // Wraps around: with three proxies, index 2 fails over to (2+1)%3 = 0.
        currentProxyIndex = (currentProxyIndex + 1) % proxies.size();
        failoverCount++;
        log.info("Failover to {} with proxy index {} and failover count {}", proxies.get(currentProxyIndex).getKey(), currentProxyIndex, failoverCount);
    }

    public Class<T> getInterface() {
        return xface;
    }

    public synchronized void close() throws IOException {
        for (FailoverProxyProvider.ProxyInfo<T> proxyInfo : proxies) {
            if (proxyInfo.getProxy() != null) {
                if (proxyInfo.getProxy() instanceof Closeable) {
                    ((Closeable) proxyInfo.getProxy()).close();
                }
            }
        }
    }
}
