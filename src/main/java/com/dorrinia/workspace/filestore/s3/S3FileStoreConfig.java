/*
 * Keeps one S3 client pointed at a service found under the "swift" name. Each getClient call takes
 * a fresh snapshot of the services and, under this object's lock, keeps the current client while
 * its service is still listed. Otherwise it builds a client for the first listed service, using
 * credentials from that service's custom properties, and creates any configured buckets that are
 * missing. The key strategy uses the "-" separator and is fixed at construction.
 */
package com.dorrinia.workspace.filestore.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.dorrinia.cloud.zoolib.Service;
import com.dorrinia.cloud.zoolib.ServiceLocator;
import com.dorrinia.cloud.zoolib.Zook;
import com.dorrinia.workspace.filestore.FileStoreStrategy;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class S3FileStoreConfig {

    private static final String ACCESS_KEY_PROPERTY = "s3.access";
    private static final String SECRET_KEY_PROPERTY = "s3.secret";
    /**
     * Used when a service reports no port or port 0.
     */
    private static final String DEFAULT_SWIFT_PORT = "8888";
    private final ServiceLocator locator;
    private final Set<String> buckets;
    private final FileStoreStrategy strategy;
    /**
     * These four fields and the client describe the active service; they are read and written only
     * inside getClient's synchronized block or in the methods it calls there.
     */
    private String currentId;
    private String currentUrl;
    private Properties currentCfg;
    private AmazonS3Client client;
    private Logger logger = LoggerFactory.getLogger("com.dorrinia.workspace");

    S3FileStoreConfig(Zook zook, Set<String> buckets) {
        locator = zook.newServiceLocator("swift");
        this.buckets = buckets;
        this.strategy = new S3FileStoreStrategy(S3FileStoreStrategy.SWIFT_SEPARATOR);
    }

    FileStoreStrategy getStrategy() {
        return strategy;
    }

    AmazonS3Client getClient() {
        List<Service> services = locator.getAllServicesSnapshot();
        // Checked before taking the lock; S3FileStore turns this AmazonClientException into an
        // IOException.
        if (services.isEmpty()) {
            throw new AmazonClientException("No filestore service available.");
        }
        synchronized (this) {
            Service service = Iterables.find(services, new Predicate<Service>() {
                @Override
                public boolean apply(Service t) {
                    return t.hasId(currentId);
                }
            }, null);
            // No listed service carries the current id, for example after that service leaves the
            // snapshot, so the first service in the snapshot takes over.
            if (service == null) {
                refreshClient(services.get(0));
            }
            return client;
        }
    }

    private void refreshClient(Service service) {
        currentUrl = formatEndPointURL(service);
        currentCfg = service.getCustomProperties();
        // Credentials come from the service's s3.access and s3.secret custom properties.
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(currentCfg.getProperty(ACCESS_KEY_PROPERTY),
            currentCfg.getProperty(SECRET_KEY_PROPERTY)));
        s3.setEndpoint(currentUrl);
        logger.info("S3 service changed to {}", currentUrl);
        client = s3;
        // Buckets are checked on each client switch, not on every request. The service counts as
        // current only once they are ready, so a failed check is tried again on the next call.
        prepareBuckets();
        currentId = service.getId();
    }

    private void prepareBuckets() {
        // Only configured buckets missing from the listing are created. A 409 Conflict is skipped,
        // while any other service error propagates out of refreshClient before currentId is
        // updated.
        for (String bucket : Sets.difference(buckets, getBucketNames())) {
            try {
                logger.info("Creating missing bucket: {}", bucket);
                client.createBucket(bucket);
            } catch (AmazonServiceException ex) {
                if (ex.getStatusCode() != 409) {
                    throw ex;
                }
            }
        }
    }

    private Set<String> getBucketNames() {
        List<Bucket> existingBuckets = client.listBuckets();
        ImmutableSet.Builder<String> names = ImmutableSet.builder();
        // A null listing counts as no buckets, so every configured bucket is then created.
        if (existingBuckets != null) {
            for (Bucket bucket : existingBuckets) {
                names.add(bucket.getName());
            }
        }
        return names.build();
    }
    
    private String formatEndPointURL(Service service) {
        String address = service.getAddress();
        Integer port = service.getPort();
        return String.format("http://%s:%s/", address, (port == null || port == 0) ? DEFAULT_SWIFT_PORT : port.toString());
    }

}
