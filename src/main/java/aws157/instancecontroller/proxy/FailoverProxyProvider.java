package aws157.instancecontroller.proxy;

import java.io.Closeable;
import java.util.List;

/**
 * Supplies the current proxy for an interface and switches among a set of keyed proxies. Closing
 * the provider releases them.
 */
public interface FailoverProxyProvider<T> extends Closeable {

    /**
     * Pairs a proxy with the key that updateProxies uses to keep the current selection.
     */
    public final class ProxyInfo<T> {

        private final String key;

        private final T proxy;

        public ProxyInfo(String key, T proxy) {
            this.key = key;
            this.proxy = proxy;
        }

        public String getKey() {
            return key;
        }

        public T getProxy() {
            return proxy;
        }
    }

    public void updateProxies(List<ProxyInfo<T>> proxies);

    public T getProxy();

    /**
     * Switch internal state to the next proxy.
     *
     * @param currentProxy the proxy object that was being used before the failover
     */
    public void performFailover(T currentProxy);

    /**
     * @return the number of times performFailover has been invoked.
     */
    public long getFailoverCount();

    public Class<T> getInterface();
}
