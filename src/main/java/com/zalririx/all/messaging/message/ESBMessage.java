package com.zalririx.all.messaging.message;

import java.util.List;
import java.util.Properties;

/**
 * The representation of ESB data bus message structure.
 * 
 */
public interface ESBMessage {

    /**
     * Sets the payload.
     * 
     * @param payloadIdentifier a payloadIdentifier
     * @param payload a payload
     * @throws ESBMessageException if error occurs
     */
    public abstract void setPayload(PayloadIdentifier payloadIdentifier, String payload) throws ESBMessageException;

    /**
     * Sets the producer.
     * 
     * @param producer a producer address
     * @throws ESBMessageException if error occurs
     */
    public abstract void setProducer(String producer) throws ESBMessageException;

    /**
     * Sets the application id.
     * 
     * @param applicationId an application id
     * @throws ESBMessageException if error occurs
     */
    public abstract void setApplicationId(String applicationId) throws ESBMessageException;

    /**
     * Sets the authorization source.
     * 
     * @param authorizationSource an authorization source
     * @throws ESBMessageException if error occurs
     */
    public abstract void setAuthorizationSource(String authorizationSource) throws ESBMessageException;

    /**
     * Sets the initiating user id.
     * 
     * @param initiatingUserId a user id
     * @throws ESBMessageException if error occurs
     */
    public abstract void setInitiatingUserId(String initiatingUserId) throws ESBMessageException;

    /**
     * Sets the correlation id.
     * 
     * @param correlationId a correlation id
     * @throws ESBMessageException if error occurs
     */
    public abstract void setCorrelationId(String correlationId) throws ESBMessageException;

    /**
     * Sets the message properties.
     * 
     * @param properties properties
     * @throws ESBMessageException if error occurs
     */
    public abstract void setProperties(Properties properties) throws ESBMessageException;

    /**
     * Sets the routing properties.
     * 
     * @param routingProperties routing properties
     * @throws ESBMessageException if error occurs
     */
    public abstract void setRoutingProperties(Properties routingProperties) throws ESBMessageException;

    /**
     * Sets the annotation.
     * 
     * @param annotation annotation
     * @throws ESBMessageException if error occurs
     */
    public abstract void setAnnotation(String annotation) throws ESBMessageException;

    /**
     * Turns persistence off for this message.
     */
    public abstract void setPersistenceOff();

    /**
     * Sets the exception notification.
     * 
     * @param exceptionNotification excption notification
     */
    public abstract void setExceptionNotification(ExceptionNotification exceptionNotification);

    /**
     * Gets the payload.
     * 
     * @return XML content
     * @throws Exception an exception
     */
    public abstract String getPayload() throws Exception;

    /**
     * Gets the payload as bytes.
     * 
     * @return byte array
     * @throws Exception an exception
     */
    public abstract byte[] getPayloadAsByte() throws Exception;

    /**
     * Gets the payload for a payload id.
     * 
     * @param payloadID a payload id
     * @return XML content
     */
    public abstract String getPayload(String payloadID);

    /**
     * Gets the event type.
     * 
     * @return event type
     */
    public abstract String getEventType();

    /**
     * Gets the event type for a payload id.
     * 
     * @param payloadId a payload id
     * @return event type
     */
    public abstract String getEventType(String payloadId);

    /**
     * Gets the entity id.
     * 
     * @return entity id
     */
    public abstract String getEntityId();

    /**
     * Gets the entity id for a payload id.
     * 
     * @param payloadId a payload id
     * @return entity id
     */
    public abstract String getEntityId(String payloadId);

    /**
     * Gets the entity type.
     * 
     * @return entity type
     */
    public abstract String getEntityType();

    /**
     * Gets the entity type for a payload id.
     * 
     * @param payloadId a payload id
     * @return entity type
     */
    public abstract String getEntityType(String payloadId);

    /**
     * Gets the payload ids.
     * 
     * @return list with payload ids
     */
    public abstract List<String> getPayloadIds();

    /**
     * Gets the message id.
     * 
     * @return message id
     */
    public abstract String getMessageId();

    /**
     * Gets the correlation id.
     * 
     * @return correlation id
     */
    public abstract String getCorrelationId();

    /**
     * Gets the producer.
     * 
     * @return producer address
     */
    public abstract String getProducer();

    /**
     * Gets the host id.
     * 
     * @return host id
     */
    public abstract String getHostId();

    /**
     * Gets the application id.
     * 
     * @return application id
     */
    public abstract String getApplicationId();

    /**
     * Gets the authorization source.
     * 
     * @return authorization source
     */
    public abstract String getAuthorizationSource();

    /**
     * Gets the initiating user id.
     * 
     * @return initiating user id
     */
    public abstract String getInitiatingUserId();

    /**
     * Gets the creation time.
     * 
     * @return creation time
     */
    public abstract String getCreationTime();

    /**
     * Gets the message properties.
     * 
     * @return message properties
     */
    public abstract Properties getProperties();

    /**
     * Gets the routing properties.
     * 
     * @return routing properties
     */
    public abstract Properties getRoutingProperties();

    /**
     * Gets the annotation.
     * 
     * @return annotation
     */
    public abstract String getAnnotation();

    /**
     * Gets the replyTo destination.
     * 
     * @return replyTo
     */
    public abstract String getReplyToDestination();

    /**
     * Gets XML content.
     * 
     * @return XML content
     * @throws ESBMessageException if error occurs
     */
    public abstract String toXML() throws ESBMessageException;

    /**
     * Gets the message Metadata as xml.
     * 
     * @return XML content
     * @throws Exception if error occurs
     */
    String getMessageMetadataAsXML() throws Exception;

    /**
     * Gets if this message is redelivered or not.
     * 
     * @return is this message is redelivered or not
     */
    boolean isRedelivered();

    /**
     * Sets transaction id.
     * 
     * @param aTransactionId a transaction Id
     */
	public abstract void setTransactionId(String aTransactionId);
	
	/**
	 * Sets transaction domain.
	 * 
	 * @param aTransactionDomain a transaction domain
	 */
	public abstract void setTransactionDomain(String aTransactionDomain);

	/**
	 * Determines whether the payload is embedded in the message. 
	 * Messages may be passed by reference or by value.
	 * 
	 * @return true if the payload is embedded inside the message.
	 */
	public abstract boolean payloadEmbedded();

	/**
	 * Determines whether the payload is in a compressed format.
	 * 
	 * @return true if the payload is compressed.
	 */
	public abstract boolean payloadCompressed();
	
	/**
	 * Determines whether the payload was compressed by the client. 
	 * A client can elect to send a compressed 
	 * payload and indicate doing so by setting an IS_CLIENT_COMPRESSED property.
	 * 
	 * @return true if the payload was compressed by the client otherwise false.
	 */
	public abstract boolean payloadClientCompressed();

	/**
	 * Determines whether the payload is base 64 encoded or not.
	 * 
	 * @return true if the payload is base64 encoded.
	 */
	public abstract boolean payloadBasae64Encoded();

	/**
	 * Returns the payload type for a specified message. 
	 * The payload type is the type of payload which is 
	 * carried on the ESB such as XML.
	 * 
	 * @return Payload type as a string.
	 */
	public abstract String getPayloadType();

	/**
	 * Get the payload id in this message.
	 * 
	 * @return The payload id.
	 */
	public abstract String getPayloadID() ;
	
}
