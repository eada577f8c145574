/*
 * Reads EC2 instance metadata and user data over HTTP from the metadata service. Each path's
 * response is cached for the lifetime of the object. Public getters map onto metadata paths and go
 * through the synchronized get, which consults the cache and fetches only on a miss. Transport
 * errors and non-2xx statuses surface as RuntimeExceptions, and nothing is cached for them. Extra
 * instance data is fetched separately from presigned URLs listed in user data, starting at a
 * random URL.
 */
package aws157.instancecontroller.util;

import aws157.instancecontroller.client.UserData;
import aws157.instancecontroller.util.userdata.UserDataProvider;

import com.amazonaws.util.EC2MetadataUtils;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ec2Metadata {
    static Logger log = LoggerFactory.getLogger(Ec2Metadata.class);

  
    private final HttpClient httpClient;
    /**
     * Seeded with the current time; used only to pick which presigned URL is tried first.
     */
    private final Random random = new Random(System.currentTimeMillis());
    
    @GuardedBy("get")
    private final Map<String, String> cache = Maps.newHashMap();
    
    
    // The SDK's metadata address: 169.254.169.254 unless the system property
    // com.amazonaws.sdk.ec2MetadataServiceEndpointOverride or AWS_EC2_METADATA_SERVICE_ENDPOINT names another.
    private static final String urlPrefix = EC2MetadataUtils.getHostAddressForEC2MetadataService() + "/latest/";
     
    public Ec2Metadata() {
        this(new HttpClient());
    }

    public Ec2Metadata(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * The whole object is locked, so at most one metadata fetch runs at a time and concurrent
     * callers for the same path fetch it once.
     */
    private synchronized String get(String ec2Suffix) {
        String result = cache.get(ec2Suffix);
        if (result == null) {
            result =  getFromEc2(ec2Suffix);
            // A null body is stored as null, which the next lookup treats as a miss, so that path
            // is fetched again.
            cache.put(ec2Suffix, result);
        }
        return result;
    }

    private String getFromEc2(String suffix) {
        return getFromHttp(urlPrefix + suffix);
    }

    private String getFromHttp(String completeUrl) {
        GetMethod getMethod = new GetMethod(completeUrl);
        try {
            int status = httpClient.executeMethod(getMethod);
            // Redirects (3xx) as well as error codes are rejected here.
            if (status < 200 || status > 299) {
                throw new RuntimeException("Non-2xx status code received when retrieving EC2 metadata at URL: " + completeUrl);
            }
            return getMethod.getResponseBodyAsString();
        } catch (Exception e) {
            // Also catches the non-2xx exception thrown just above, so callers always get this
            // message with the underlying failure as cause.
            throw new RuntimeException("Exception when retrieving EC2 metadata at URL: " + completeUrl, e);
        }
        finally {
            // Releases the pooled connection on success and on failure alike, so HttpClient
            // connections are not leaked.
            getMethod.releaseConnection();
        }
    }

    private String getMetadata(String key) {
        return get("meta-data/" + key);
    }

    public String getInstanceId() {
        return getMetadata("instance-id");
    }

    public String getPrivateIp() {
        return getMetadata("local-ipv4");
    }

    public UserData getUserData() {
        return getUserData(get("user-data"));
    }

    public static UserData getUserData(String json) {
        return UserData.deserialize(json);
    }


    /**
     * @return the private DNS name of this instance
     */
    public String getPrivateDnsName() {
        return getMetadata("local-hostname");
    }

    public String getAvailabilityZone() {
        return getMetadata("placement/availability-zone");
    }
    
    /**
     * Get the current EC2 Realm (Region) name.
     * Example: extract the "us-east-1" from "us-east-1c". 
     * @return EC2 Realm name.
     */
    public String getRealm() {
    	String realm = getAvailabilityZone();
    	// Example: for "us-east-1c" the last dash is at index 7, index 8 holds the digit '1', and
    	// substring(0, 9) yields "us-east-1". If the character after the last dash is not a digit,
    	// the zone is returned unchanged.
    	int i = realm.lastIndexOf("-");
    	if ((i>0) && (realm.charAt(i+1)>='0') && (realm.charAt(i+1)<='9')) { 
    		realm = realm.substring(0, i+2);
    	}
    	return realm;
    }
    
    public String getInstanceArchitecture(){
    	return ProcessRunner.execSimpleCmd("uname -m");	
    }

	public boolean hasInstanceProfile() {
		String iamInfo;
		try {
			// Any failure, such as a 404 when no role is attached, is read as having no instance
			// profile.
			iamInfo = getMetadata("iam/info");
		} catch (RuntimeException e) {
			return false;
		}
        if (iamInfo == null) {
            return false;
        } 
        else {
            return true;
        }
	}

	public String getExtraInstanceData() {
		UserData userData = UserDataProvider.getUserData();
		List<String> urls = userData.extraInstanceDataPresignedUrls;
		if (urls==null || urls.size()==0) {
			throw new RuntimeException("Missing ExtraInstanceData presigned urls in userdata");
		}
		String extraInstanceData = null;
		int attempts = 0;
		// Each URL is tried at most once, starting from a random index and wrapping with the
		// modulo; the first non-null body wins.
		int i = random.nextInt(urls.size());
		while (attempts<urls.size()) {
			final String url = urls.get(i);
			try {
				extraInstanceData = getFromHttp(url);
				if (extraInstanceData != null) {
					break;
				}
			} 
			catch (Throwable t) {
				// Failures are only logged so the next URL is tried; if every URL fails, the
				// method returns null.
				log.error("Failed to fetch extraInstanceData from {}: {}", url, t.getMessage());
			}
			finally {
				attempts++;
				i = (i + 1) % urls.size();
			}
		}
		return extraInstanceData;
	}


}
