/*
 * Moves files between the local disk and S3 and resolves Hadoop-style URLs to local files. Calls
 * carrying a SignedPolicy with a session token use clients cached per policy in S3ClientPool.
 * Calls for the customer account use a lazily built client backed by EmrCredentialsProvider.
 * System-log calls look up the SYSTEM_LOG policy from S3Policies, prepend its key prefix unless
 * the key already starts with it, and use the pooled client. Every download goes through
 * copyS3ObjectToFile, which retries failed streams and compares the ETag with the file's MD5.
 * Uploads larger than 5 GiB switch from putObject to a multipart TransferManager.
 */
package aws157.instancecontroller.util;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.InstanceControllerProtos.SignedPolicy;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.model.S3Policies;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerConfiguration;
import com.amazonaws.services.s3.transfer.Upload;
import com.amazonaws.services.s3.transfer.internal.TransferManagerUtils;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3Wrapper {

    public static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain";
    public static final String CONTENT_TYPE_BINARY = "application/octet-stream";
    public static final String CONTENT_TYPE_TEXT_HTML = "text/html";
    public static final String CONTENT_ENCODING_GZIP = "gzip";
    public static final String CONTENT_TYPE_HEADER = "Content-Type";

    private static final Logger log = LoggerFactory.getLogger(S3Wrapper.class);
    /**
     * Minimum part size for multipart uploads: 128 MiB.
     */
    private static final long MULTIPART_UPLOAD_SIZE = 128L * 1024 * 1024;
    /**
     * 5120 MiB, that is 5 GiB; only files strictly larger than this are uploaded in parts.
     */
    private static final long MULTIPART_UPLOAD_THRESHOLD = 5120L * 1024 * 1024;

    static {
      // Runs once when the class loads, before any client in this class is built, so every client
      // created here sees the SDK's V4 signing switch.
      System.setProperty("com.amazonaws.services.s3.enableV4", "true");
    }

    /**
     * Caches one client per SignedPolicy, so repeated calls with an equal policy reuse the same
     * credentials and connection pool; the concurrent map allows lookups without a lock.
     */
    static class S3ClientPool {
        ConcurrentHashMap<InstanceControllerProtos.SignedPolicy, AmazonS3Client> clients = new ConcurrentHashMap<>();
        String endpoint; // s3 endpoint, null for the default one
        public S3ClientPool(String endpoint) {
            this.endpoint = endpoint;
        }

        private AmazonS3Client get(InstanceControllerProtos.SignedPolicy policy) {
            AmazonS3Client s3client = clients.get(policy);
            if (s3client != null)
                return s3client;

            // Expired entries are swept only on a cache miss, so a stale client stays cached until
            // some other policy misses; each removed client is shut down after it leaves the map.
            long now = new DateTime().getMillis();
            // remove expired client
            Iterator<Entry<InstanceControllerProtos.SignedPolicy, AmazonS3Client>> iterator = clients.entrySet()
                    .iterator();
            while(iterator.hasNext()) {
                Entry<InstanceControllerProtos.SignedPolicy, AmazonS3Client> nextEntry = iterator.next();
                SignedPolicy p = nextEntry.getKey();
                // A policy counts as expired once its effective end instant, in epoch
                // milliseconds, is before the current time.
                if (p.getEffectiveEndInstant() < now) {
                    log.info("Remove AmazonS3Client for expired access key id " + p.getAccessKeyId());
                    iterator.remove();
                    nextEntry.getValue().shutdown();
                }
            }

            log.info("Create AmazonS3Client for " + S3Policies.getTraceStr(policy));
            ClientConfiguration configuration = S3ClientConfiguration.createConfiguration();
            // Session credentials come straight from the policy, and the configuration is rebuilt
            // from s3Client.properties for each new client.
            s3client = new AmazonS3Client(new BasicSessionCredentials(policy.getAccessKeyId(),
              policy.getSecretAccessKey(), policy.getSessionToken()), configuration);
            // Any non-null endpoint is applied; a null endpoint leaves the SDK's default.
            if (endpoint != null) {
                log.info("setEndpoint {}", endpoint);
                s3client.setEndpoint(endpoint);
            }

            // If another thread stored a client for the same policy after the lookup above, that
            // stored client wins, so all callers end up sharing one client per policy.
            AmazonS3Client olds3Client = clients.putIfAbsent(policy, s3client);
            if (olds3Client != null) {
                log.info("Reusing previously created AmazonS3Client instead of the newly created one for "
                  + S3Policies.getTraceStr(policy));
                return olds3Client;
            }

            return s3client;
        }
    }

    private final S3ClientPool s3pool;

    /** s3 client for the customer account, created lazily from the instance credentials when not given. */
    private AmazonS3 s3;
    /** Same as s3, but talking plain HTTP; used to retry requests that were redirected. */
    private AmazonS3Client httpS3;

    private final Ec2Metadata ec2MetaData;
    private final Context context;
    private final String s3EndPoint;
    private final String serverSideEncryptionCipher;

    /** Do not allow direct instantiation - use factory methods */
    private S3Wrapper(Context context, AmazonS3 s3, String serverSideEncryptionCipher) {
        this.context = context;
        this.ec2MetaData = context.getEc2Metadata();
        this.serverSideEncryptionCipher = serverSideEncryptionCipher;
        this.s3 = s3;
        // The same endpoint feeds both the pooled clients and the customer-account clients.
        this.s3EndPoint = context.getExtraInstanceData().getS3Endpoint();
        this.s3pool = new S3ClientPool(this.s3EndPoint);
    }

    public static S3Wrapper createInstance(Context context, boolean enableServerSideEncryption) {
        return createInstance(context, null, enableServerSideEncryption);
    }

    public static S3Wrapper createInstance(Context context, AmazonS3 s3,
                                           boolean enableServerSideEncryption) {
        // Passing true stamps AES256 server-side encryption on every upload made through putFile;
        // null means no encryption header is sent. putSysS3File does not use this setting.
        return new S3Wrapper(context, s3,
                enableServerSideEncryption ? ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION : null);
    }

    /**
     * Only s3 is checked, so a client handed to the factory is returned as is; synchronized with
     * the initializer so concurrent first calls build the clients once.
     */
    private synchronized AmazonS3 getS3ClientForCustomerAccount() {
        if (s3 == null) {
            initializeS3ClientsAndSecretKeyForCustomerAccount();
        }

        return s3;
    }

    /**
     * Only httpS3 is checked; when s3 came from the factory, httpS3 is still null here, so this
     * call builds both clients and replaces the supplied s3.
     */
    private synchronized AmazonS3 getS3ClientWithHttpHackForCustomerAccount() {
        if (httpS3 == null) {
            initializeS3ClientsAndSecretKeyForCustomerAccount();
        }

        return httpS3;
    }

    /**
     * Two separate configurations are built so that switching the second to plain HTTP leaves the
     * first on its configured protocol; both clients share one credentials provider.
     */
    private synchronized void initializeS3ClientsAndSecretKeyForCustomerAccount() {
        ClientConfiguration clientConfiguration = S3ClientConfiguration.createConfiguration();
        ClientConfiguration httpClientConfiguration = S3ClientConfiguration.createConfiguration();
        httpClientConfiguration.setProtocol(Protocol.HTTP);

        AWSCredentialsProvider emrCredentialsProvider = new EmrCredentialsProvider(context);
        s3 = new AmazonS3Client(emrCredentialsProvider, clientConfiguration);
        httpS3 = new AmazonS3Client(emrCredentialsProvider, httpClientConfiguration);

        // Unlike the pool, an empty endpoint string is treated the same as no endpoint.
        if (!Strings.isNullOrEmpty(s3EndPoint)) {
            s3.setEndpoint(s3EndPoint);
            httpS3.setEndpoint(s3EndPoint);
        }
    }

    public void uploadFile(File file, String key, SignedPolicy policy, String md5, boolean setGZipEncoding)
      throws InterruptedException {
      // A non-empty session token means the policy carries its own temporary credentials, so the
      // pooled client keyed by this policy is used.
      if ((policy.getSessionToken() != null) && !policy.getSessionToken().equals("")) {
          putFile(s3pool.get(policy), file, key, policy.getBucket(), md5, setGZipEncoding);
      }
      // policies with an encoded POST policy are not uploaded here
      else if ((policy.getEncodedPolicy() == null) || policy.getEncodedPolicy().equals("")) {
        putFile(getS3ClientForCustomerAccount(), file, key, policy.getBucket(), md5, setGZipEncoding);
      }
    }

    private void putFile(AmazonS3 s3Client, File file, String key, String bucket, String md5, boolean setGZipEncoding)
      throws InterruptedException {

        PutObjectRequest request = new PutObjectRequest(bucket, key, file);

        ObjectMetadata metaData = new ObjectMetadata();
        // The content type comes from the key suffix: "a.html.gz" gives text/html, "a.bin" gives
        // application/octet-stream, and anything else, such as "a.log", gives text/plain.
        if (key.endsWith(".html") || key.endsWith(".html.gz")) {
            metaData.setContentType(CONTENT_TYPE_TEXT_HTML);
        } else if (key.endsWith(".bin")) {
            metaData.setContentType(CONTENT_TYPE_BINARY);
        } else {
            metaData.setContentType(CONTENT_TYPE_TEXT_PLAIN);
        }
        metaData.setContentMD5(md5);
        // Binary keys never get gzip encoding, even when it is requested.
        if (setGZipEncoding && !key.endsWith(".bin")) {
            metaData.setContentEncoding(CONTENT_ENCODING_GZIP);
        }
        if (serverSideEncryptionCipher != null) {
            metaData.setServerSideEncryption(serverSideEncryptionCipher);
        }

        request.setMetadata(metaData);

        // The length is taken from the request's file; for example, a 6 GiB file exceeds the 5 GiB
        // threshold and goes to the TransferManager in parts of at least 128 MiB.
        long contentLength = TransferManagerUtils.getContentLength(request);
        if (contentLength > MULTIPART_UPLOAD_THRESHOLD) { // use multipart upload for files > 5GB
            TransferManager tx = createTransferManager(s3Client);
            try {
                Upload upload = tx.upload(request);
                upload.waitForCompletion();
            } finally {
                // Passing false keeps s3Client open after the transfer, because it is a pooled or
                // shared client that later calls still use.
                tx.shutdownNow(false);
            }
        } else {
            s3Client.putObject(request);
        }
    }

    /** Create a TransferManager instance with specified S3 client and custom multipart upload size */
    private TransferManager createTransferManager(AmazonS3 s3Client) {
        TransferManager tx = new TransferManager(s3Client);
        TransferManagerConfiguration config = tx.getConfiguration();
        config.setMinimumUploadPartSize(MULTIPART_UPLOAD_SIZE);
        return tx;
    }


    public ObjectMetadata getSysObjectMetadata(String key) {
        SignedPolicy policy = S3Policies.get(SignedPolicy.Type.SYSTEM_LOG);
        if (policy == null) {
            throw new RuntimeException(
              "No SYSTEM_LOG policy found to retrieve " + key);
        }

        // With prefix "logs/", the key "a.txt" becomes "logs/a.txt", while "logs/a.txt" is left
        // unchanged.
        if (!key.startsWith(policy.getKeyPrefix())) {
            key = policy.getKeyPrefix() + key;
        }

        AmazonS3 s3 = s3pool.get(policy);

        try {
            return s3.getObjectMetadata(policy.getBucket(), key);
        } catch (AmazonS3Exception e) {
            // A missing object is recognised by the "Not Found" text in the message and reported
            // as null; every other S3 error propagates.
            if (e.getMessage().contains("Not Found"))
                return null;
            throw e;
        }
    }

    public void getSysS3File(String key, File file)
      throws IOException
    {
        SignedPolicy policy = S3Policies.get(SignedPolicy.Type.SYSTEM_LOG);
        if (policy == null) {
            throw new RuntimeException(
                    "No SYSTEM_LOG policy found to get " + key);
        }

        AmazonS3 s3 = s3pool.get(policy);

        if (!key.startsWith(policy.getKeyPrefix())) {
            key = policy.getKeyPrefix() + key;
        }
        log.info("getSysS3File s3://{}/{}", policy.getBucket(), key);
        copyS3ObjectToFile(s3, policy.getBucket(), key, file);
    }

    public void putSysS3File(String key, File file)
            throws IOException {
        SignedPolicy policy = S3Policies.get(SignedPolicy.Type.SYSTEM_LOG);

        if (policy == null) {
            throw new RuntimeException(
                    "No SYSTEM_LOG policy found to put " + key);
        }

        // The MD5 is sent base64-encoded as Content-MD5, so S3 rejects the upload if the received
        // body does not match; no content type or encryption is set on this path.
        byte[] md5 = FileUtils.getMd5OfFile(file);
        String md5String = FileUtils.md5BytesToString(md5); // Base64 encoded md5 string
        AmazonS3 s3 = s3pool.get(policy);

        if (!key.startsWith(policy.getKeyPrefix())) {
            key = policy.getKeyPrefix() + key;
        }

        log.info("putSysS3File s3://{}/{}", policy.getBucket(), key);

        PutObjectRequest request = new PutObjectRequest(policy.getBucket(), key, file);

        ObjectMetadata metaData = new ObjectMetadata();
        metaData.setContentMD5(md5String);
        request.setMetadata(metaData);

        s3.putObject(request);
    }

    public void getFile(File file, String bucket, String key)
      throws IOException {
        try {
            // Uses the customer-account client, which builds both customer clients on first use.
            copyS3ObjectToFile(getS3ClientForCustomerAccount(), bucket, key, file);
        } catch (AmazonServiceException ase) {
            // HACK: Attempt to detect a redirect to something like BUCKET.s3-eu-west-1.amazonaws.com, and retry with
            // HTTP protocol
            if (ase.getStatusCode() == HttpURLConnection.HTTP_MOVED_PERM && bucket.contains(".") && httpS3 != null) {
                copyS3ObjectToFile(getS3ClientWithHttpHackForCustomerAccount(), bucket, key, file);
            } else {
                throw ase;
            }
        }
    }

    /** Copy util method that tries up to 10 times if io exception is caught */
    static void copyS3ObjectToFile(AmazonS3 s3, String bucket, String key, File file)
      throws IOException {
        // Up to 10 attempts: attempts 1 to 9 log a warning and retry, and the tenth IOException is
        // rethrown.
        int attempt = 0;
        S3Object s3Object;
        while (true) {
            // Each attempt requests the object again to get a fresh stream, and the
            // FileOutputStream truncates the file, so a retry starts from byte zero.
            s3Object = s3.getObject(bucket, key);
            try (InputStream is = s3Object.getObjectContent(); OutputStream os = new FileOutputStream(file)) {
              IOUtils.copyLarge(is, os);
              break;
            } catch (IOException e) {
                if (++attempt < 10)
                    log.warn("Exception caught while downloading s3://{}/{} to file {}. Attempt {} failed. Retrying...",
                             bucket, key, file.getAbsolutePath(), attempt, e);
                else
                    throw e;
            }
        }
        // The ETag is compared with the lowercase-hex MD5 of the written file; a mismatch is only
        // logged and the file is kept.
        if (s3Object != null) {
          String expectedETag = s3Object.getObjectMetadata().getETag();
          String fileETag = FileUtils.md5BytesToHex(FileUtils.getMd5OfFile(file));
          if (!fileETag.equals(expectedETag)) {
            log.warn("Couldn't match Etag of the file: {}, expected: {}, received: {}",file.getName(), expectedETag, fileETag);
          }
        }
    }

    public static File fetchHadoopFileToLocal(S3Wrapper s3Wrapper, String urlPath, File destDir, boolean makeFileExecutable, List<File> searchDirs)
            throws Exception {
        if (!urlPath.startsWith("file://") && urlPath.contains("://")) {
            if ((urlPath.startsWith("s3://") || urlPath.startsWith("s3n://"))) {
                return s3Wrapper.fetchS3HadoopFileToLocal(urlPath, destDir, makeFileExecutable);
            } else {
                throw new IOException(
                        "Unable to download '" + urlPath + "'. Only s3 + local files are supported");
            }
        } else {
            return getLocalHadoopFile(urlPath, searchDirs);
        }
    }

    public File fetchHadoopFileToLocal(String urlPath, File destDir, boolean makeFileExecutable, List<File> searchDirs)
            throws Exception {
        return fetchHadoopFileToLocal(this, urlPath, destDir, makeFileExecutable, searchDirs);
    }

    public static File getLocalHadoopFile(String urlPath, List<File> searchDirs) throws FileNotFoundException {
        // Returns null for URLs that are not local, which lets callers probe without catching an
        // exception.
        if (!urlPath.startsWith("file://") && urlPath.contains("://")) {
            // assume something other than a local file
            return null;
        }

        String path = org.apache.commons.lang.StringUtils.removeStart(urlPath, "file://");
        path = org.apache.commons.lang.StringUtils.removeStart(path, "file:");
        // An absolute path that does not exist is not searched for in searchDirs; it goes straight
        // to the FileNotFoundException below, as does a relative path when searchDirs is null.
        if (path.startsWith("/")) {
            // absolute path
            File res = new File(path);
            if (res.exists()) {
              return res;
            }
        }
        else if (searchDirs != null) {
            // relative path: use the first search directory that contains it
            for (File dir : searchDirs) {
                File res = new File(dir, path);
                if (res.exists()) {
                  return res;
                }
            }
        }

        throw new FileNotFoundException("File '" + urlPath + "' does not exist on local filesystem");
    }

    private File fetchS3HadoopFileToLocal(String urlPath, File destDir, boolean makeFileExecutable)
      throws Exception {
        if (!urlPath.startsWith("s3://") && !urlPath.startsWith("s3n://")) {
            // could not process
            return null;
        }

        S3Info s3Info = new S3Info(urlPath);
        File dest = new File(destDir, s3Info.fileName);

        try {
            // A file already at the destination is reused without downloading it again or checking
            // its content.
            if (dest.exists()) {
                log.info("Use existing file {} {} bytes", dest.toString(), dest.length());
            } else {
                getFile(dest, s3Info.bucketName, s3Info.path);
            }

            File dest2 = dest;
            if (makeFileExecutable) {
                // need to convert script to unix format if it's in Windows format
                if (Dos2Unix.isWindowsScript(dest2)) {
                    dest2 = Dos2Unix.convertWindowsScriptToUnix(dest);
                }
                dest2.setExecutable(true);
            }

            return dest2;
        } catch(FileNotFoundException fnfe) {
            throw fnfe;
        } catch (Exception e) {
            throw new RuntimeException("Error whilst fetching '" + urlPath + "'", e);
        }
    }

    public static class S3Info {
        public String bucketName;
        public String path = "";
        public String fileName = "";

        public S3Info(String url) {
            // split the url into bucket, key and file name
            String withoutProtocol = url.replaceFirst("^.*://", "");
            // A user-info part is dropped only when the '@' comes before the first '/', so an '@'
            // inside the key is kept.
            int firstAt = withoutProtocol.indexOf('@');
            int firstSlash = withoutProtocol.indexOf('/');
            if (firstAt >= 0 && (firstSlash == -1 || firstAt < firstSlash)) {
                withoutProtocol = withoutProtocol.substring(firstAt + 1);
            }

            int bucketKeyDividerPosition = withoutProtocol.indexOf("/");
            if (bucketKeyDividerPosition == -1) {
                throw new RuntimeException("Invalid S3 location '" + url +"'");
            }
            bucketName = withoutProtocol.substring(0, bucketKeyDividerPosition);
            path = withoutProtocol.substring(bucketKeyDividerPosition + 1);

            // With no '/' in the key, the whole key becomes the file name.
            int lastSlashIndex = path.lastIndexOf('/');
            if (lastSlashIndex != -1) {
                fileName = path.substring(lastSlashIndex + 1);
            } else {
                fileName = path;
            }
        }
    }

}
