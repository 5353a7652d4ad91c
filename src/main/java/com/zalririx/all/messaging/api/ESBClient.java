package com.zalririx.all.messaging.api;

import com.zalririx.all.messaging.message.ESBMessage;
import com.zalririx.all.messaging.message.ExceptionNotification;
import com.zalririx.all.messaging.message.LogInfo;
import com.zalririx.all.messaging.message.PayloadIdentifier;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Client-side contract for talking to the message broker; every operation reports failure as
 * ESBClientException, and MessageReadTimeoutException is a subclass of it, so catch the timeout
 * first.
 */
public interface ESBClient {
    /**
     *  Client API to send ESBMessages to a message broker.
     *  @param msg is the message to send
     *  @throws ESBClientException if the send failed.
     */
	public void send(ESBMessage msg) throws ESBClientException;

    /**
     * Client API equivalent to "send", except it returns the JMSMessageId
     * @param msg is the message to send
     * @return messageID of the message sent.
     * @throws ESBClientException if the send failed.
     */
	public String publish(ESBMessage msg) throws ESBClientException;
	
    /**
     *  Client API to send a text to a message broker.  The publisher is
     *  responsible for the content of the text.
     *  @param destination is the destination topic in the message broker
     *  @param text is the content to be published
     *  @throws ESBClientException if the send failed.
     *  @deprecated use createMessage(destID, text) and send(msg) instead
     */
	@Deprecated
	public void sendRaw(String destination, String text) throws ESBClientException;

    /**
     * Client API to send a request in a request/response pattern to a message broker.
     * @param msg is the message to send
     * @throws ESBClientException if the send failed.
     */
	public void request(ESBMessage msg) throws ESBClientException;

    /**
     * Client API to send a response (as part of a request/response pattern
     * to a message broker.
     * @param request this is the previously received request
     * @param msg this is the response to the request
     * @throws ESBClientException if the send failed.
     */
	public void respond(ESBMessage request, ESBMessage msg) throws ESBClientException;
	
    /**
     * Client API to send a request in request/response pattern and wait
     * for a response.
     * @param msg the message to be sent
     * @param msp is the wait time for a response
     * @throws ESBClientException if the send failed.
     */
	public ESBMessage sendAwaitResponse(ESBMessage msg, int msp) throws ESBClientException;
	
    /**
     * Client API to retrieve a message (as part of PUBLISH/SUBSCRIBE) directly
     * from a message broker, without relying on the client-side listener for
     * message deliver.
     * @param msp is the timeout in milliseconds
     * @returns the message that was retrieved
     * @throws ESBClientException if the client failed to retrieve a message
     * for any reason
     * @throws MessageReadTimeoutException if the client timed out waiting for a message.
     */
	public ESBMessage receive(int msp) throws ESBClientException;
	
    /**
     * Client API which is an overloaded version of "receive", but this one
     * has a message selector, to ensure appropriate message is retrieved.
     * @param selector is a message selector to retrieve a message one is
     * expecting
     * @param msp is the timeout in milliseconds
     * @returns the message that was retrieved
     * @throws ESBClientException if the client failed to retrieve a message
     * for any reason
     * @throws MessageReadTimeoutException if the client timed out waiting for a message.
     */
	public ESBMessage receive(String selector, int msp) throws ESBClientException;
	
	/**
	 * Like receive, but reads from the suspended messages; the timeout is in milliseconds.
	 */
	public ESBMessage receiveSuspended(int msp) throws ESBClientException;

	/**
	 * Selector variant of receiveSuspended, so that only messages matching the selector are
	 * returned.
	 */
	public ESBMessage receiveSuspended(String selector, int msp) throws ESBClientException;
	
	/**
	 * Suspends a received message, tagging it with the given error category.
	 */
	public void suspendMessage(ESBMessage handle, String errorCategory) throws ESBClientException;
	
	/**
	 * Suspends a received message without an error category.
	 */
	public void suspendMessage(ESBMessage handle) throws ESBClientException;
	
	/**
	 * Returns the payload of a received message as text.
	 */
	public String getPayload(ESBMessage handle) throws ESBClientException;
	
