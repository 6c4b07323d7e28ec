package com.dorrinia.workspace.filestore;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Files;
import com.google.common.io.InputSupplier;
import com.dorrinia.workspace.filestore.params.DeleteParams;
import com.dorrinia.workspace.filestore.params.FileItemParams;
import com.dorrinia.workspace.filestore.stats.StatsCollector;
import com.dorrinia.workspace.utils.ContentTypes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * Disk based file store.
 */
public class DiskFileStore implements FileStore {

  /**
   * Items are laid out under dataDir as [tenantId/]<type directory>/..., using these directory
   * names; see formatDirectoryPath.
   */
  public static final String FILES_DIRECTORY = "files";
  public static final String PREVIEWS_DIRECTORY = "previews";
  public static final String INDEX_TEXT_CACHE_DIR = "index-text";
  public static final String USER_PICTURES_DIRECTORY = "user-pictures";

  private final File dataDir;
  private final StatsCollector statsCollector;

  /**
   * Temporary file which is moved directly into its store directory on save.
   */
  private class DiskFileStoreTmpItem extends FileStoreTmpItem {

    DiskFileStoreTmpItem(FileStore parent, String tenantId, FileItemParams params, File workDir) {
      super(parent, tenantId, params, workDir);
    }

    @Override
    protected void processSave() throws IOException {
      if (!tmpFile.exists()) {
        return;
      }

      if (params.isMultipart()) {
        // for multipart separate stream to individual pages
        saveParts();
      } else {
        // plain move
        File targetFile = new File(workDir, params.getName());
        // The temp file already lives in the target directory, because put passes that directory
        // as workDir, so a move stands in for copying the bytes. It replaces an older file and
        // throws when it fails.
        java.nio.file.Files.move(tmpFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // The length is read from the target after the move, since tmpFile now points at a path
        // that no longer exists.
        statsCollector.recordPut(params, targetFile.length());
      }
    }

  }

  public DiskFileStore(File dataDir, StatsCollector statsCollector) {
    this.dataDir = dataDir;
    this.statsCollector = statsCollector;
  }

  @Override
  public FileStoreItem get(String tenantId, FileItemParams params) throws IOException {
    return get(tenantId, params, false);
  }

  @Override
  public FileStoreItem get(String tenantId, FileItemParams params, boolean cached) throws IOException {
    // A missing item yields an empty FileStoreItem with length 0, so the get is still recorded,
    // with 0 bytes.
    FileStoreItem storeItem = prepareStoreItem(getRelatedFile(params, tenantId), true);
    statsCollector.recordGet(params, storeItem.getContentLength());
    return storeItem;
  }

  @Override
  public FileStoreTmpItem put(String tenantId, final FileItemParams params) throws IOException {
    return new DiskFileStoreTmpItem(this, tenantId, params, getDirByType(tenantId, params, true));
  }

  @Override
  public void put(String tenantId, final FileItemParams params, InputStream stream) throws IOException {
     File dir = getDirByType(tenantId, params, true);

     InputStream in = new BufferedInputStream(stream);
     try {
       // The check sits inside try so the caller's stream is closed even when the params are
       // rejected.
       if (params.isMultipart()) {
         throw new IllegalArgumentException("Multipart params are not supported here.");
       }
       File newFile = new File(dir, params.getName());

       // Opening the output replaces any existing file of the same name.
       long bytes = ByteStreams.copy(in, Files.newOutputStreamSupplier(newFile));
       statsCollector.recordPut(params, bytes);
     } finally {
       Closeables.closeQuietly(in);
     }
  }

  @Override
  public boolean delete(String tenantId, FileItemParams params) {
    File file = new File(getDirByType(tenantId, params, false), params.getName());
    // A file that is already gone counts as deleted, so repeated deletes return true.
    if (file.exists()) {
      return file.delete();
    }
    return true;
  }

  @Override
  public boolean deleteAll(String tenantId, DeleteParams params) {
    File dirByType = getDirByType(tenantId, params, false);
    File[] toDelete = null;

    // Preview directories are per item (previews/<id % 100>/<id>), so everything in them belongs
    // to the item. The other types share a bucket directory and are matched by name prefix, e.g.
    // "abc" matches "abc" and "abc.1".
    if (params.getType() == FileItemParams.ItemType.PREVIEW || params.getType() == FileItemParams.ItemType.PERSISTENT_PREVIEW) {
      toDelete = dirByType.listFiles();
    } else {
      toDelete = dirByType.listFiles((FileFilter) new WildcardFileFilter(params.getName() + "*"));
    }

    // listFiles returns null when the directory does not exist or cannot be read.
    if (toDelete == null) {
      return false;
    }

    // Deletion continues past failures; the result is false if any single file remained.
    boolean deleted = true;
    for (File f : toDelete) {
      if (!f.delete()) {
        deleted = false;
      }
    }
    return deleted;
  }

  @Override
  public FileStoreItem getInfo(String tenantId, FileItemParams params) {
    File file = new File(getDirByType(tenantId, params, false), params.getName());
    statsCollector.recordGetInfo(params);
    return prepareStoreItem(file, false);
  }

  @Override
  public String getPath(String tenantId, FileItemParams params) {
    return new File(getDirByType(tenantId, params, false), params.getName()).getAbsolutePath();
  }

