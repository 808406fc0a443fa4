/*
 * Checked parse failure that carries an ErrorCode category alongside the message and an optional
 * cause. Because it extends IOException, it travels through methods declared with throws
 * IOException. Callers can catch it there and branch on getErrorCode().
 */
package net.ralsania.jrdata.error;

import java.io.IOException;

/**
 * Exception thrown when R data file parsing fails.
 */
public class RDataException extends IOException {

    /**
     * Category of the failure. It is fixed in the constructor and has no setter.
     */
    public enum ErrorCode {
        OPEN,
        SEEK,
        READ,
        MALLOC,
        USER_ABORT,
        PARSE,
        WRITE,
        FACTOR,
        UNSUPPORTED_COMPRESSION,
        UNSUPPORTED_CHARSET,
        CONVERT,
        CONVERT_BAD_STRING,
        CONVERT_LONG_STRING,
        CONVERT_SHORT_STRING,
        UNSUPPORTED_S_EXPRESSION,
        UNSUPPORTED_STORAGE_CLASS
    }

    private static final long serialVersionUID = -614265635857595200L;

    private final ErrorCode errorCode;

    public RDataException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public RDataException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
