/*
 * Maps file names or extensions to MIME types through a fixed table, ignoring case and falling
 * back to a generic binary type for unknown extensions. It also derives an image file extension
 * from an image MIME type.
 */
package com.dorrinia.workspace.utils;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class ContentTypes {

	private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

	private static final Map<String, String> CONTENT_TYPES = new ImmutableMap.Builder<String, String>()
		.put("flv", "video/x-flv")
		.put("html", "text/html; charset=utf-8")
		.put("htm", "text/html; charset=utf-8")
		.put("txt", "text/plain")
		.put("jpg", "image/jpeg")
		.put("jpeg", "image/jpeg")
		.put("png", "image/png")
		.put("gif", "image/gif")
		.put("ics", "text/calendar; charset=utf-8")
		.put("ical", "text/calendar; charset=utf-8")
		.build();

	private ContentTypes() {
	}

	public static String getTypeByFilename(String fileName) {
		// A name without an extension gives an empty string, which maps to the default type.
		return getTypeByExtension(FilenameUtils.getExtension(fileName).toLowerCase());
	}

	public static String getTypeByExtension(String extension) {
		String contentType = CONTENT_TYPES.get(extension.toLowerCase());
		return (contentType == null) ? DEFAULT_CONTENT_TYPE : contentType;
	}

	public static String getImageExtensionFromType(String type) {
		if (!type.startsWith("image/")) {
			throw new IllegalArgumentException("Not an image content type: " + type);
		}
		// Strips the 6-character prefix; for example, "image/jpeg" gives "jpeg", not "jpg".
		return type.substring(6);
	}

}
