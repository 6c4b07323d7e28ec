package com.dorrinia.workspace;

/**
 * The parameters of an API call are missing or malformed.
 */
public class InvalidParametersException extends WorkspaceServerException {

    private static final long serialVersionUID = 1L;

    public InvalidParametersException(String message) {
        super(ErrorCode.INVALID_PARAMETERS, message);
    }
}