  @Override
  public FileStoreInfo getFileStoreInfo() {
    return new FileStoreInfo(
      dataDir.getAbsolutePath(),
      dataDir.getTotalSpace(),
      dataDir.getFreeSpace()
    );
  }

  /**
   * Prepare FileStoreItem
   * @param file
   * @return FileStoreItem
   */
  private FileStoreItem prepareStoreItem(final File file, boolean openStream) {
    if (file == null || !file.exists()) {
      return new FileStoreItem();
    }

    if (!openStream) {
      // Metadata only: no content supplier, so getContent() returns null.
      return new FileStoreItem(file.getAbsolutePath(), file.length(), ContentTypes.getTypeByFilename(file.getName()), formatETag(file));
    }

    return new FileStoreItem(file.getAbsolutePath(), file.length(), ContentTypes.getTypeByFilename(file.getName()), formatETag(file), new InputSupplier<InputStream>() {
      @Override
      public InputStream getInput() throws IOException {
        // Each call opens a new stream that the caller must close.
        return new BufferedInputStream(new FileInputStream(file));
      }
    });
  }

  /**
   * Finds the file of the item in its directory.
   * For user pictures the most recently modified picture with the given base name
   * and any extension is returned.
   *
   * @param tenantId for multi tenant installation
   * @return related file, or null if no user picture was found
   */
  private File getRelatedFile(FileItemParams params, String tenantId) {
    if (params.getType() == FileItemParams.ItemType.USER_PICTURE) {
      File picturesDir = getDirByType(tenantId, params, false);
      // Any extension matches the base name, e.g. "avatar.png" selects "avatar.jpg" and
      // "avatar.gif" too.
      File[] pictures = picturesDir.listFiles((FileFilter) new WildcardFileFilter(FilenameUtils.getBaseName(params.getName()) + ".*"));

      if (pictures != null && pictures.length > 1) {
        Arrays.sort(pictures, new Comparator<File>() {
          @Override
          public int compare(File o1, File o2) {
            long lm1 = o1.lastModified();
            long lm2 = o2.lastModified();
            // Descending lastModified, so the newest picture comes first.
            return lm2 < lm1 ? -1 : (lm2 == lm1 ? 0 : 1);
          }
        });
      }

      return (pictures != null && pictures.length > 0) ? pictures[0] : null;
    }

    return new File(getDirByType(tenantId, params, false), params.getName());
  }

  /**
   * @param folderId
   * @param params
   * @param tenantId
   * @param create
   * @return directory directory for item
   */
  private File getDirectory(String folderId, FileItemParams params, String tenantId, boolean create) {
    File filesDir = new File(dataDir, formatDirectoryPath(folderId, params, tenantId));

    // Only writing paths create directories; reads and deletes leave the tree untouched.
    if (create && !filesDir.exists()) {
      filesDir.mkdirs();
    }

    return filesDir;
  }

  /**
   * Returns relative directory path of the item.
   *
   * @param params params of file
   * @return directory
   */
  private String formatDirectoryPath(String folderId, FileItemParams params, String tenantId) {
    String filePath;
    // itemId 1234 gives previews/34/1234 and files/34. User pictures are not bucketed. startsWith
    // also covers "user-pictures/cache". With tenant "t1" the path becomes t1/files/34.
    if (folderId.equals(PREVIEWS_DIRECTORY)) {
      filePath = String.format("%s/%d/%d", folderId, params.getItemId() % 100, params.getItemId());
    } else if (folderId.startsWith(USER_PICTURES_DIRECTORY)) {
      filePath = folderId;
    } else {
      filePath = String.format("%s/%d", folderId, params.getItemId() % 100);
    }

    return tenantId == null ? filePath : String.format("%s/%s", tenantId, filePath);
  }

  /**
   * @param params
   * @return directory related to item type
   */
  private File getDirByType(String tenantId, FileItemParams params, boolean create) {
    File dir = null;
    switch (params.getType()) {
      case FILE:
        dir = getDirectory(FILES_DIRECTORY, params, tenantId, create);
        break;

      case PERSISTENT_PREVIEW:
      case PREVIEW:
        dir = getDirectory(PREVIEWS_DIRECTORY, params, tenantId, create);
        break;

      case USER_PICTURE:
        dir = getDirectory(USER_PICTURES_DIRECTORY, params, tenantId, create);
        break;

      case USER_PICTURE_CACHED:
        dir = getDirectory(USER_PICTURES_DIRECTORY + "/cache", params, tenantId, create);
        break;

      case TIKA:
        dir = getDirectory(INDEX_TEXT_CACHE_DIR, params, tenantId, create);
        break;

      default:
        throw new IllegalArgumentException("Unknown params: " + params.getType().toString());
    }

    return dir;
  }

  /**
   * Format ETag header.
   * Use lastModified and length information.
   *
   * @param file given file
   * @return formatted string
   */
  private static String formatETag(File file) {
    // A 2048-byte file modified at 1700000000000 ms gives "2048-1700000000000". A rewrite with the
    // same length inside the timestamp resolution keeps the same ETag.
    return String.format("%d-%d", file.length(), file.lastModified());
  }
}
