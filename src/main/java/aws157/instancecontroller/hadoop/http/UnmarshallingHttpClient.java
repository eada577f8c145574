package aws157.instancecontroller.hadoop.http;

import aws157.instancecontroller.common.DaemonThreadFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generic Reader type agnostic HTTP client that unmarshalls http response data in the format specified by Reader.
 */
public abstract class UnmarshallingHttpClient implements  AutoCloseable {
    /**
     * Each instance owns a one-thread scheduler and a pooled connection manager. Both run until
     * close() is called.
     */
    private static final Logger LOG = LoggerFactory.getLogger(UnmarshallingHttpClient.class);
    private final MultiThreadedHttpConnectionManager httpConnectionManager;

    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1, new DaemonThreadFactory("json-http-client "));
    private final ScheduledFuture scheduledFuture;
    /**
     * The 10-second start delay also leaves time for httpConnectionManager to be assigned in the
     * constructor, since scheduling happens before that assignment.
     */
    private final int cleanupThreadStartDelaySeconds = 10;
    private final int cleanupThreadIntervalSeconds = 15;

    private static final int DEFAULT_HTTP_READ_TIMEOUT_SEC = 60;
    private static final int DEFAULT_HTTP_CONNECT_TIMEOUT_SEC = 5;

    private final Set<Integer> allowedHttpStatusSet;

    /**
     * The handler is attached to each method when it is created, so changing this field affects
     * only later requests.
     */
    HttpMethodRetryHandler httpMethodRetryHandler;

    public UnmarshallingHttpClient(Set<Integer> allowedHttpStatusSet) {
        // The defaults are a 60 s read timeout, a 5 s connect timeout and the default backoff
        // handler.
        this(allowedHttpStatusSet, DEFAULT_HTTP_READ_TIMEOUT_SEC, DEFAULT_HTTP_CONNECT_TIMEOUT_SEC,
                BackoffHttpMethodRetryHandler.createDefaultBackoffHttpMethodRetryHandler());
    }

    public UnmarshallingHttpClient(Set<Integer> allowedHttpStatusSet, int httpReadTimeOutSec, int httpConnectTimeOutSec,
                                   HttpMethodRetryHandler httpMethodRetryHandler) {
        this.scheduledFuture =
                executorService.scheduleAtFixedRate(new TerminateUnusedConnections(), cleanupThreadStartDelaySeconds,
                        cleanupThreadIntervalSeconds, TimeUnit.SECONDS);
        this.httpConnectionManager = new MultiThreadedHttpConnectionManager();
        // Timeouts are given in seconds and stored in milliseconds, e.g. 60 becomes 60000 and 5
        // becomes 5000.
        this.httpConnectionManager.getParams().setSoTimeout(httpReadTimeOutSec * 1000);
        this.httpConnectionManager.getParams().setConnectionTimeout(httpConnectTimeOutSec  * 1000);
        this.httpMethodRetryHandler = httpMethodRetryHandler;
        this.allowedHttpStatusSet = allowedHttpStatusSet;
    }

    /**
     * Unmarshal the reader data into an instance of {@code klass}.
     *
     * @param reader reader to unmarshall
     * @param klass  object Type
     * @param <T>    the object's type
     */
    protected abstract <T> T unmarshallReader(Reader reader, Class<T> klass);

    /**
     * Perform Http Head method given a request url and return the content of HTTP header with the given name.
     * @return the value of the response header. If the request was successful but the response header does not
     *         contain the specified header returns the string consisting of zero characters.
     */
    public String doHeadRequest(String baseUrl, String headerName) {
        HeadMethod head = createHeadMethod(baseUrl);
        // Each request gets a lightweight HttpClient, but all of them share one connection pool.
        HttpClient client = new HttpClient(this.httpConnectionManager);
        try {
            int httpStatus = client.executeMethod(head);

            //throw runtime exception if http status is not in the allowed list.
            validateHttpStatus(baseUrl, head, httpStatus);
            // Filter null header values with the return value of Objects.toString()
            Header header = head.getResponseHeader(headerName);
            return Objects.toString(header == null ? null : header.getValue(), "").trim();
        } catch (IOException e) {
            //Runtime exception if could not execute the method
            throw new RuntimeException("Unable to execute request: " + baseUrl, e);
        } finally {
            //release the connection.
            head.releaseConnection();
        }
    }

    /**
     * Performs Http get method given a baseUrl and a relative url, e.g. /ws/v1/service,
     * and return an instance of class represented by the klass by unmarshalling the HTTP response.
     */
    public <T> T doGetRequest(String baseUrl, String relativeUrl, Class<T> klass) {
        // The URL is built with formatUrl, so both kinds of slash placement work.
        String url = formatUrl(baseUrl, relativeUrl);
        return doGetRequest(url, klass);
    }

    /**
     * Performs Http get method on the given URL and returns an instance of class represented by {@code klass} by
     * unmarshalling the HTTP response.
     */
    public <T> T doGetRequest(String url, Class<T> klass) {
        GetMethod get = createGetMethod(url);
        HttpClient client = new HttpClient(this.httpConnectionManager);
        // reader stays null if the request fails before the body is read; closeQuietly accepts
        // null.
        Reader reader = null;

        try {
            int httpStatus = client.executeMethod(get);

            //throw runtime exception if http status is not in the allowed list.
            validateHttpStatus(url, get, httpStatus);
            reader = getResponseBodyAsReader(get);
            // Status validation runs before unmarshalling, so a disallowed status never reaches
            // the parser.
            return unmarshallReader(reader, klass);
        } catch (IOException e) {
            //Runtime exception if could not execute the method
            throw new RuntimeException("Unable to execute request: " + url, e);
        } finally {
            //release the stream.
            IOUtils.closeQuietly(reader);
            //release the connection.
            get.releaseConnection();
        }
    }

    protected Reader getResponseBodyAsReader(HttpMethodBase method) throws IOException {
        // Subclasses may override this to inspect or replace the body. The default decodes with
        // the response's declared charset.
        return new BufferedReader(new InputStreamReader(method.getResponseBodyAsStream(), method.getResponseCharSet()));
    }

    /**
     * The exception message includes the URL, the code and the status line, e.g. "Request '...'
     * failed with code '404': HTTP/1.1 404 Not Found".
     */
    private void validateHttpStatus(String url, HttpMethod method, int httpStatus) throws RuntimeException {
        if (!allowedHttpStatusSet.contains(httpStatus)) {
            String message = String.format("Request '%s' failed with code '%d': %s", url, httpStatus,
                    method.getStatusLine().toString());
            throw new RuntimeException(message);
        }
    }

    private GetMethod createGetMethod(String url) {
        GetMethod get = new GetMethod(url);
        configureHttpMethod(get);
        return get;
    }

    private HeadMethod createHeadMethod(String url) {
        HeadMethod head = new HeadMethod(url);
        configureHttpMethod(head);
        return head;
    }

    private void configureHttpMethod(HttpMethod method) {
        // Redirects are not followed, so a 3xx response comes back as-is and passes only if its
        // code is in allowedHttpStatusSet.
        method.setFollowRedirects(false);
        // This is the httpclient parameter name for a per-method retry handler.
        method.getParams().setParameter("http.method.retry-handler", this.httpMethodRetryHandler);
    }

    /**
     * If either baseUrl ends with '/' or relativeUrl starts with '/' does a simple concatenation, else it inserts a '/'
     * delimiter.
     */
    private static String formatUrl(String baseUrl, String relativeUrl) {
        // Examples: "a/" + "b" and "a" + "b" both give "a/b". "a/" + "/b" keeps both slashes and
        // gives "a//b".
        if (baseUrl.endsWith("/") || relativeUrl.startsWith("/")) {
            return baseUrl + relativeUrl;
        }
        return baseUrl + "/" + relativeUrl;
    }

    @Override
    public void close() {
        // Cleanup is cancelled and its thread stopped before the pool shuts down, so no cleanup
        // run touches a closed manager. The client cannot be used after close.
        this.scheduledFuture.cancel(true);
        this.executorService.shutdownNow();
        this.httpConnectionManager.shutdown();
    }

    private class TerminateUnusedConnections implements Runnable {
        @Override
        public void run() {
            try {
                // Every 15 s, pooled connections idle for more than 5 s are closed. Closed
                // connections are then removed from the pool.
                httpConnectionManager.closeIdleConnections(TimeUnit.SECONDS.toMillis(5));
                httpConnectionManager.deleteClosedConnections();
            } catch (Exception e) {
                LOG.warn("Problem freeing up connections", e);
                throw e;
            }
        }
    }
}
