/*
 * Creates JDK dynamic proxies that add retries to an interface. One way uses a
 * RetryInvocationHandler over a failover proxy provider. The other wraps a single target and runs
 * each call inside a Retryer with an exception handler.
 */
package aws157.instancecontroller.proxy;

import aws157.instancecontroller.util.Retryer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

public class RetryProxy {

    private static final long DEFAULT_DELAY_IN_MILLIS = 500;

    public static <T> Object create(Class<T> iface, FailoverProxyProvider<T> proxyProvider, RetryPolicy retryPolicy) {
        // Waits 500 ms between attempts.
        return create(iface, proxyProvider, retryPolicy, DEFAULT_DELAY_IN_MILLIS);
    }

    public static <T> Object create(Class<T> iface, FailoverProxyProvider<T> proxyProvider, RetryPolicy retryPolicy, long delayMillis) {
        // The class loader comes from the provider's interface while the proxy implements iface;
        // the caller must cast the returned Object.
        return Proxy.newProxyInstance(proxyProvider.getInterface().getClassLoader(), new Class[]{iface}, new RetryInvocationHandler<T>(proxyProvider, retryPolicy, delayMillis));
    }

    public static <T> T create(final T target, final Class<T> clazz,
                               final Retryer retryer,
                               final Retryer.ExceptionHandler exceptionHandler) {
        // Unchecked cast; the proxy implements clazz.
        return (T) Proxy.newProxyInstance(target.getClass().getClassLoader(),
                new Class[]{clazz},
                getInvocationHandler(target, clazz, retryer, exceptionHandler));
    }

    private static InvocationHandler getInvocationHandler(final Object target,
                                                          final Class clazz,
                                                          final Retryer retryer,
                                                          final Retryer.ExceptionHandler exceptionHandler) {
        return new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
                return retryer.runWithRetry(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        try {
                            // Each attempt calls the same target with the original arguments.
                            return method.invoke(target, args);
                        } catch (Throwable e) {
                            // Reflection wraps the target's exception, so the cause is rethrown
                            // when it is an Exception; anything else, such as an Error cause, is
                            // wrapped in a RuntimeException.
                            Throwable cause = e.getCause();
                            if (cause instanceof Exception) {
                                throw (Exception) cause;
                            }
                            throw new RuntimeException("Error while delegating call to wrapped " +
                                    clazz.getSimpleName() + " request", e);
                        }
                    }
                }, exceptionHandler);
            }
        };
    }

}
