/*
 * Splits a stream holding several PNG images back to back into one entry per image, and every
 * entry reads the same underlying stream in turn. Each part must be read to its end before hasNext
 * is asked again, or hasNext throws. hasNext creates the next entry, which checks its signature at
 * once, and next hands that entry out.
 */
package com.dorrinia.workspace.filestore.streams;

import java.io.InputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates parts of multi-part PNG stream.
 */
public class PngInputStreamIterator implements Iterator<InputStream> {

	private final InputStream in;

	private PngInputStreamEntry curr;

	private PngInputStreamEntry next;

	public PngInputStreamIterator(InputStream in) {
		this.in = in;
	}

	@Override
	public boolean hasNext() {
		if (curr != null && curr.hasMoreData()) {
			throw new IllegalStateException("Last part of the multi-part stream was not read completely.");
		} else if (next == null) {
			next = new PngInputStreamEntry(in);
		}
		return next.hasMoreData();
	}

	@Override
	public InputStream next() {
		if (!this.hasNext()) {
			throw new NoSuchElementException("No further part of stream is available.");
		}
		curr = next;
		next = null;
		return curr;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Removal of the stream part is not possible.");
	}

}
