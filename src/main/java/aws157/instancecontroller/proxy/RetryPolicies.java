/*
 * Builds RetryPolicy instances. Three fixed policies always fail, always retry or always fail
 * over; one picks a policy by the exception's exact class; one fails over on network errors within
 * limits on failovers and retries. The constants and factory methods hand these out. The network
 * policy defers to a fallback policy for exceptions it does not classify.
 */
package aws157.instancecontroller.proxy;

import aws157.instancecontroller.rpc.RpcException;
import aws157.protocolbuffersclient.ProtocolBufferClientException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryPolicies {

    protected static Logger logger = LoggerFactory.getLogger(RetryPolicies.class);

    /**
     * Shared stateless instances; each returns the same decision for every exception.
     */
    public static final RetryPolicy TRY_ONCE_THEN_FAIL = new TryOnceThenFail();

    public static final RetryPolicy RETRY_FOREVER = new RetryForever();

    public static final RetryPolicy FAILOVER_AND_RETRY = new FailoverThenRetry();

    /**
     * Uses an empty set of extra failover exceptions.
     */
    public static final RetryPolicy failoverOnNetworkException(RetryPolicy fallbackPolicy, int maxFailovers, int maxRetries) {
        return new FailoverOnNetworkExceptionRetry(fallbackPolicy, maxFailovers, maxRetries);
    }

    /**
     * The given set is stored as passed, not copied.
     */
    public static final RetryPolicy failoverOnSpecificAndNetworkException(RetryPolicy fallbackPolicy, int maxFailovers, int maxRetries, Set<Class<? extends Exception>> failoverOnExceptions) {
        return new FailoverOnNetworkExceptionRetry(fallbackPolicy, maxFailovers, maxRetries, failoverOnExceptions);
    }

    static class TryOnceThenFail implements RetryPolicy {

        @Override
        public RetryDecision shouldRetry(Exception e, int retries, int failovers, boolean isIdempotent) throws Exception {
            return RetryDecision.FAIL;
        }
    }

    static class RetryForever implements RetryPolicy {
        @Override
        public RetryDecision shouldRetry(Exception e, int retries, int failovers, boolean isIdempotent) throws Exception {
            return RetryDecision.RETRY;
        }
    }

    static class FailoverThenRetry implements RetryPolicy {
        @Override
        public RetryDecision shouldRetry(Exception e, int retries, int failovers, boolean isIdempotent) throws Exception {
            return RetryDecision.FAILOVER_AND_RETRY;
        }
    }

    static class ExceptionDependentRetry implements RetryPolicy {

        RetryPolicy defaultPolicy;

        Map<Class<? extends Exception>, RetryPolicy> exceptionToPolicyMap;

        public ExceptionDependentRetry(RetryPolicy defaultPolicy, Map<Class<? extends Exception>, RetryPolicy> exceptionToPolicyMap) {
            this.defaultPolicy = defaultPolicy;
            this.exceptionToPolicyMap = exceptionToPolicyMap;
        }

        @Override
        public RetryDecision shouldRetry(Exception e, int retries, int failovers, boolean isIdempotent) throws Exception {
            // Lookup is by exact class, so a subclass of a mapped exception gets the default
            // policy.
            RetryPolicy policy = exceptionToPolicyMap.get(e.getClass());
            if (policy == null) {
                policy = defaultPolicy;
            }
            return policy.shouldRetry(e, retries, failovers, isIdempotent);
        }
    }

    static class FailoverOnNetworkExceptionRetry implements RetryPolicy {

        private final RetryPolicy fallbackPolicy;

        private final int maxFailovers;

        private final int maxRetries;

        /**
         * Matched by exact class before the network checks, so listed exceptions fail over
         * whatever the method's idempotency.
         */
        private final Set<Class<? extends Exception>> failoverExceptions;

        public FailoverOnNetworkExceptionRetry(RetryPolicy fallbackPolicy, int maxFailovers) {
            // No extra failover exceptions, and a retry limit of 0.
            this(fallbackPolicy, maxFailovers, 0, new HashSet<Class<? extends Exception>>());
        }

        public FailoverOnNetworkExceptionRetry(RetryPolicy fallbackPolicy, int maxFailovers,
                                               int maxRetries) {
            this(fallbackPolicy, maxFailovers, maxRetries, new HashSet<Class<? extends Exception>>());
        }

        public FailoverOnNetworkExceptionRetry(RetryPolicy fallbackPolicy,
                                               int maxFailovers, int maxRetries, Set<Class<? extends Exception>> failoverExceptions) {
            this.fallbackPolicy = fallbackPolicy;
            this.maxFailovers = maxFailovers;
            this.maxRetries = maxRetries;
            this.failoverExceptions = failoverExceptions;
        }

        @Override
        public RetryDecision shouldRetry(Exception e, int retries,
                                         int failovers, boolean isIdempotentOrAtMostOnce) throws Exception {
            // failovers counts the failovers already done in this call. So maxFailovers 0 fails on
            // the first exception, and maxFailovers 3 fails on the exception after the third
            // failover.
            if (failovers >= maxFailovers) {
                logger.warn("failovers ({}) exceeded maximum allowed ({})", failovers, maxFailovers);
                return RetryDecision.FAIL;
            }

            // retries counts earlier failed attempts, so the difference is the number of plain
            // retries. With maxRetries 2 and no failovers, the failures with retries 0, 1 and 2
            // pass, and the one with retries 3 fails.
            if (retries - failovers > maxRetries) {
                logger.warn("retries ({}) exceeded maximum allowed ({})", retries, maxRetries);
                return RetryDecision.FAIL;
            }

            if (failoverExceptions.contains(e.getClass())) {
                logger.debug("Failover exceptions contain exception class {}, RetryDecision is FAILOVER_AND_RETRY", e.getClass().getName());
                return RetryDecision.FAILOVER_AND_RETRY;
            }

            // These connection-level errors fail over even for methods that are not idempotent.
            // They are tested before the IOException branch, which would otherwise catch the
            // SocketException family, since SocketException extends IOException.
            if (e instanceof ConnectException ||
                    e instanceof NoRouteToHostException ||
                    e instanceof UnknownHostException ||
                    e instanceof SocketTimeoutException ||
                    e instanceof ConnectTimeoutException ||
                    e instanceof SocketException) {
                // Failover
                return RetryDecision.FAILOVER_AND_RETRY;
            } else if (e instanceof ProtocolBufferClientException ||
                    e instanceof IOException ||
                    e instanceof RpcException) {
                // Here the call may or may not have taken effect, so only methods marked
                // idempotent are sent again; all others fail.
                if (isIdempotentOrAtMostOnce) {
                    logger.debug("The invoked method is idempotent, RetryDecision is FAILOVER_AND_RETRY");
                    return RetryDecision.FAILOVER_AND_RETRY;
                } else {
                    logger.warn("The invoked method is not idempotent, and unable to determine whether it was invoked");
                    return RetryDecision.FAIL;
                }
            } else {
                logger.debug("Try fallback policy {} for exception class {}", fallbackPolicy.getClass().getName(), e.getClass().getName());
                // Unclassified exceptions get the fallback policy's decision with the same
                // counters, so the limit checks above still apply first.
                return fallbackPolicy.shouldRetry(e, retries, failovers,
                        isIdempotentOrAtMostOnce);
            }
        }
    }

}
