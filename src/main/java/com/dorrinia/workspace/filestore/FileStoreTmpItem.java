package com.dorrinia.workspace.filestore;

import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.common.io.InputSupplier;
import com.google.common.io.NullOutputStream;
import com.google.common.io.OutputSupplier;
import com.dorrinia.workspace.filestore.params.FileItemParams;
import com.dorrinia.workspace.filestore.params.PdfPagePreviewParams;
import com.dorrinia.workspace.filestore.streams.PngInputStreamIterator;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Storage for temporary data.
 * After close of this object all used files are deleted.
 *
 */
public class FileStoreTmpItem implements Closeable, InputSupplier<InputStream>, OutputSupplier<OutputStream> {

  protected final FileStore parent;
  protected final String tenantId;
  protected final FileItemParams params;
  protected final File workDir;

  protected final File tmpFile;
  protected OutputStream outStream;

  protected boolean saveOnClose = false;

  /**
   * Two modes of usage: multipart params - a stream of PNG pages, single params - any other file.
   *
   * @param parent store the data are saved to
   * @param params item params
   * @param workDir directory of the temporary file
   */
  public FileStoreTmpItem(FileStore parent, String tenantId, FileItemParams params, File workDir) {
    this.parent = parent;
    this.tenantId = tenantId;
    this.params = params;
    this.workDir = workDir;

    // The path is fixed at construction. Both reads and writes go through this one file.
    tmpFile = new File(workDir, params.getTmpFilename(tenantId));
  }

  @Override
  public void close() throws IOException {
    // Closing the output first flushes all written bytes to disk before processSave reads the
    // file.
    Closeables.closeQuietly(outStream);

    try {
      // Without setSaveOnClose the written data is discarded.
      if (saveOnClose) {
        processSave();
      }
    } finally {
      // The temp file is removed even if saving throws. After a move into the store it is already
      // gone.
      if (tmpFile.exists()) {
        tmpFile.delete();
      }
    }
  }

  @Override
  public InputStream getInput() throws IOException {
    return new FileInputStream(tmpFile);
  }

  @Override
  public OutputStream getOutput() throws IOException {
    // Opening truncates the temp file.
    outStream = new FileOutputStream(tmpFile);
    return outStream;
  }

  public void setSaveOnClose() {
    this.saveOnClose = true;
  }

  protected void processSave() throws IOException {
    if (!tmpFile.exists()) {
      return;
    }

    if (params.isMultipart()) {
      saveParts();
    } else {
      // The length is known in advance from the finished temp file. put consumes the stream
      // returned by getInput.
      parent.put(tenantId, params.withLength(tmpFile.length()), getInput());
    }
  }

  /**
   * Save each PNG page of the temporary file as a separate page preview.
   */
  protected void saveParts() throws IOException {
    // Two passes over the file: each page's params need their length before that page's stream is
    // stored. byteCounts.get(i) relies on both passes yielding the same page sequence.
    List<Long> byteCounts = getBytesCount();

    InputStream fileStream = null;
    try {
      fileStream = new FileInputStream(tmpFile);

      PngInputStreamIterator iter = new PngInputStreamIterator(fileStream);
      // Pages are numbered consecutively from the first page. For example, first page 5 with three
      // PNGs stores pages 5, 6 and 7.
      int i = 0, currentPage = params.getFirstPage();

      while (iter.hasNext()) {
        FileItemParams pageParams = new PdfPagePreviewParams(params, currentPage).withLength(byteCounts.get(i));
        parent.put(tenantId, pageParams, iter.next());
        i++;
        currentPage++;
      }
    } finally {
      Closeables.closeQuietly(fileStream);
    }
  }

  // too much operations, need to store each page to tmpFile separately
  private List<Long> getBytesCount() throws IOException {
    List<Long> byteCounts = Lists.newArrayList();

    BufferedInputStream fileStream = null;
    try {
      fileStream = new BufferedInputStream(new FileInputStream(tmpFile));

      PngInputStreamIterator iter = new PngInputStreamIterator(fileStream);

      while (iter.hasNext()) {
        InputStream next = null;

        try {
          next = iter.next();
          // Each page is drained into a null sink only to count its bytes.
          byteCounts.add(ByteStreams.copy(next, new NullOutputStream()));
        } finally {
          Closeables.closeQuietly(next);
        }
      }
    } finally {
      Closeables.closeQuietly(fileStream);
    }

    return byteCounts;
  }

}
