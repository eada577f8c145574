/*
 * Runs a daemon thread that keeps checking whether a spot termination time has been announced and
 * passes each newly seen time to a callback. The time comes from the EC2 instance metadata
 * endpoint, or from a local file when that file existed at class load. createAndStartIfSPOT first
 * looks up the local instance group's market type in the database, then constructs the poller,
 * whose constructor starts the thread itself. Each loop pass fetches the time and notifies only if
 * it differs from the last value passed on, then sleeps. Errors are logged and polling continues;
 * only an interrupt during the sleep ends the thread. Static helpers convert between epoch
 * milliseconds and ISO-8601 UTC text.
 */
package aws157.instancecontroller.common;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.model.InstanceGroupConfigurationEntity;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.util.EmrStopWatch;
import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.HibernateConnector;

import com.amazonaws.util.EC2MetadataUtils;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpotTerminationNoticePoller extends Thread {
    private static Logger log = LoggerFactory.getLogger(SpotTerminationNoticePoller.class);
    
    // Same metadata address as util/Ec2Metadata, overridable the same way.
    public static final String SPOT_TERMINATION_NOTICE_URL =
            EC2MetadataUtils.getHostAddressForEC2MetadataService() + "/latest/meta-data/spot/termination-time";
    /**
     * Offset pattern XXX accepts both "Z" and "+00:00" style zones when parsing, and formatting in
     * UTC produces "Z".
     */
    public static final String ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
    public static final long DEFAULT_POLL_PERIOD_MS = 5000;
    
    long pollPeriodMs = DEFAULT_POLL_PERIOD_MS;
    CloseableHttpClient httpClientIn = null;
    Callback callback;
    EmrStopWatch stopWatch = new EmrStopWatch();
    /**
     * Latest poll result, or null when no notice was found; overwritten on every pass by the
     * poller thread.
     */
    Long spotTerminationTime;
    /**
     * Last value handed to the callback, kept so the same termination time triggers the callback
     * only once in a row.
     */
    Long spotTerminationTimeNotified;
    
    static final File LOCAL_OVERRIDE_FILE = new File("/home/hadoop/spot-termination-time");
    
    /**
     * When the local override file exists, the instance fakes out a spot-api termination notice
     * by reading the termination time from that file instead of the metadata service.
     */
    static boolean localOverride = LOCAL_OVERRIDE_FILE.exists();
    
    /**
     * Persists the announced termination time into LocalInstanceState through its Updater. The log
     * shows seconds remaining, e.g. a time 90,000 ms ahead logs 90.
     */
    public static class LocalInstanceStateCallback implements Callback {
        final HibernateConnector hibernateConnector;
        
        public LocalInstanceStateCallback(HibernateConnector hibernateConnector) {
            this.hibernateConnector = hibernateConnector;
        }
        
        public void onSpotTerminationNotice(long terminationTime) {
            log.info("Set SpotTerminationTime {} ({} seconds) in LocalInstanceState",
                    terminationTime, (terminationTime - System.currentTimeMillis()) / 1000);
            LocalInstanceState.Updater updater = new LocalInstanceState.Updater(hibernateConnector);
            updater.setSpotTerminationTime(terminationTime);
        }
    }
    
    public static interface Callback {
        public void onSpotTerminationNotice(long terminationTime);
    };
    
    /**
     * The new poller is not stored anywhere; it keeps running because its constructor already
     * started the thread. A spot check failure or the local override both allow it to start.
     */
    public static void createAndStartIfSPOT(HibernateConnector hibernateConnector) {
        if (!(isSpotInstance(hibernateConnector) || localOverride)) {
            log.info("Skip SpotTerminationNoticePoller on non-SPOT instance");
            return;
        }
        new SpotTerminationNoticePoller(new LocalInstanceStateCallback(hibernateConnector));
    }
    
    public SpotTerminationNoticePoller(Callback callback) {
        this(initializeHttpClient(), callback, DEFAULT_POLL_PERIOD_MS);
    }
    
    @VisibleForTesting
    SpotTerminationNoticePoller(CloseableHttpClient httpClient, Callback callback, long pollPeriodMs) {
        log.info("Construct SpotTerminationNoticePoller");
        this.httpClientIn = httpClient;
        this.callback = callback;
        // Clamps the period to at least one second, so a requested 200 ms becomes 1000 ms.
        this.pollPeriodMs = Math.max(1000, pollPeriodMs);
        // Daemon status means this endless loop does not keep the JVM alive. Fields are assigned
        // before start(), so the new thread sees them.
        setDaemon(true);
        start();
    }
    
    public Long getTerminationTime() {
        return spotTerminationTime;
    }
    
    @Override
    public void run() {
        while (true) {
            try {
                if (localOverride) {
                    spotTerminationTime = readLocalOverride();
                } else {
                    // Through the public constructor a client is always injected and reused; with
                    // a null client each poll builds and closes its own.
                    spotTerminationTime = (httpClientIn == null)
                            ? pollTerminationNotice()
                            : pollTerminationNoticeInner(httpClientIn);
                }
                
                // Long.equals compares values, and the first non-null time always differs from the
                // initial null.
                if (spotTerminationTime != null && callback != null
                        && !spotTerminationTime.equals(spotTerminationTimeNotified)) {
                    callback.onSpotTerminationNotice(spotTerminationTime);
                    spotTerminationTimeNotified = spotTerminationTime;
                }
                
                // 24 * 25 is 600, so this logs during the first five seconds of each 600-second
                // window, e.g. at 1203 s, since 1203 % 600 = 3. With the default 5 s period that
                // is roughly once every ten minutes.
                if (stopWatch.elapsedSeconds() % (24 * 25) < 5) {
                    log.info("SpotTerminationNoticePoller age {} sec", stopWatch.elapsedSeconds());
                }
            } catch (Exception e) {
                log.warn("SpotTerminationNoticePoller exception {}", e.getMessage());
            }
            
            try {
                Thread.sleep(pollPeriodMs);
            } catch (InterruptedException e) {
                log.info("Leave SpotTerminationNoticePoller thread");
                return;
            }
        }
    }
    
    /**
     * A missing file yields 0; an empty file means two minutes after it was last touched, e.g.
     * modified at T gives T + 120000. Otherwise the trimmed content must be epoch milliseconds; a
     * parse failure propagates to run's catch.
     */
    private long readLocalOverride() {
        if (!LOCAL_OVERRIDE_FILE.exists()) {
            return 0;
        } else if (LOCAL_OVERRIDE_FILE.length() == 0) {
            return LOCAL_OVERRIDE_FILE.lastModified() + 120000L;
        } else {
            String content = FileUtils.readFile(LOCAL_OVERRIDE_FILE);
            return Long.parseLong(content.trim());
        }
    }
    
    /**
     * Matches the local instance group id against every configured group and treats the market
     * type "spot", in any letter case, as spot. An empty id or no matching group yields false. The
     * initialization warning is only logged, and the lookup proceeds anyway.
     */
    public static boolean isSpotInstance(HibernateConnector hibernateConnector) {
        if (!InstanceConfigurator.instanceInitialized) {
            log.warn("Unexpected --- local instance has not been initialized");
        }
        
        List<InstanceControllerProtos.InstanceGroupConfiguration> igroups = InstanceGroupConfigurationEntity
                .fetchAll(hibernateConnector);
        LocalInstanceState localInstance = LocalInstanceState.fetch(hibernateConnector);
        String localInstanceGroupId = localInstance.getCir().getInstanceGroupId();
        
        if (localInstanceGroupId.isEmpty()) {
            log.info("Unexpected empty InstanceGroupId inside LocalInstanceState");
            return false;
        }
        
        for (InstanceControllerProtos.InstanceGroupConfiguration igroup : igroups) {
            if (!igroup.getInstanceGroupId().equals(localInstanceGroupId)) {
                continue;
            }
            
            return igroup.getMarketType().toLowerCase().equals("spot") ? true : false;
        }
        
        log.info("Unable to detect whether local instance is SPOT instance");
        return false;
    }
    
    /**
     * create an apache client
     */
    static CloseableHttpClient initializeHttpClient() {
        // Only the connect and connection-request timeouts are set to 10 seconds; the read
        // (socket) timeout is left unset.
        int timeout = 10000;
        RequestConfig.Builder requestBuilder = RequestConfig.custom();
        requestBuilder = requestBuilder.setConnectTimeout(timeout);
        requestBuilder = requestBuilder.setConnectionRequestTimeout(timeout);
        
        CloseableHttpClient httpClient = HttpClientBuilder.create()
                .setDefaultRequestConfig(requestBuilder.build()).build();
        return httpClient;
    }
    
    /**
     * poll the spot-termination URL
     * 
     * Instantiates an HTTP client and submits a request to the spot termination URL. Then pass
     * response data to getTimeFromFormattedTime().
     * 
     * @return the time in milliseconds at which this spot instance is reclaimed,
     *          or null if no spot instance termination notice has been issued.
     */
    public static Long pollTerminationNotice() throws ClientProtocolException, IOException,
            ParseException {
        Long output = null;
        // Try-with-resources closes this per-call client even when the request throws.
        try (CloseableHttpClient httpClient = initializeHttpClient();) {
            output = pollTerminationNoticeInner(httpClient);
        }
        return output;
    }
    
    @VisibleForTesting
    static Long pollTerminationNoticeInner(CloseableHttpClient httpClient)
            throws ClientProtocolException, IOException, ParseException {
        Long output = null;
        HttpGet request = new HttpGet(SPOT_TERMINATION_NOTICE_URL);
        try (CloseableHttpResponse response = httpClient.execute(request);) {
            int status = response.getStatusLine().getStatusCode();
            
            // 200 carries the termination time in the body; 404 means no notice yet. Both 404 and
            // any other status return null, and other statuses are logged.
            switch (status) {
            case 200:
                String content = EntityUtils.toString(response.getEntity());
                if (content != null) {
                    log.info("read SPOT termination-time {}", content);
                    // For example, a body of "2015-01-05T18:02:00Z" parses to that instant in
                    // epoch milliseconds.
                    output = getTimeFromFormattedTime(content.trim());
                }
                break;
            case 404:
                break;
            default:
                log.info("error status code {}", status);
                break;
            }
        }
        
        return output;
    }
    
    public static String getFormattedTime(long timeMillis) {
        // A fresh formatter per call means no SimpleDateFormat instance, which is not thread-safe,
        // is shared between threads.
        SimpleDateFormat formatter = new SimpleDateFormat(ISO_8601_FORMAT);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(timeMillis));
    }
    
    public static long getTimeFromFormattedTime(String formatedTime) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat(ISO_8601_FORMAT);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // parse reads from the start of the string and ignores trailing text; an unparseable
        // prefix throws ParseException.
        Date date = formatter.parse(formatedTime);
        return date.getTime();
    }
    
}
