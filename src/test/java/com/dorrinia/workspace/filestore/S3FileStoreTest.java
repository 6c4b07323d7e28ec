/*
 * Runs the FileStoreJobs tests on an S3-backed store. settings() points the store at a service
 * registry file that list() rewrites, while a separate AmazonS3Client to the same local endpoint
 * inspects buckets and objects directly. The extra tests change the registry between calls to show
 * that the store follows it: only entries named swift are used, unreachable ones are passed over,
 * and a failed setup is tried again. They also show that buckets are created on first use, that
 * deleteAll removes more than 1000 objects, and that two cached copies of one item are kept apart.
 */
package com.dorrinia.workspace.filestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.dorrinia.workspace.filestore.params.DeleteParams;
import com.dorrinia.workspace.filestore.params.FileItemParams;
import com.dorrinia.workspace.filestore.params.FileParams;
import com.dorrinia.workspace.filestore.params.ImagePreviewParams;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Needs an S3 server on this machine: S3_PORT, S3_ACCESS and S3_SECRET (environment or system
 * properties s3.port, s3.access, s3.secret) name it; .ci/run starts S3Proxy so.
 */
public class S3FileStoreTest extends FileStoreJobs {

    static String setting(String name, String fallback) {
        // A system property wins, then the environment variable with the name upper-cased and dots
        // turned to underscores (s3.port gives S3_PORT), then the fallback.
        String env = System.getenv(name.toUpperCase().replace('.', '_'));
        return System.getProperty(name, env != null ? env : fallback);
    }

    static final String PORT = setting("s3.port", "9000");
    static final String ACCESS = setting("s3.access", "local-identity");
    static final String SECRET = setting("s3.secret", "local-credential");

    File registry;
    AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(ACCESS, SECRET));

    @Override
    protected String settings() throws IOException {
        // The endpoint is set here because settings() runs in startStore, before the injector is
        // built; the field initializer creates the client without one.
        client.setEndpoint("http://127.0.0.1:" + PORT);
        registry = tmp.newFile("registry");
        list("swift s1 127.0.0.1 " + PORT);
        return "FileStore.ServiceRegistry=" + registry.getPath();
    }

    void list(String... services) throws IOException {
        // The header names the columns; ACCESS and SECRET are appended to the end of every service
        // line given.
        StringBuilder text = new StringBuilder("# name id address port s3.access s3.secret\n");
        for (String service : services) {
            text.append(service).append(' ').append(ACCESS).append(' ').append(SECRET).append('\n');
        }
        Files.write(text, registry, Charsets.UTF_8);
    }

    @Override
    protected boolean storedAt(String path) {
        // Objects live in the bucket u2-files, keyed by the path getPath returned.
        return client.doesObjectExist("u2-files", path);
    }

    @Override
    protected void checkInfo(FileStoreInfo info) {
        assertEquals("S3 storage", info.getLocation());
        // S3 reports unlimited space as Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, info.getTotalSpace());
    }

    @Test
    public void missingBucketsAreCreatedOnFirstUse() throws IOException {
        // Every bucket on the server is emptied and deleted, so the store has to create its own
        // buckets again.
        for (Bucket bucket : client.listBuckets()) {
            for (S3ObjectSummary object : client.listObjects(bucket.getName()).getObjectSummaries()) {
                client.deleteObject(bucket.getName(), object.getKey());
            }
            client.deleteBucket(bucket.getName());
        }
        // a first setup that fails is tried again on the next call
        list("swift s1 127.0.0.1 " + PORT + " " + ACCESS + " wrong-secret");
        // With the wrong secret the first use fails; once the registry is fixed, the next get must
        // succeed, so the failed setup is not kept.
        failsToGet();
        list("swift s1 127.0.0.1 " + PORT);
        assertFalse(store.get(null, new FileParams(112)).exists());
        Set<String> names = new HashSet<String>();
        for (Bucket bucket : client.listBuckets()) {
            names.add(bucket.getName());
        }
        // First use creates five buckets, u2-pictures-cache among them.
        assertEquals(5, names.size());
        assertTrue(names.contains("u2-pictures-cache"));
    }

    @Test
    public void storeMovesWhenItsServiceLeaves() throws IOException {
        // Binding port 0 gets a free port, and closing the socket leaves an address where nothing
        // listens.
        ServerSocket socket = new ServerSocket(0);
        String closed = "127.0.0.1 " + socket.getLocalPort();
        socket.close();
        put(new FileParams(113), png(2));
        // The unreachable s2 comes first, yet the item is still found through s1.
        list("swift s2 " + closed, "swift s1 127.0.0.1 " + PORT);
        assertTrue(store.getInfo(null, new FileParams(113)).exists());
        // The only reachable entry is not named swift, so the get fails.
        list("swift s2 " + closed, "other s3 127.0.0.1 " + PORT);
        failsToGet();
        // A swift entry with another id on the same server finds the item again.
        list("swift s3 127.0.0.1 " + PORT);
        assertTrue(store.getInfo(null, new FileParams(113)).exists());
        list();
        failsToGet();
    }

    @Test
    public void deleteAllGoesPastOneListingPage() throws IOException {
        // 1001 previews exceed one S3 listing page of at most 1000 keys, so deleteAll must request
        // more than one page.
        for (int size = 1; size <= 1001; size++) {
            put(new ImagePreviewParams(114, "png", size, size), new byte[] {1});
        }
        assertTrue(store.deleteAll(null, new DeleteParams(FileItemParams.ItemType.PREVIEW, 114)));
        for (int size = 1; size <= 1001; size++) {
            assertFalse(store.getInfo(null, new ImagePreviewParams(114, "png", size, size)).exists());
        }
    }

    @Test
    public void cachedCopiesOfOneItemStandApart() throws IOException {
        byte[] data = png(2);
        // Ten rounds of two cached copies of item 115 in the same home: closing the first must
        // leave the second still readable.
        for (int i = 0; i < 10; i++) {
            FileStoreCachedItem first = cached(data);
            FileStoreCachedItem second = cached(data);
            first.close();
            assertArrayEquals(data, read(second));
            second.close();
        }
    }

    FileStoreCachedItem cached(byte[] data) throws IOException {
        return new FileStoreCachedItem("115", data.length, "image/png", "e", () -> new ByteArrayInputStream(data), null, new FileParams(115), home);
    }

    /**
     * Passes only if get throws an IOException; a normal return fails the test.
     */
    void failsToGet() {
        try {
            store.get(null, new FileParams(113));
            fail();
        } catch (IOException expected) {
        }
    }
}
