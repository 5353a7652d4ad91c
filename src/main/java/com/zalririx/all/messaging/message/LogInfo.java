package com.zalririx.all.messaging.message;

/**
 * Holds transaction log information.
 *
 */
public class LogInfo {

    private String applicationID;

    private String componentName;

    private String transactionDomain;

    private String transactionType;

    private String transactionID;

    private String messageName;

    private String messageValue;

    private String status;

    private String transactionBefore;

    private String transactionAfter;

    private String correlationID;

    private String category;

    /*
     * This constructor sets the application ID as a mandatory parameter.
     */
    public LogInfo(String applicationID) {
        // Only the application ID is set at construction; every other field stays null until its
        // setter is called.
        this.applicationID = applicationID;
    }

    /**
     * Gets an application id.
     * @return a application id
     */
    public String getApplicationID() {
        return applicationID;
    }

    /**
     * Gets an component name.
     * @return a component name
     */
    public String getComponentName() {
        return componentName;
    }
    /**
     * Sets an component name.
     * @param componentName a component name
     */
    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }
    /**
     * Gets a transaction domain.
     * @return a transaction domain
     */
    public String getTransactionDomain() {
        return transactionDomain;
    }
    /**
     * Sets a transaction domain.
     * @param transactionDomain a transaction domain
     */
    public void setTransactionDomain(String transactionDomain) {
        this.transactionDomain = transactionDomain;
    }
    /**
     * Gets a transaction type.
     * @return a transaction type
     */
    public String getTransactionType() {
        return transactionType;
    }
    /**
     * Sets a transaction type.
     * @param transactionType a transaction type
     */
    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }
    /**
     * Gets an transaction Id.
     * @return a transaction Id
     */
    public String getTransactionID() {
        return transactionID;
    }
    /**
     * Sets an transaction Id.
     * @param transactionID a transaction Id
     */
    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }
    /**
     * Sets an message.
     * @param name a name
     * @param value a value.
     */
    public void setMessage(String name, String value) {
        // Name and value are always set together; there are no separate setters, so passing one
        // alone clears the other to whatever is given.
        this.messageName = name;
        this.messageValue = value;
    }

    /**
     * Gets a message name.
     * @return a message name
     */
    public String getMessageName() {
        return messageName;
    }
    /**
     * Gets a message value.
     * @return a message value
     */
    public String getMessageValue() {
        return messageValue;
    }
    /**
     * Gets a status.
     * @return a status
     */
    public String getStatus() {
        return status;
    }
    /**
     * Sets a status.
     * @param status a status
     */
    public void setStatus(String status) {
        this.status = status;
    }
    /**
     * Gets a transaction before.
     * @return a transaction before
     */
    public String getTransactionBefore() {
        return transactionBefore;
    }
    /**
     * Sets an transaction before.
     * @param transactionBefore a transaction before value
     */
    public void setTransactionBefore(String transactionBefore) {
        this.transactionBefore = transactionBefore;
    }
    /**
     * Gets a transaction after value.
     * @return transaction after value
     */
    public String getTransactionAfter() {
        return transactionAfter;
    }
    /**
     * Sets an transaction after value.
     * @param transactionAfter transaction after value
     */
    public void setTransactionAfter(String transactionAfter) {
        this.transactionAfter = transactionAfter;
    }
    /**
     * Gets a correlation id.
     * @return a correlation id
     */
    public String getCorrelationID() {
        return correlationID;
    }
    /**
     * Sets a correlation.
     * @param correlationID a correlation id
     */
    public void setCorrelationID(String correlationID) {
        this.correlationID = correlationID;
    }

    /**
     * Gets a category.
     * @return category
     */
    public String getCategory() {
        return category;
    }

    /**
     * Sets a category.
     * @param category set a category
     */
    public void setCategory(String category) {
        this.category = category;
    }

}
