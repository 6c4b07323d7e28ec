package com.dorrinia.workspace.filestore;

import com.google.common.io.InputSupplier;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Item store in file store.
 * Value object.
 */
public class FileStoreItem implements Closeable {

  /**
   * Flag if the item exists.
   */
  protected boolean exists;

  /**
   * Path to item on disk.
   */
  protected String path;

  /**
   * Length of stored content.
   */
  protected long contentLength;

  /**
   * Content type of stored content.
   */
  protected String contentType;

  /**
   * Readonly item. Result of read.
   * @see InputSupplier<InputStream>
   */
  protected InputSupplier<InputStream> content;

  /**
   * Calculated ETag.
   */
  protected String eTag;

  /**
   * Create item that does not exists on disk
   */
  public FileStoreItem() {

  }

  /**
   * Create item that does exists on disk.
   *
   * @param path file path on disk
   * @param contentLength length of content
   * @param eTag ETag
   */
  private FileStoreItem(String path, long contentLength, String eTag) {
    // Only constructors with a path mark the item as existing. The no-arg one leaves exists false,
    // length 0 and no content.
    this.exists = true;
    this.path = path;
    this.contentLength = contentLength;
    this.eTag = eTag;
  }

  /**
   * Create item for metadata.
   * @param path path to item on disk.
   * @param contentLength length of the file.
   * @param contentType mime type of the file.
   * @param eTag eTag computed from file information
   */
  public FileStoreItem(String path, long contentLength, String contentType, String eTag) {
    this(path, contentLength, eTag);
    this.contentType = contentType;
  }

  /**
   * Create file item.
   * @param path path to item.
   * @param contentLength length of the file.
   * @param contentType mime type of the file.
   * @param eTag eTag computed from file information
   * @param content file content as stream
   */
  protected FileStoreItem(String path, long contentLength, String contentType, String eTag, InputSupplier<InputStream> content) {
    this(path, contentLength, eTag);
    this.contentType = contentType;
    this.content = content;
  }

  /**
   * Flag if the item exists on disk.
   * @return true if exists otherwise false.
   */
  public boolean exists() {
    return exists;
  }

  /**
   * Path to the file.
   * @return path to the file.
   */
  public String getPath() {
    return path;
  }

  /**
   * Length of the file.
   * @return the file length.
   */
  public long getContentLength() {
    return contentLength;
  }

  /**
   *
   * Flag if the file has no content.
   * @return true if the content length is zero otherwise false.
   */
  public boolean isEmpty() {
    // A missing item also reports true, because its length stays 0.
    return contentLength == 0;
  }

  public String getContentType() {
    return contentType;
  }

  /**
   * Get computed eTag.
   * @return eTag
   */
  public String getEtag() {
    return eTag;
  }

  /**
   * Provide the input stream
   * @return content stream
   */
  public InputSupplier<? extends InputStream> getContent() {
    // This is null for missing items and for metadata-only items built without a supplier.
    return content;
  }

  /**
   * There is nothing to release here. Subclasses that hold temp files override this.
   */
  @Override
  public void close() throws IOException {

  }
}
