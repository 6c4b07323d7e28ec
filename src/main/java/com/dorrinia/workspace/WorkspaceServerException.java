/*
 * Checked exception that carries an ErrorCode next to its message. APIServlet turns the code and
 * the message into the error object of its JSON answer.
 */
package com.dorrinia.workspace;

/**
 * An error of the server with the code reported to the API caller.
 */
public class WorkspaceServerException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public WorkspaceServerException(ErrorCode errorCode) {
        // When no message is given, the code's toString() becomes the message.
        this(errorCode, errorCode.toString());
    }

    public WorkspaceServerException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public WorkspaceServerException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
