package com.dorrinia.workspace.directory;

/**
 * A directory server could not be configured or queried.
 */
public class DirectoryServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public DirectoryServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
