package com.zalririx.all.messaging.message;

/**
 * The object that holds notification about the exception.
 * This object will be part of the ESBMessage
 *
 */
public class ExceptionNotification {

    private String exceptionCode;

    private String exceptionMessage;
    
    private String exceptionSource;

    private String stackTrace;
    
    private String renderID;
    
    private String replyTo;

    private String transactionDomain;

    private String transactionId;

    private String applicationId;

    /**
     * Default constructor.
     */
    public ExceptionNotification() {
    }

    /**
     * Sets an exception code.
     * 
     * @param exceptionCode an exception code
     */
    public void setExceptionCode(String exceptionCode) {
        // The no-argument constructor plus this setter skips the null check the constructors make,
        // so the code can still be null.
        this.exceptionCode = exceptionCode;
    }

    /**
     * Constructor.
     * 
     * @param exceptionCode an exception code
     * @throws ESBMessageException if error occurs
     */
    public ExceptionNotification(String exceptionCode) throws ESBMessageException {
        // This constructor requires a code; the two-argument one accepts a null code if a message
        // is given.
        if (exceptionCode == null) {
            throw new ESBMessageException("Exception code cannot be null");
        }
        this.exceptionCode = exceptionCode;
    }

    /**
     * Constructor.
     * 
     * @param exceptionCode an exception code
     * @param exceptionMessage a message
     * @throws ESBMessageException if error occurs
     */
    public ExceptionNotification(String exceptionCode, String exceptionMessage)
        throws ESBMessageException {
        // Only both being null is rejected; either one alone may be null.
        if (exceptionCode == null && exceptionMessage == null) {
            throw new ESBMessageException(
                    "Exception code and/or exception message cannot be null");
        }
        // Both fields are stored even when one of them is null, so callers must check each before
        // use.
        this.exceptionCode = exceptionCode;
        this.exceptionMessage = exceptionMessage;
    }

    /**
     * Gets an exception code.
     * 
     * @return an exception code
     */
    public String getExceptionCode() {
        return exceptionCode;
    }

    /**
     * Gets an exception message.
     * 
     * @return a message
     */
    public String getExceptionMessage() {
        return exceptionMessage;
    }

    /**
     * Gets the exception source.
     * @return the exception source
     */
    public String getExceptionSource() {
        return exceptionSource;
    }

    /**
     * Sets the exception source.
     * 
     * @param exceptionSource the exception source
     */
    public void setExceptionSource(String exceptionSource) {
        this.exceptionSource = exceptionSource;
    }

    /**
     * Gets the exception stack trace.
     * @return the stack trace
     */
    public String getStackTrace() {
        return stackTrace;
    }

    /**
     * Sets the exception stack trace.
     * 
     * @param stackTrace the stack trace
     */
    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    /**
     * Gets the render Id.
     * @return the render id
     */
    public String getRenderID() {
        return renderID;
    }

    /**
     * Sets the render id.
     * 
     * @param renderID the render id
     */
    public void setRenderID(String renderID) {
        this.renderID = renderID;
    }

    /**
     * Sets the exception message.
     * 
     * @param exceptionMessage the message
     */
    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    /**
     * The transaction domain.
     * @return the transaction domain
     */
    public String getTransactionDomain() {
        return transactionDomain;
    }

    /**
     * Sets the transaction domain.
     * 
     * @param transactionDoamin a domain
     */
    public void setTransactionDomain(String transactionDoamin) {
        this.transactionDomain = transactionDoamin;
    }

    /**
     * Gets a transaction id.
     * 
     * @return a transaction id
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Sets a transaction id.
     * 
     * @param transactionId a transaction Id
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * The application Id.
     * @return the application id
     */
    public String getApplicationId() {
        return applicationId;
    }

    /**
     * Sets a application id.
     * @param applicationId an application id
     */
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * @return Returns the replyTo.
     */
    public String getReplyTo() {
        return replyTo;
    }

    /**
     * @param replyTo The replyTo to set.
     */
    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

}
