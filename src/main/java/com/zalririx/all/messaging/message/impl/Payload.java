package com.zalririx.all.messaging.message.impl;

/**
 * A helper class holding one payload of a message: its identifying fields, which go into the
 * payloadIdentifier header element, and its XML content, which goes into the body.
 */
class Payload {
    private String payloadId;
    private String eventType;
    private String entityType;
    private String entityId;
    /**
     * This holds the XML content, which goes into the body and not the header.
     */
    private String payload;
    /**
     * Written as the mask attribute of the payload identifier when set; nothing sets it yet.
     */
    private String payloadMask;

    /**
     * Every field stays null until its setter is called.
     */
    public Payload() {
    }

    /**
     * The arguments come in the order event type, entity type, payload id, which differs from the
     * order the fields are declared in. Entity id, content and mask stay null.
     */
    public Payload(String eventType, String entityType, String payloadId) {
        this.eventType = eventType;
        this.entityType = entityType;
        this.payloadId = payloadId;
    }

    public String getPayloadId() {
        return payloadId;
    }

    public void setPayloadId(String payloadId) {
        this.payloadId = payloadId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getPayloadMask() {
        return payloadMask;
    }
}
