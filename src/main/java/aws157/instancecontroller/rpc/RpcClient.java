/*
 * Sends RPC requests over HTTP to one configured host and port and decodes the JSON replies. put
 * and post build the request; call executes it, checks the status, parses the body with RpcHelper,
 * and then releases and closes the connection. The client keeps one SimpleHttpConnectionManager,
 * whose timeouts are set once in the constructor.
 */
package aws157.instancecontroller.rpc;

import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class RpcClient {

	public static class Configuration {
		/**
		 * Milliseconds to wait for the TCP connect (5000) and for each socket read (90000).
		 */
		int connectionTimeout = 5000;
		int soTimeout = 90000;
		String hostName = "localhost";
		int port = 8321;

		public String getHostName() {
			return hostName;
		}

		public void setHostName(String hostName) {
			this.hostName = hostName;
		}

		public Configuration withHostName(String hostName) {
			this.hostName = hostName;
			return this;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public int getConnectionTimeout() {
			return connectionTimeout;
		}

		public void setConnectionTimeout(int connectionTimeout) {
			this.connectionTimeout = connectionTimeout;
		}

		public int getSoTimeout() {
			return soTimeout;
		}

		public void setSoTimeout(int soTimeout) {
			this.soTimeout = soTimeout;
		}

		public Configuration withPort(int port) {
			this.port = port;
			return this;
		}
	}

	SimpleHttpConnectionManager connMgr = new SimpleHttpConnectionManager();
	HttpClient client;

	public RpcClient(Configuration configuration) {
		connMgr.getParams().setConnectionTimeout(
				configuration.getConnectionTimeout());
		connMgr.getParams().setSoTimeout(configuration.getSoTimeout());

		client = new HttpClient(connMgr);

		client.getHostConfiguration().setHost(configuration.getHostName(),
				configuration.getPort());
	}

	public <T> T put(String methodName, Class<T> responseType) {
		PutMethod putMethod = new PutMethod(methodName);
		return call(putMethod, responseType);
	}

	/**
	 * Sends the given JSON as the body with content type application/json in UTF-8. The encoding
	 * exception cannot occur for UTF-8, which every JVM supports, but it must still be caught.
	 */
	public <T> T put(String methodName, String json, Class<T> responseType) {
		try {
			PutMethod putMethod = new PutMethod(methodName);
			StringRequestEntity stringRequestEntity = new StringRequestEntity(
					json, "application/json", "UTF-8");
			putMethod.setRequestEntity(stringRequestEntity);
			return call(putMethod, responseType);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	public <T> T post(String methodName, NameValuePair[] nameValuePairs,
			Class<T> responseType) {
		PostMethod postMethod = new PostMethod(methodName);
		// Parameters are sent form-encoded in the request body.
		postMethod.addParameters(nameValuePairs);
		return call(postMethod, responseType);
	}

	private <T> T call(EntityEnclosingMethod httpMethod, Class<T> responseType) {
		try {
			client.executeMethod(httpMethod);
			// The status exception thrown here is caught below and wrapped again. Callers
			// therefore see "Unable to make call", with the status code and body carried in the
			// cause.
			if (httpMethod.getStatusCode() != 200) {
				throw new RuntimeException(
						"RPC did not return status code 200 code="
								+ httpMethod.getStatusCode() + " response="
								+ httpMethod.getResponseBodyAsString());
			}
			return RpcHelper.fromGson(httpMethod.getResponseBodyAsString(),
					responseType);
		} catch (Exception e) {
			throw new RuntimeException("Unable to make call", e);
		} finally {
			httpMethod.releaseConnection();
			// Closing idle connections with a zero timeout drops the connection just released, so
			// the next call opens a fresh socket.
			connMgr.closeIdleConnections(0);
		}
	}

	public static Configuration newDefaultConfiguration() {
		return new Configuration();
	}
}
