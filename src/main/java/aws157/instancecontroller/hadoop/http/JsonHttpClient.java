/*
 * Unmarshalls HTTP response bodies into objects with Gson. Status checks, timeouts and retries are
 * handled by the parent. Only the set of accepted status codes varies between constructors, and
 * the no-argument form accepts only 200.
 */
package aws157.instancecontroller.hadoop.http;

import com.google.gson.Gson;

import java.io.Reader;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpStatus;

/**
 * Http get url and unmarshall response into Json object.
 */
public class JsonHttpClient extends UnmarshallingHttpClient {
    private final Gson gson;

    public JsonHttpClient() {
        super(Collections.singleton(HttpStatus.SC_OK));
        this.gson = new Gson();
    }

    public JsonHttpClient(Set<Integer> allowedHttpStatusSet) {
        super(allowedHttpStatusSet);
        this.gson = new Gson();
    }

    public JsonHttpClient(Set<Integer> allowedHttpStatusSet, int httpReadTimeOutSec, int httpConnectTimeOutSec,
                          HttpMethodRetryHandler httpMethodRetryHandler) {
        super(allowedHttpStatusSet, httpReadTimeOutSec, httpConnectTimeOutSec, httpMethodRetryHandler);
        this.gson = new Gson();
    }

    @Override
    protected <T> T unmarshallReader(Reader reader, Class<T> klass) {
        // Each client reuses its single Gson instance. JSON fields missing from the body leave the
        // target's fields at their Java defaults.
        return gson.fromJson(reader, klass);
    }
}
