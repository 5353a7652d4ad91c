/*
 * Mutable bean with no logic of its own: setters store values as given, with no checks or
 * conversion, and getters return them unchanged, so the format of the time stamp and ids is up to
 * the caller.
 */
package com.zalririx.all.messaging.message.impl;

/**
 * A helper class holding the transaction section of a message: message id, creation time stamp,
 * correlation id, and the transaction domain and id attributes.
 */
class TransactionInfo {
    private String messageId;
    private String timeStamp;
    private String correlationId;
    private String transactionDomain;
    private String transactionId;

    public TransactionInfo() {
    }

    /**
     * Only the message id is set here; the time stamp, correlation id and both transaction
     * attributes stay null until their setters run.
     */
    public TransactionInfo(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public String getTransactionDomain() {
        return transactionDomain;
    }

    public void setTransactionDomain(String transactionDomain) {
        this.transactionDomain = transactionDomain;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
