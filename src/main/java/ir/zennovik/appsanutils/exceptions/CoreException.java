/*
 * A checked exception that carries a numeric error code and a separate log message alongside the
 * standard exception message and optional cause.
 */
package ir.zennovik.appsanutils.exceptions;

public class CoreException extends Exception {

    private long errorCode;

    private String logMessage;

    public CoreException(long errorCode, String message, String logMessage){
        super(message);
        this.errorCode = errorCode;
        this.logMessage = logMessage;
    }

    /**
     * When only a log message is given, here and in the constructor with a cause, it also becomes
     * the exception message, so getMessage() returns the same text.
     */
    public CoreException(long errorCode, String logMessage){
        super(logMessage);
        this.errorCode = errorCode;
        this.logMessage = logMessage;
    }

    public CoreException(long errorCode, String message, String logMessage, Throwable cause){
        super(message, cause);
        this.errorCode = errorCode;
        this.logMessage = logMessage;
    }

    public CoreException(long errorCode, String logMessage, Throwable cause){
        super(logMessage, cause);
        this.errorCode = errorCode;
        this.logMessage = logMessage;
    }

}
