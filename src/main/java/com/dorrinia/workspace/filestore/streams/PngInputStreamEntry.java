/*
 * Wraps a stream and returns exactly one PNG image from it, stopping right after the IEND chunk so
 * that the wrapped stream is left at the following data. The first hasMoreData call reads and
 * checks the 8-byte signature and keeps it in buf, so the signature becomes the first output.
 * After that, each chunk's 8-byte header is loaded into buf and returned. The chunk's data and CRC
 * are then copied straight from the wrapped stream, counted down in bytesToRead. The status field
 * drives this cycle and decides whether close is allowed.
 */
package com.dorrinia.workspace.filestore.streams;

import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Extracts only the first part of PNG stream containing image data.
 */
public class PngInputStreamEntry extends InputStream {

	private static final byte[] FILE_PATTERN = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }; // \x89PNG\r\n\x1a\n

	private static final byte[] IEND_PATTERN = { 'I', 'E', 'N', 'D' }; // IEND

	private enum Status {
		INVALID_STREAM, READ_SIGNATURE, READ_CHUNKINFO, READ_CHUNKDATA, READ_COMPLETED
	}

	/**
	 * Size of the signature and of each chunk header (a 4-byte length plus a 4-byte type), which
	 * fillBuffer always loads whole.
	 */
	private static final int PNG_HEADER_BLOCK_SIZE = 8;

	/**
	 * Width of both the big-endian length field and the CRC that follows each chunk's data.
	 */
	private static final int INFO_VALUE_BLOCK_SIZE = 4;

	private InputStream in;

	/**
	 * Starting here makes the signature check happen lazily, on the first hasMoreData call, which
	 * blocks on the wrapped stream.
	 */
	private Status status = Status.READ_SIGNATURE;

	/**
	 * Bytes of the current chunk's data and CRC still to copy through from in, once its header in
	 * buf is drained.
	 */
	private int bytesToRead;

	private boolean isLastChunk;

	private byte[] buf = new byte[PNG_HEADER_BLOCK_SIZE];

	/**
	 * spos is the next unread index in buf and epos is the end of valid data; spos == epos means
	 * the buffer is consumed.
	 */
	private int spos;

	private int epos;

	public PngInputStreamEntry(InputStream in) {
		this.in = in;
	}

	protected boolean hasMoreData() {
		switch (status) {
		case INVALID_STREAM:
			return false;
		case READ_COMPLETED:
			return false;
		case READ_SIGNATURE:
			return verifyPngSignature();
		default:
			return true;
		}
	}

	@Override
	public int read() throws IOException {
		int b = -1;
		if (hasMoreData()) {
			// Order of sources: buffered signature or header bytes first, then the chunk body,
			// then the next chunk header.
			if (spos < epos) {
				b = getBufferIfOpen()[spos++];
				b &= 0xFF; // Preserve high bit
			} else if (bytesToRead > 0) {
				b = getStreamIfOpen().read();
				if (b >= 0) {
					bytesToRead--;
				}
			} else if (readPngChunkHeader()) {
				b = getBufferIfOpen()[spos++];
				b &= 0xFF; // Preserve high bit
			}
			// Once the last chunk's header, data and CRC have all been returned, later reads give
			// -1 without touching in.
			if (isLastChunk && bytesToRead == 0 && epos == spos) {
				status = Status.READ_COMPLETED;
			}
		}
		return b;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// Any negative offset, length or sum, or a range past the end of b, sets the sign bit of
		// the OR.
		if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		} else if (!hasMoreData()) {
			return -1;
		} else if ((epos - spos <= 0) && bytesToRead <= 0 && !readPngChunkHeader()) {
			return -1;
		}

		int cnt = 0;

		// Read data from loaded block, if some data is available
		int bts = Math.min(epos - spos, len);
		if (bts > 0) {
			System.arraycopy(getBufferIfOpen(), spos, b, off, bts);
			spos += bts;
			cnt += bts;
			off += bts;
			len -= bts;
		}

		// Read direct data from given stream
		bts = Math.min(bytesToRead, len);
		if (bts > 0) {
			bts = getStreamIfOpen().read(b, off, bts);
			if (bts > 0) {
				bytesToRead -= bts;
				cnt += bts;
			}
		}

		if (isLastChunk && bytesToRead == 0 && epos == spos) {
			status = Status.READ_COMPLETED;
		}

		// If nothing was copied, the wrapped read's own result is returned, such as -1 when in
		// ends mid-chunk.
		return cnt == 0 ? bts : cnt;
	}

	@Override
	public int available() throws IOException {
		// Counts buffered bytes plus what in has ready, capped at the rest of the current chunk;
		// the next header isn't included.
		return Math.min(bytesToRead, getStreamIfOpen().available()) + epos - spos;
	}

	@Override
	public void close() throws IOException {
		// Only detaches in and buf without closing in, so a caller can go on to a following image;
		// closing mid-image throws.
		switch (status) {
		case INVALID_STREAM:
		case READ_COMPLETED:
			in = null;
			buf = null;
			break;
		default:
			throw new IOException("PNG stream was not read completely.");
		}
	}

	private byte[] getBufferIfOpen() throws IOException {
		byte[] buffer = buf;
		if (buffer == null)
			throw new IOException("Stream closed");
		return buffer;
	}

	private InputStream getStreamIfOpen() throws IOException {
		InputStream input = in;
		if (input == null)
			throw new IOException("Stream closed");
		return input;
	}

	private void fillBuffer() throws IOException {
		byte[] buffer = getBufferIfOpen();
		// Loops over short reads until exactly 8 bytes are held, and throws if in ends first.
		if (spos == epos && (status.equals(Status.READ_CHUNKINFO) || status.equals(Status.READ_SIGNATURE))) {
			spos = 0;
			epos = 0;
			while (epos < PNG_HEADER_BLOCK_SIZE) {
				int read = getStreamIfOpen().read(buffer, epos, PNG_HEADER_BLOCK_SIZE - epos);
				if (read <= 0) {
					throw new IOException("Failed to read PNG header.");
				}
				epos += read;
			}
		} else {
			throw new IllegalStateException(String.format("Invalid PNG parser state - %s (%d..%d)", status.toString(), spos, epos));
		}
	}

	private boolean verifyPngSignature() {
		try {
			fillBuffer();
			if (Arrays.equals(FILE_PATTERN, buf)) {
				status = Status.READ_CHUNKINFO;
				return true;
			}
		} catch (IOException ex) {
		}
		// A mismatch or a failed read both end here, so hasMoreData returns false and close is
		// allowed.
		status = Status.INVALID_STREAM;
		return false;
	}

	private boolean readPngChunkHeader() throws IOException {
		if (status.equals(Status.READ_CHUNKDATA) && isLastChunk) {
			status = Status.READ_COMPLETED;
			return false;
		}
		status = Status.READ_CHUNKINFO;
		fillBuffer();
		byte[] buffer = getBufferIfOpen();
		// The length is the header's first 4 bytes read big-endian; for example, a length of 13
		// gives 17 bytes to pass through.
		bytesToRead = Ints.fromByteArray(buffer) + INFO_VALUE_BLOCK_SIZE; // Chunk data and CRC
		// Header bytes 4 to 7 hold the chunk type.
		isLastChunk = Arrays.equals(IEND_PATTERN, Arrays.copyOfRange(buffer, INFO_VALUE_BLOCK_SIZE, PNG_HEADER_BLOCK_SIZE));
		status = Status.READ_CHUNKDATA;
		return true;
	}

}