	/**
	 * Returns the payload of a received message as raw bytes, for binary content.
	 */
	public byte[] getPayloadAsByte(ESBMessage handle) throws ESBClientException;
		
	/**
	 * Writes the payload to the caller's stream; the caller owns the stream and must close it.
	 */
	public void getPayload(ESBMessage handle, OutputStream os) throws ESBClientException;
	
	/**
	 * Opens a stream on a payload held remotely; the caller must close it.
	 */
	public InputStream getRemotePayload(ESBMessage handle) throws ESBClientException;
	
	/**
	 * Starts listener-based delivery, handing each message to the processor; receive is the pull
	 * alternative.
	 */
	public void startMessageConsumer(ESBMessageProcessor messageProcessor) throws ESBClientException;
	
	/**
	 * Stops the delivery started by startMessageConsumer.
	 */
	public void stopMessageConsumer() throws ESBClientException;
	
	/**
	 * Sends an exception notification without attaching any message.
	 */
	public void notify(ExceptionNotification exceptionNotification) throws ESBClientException;
	
	/**
	 * send out an exception notification with a copy of the suspended message
	 * 
	 * @param includeMessagePayload - true if the original message payload needs to be part of the notification
	 */
	public void notify(ExceptionNotification exceptionNotification, ESBMessage origMessage, boolean includeMessagePayload) throws ESBClientException;
	
	/**
	 * Publishes log information through the broker.
	 */
	public void log(LogInfo logInfo) throws ESBClientException;
	
	/**
	 * Iterates over suspended messages.
	 */
	public Iterator<ESBMessage> browseSuspended() throws ESBClientException;
	
	/**
	 * @Deprecated use createMessage(PayloadIdentifer, String) instead.
	 */
	@Deprecated
	public ESBMessage createMessage(PayloadIdentifier destId, String messageType, String textPayload) throws ESBClientException;
	
	/**
	 * Preferred replacement for the three-argument createMessage, which also takes a messageType.
	 */
	public ESBMessage createMessage(PayloadIdentifier destId, String textPayload) throws ESBClientException;
	
    /**
     * Create an ESBMessage interface that will hold the payload of a text file and use the payload as the message itself.
     * 
     * @param destId the destination and service this message will be sent to
     * @param file the file that will be used as the payload of the message
     * @return the ESBMessage interface containing the payload of the file as the message payload
     */
    public ESBMessage createMessage(PayloadIdentifier destId, File file) throws ESBClientException;
	
    /**
     * This method will create a message which will contain a byte array of content where the message contains a byte array
     * 
     * @param destId the identifier of the queue the message is targeted for
     * @param messageContent the content of the file
     * @param mailPayloadInFastHeader whether or not to send the payload in the message or in the fast header
     */
    public ESBMessage createMessage(PayloadIdentifier destId, byte[] messageContent, boolean mailPayloadInFastHeader) throws ESBClientException;
	
    /**
     * 
     * @param destId the identifier of the queue the message is targeted for
     * @param payloadFile the file
     * @return an ESBMessage where the file is a binary file that will be converted to a byte array for transport on the ESB
     */
    public ESBMessage createBinaryContentMessage(PayloadIdentifier destId, File payloadFile) throws ESBClientException;
    
    /**
     * This method will create a message where a binary file, e.g. pdf, jpg, currency, etc. will be read by this client.  The content of the file will be 
     * put into the message payload itself.
     *       
     * @param destID PayloadIdentifier for the destination
     * @param payloadFileName Full path to the payload file
     * @return A ESBMessage to be sent to the ESB message broker
     */
    public ESBMessage createBinaryContentMessage(PayloadIdentifier destID, File payloadFileName, boolean mailPayloadInFastHeader) throws ESBClientException; 
    
    /**
     * This method behaves as a hybrid of the binary and text methods.  The content of the file should be text but contain structure
     * used by the application such as text, csv, and other forms of non xml text structured file.
     */
    public ESBMessage createNonXMLTextContentMessage(PayloadIdentifier destID, File payloadFile)  throws ESBClientException;
    
	/**
	 * Gracefully shutdown and terminate the connection to ESB.
	 */
	public void terminate();
	
	/**
	 * Status codes reported here are the string constants in ESBClientStatus.
	 */
	public ESBClientStatus getClientStatus();

}
