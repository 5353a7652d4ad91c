package com.zalririx.all.messaging.message;

/**
 * Thrown when an ESB message cannot be created or processed.
 * 
 */
public class ESBMessageException extends Exception {
    /**
     * Constructor.
     *
     */
    public ESBMessageException() {
        // Plain constructor with no message or cause; every other constructor passes its arguments
        // straight through to Exception.
        super();
    }

    /**
     * Constructor.
     * 
     * @param message a message
     * @param cause a cause
     */
    public ESBMessageException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor.
     * @param message a message
     */
    public ESBMessageException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param cause a cause
     */
    public ESBMessageException(Throwable cause) {
        super(cause);
    }
}
