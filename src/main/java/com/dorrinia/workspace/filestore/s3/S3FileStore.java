/*
 * Stores and fetches file items in S3-compatible buckets. Each call maps the params to a bucket by
 * item type and to an object key through the config's strategy, then uses the config's current
 * client. Every SDK error becomes an IOException, except that a 404 means absent: get and getInfo
 * return an empty FileStoreItem and the delete methods return false. Successful gets, puts and
 * info lookups are reported to the stats collector.
 */
package com.dorrinia.workspace.filestore.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Closeables;
import com.google.common.io.InputSupplier;
import com.dorrinia.cloud.zoolib.Zook;
import com.dorrinia.workspace.filestore.FileStore;
import com.dorrinia.workspace.filestore.FileStoreCachedItem;
import com.dorrinia.workspace.filestore.FileStoreInfo;
import com.dorrinia.workspace.filestore.FileStoreItem;
import com.dorrinia.workspace.filestore.FileStoreTmpItem;
import com.dorrinia.workspace.filestore.params.DeleteParams;
import com.dorrinia.workspace.filestore.params.FileItemParams;
import com.dorrinia.workspace.filestore.stats.StatsCollector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class S3FileStore implements FileStore {

    /**
     * One bucket per group of item types; the constructor hands all five to the config, which
     * creates any that are missing.
     */
    private static final String FILES_BUCKET = "u2-files";
    private static final String PREVIEWS_BUCKET = "u2-previews";
    private static final String TIKA_BUCKET = "u2-index";
    private static final String USER_PICTURES_BUCKET = "u2-pictures";
    private static final String USER_PICTURES_CACHE_BUCKET = "u2-pictures-cache";
        
    private final S3FileStoreConfig serviceConfig;
    private final File tmpDir;
    private final StatsCollector statsCollector;

    /**
     * Hands out the content stream of an object that is already fetched; each call asks the same
     * S3Object, so no new download is made.
     */
    private static class S3InputSupplier implements InputSupplier<InputStream> {

        private final S3Object s3obj;

        S3InputSupplier(S3Object s3obj) {
            this.s3obj = s3obj;
        }
        
        @Override
        public InputStream getInput() throws IOException {
            return s3obj.getObjectContent();
        }

    }
    
    public S3FileStore(Zook zook, File tmpDir, StatsCollector statsCollector) {
        serviceConfig = new S3FileStoreConfig(zook, ImmutableSet.of(FILES_BUCKET, PREVIEWS_BUCKET, TIKA_BUCKET,
                USER_PICTURES_BUCKET, USER_PICTURES_CACHE_BUCKET));
        this.tmpDir = tmpDir;
        // Fails at construction when the directory neither exists nor can be created, rather than
        // on the first tmp or cached item.
        if (!tmpDir.exists() && !tmpDir.mkdirs()) {
            throw new IllegalStateException("Unable to create temporary directory: " + tmpDir.getAbsolutePath());
        }
        this.statsCollector = statsCollector;
    }
    
    @Override
    public FileStoreItem get(String tenantId, FileItemParams params) throws IOException {
        return get(tenantId, params, false);
    }
    
    @Override
    public FileStoreItem get(String tenantId, FileItemParams params, boolean cached) throws IOException {
        try {
            // A single request returns both the metadata and an open content stream, which the
            // returned item wraps.
            S3Object s3obj = serviceConfig.getClient().getObject(getBucketByType(params), serviceConfig.getStrategy().getObjectKey(tenantId, params));
            ObjectMetadata metadata = s3obj.getObjectMetadata();
            FileStoreItem item;
            // With cached=true the stream goes into a FileStoreCachedItem together with tenant,
            // params and tmpDir; otherwise it goes into an S3FileStoreItem whose content may be
            // taken once.
            if (cached) {
                item = new FileStoreCachedItem(s3obj.toString(), metadata.getContentLength(), metadata.getContentType(), metadata.getETag(), new S3InputSupplier(s3obj), tenantId, params, tmpDir);
            } else {
                item = new S3FileStoreItem(s3obj.toString(), metadata.getContentLength(), metadata.getContentType(), metadata.getETag(), new S3InputSupplier(s3obj));
            }
            // Recorded only after the item is built, so 404s and failures are not counted.
            statsCollector.recordGet(params, item.getContentLength());
            return item;
        } catch (AmazonServiceException ex) {
            if (ex.getStatusCode() == 404) {
                return new FileStoreItem();
            } else {
                throw new IOException(ex);
            }
        } catch (AmazonClientException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public void put(String tenantId, FileItemParams params, InputStream stream) throws IOException {
        try {
            // Multipart params such as PdfFilePreviewParams name a page pattern rather than one
            // object; this IllegalArgumentException is not caught below and passes to the caller.
            if (params.isMultipart()) {
                throw new IllegalArgumentException("Multipart params are not supported here.");
            }
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType(params.getContentType());
            // The SDK receives an explicit length, so callers must call withLength first;
            // withLength(1024L) sets a content length of 1024.
            if (params.getLength() == null) {
                throw new IllegalArgumentException("No file size specified for file " + params.getItemId());
            }
            metadata.setContentLength(params.getLength());
            serviceConfig.getClient().putObject(getBucketByType(params), serviceConfig.getStrategy().getObjectKey(tenantId, params), stream, metadata);
            statsCollector.recordPut(params, params.getLength());
        } catch (AmazonServiceException ex) {
            throw new IOException(ex);
        } catch (AmazonClientException ex) {
            throw new IOException(ex);
        } finally {
            // Runs on success, on SDK errors and on the argument checks above, so the stream is
            // closed on every path.
            Closeables.closeQuietly(stream);
        }
    }

    @Override
    public FileStoreTmpItem put(String tenantId, FileItemParams params) throws IOException {
        // Only builds a FileStoreTmpItem bound to this store, tenant, params and tmpDir; no
        // request is sent here.
        return new FileStoreTmpItem(this, tenantId, params, tmpDir);
    }

    @Override
    public boolean delete(String tenantId, FileItemParams params) throws IOException {
        try {
            serviceConfig.getClient().deleteObject(getBucketByType(params), serviceConfig.getStrategy().getObjectKey(tenantId, params));
            return true;
        } catch (AmazonServiceException ex) {
            if (ex.getStatusCode() == 404) {
                return false;
            } else {
                throw new IOException(ex);
            }
        } catch (AmazonClientException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public boolean deleteAll(String tenantId, DeleteParams params) throws IOException {
        try {
            AmazonS3Client client = serviceConfig.getClient();
            String bucket = getBucketByType(params);
            // Lists by the DeleteParams prefix, e.g. t1-42-, then deletes each key in the returned
            // listing one at a time, page after page.
            ObjectListing listObjects = client.listObjects(bucket, serviceConfig.getStrategy().getObjectKey(tenantId, params));
            while (true) {
                for (S3ObjectSummary obj : listObjects.getObjectSummaries()) {
                    client.deleteObject(bucket, obj.getKey());
                }
                // A truncated listing means more keys remain; the next batch continues after the
                // last key of the previous listing.
                if (!listObjects.isTruncated()) {
                    break;
                }
                listObjects = client.listNextBatchOfObjects(listObjects);
            }
            // True even when the prefix matched no keys at all.
            return true;
        } catch (AmazonServiceException ex) {
            // A 404 gives false, but keys already deleted in earlier batches stay deleted.
            if (ex.getStatusCode() == 404) {
                return false;
            } else {
                throw new IOException(ex);
            }
        } catch (AmazonClientException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public FileStoreItem getInfo(String tenantId, FileItemParams params) throws IOException {
        try {
            String objKey = serviceConfig.getStrategy().getObjectKey(tenantId, params);
            ObjectMetadata metadata = serviceConfig.getClient().getObjectMetadata(getBucketByType(params), objKey);
            // Counted only after the metadata request succeeds.
            statsCollector.recordGetInfo(params);
            return new FileStoreItem(objKey, metadata.getContentLength(), metadata.getContentType(), metadata.getETag());
        } catch (AmazonServiceException ex) {
            if (ex.getStatusCode() == 404) {
                return new FileStoreItem();
            } else {
                throw new IOException(ex);
            }
        } catch (AmazonClientException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public String getPath(String tenantId, FileItemParams params) {
        // Computes the key without any request; for example, tenant t1 and FileParams of item 42
        // give "t1-42".
        return serviceConfig.getStrategy().getObjectKey(tenantId, params);
    }
    
    @Override
    public FileStoreInfo getFileStoreInfo() {
        // Passes Long.MAX_VALUE for both numeric values instead of measuring the buckets.
        return new FileStoreInfo("S3 storage", Long.MAX_VALUE, Long.MAX_VALUE);
    }
    
    private static String getBucketByType(FileItemParams params) {
        // PERSISTENT_PREVIEW and PREVIEW share one bucket, and their keys share one shape of
        // tenant, item id and name.
        switch (params.getType()) {
            case FILE:
                return FILES_BUCKET;
            case PERSISTENT_PREVIEW:
            case PREVIEW:
                return PREVIEWS_BUCKET;
            case TIKA:
                return TIKA_BUCKET;
            case USER_PICTURE:
                return USER_PICTURES_BUCKET;
            case USER_PICTURE_CACHED:
                return USER_PICTURES_CACHE_BUCKET;
            // An ItemType with no case here throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException();
        }
    }
    
}
