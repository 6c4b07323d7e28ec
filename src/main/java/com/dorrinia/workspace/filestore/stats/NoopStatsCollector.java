/*
 * Implements the stats collector with empty methods, so each get, put and info call records
 * nothing.
 */
package com.dorrinia.workspace.filestore.stats;

import com.dorrinia.workspace.filestore.params.FileItemParams;

public class NoopStatsCollector implements StatsCollector {

	public void recordGet(FileItemParams params, long length) {
	}

	public void recordPut(FileItemParams params, long length) {
	}	

	public void recordGetInfo(FileItemParams params) {
	}
}
