/*
 * Holds a file store's location with its total and free space, fixed at construction. The
 * constructor stores the values as given, without checking them.
 */
package com.dorrinia.workspace.filestore;

/**
 * Location and capacity of a file store.
 * Value object.
 */
public class FileStoreInfo {

    private final String location;
    private final long totalSpace;
    private final long freeSpace;

    public FileStoreInfo(String location, long totalSpace, long freeSpace) {
        this.location = location;
        this.totalSpace = totalSpace;
        this.freeSpace = freeSpace;
    }

    public String getLocation() {
        return location;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public long getFreeSpace() {
        return freeSpace;
    }
}
