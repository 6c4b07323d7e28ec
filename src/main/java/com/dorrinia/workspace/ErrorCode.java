package com.dorrinia.workspace;

/**
 * Error codes reported to API callers.
 */
public enum ErrorCode {
    OPERATION_FAILED,
    INVALID_PARAMETERS,
    INVALID_CALL,
    ACCESS_DENIED,
    NOT_LOGGED_IN
}
