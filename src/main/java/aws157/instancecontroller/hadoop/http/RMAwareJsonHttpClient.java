package aws157.instancecontroller.hadoop.http;

import aws157.instancecontroller.hadoop.yarn.resourcemanager.RetryWithNextRMException;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client which throws RetryWithNextRMException if the response contains
 * the "This is standby RM." message.
 */
public class RMAwareJsonHttpClient extends JsonHttpClient {
    private static Logger log = LoggerFactory.getLogger(RMAwareJsonHttpClient.class);

    /**
     * The response body is checked for this exact substring, and the check is case-sensitive.
     */
    private static final String RM_REDIRECT_MESSAGE = "This is standby RM.";

    /**
     * 307 must be allowed because redirects are never followed. A standby's redirect response is
     * returned as-is, and its body is checked below.
     */
    public RMAwareJsonHttpClient() {
        // when to get node info http client, accept both Status_OK and Status_REDIRECT.
        super(Sets.newHashSet(HttpStatus.SC_OK, HttpStatus.SC_TEMPORARY_REDIRECT));
    }

    public RMAwareJsonHttpClient(
            int httpReadTimeOutSec,
            int httpConnectTimeOutSec,
            HttpMethodRetryHandler httpMethodRetryHandler) {
        super(Sets.newHashSet(HttpStatus.SC_OK, HttpStatus.SC_TEMPORARY_REDIRECT),
                httpReadTimeOutSec, httpConnectTimeOutSec, httpMethodRetryHandler);
    }

    /**
     * Override to deal with the case where the current RM is a standby. Response body
     * includes the "This is standby RM." message.
     */
    @Override
    protected Reader getResponseBodyAsReader(HttpMethodBase get) throws IOException {
        // The whole body is read into memory so it can be searched. That consumes the reader, so a
        // new StringReader over the same text is returned instead.
        Reader reader = super.getResponseBodyAsReader(get);

        String output = IOUtils.toString(reader);

        // This check applies to every allowed status, 200 as well as 307.
        if (output.contains(RM_REDIRECT_MESSAGE)) {
            log.info("Response includes RM redirect message {}", output);
            throw new RetryWithNextRMException(output);
        } else {
            return new StringReader(output);
        }
    }
}
