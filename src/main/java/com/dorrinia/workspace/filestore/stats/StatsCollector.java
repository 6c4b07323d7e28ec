/*
 * Declares three callbacks that record a file get or put along with a byte length, and an info
 * lookup.
 */
package com.dorrinia.workspace.filestore.stats;

import com.dorrinia.workspace.filestore.params.FileItemParams;

public interface StatsCollector {

	void recordGet(FileItemParams params, long length);

	void recordPut(FileItemParams params, long length);

	void recordGetInfo(FileItemParams params);
}
