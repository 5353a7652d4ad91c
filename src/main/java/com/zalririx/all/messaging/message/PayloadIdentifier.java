package com.zalririx.all.messaging.message;

/**
 * This object is used to identify a payload. Three parameters are used to identify a payload. The
 * three parameters are 1. eventType (e.g., expressions as SAVELOAN, GENERIC_UPDATE, etc.), 2.
 * entityId (e.g., Loan entity id as a long), and 3. entityType (e.g., Loan table as a String).
 * 
 */
public class PayloadIdentifier {

    private String eventType;

    private String entityType;

    private String entityId;

    /**
     * Payload id defaults to "DEFAULT" when the three-argument constructor is used.
     */
    private String payloadId = "DEFAULT";

    /**
     * Constructor.
     * 
     * @param eventType event type
     * @param entityType entity type
     * @param entityId entity id
     */
    public PayloadIdentifier(String eventType, String entityType, String entityId) {
        // No field is validated; any of the three identifiers may be null.
        this.eventType = eventType;
        this.entityType = entityType;
        this.entityId = entityId;
    }

    /**
     * Constructor.
     * 
     * @param eventType event type
     * @param entityType entity type
     * @param entityId entity id
     * @param payloadId payload id
     */
    public PayloadIdentifier(String eventType, String entityType, String entityId,
            String payloadId) {
        this.eventType = eventType;
        this.entityType = entityType;
        this.entityId = entityId;
        // An explicit payload id replaces the default, including with null if null is passed.
        this.payloadId = payloadId;
    }

    /**
     * Gets the event type.
     * 
     * @return event type
     */
    public String getEventType() {
        return eventType;
    }

    /**
     * Gets the Entity type.
     * @return entity type
     */
    public String getEntityType() {
        return entityType;
    }

    /**
     * Gets the entity id.
     * @return entity id
     */
    public String getEntityId() {
        return entityId;
    }

    /**
     * Gets a payload id.
     * @return a payload Id
     */
    public String getPayloadId() {
        return payloadId;
    }

}
