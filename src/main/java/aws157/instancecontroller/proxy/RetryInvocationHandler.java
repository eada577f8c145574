/*
 * Dynamic-proxy handler that calls the provider's current proxy and, when that call throws, asks a
 * RetryPolicy whether to fail, retry, or fail over and retry. It sleeps delayMillis before each
 * further attempt. A failover counter, guarded by the provider's lock, keeps concurrent calls that
 * hit the same failure from moving the provider on more than once.
 */
package aws157.instancecontroller.proxy;

import aws157.instancecontroller.common.annotation.Idempotent;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryInvocationHandler<T> implements InvocationHandler, Closeable {

    private static Logger log = LoggerFactory.getLogger(RetryInvocationHandler.class);

    private final FailoverProxyProvider<T> proxyProvider;

    private final RetryPolicy retryPolicy;

    /**
     * Number of failovers this handler has performed; it is read and changed only while holding
     * the proxyProvider lock.
     */
    private long proxyProviderFailoverCount = 0;

    private T currentProxy;

    private final long delayMillis;


    public RetryInvocationHandler(FailoverProxyProvider<T> proxyProvider, RetryPolicy retryPolicy, long delayMillis) {
        this.proxyProvider = proxyProvider;
        this.retryPolicy = retryPolicy;
        this.delayMillis = delayMillis;
        this.currentProxy = proxyProvider.getProxy();
    }

    @Override
    public void close() throws IOException {
        this.proxyProvider.close();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object ret = null;
        int invocationFailoverCount = 0;
        int retries = 0;
        while (true) {
            long failoverCountBeforeInvocationAttempt;
            synchronized (proxyProvider) {
                // Snapshot taken before the attempt, so that a later failover can tell whether
                // another thread has already moved the provider on.
                failoverCountBeforeInvocationAttempt = this.proxyProviderFailoverCount;
            }
            try {
                ret = invokeMethod(method, args);
                break;
            } catch (Exception e) {
                // Idempotency is read from the @Idempotent annotation on the matching method of
                // the provider's interface.
                boolean isIdempotent = proxyProvider.getInterface().getMethod(method.getName(), method.getParameterTypes()).isAnnotationPresent(Idempotent.class);
                // retries is passed before it is incremented, so the first failure reports 0
                // earlier retries.
                RetryPolicy.RetryDecision decision = retryPolicy.shouldRetry(e, retries++, invocationFailoverCount, isIdempotent);
                log.debug("Got exception {} for method {}, the RetryDecision is {}", e.getMessage(), method.getName(), decision);
                switch (decision) {
                    case FAIL:
                        throw e;
                    case RETRY:
                        Thread.sleep(delayMillis);
                        break;
                    case FAILOVER_AND_RETRY:
                        Thread.sleep(delayMillis);
                        synchronized (proxyProvider) {
                            // Fails over only if no other call has failed over since this attempt
                            // started; otherwise it just picks up the proxy that call switched to.
                            if (failoverCountBeforeInvocationAttempt == this.proxyProviderFailoverCount) {
                                proxyProvider.performFailover(currentProxy);
                                this.proxyProviderFailoverCount++;
                            } else {
                                log.warn("{} failovers have occurred since the start of the method {} with {} attempts", this.proxyProviderFailoverCount, method.getName(), failoverCountBeforeInvocationAttempt);
                            }
                            currentProxy = proxyProvider.getProxy();
                            invocationFailoverCount++;
                            // Leaves the switch, not the loop, so the call is attempted again.
                            break;
                        }
                }
            }
        }
        return ret;
    }

    private Object invokeMethod(Method method, Object[] args) throws Throwable {
        try {
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }
            return method.invoke(currentProxy, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so that the retry policy and the caller see the
            // target's own exception.
            throw e.getCause();
        }
    }
}
