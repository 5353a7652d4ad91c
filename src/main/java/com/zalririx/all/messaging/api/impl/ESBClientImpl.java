package com.zalririx.all.messaging.api.impl;

import com.zalririx.all.messaging.api.ESBClient;
import com.zalririx.all.messaging.api.ESBClientCredentials;
import com.zalririx.all.messaging.api.ESBClientException;
import com.zalririx.all.messaging.api.ESBClientStatus;
import com.zalririx.all.messaging.api.ESBMessageProcessor;
import com.zalririx.all.messaging.api.impl.ems.EMSConfiguration;
import com.zalririx.all.messaging.api.impl.ems.EMSConnection;
import com.zalririx.all.messaging.api.impl.ems.EMSConstants;
import com.zalririx.all.messaging.api.impl.ems.EMSDestinationBrowser;
import com.zalririx.all.messaging.api.impl.ems.EMSMessageConsumer;
import com.zalririx.all.messaging.api.impl.ems.EMSMessageListener;
import com.zalririx.all.messaging.api.impl.ems.EMSMessageProducer;
import com.zalririx.all.messaging.message.ESBMessage;
import com.zalririx.all.messaging.message.ESBMessageException;
import com.zalririx.all.messaging.message.ESBMessageFactory;
import com.zalririx.all.messaging.message.ExceptionNotification;
import com.zalririx.all.messaging.message.LogInfo;
import com.zalririx.all.messaging.message.PayloadIdentifier;
import com.zalririx.all.messaging.message.impl.ESBMessageImpl;
import com.zalririx.all.messaging.message.impl.LogMessageBuilder;
import com.zalririx.all.messaging.util.ESBClientUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

import javax.jms.JMSException;

import org.apache.commons.codec.binary.Base64;

public class ESBClientImpl implements ESBClient {

	private static final Logger log = Logger.getLogger("com.zalririx.all.messaging.api.impl");

	// ESB client configuration details
	private ESBClientConfiguration esbConfig;

	// Producer : To put the message in the ESB
	private EMSMessageProducer messageProducer;
	
	// Synchronous consumer : To read messages from REPLY and SUSPEND queues
	private EMSMessageConsumer messageConsumer;
	
	// --------------------------------------
	// Transactional Consumer Processor 
	// --------------------------------------
	// Used by non-blocking components
	private EMSMessageListener transConsumerProducer;
	
	private EMSDestinationBrowser browser; // Browse the destination
	
	private EMSConnection emsConnection; // EMS connection
	
	// Maintain the current read/write destinations
	private boolean currentWriteDestinationIsOUT = true;
	private boolean currentWriteDestinationIsSUSPEND = false;
	private boolean currentWriteDestinationIsNOTIFY = false;
	private boolean currentReadDestinationIsREPLY = true;
	private boolean currentReadDestinationIsSUSPEND = false;

	private ESBClientStatus clientStatus;
	
	// EFSS Content storage configuration & encoding
	private EFSSClient efssClient;
	private Map<String, String> efssMetaData;
	
	/**
	 * Constructor
	 * 
	 */
	public ESBClientImpl() throws ESBClientException {
		super();
		this.esbConfig = new ESBClientConfiguration();
		this.init();
	}

	/**
	 * Constructor
	 * @param credentials
	 * @throws ESBClientException
	 */
	public ESBClientImpl(ESBClientCredentials credentials) throws ESBClientException {
		super();
		this.esbConfig = new ESBClientConfiguration(credentials);
		this.init();
	}
	
	/**
	 * Constructor
	 * 
	 * @param configFileName - File name with absolute path
	 * @throws ESBClientException
	 */
	public ESBClientImpl(String configFileName) throws ESBClientException {
		super();
		this.esbConfig = new ESBClientConfiguration(configFileName);
		this.init();
	}
	
	/**
	 * Constructor
	 * 
	 * @param credentials
	 * @param configFileName
	 * @throws ESBClientException
	 */
	public ESBClientImpl(ESBClientCredentials credentials, String configFileName) throws ESBClientException {
		super();
		this.esbConfig = new ESBClientConfiguration(credentials, configFileName);
		this.init();
	}

	@Override
	public Iterator<ESBMessage> browseSuspended() throws ESBClientException {
		// The browser is created once on the SUSPEND destination and reused for later browse calls
		// until terminate().
		if (this.browser == null) {
			this.browser = new EMSDestinationBrowser(this.emsConnection, this.esbConfig.getSuspendDestination());
		}
		return this.browser.browse();
	}

	@Override
	public ESBMessage receive(int timeout) throws ESBClientException {
		ESBMessage esbMsg = null;
		// The consumer is created lazily and starts on the REPLY queue, which matches the default
		// read flags.
		this.initializeConsumer(); // initialize the consumer, if not initialized
		// The consumer may still point at SUSPEND after an earlier receiveSuspended(), so it is
		// moved back to REPLY before reading.
		if (!this.currentReadDestinationIsREPLY) { // If the current consumer destination is SUSPEND
			this.switchConsumerDestinationToREPLY();
			this.messageConsumer.setDestination(this.esbConfig.getReplyToDestination(),
					EMSConstants.DESTINATION_TYPE_QUEUE);
		}
		esbMsg = this.messageConsumer.readMessage(timeout);
		
		return esbMsg;
	}

	@Override
	public ESBMessage receive(String correlationid, int timeout) throws ESBClientException {
		ESBMessage esbMsg = null;
		this.initializeConsumer(); // initialize the consumer, if not initialized
		try {
			if (!this.currentReadDestinationIsREPLY) { // If the current consumer destination is SUSPEND
				this.switchConsumerDestinationToREPLY();
				this.messageConsumer.setDestination(this.esbConfig.getReplyToDestination(),
						EMSConstants.DESTINATION_TYPE_QUEUE);
			}
			// The selector matches on the correlation id, which respond() sets to the request's
			// message id; this is what lets sendAwaitResponse() pick its own reply out of a shared
			// REPLY queue.
			String selector = EMSConstants.ESB_MESSAGE_CORREL_UUID + "=" + "'" + escapeSelectorValue(correlationid) + "'";
			esbMsg = this.messageConsumer.readMessage(timeout, selector);
		} catch (Exception e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
		return esbMsg;
	}

	@Override
	public ESBMessage receiveSuspended(int timeout) throws ESBClientException {
		ESBMessage esbMsg = null;
		this.initializeConsumer(); // initialize the consumer, if not initialized
		try {
			if (!this.currentReadDestinationIsSUSPEND) { // If the current consumer destination is REPLY
				this.switchConsumerDestinationToSUSPEND();
				this.messageConsumer.setDestination(this.esbConfig.getSuspendDestination(),
						EMSConstants.DESTINATION_TYPE_QUEUE);
			}
			esbMsg = this.messageConsumer.readMessage(timeout);
		} catch (Exception e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
		return esbMsg;
	}

	@Override
	public ESBMessage receiveSuspended(String messageid, int timeout) throws ESBClientException {
		// Both suspend readers share the one synchronous consumer with the REPLY readers, so its
		// destination is moved to SUSPEND here and stays there until a REPLY read moves it back.
		ESBMessage esbMsg = null;
		this.initializeConsumer(); // initialize the consumer, if not initialized
		try {
			if (!this.currentReadDestinationIsSUSPEND) { // If the current consumer destination is REPLY
				this.switchConsumerDestinationToSUSPEND();
				this.messageConsumer.setDestination(this.esbConfig.getSuspendDestination(),
						EMSConstants.DESTINATION_TYPE_QUEUE);
			}
			String selector = EMSConstants.ESB_MESSAGE_UUID + "=" + "'" + escapeSelectorValue(messageid) + "'";
			esbMsg = this.messageConsumer.readMessage(timeout, selector);
		} catch (Exception e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
		return esbMsg;
	}

	/**
	 * Send the ESB message as a request
	 * 
	 * @param request
	 *            the request to send
	 * @throws ESBClientException
	 */
	@Override
	public void request(ESBMessage request) throws ESBClientException {
		try {
			if (!this.currentWriteDestinationIsOUT) {
				this.switchProducerDestinationToOUT();
				this.messageProducer.setDestination(this.esbConfig.getOutDestination(),
						this.esbConfig.getOutDestinationType().equals(ESBDestination.JMSTYPE_QUEUE)
								? EMSConstants.DESTINATION_TYPE_QUEUE : EMSConstants.DESTINATION_TYPE_TOPIC);
			}
			this.messageProducer.sendRequest(request, this.esbConfig.getReplyToDestination());
		} catch (Exception e) {
			throw new ESBClientException(e.getMessage());
		}
	}

	@Override
	public void respond(ESBMessage request, ESBMessage response) throws ESBClientException {
		// startMessageConsumer() must have run first, because responses go out through the
		// transactional listener. Without it the null listener fails here and the error is wrapped
		// in ESBClientException.
		try {
			// Set the correlation of the request's messageid 
			response.setCorrelationId(request.getMessageId());
			String replyToDestination = request.getReplyToDestination();
			// A null or empty reply-to on the request both fall back to the configured OUT
			// destination, which may be a queue or a topic; an explicit reply-to is always treated
			// as a queue.
			if (replyToDestination == null || replyToDestination.length() == 0) {
				// No reply-to destination on the request, use the configured OUT destination
				this.transConsumerProducer.setResponseDestination(this.esbConfig.getOutDestination(),
						this.esbConfig.getOutDestinationType().equals(ESBDestination.JMSTYPE_QUEUE)
								? EMSConstants.DESTINATION_TYPE_QUEUE : EMSConstants.DESTINATION_TYPE_TOPIC);
			} else {
				// Set the destination from the requests' reply-to destination
				this.transConsumerProducer.setResponseDestination(replyToDestination,
						EMSConstants.DESTINATION_TYPE_QUEUE);
			}
			this.transConsumerProducer.sendResponse(response);
		} catch (Exception e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
	}

	/**
	 * Sends the ESB message as a request and waits for the response
	 * 
	 * @param message
	 *            the request to send
	 * @return the response ESB message
	 */
	@Override
	public ESBMessage sendAwaitResponse(ESBMessage message, int timeOut) throws ESBClientException {
		this.request(message);
		// The wait is keyed on the request's message id because respond() copies it into the
		// response's correlation id.
		return this.receive(message.getMessageId(), timeOut);
	}

	/**
	 * Auxiliary method to start the transactional consumer.
	 * (Used by Non-blocking Components)
	 * 
	 * @param messageProcessor is the user defined message processor
	 * @throws ESBClientException
	 */
	@Override
	public void startMessageConsumer(ESBMessageProcessor messageProcessor) throws ESBClientException {
		// Only one listener is started; later calls are ignored until stopMessageConsumer() clears
		// it, even if they pass a different processor.
		if (this.transConsumerProducer == null) {
			// Start the transactional consumer
			EMSConfiguration emsConfig = esbConfig.getEmsConfiguration();
			this.transConsumerProducer = new EMSMessageListener(emsConfig,
					this.esbConfig.getInDestination(), messageProcessor);
			this.transConsumerProducer.setCompressionEnabled(esbConfig.isCompressionEnabled());
			this.transConsumerProducer.setCompressionThreshold(esbConfig.getCompressionThreshold());
			this.transConsumerProducer.startConsumer();
		}
	}

	/**
	 * Auxiliary method to stop the transactional consumer.
	 * (Used by Non-blocking Components)
	 * 
	 * @throws ESBClientException
	 */
	@Override
	public void stopMessageConsumer() throws ESBClientException {
		if (this.transConsumerProducer != null) {
			// Stop the transactional consumer
			this.transConsumerProducer.stopConsumer();
			// Clearing the field allows a later startMessageConsumer() to create a new listener.
			this.transConsumerProducer = null;
		}
	}

	/**
	 * 
	 * Send a raw message with a user specified message ID.
	 * 
	 * <b>IMPORTANT NOTE</b>
	 * <pre>
	 * This 'sendRaw()' method will bypass the ESB message properties or format.
	 * In case if you are using this method, ensure that the receiver gateway can handle the
	 * ESB use cases like acknowledgment, compression handling, handling retries, failures etc.
	 * 
	 * </pre>
	 * 
	 * @param payload message payload
	 * @param uuid message correlation id
	 * @throws ESBClientException
	 */
	@Override
	@Deprecated
	public void sendRaw(String payload, String uuid) throws ESBClientException {
		if (!this.currentWriteDestinationIsOUT) {
			this.switchProducerDestinationToOUT();
			this.messageProducer.setDestination(this.esbConfig.getOutDestination(),
					this.esbConfig.getOutDestinationType().equals(ESBDestination.JMSTYPE_QUEUE)
							? EMSConstants.DESTINATION_TYPE_QUEUE : EMSConstants.DESTINATION_TYPE_TOPIC);
		}
		this.messageProducer.sendRawMessage(payload, uuid);
	}

	/**
	 * Send the ESB message to the OUT destination
	 * 
	 * @param message
	 *            message to send
	 */
	@Override
	public void send(ESBMessage message) throws ESBClientException {
		if (!this.currentWriteDestinationIsOUT) {
			this.switchProducerDestinationToOUT();
			this.messageProducer.setDestination(this.esbConfig.getOutDestination(),
					this.esbConfig.getOutDestinationType().equals(ESBDestination.JMSTYPE_QUEUE)
							? EMSConstants.DESTINATION_TYPE_QUEUE : EMSConstants.DESTINATION_TYPE_TOPIC);
		}
		this.messageProducer.sendMessage(message);
	}

	/**
	 * Publishes an ESB message to the OUT destination.
	 * 
	 * @param message
	 *            to send
	 * @return the message ID of the sent message.
	 */
	@Override
	public String publish(ESBMessage message) throws ESBClientException {
		this.send(message);
		return message.getMessageId();
	}

	/**
	 * Send the exception notification
	 * 
	 * @param notification
	 *            notification details
	 * @throws ESBClientException 
	 */
	@Override
	public void notify(ExceptionNotification notification) throws ESBClientException {
		try {
			ESBMessage message = this.createNotificationMessage(notification);
			if (!this.currentWriteDestinationIsNOTIFY) {
				this.switchProducerDestinationToNOTIFY();
				this.messageProducer.setDestination(this.esbConfig.getNotificationDestination(),
						this.esbConfig.getNotificationDestinationType().equals(ESBDestination.JMSTYPE_QUEUE)
								? EMSConstants.DESTINATION_TYPE_QUEUE : EMSConstants.DESTINATION_TYPE_TOPIC);
			}
			this.messageProducer.sendMessage(message);
		} catch (Exception e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
	}

	/**
	 * 
	 * Send the notification associated with the ESB message which is causing the
	 * notification
	 * 
	 * @param notification
	 *            message notification details
	 * @param triggeringMessage
	 *            is the message which caused the notification
	 * @param suspend
	 *            if true suspends the triggering message
	 * @throws ESBClientException
	 */
	@Override
	public void notify(ExceptionNotification notification, ESBMessage triggeringMessage, boolean suspend) throws ESBClientException {
		// The notification is sent before any suspension. If sending fails, the triggering message
		// is not suspended.
		ESBMessage message = this.createNotificationMessage(notification, triggeringMessage);
		if (!this.currentWriteDestinationIsNOTIFY) {
			this.switchProducerDestinationToNOTIFY();
			this.messageProducer.setDestination(this.esbConfig.getNotificationDestination(),
					this.esbConfig.getNotificationDestinationType().equals(ESBDestination.JMSTYPE_QUEUE)
							? EMSConstants.DESTINATION_TYPE_QUEUE : EMSConstants.DESTINATION_TYPE_TOPIC);
		}
		this.messageProducer.sendMessage(message);

		// Now suspend the message that caused the notification
		if (suspend) {
			// Suspending after a notification records an empty reason.
			this.suspendMessage(triggeringMessage, "");
		}
	}
	
	/**
	 * Suspend the provided ESB message without notification
	 * 
	 * @param message to be suspended
	 * @throws ESBClientException
	 */
	@Override
	public void suspendMessage(ESBMessage message) throws ESBClientException {
		this.suspendMessage(message, "");
	}

	/**
	 * Suspend the provided ESB message along with the specified reason
	 * 
	 * @param message to be suspended
	 * @param reason of suspension
	 * @throws ESBClientException
	 */
	@Override
	public void suspendMessage(ESBMessage message, String reason) throws ESBClientException {
		ESBMessage suspendedMessage = null;
		// The SUSPEND destination is always a queue, whatever type the OUT destination has.
		if (!this.currentWriteDestinationIsSUSPEND) {
			this.switchProducerDestinationToSUSPEND();
			this.messageProducer.setDestination(this.esbConfig.getSuspendDestination(),
					EMSConstants.DESTINATION_TYPE_QUEUE);
		}

		// Create a copy of the original ESB message
		try {
			// The message is rebuilt from its XML so that the annotation set next does not change
			// the caller's object.
			suspendedMessage = ESBMessageImpl.createESBMessage(message.toXML());
			suspendedMessage.setAnnotation(reason);
		} catch (ESBMessageException e) {
			throw new ESBClientException(e);
		}
		this.messageProducer.sendMessage(suspendedMessage);
	}

	@Override
	public void log(LogInfo logInfo) throws ESBClientException {
		try {
			LogMessageBuilder lmb = new LogMessageBuilder(logInfo);
			String logMessage = lmb.getLogString();
			// Log lines share the NOTIFY destination with exception notifications.
			if (!this.currentWriteDestinationIsNOTIFY) {
				this.switchProducerDestinationToNOTIFY();
				this.messageProducer.setDestination(this.esbConfig.getNotificationDestination(),
						this.esbConfig.getNotificationDestinationType().equals(ESBDestination.JMSTYPE_QUEUE)
								? EMSConstants.DESTINATION_TYPE_QUEUE : EMSConstants.DESTINATION_TYPE_TOPIC);
			}
			this.messageProducer.sendMessage(logMessage);
		} catch (Exception e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
	}

	/**
	 * Creates an empty ESB message.
	 * 
	 * @return the created ESB Message
	 */
	public ESBMessage createMessage() throws ESBClientException {
		return createMessage(null, "");
	}

	/**
	 * Creates an ESB message with the specified payload
	 * 
	 * @param payloadId
	 *            the payload's unique id (either applicationId or a unique runtime
	 *            UUID)
	 * @param payloadContent
	 *            the payload-content, (either by reference or by value)
	 * @return the created ESB Message
	 * @throws ESBClientException
	 */
	@Override
	public ESBMessage createMessage(PayloadIdentifier payloadId, String payloadContent) throws ESBClientException {
		ESBMessage message = null;
		try {
			// With no payload id the message is created empty and no transaction domain is set;
			// every other branch sets it.
			if (payloadId == null) {
				message = ESBMessageFactory.createESBMessage();
			} else {
				// The size is a character count, not bytes. Up to 51200 the payload goes inline as
				// is. From 51201 to 1024000 it is compressed and Base64 encoded inline. Above that
				// it is compressed and uploaded to EFSS, and only the EFSS id travels in the
				// message. For example, 60000 characters goes inline encoded, while 2000000
				// characters is uploaded with a size entry of "2000 KB".
				int payloadSize = payloadContent.length();
				if (payloadSize > ESBClientUtil.EMBEDDED_UNCOMPRESSED_SIZE_LIMIT && payloadSize <= ESBClientUtil.EMBEDDED_COMPRESSED_SIZE_LIMIT) {
					
					payloadContent = ESBClientUtil.compressAndBase64EncodeStringContent(payloadContent);
					message = ESBMessageFactory.prepareEncodedMessageByValue(payloadId, payloadContent);
				} else if (payloadSize > ESBClientUtil.EMBEDDED_COMPRESSED_SIZE_LIMIT) {
					
					// The size entry records integer kilobytes of the uncompressed payload,
					// counted in thousands: 1500000 characters gives "1500 KB". The shared
					// metadata map keeps the size of the latest upload only.
					this.efssMetaData.put(ESBConstants.EFSS_UPLOAD_FILE_SIZE, (payloadSize/1000) + " KB");
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ESBClientUtil.compressStringContentToStream(payloadContent, baos);
					String efssUUID = this.efssClient.putBytes(baos.toByteArray(), this.efssMetaData);
					message = ESBMessageFactory.prepareMessageByReference(payloadId, efssUUID, true);
				} else {
					message = ESBMessageFactory.prepareMessageByValue(payloadId, payloadContent);
				}
				// Populate the remaining message headers
				message.setTransactionDomain(ESBImplUtil.getRuntimeEnvironment());
			}
			message.setProducer(esbConfig.getProducer());
			message.setApplicationId(this.esbConfig.getApplicationId());
			message.setInitiatingUserId(this.esbConfig.getInitiatingUserId());
			message.setAuthorizationSource(this.esbConfig.getAuthorizationSource());
			if (this.esbConfig.isMessagePersistenceOff()) {
				message.setPersistenceOff();
			}
			if (this.esbConfig.getTagProperties() != null) // if properties is set 
				message.setProperties(this.esbConfig.getTagProperties());
			
			if (this.esbConfig.getRoutingProperties() != null) // if routing properties is set 
				message.setRoutingProperties(this.esbConfig.getRoutingProperties());
			
		} catch (ESBMessageException e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		} catch (Exception e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
		return message;
	}

	
	/**
	 * Creates an ESB message with the specified payload reference
	 * 
	 * @param payloadId
	 *            the payload's unique id (either applicationId or a unique runtime
	 *            UUID)
	 * @param payloadFile
	 *            the payload file
	 * @return the created ESB Message
	 * @throws ESBClientException
	 */
	@Override
	public ESBMessage createMessage(PayloadIdentifier payloadId, File payloadFile) throws ESBClientException {
		ESBMessage message = null;
		try {
			// Files up to 1024000 bytes are read into a string and passed through the string
			// overload, so files of 51201 to 1024000 bytes are still compressed inline there.
			// Larger files are compressed into a temporary file and uploaded.
			long payloadSize = payloadFile.length();
			if (payloadSize <= ESBClientUtil.EMBEDDED_COMPRESSED_SIZE_LIMIT) {
				// As string
				String payloadContent = ESBImplUtil.getFileContent(payloadFile);
				message = this.createMessage(payloadId, payloadContent);
			} else if (payloadSize > ESBClientUtil.EMBEDDED_COMPRESSED_SIZE_LIMIT) {
				// Compress the payload-file into a temporary payload file
				this.efssMetaData.put(ESBConstants.EFSS_UPLOAD_FILE_SIZE, (payloadSize/1000) + " KB");
				
				// The temporary file sits in the payload's directory under a random 32 character
				// hex name, the UUID with its dashes removed, so parallel uploads do not collide.
				String tempFileName = payloadFile.getAbsolutePath().replace(payloadFile.getName(), UUID.randomUUID().toString().replaceAll("-", ""));
				compressToTemporaryFile(payloadFile, tempFileName);
				
				String efssUUID = null;
				try {
					// Upload the gzipped content
					efssUUID = this.efssClient.putFile(tempFileName, this.efssMetaData);
				} catch (Exception e) {
					// The temporary file is removed on both the failure and the success path, so
					// no compressed copy is left behind either way.
					new File(tempFileName).delete(); // delete the temporary file
					throw e;
				}
				message = ESBMessageFactory.prepareMessageByReference(payloadId, efssUUID, true);
				new File(tempFileName).delete(); // delete the temporary file
				// Populate the remaining message headers
				message.setTransactionDomain(ESBImplUtil.getRuntimeEnvironment());
				message.setProducer(esbConfig.getProducer());
				message.setApplicationId(this.esbConfig.getApplicationId());
				message.setInitiatingUserId(this.esbConfig.getInitiatingUserId());
				message.setAuthorizationSource(this.esbConfig.getAuthorizationSource());
				if (this.esbConfig.isMessagePersistenceOff()) {
					message.setPersistenceOff();
				}
				if (this.esbConfig.getTagProperties() != null) // if properties is set 
					message.setProperties(this.esbConfig.getTagProperties());
				
				if (this.esbConfig.getRoutingProperties() != null) // if routing properties is set 
					message.setRoutingProperties(this.esbConfig.getRoutingProperties());
			}
		} catch (ESBMessageException e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		} catch (Exception e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
		return message;
	}
	
	/**
	 * Creates an ESB message with the specified payload byte contents.
	 * 
	 * <b>IMPORTANT NOTES</b>
	 * 
	 * <pre>
	 * 1. Large contents are passed to EFSS as they are.
	 * 
	 * 2. Check 'isCompressed' flag in the received message to know if you received a compress byte stream.
	 * 
	 * </pre>
	 * 
	 * @param payloadId
	 *            the payload's unique id (either applicationId or a unique runtime
	 *            UUID)
	 * @param payloadContent
	 *            the payload-content as byte stream. 
	 * @param isCompressed is a flag which indicates that the payloadContent is compressed by the user.
	 * @return the created ESB Message
	 * @throws ESBClientException
	 */
	@Override
	public ESBMessage createMessage(PayloadIdentifier payloadId, byte[] payloadContent, boolean isCompressed) throws ESBClientException {
		ESBMessage message = null;
		try {
			long payloadSize = payloadContent.length;
			// The byte threshold of 512000 is half the string and file threshold. Small compressed
			// content is Base64 encoded inline, and small uncompressed content is decoded with the
			// platform default charset. Larger content goes to EFSS exactly as given, and the
			// isCompressed flag travels with the reference so the receiver knows how to read it.
			if (payloadSize <= ESBClientUtil.BYTE_EMBEDDED_COMPRESSED_SIZE_LIMIT) {
				if (isCompressed) {
					message = ESBMessageFactory.prepareEncodedMessageByValue(payloadId,
																Base64.encodeBase64String(payloadContent), true);
				} else {
					// Bytes that are not valid in the default charset are replaced during
					// decoding, so binary content should be passed with isCompressed or sent
					// through createBinaryContentMessage.
					message = ESBMessageFactory.prepareMessageByValue(payloadId, new String(payloadContent));
				}
			} else if (payloadSize > ESBClientUtil.BYTE_EMBEDDED_COMPRESSED_SIZE_LIMIT) {
				this.efssMetaData.put(ESBConstants.EFSS_UPLOAD_FILE_SIZE, (payloadSize/1000) + " KB");
				String efssUUID = this.efssClient.putBytes(payloadContent, this.efssMetaData);
				message = ESBMessageFactory.prepareMessageByReference(payloadId, efssUUID, false, isCompressed);
			}

			// Populate the remaining message headers
			message.setTransactionDomain(ESBImplUtil.getRuntimeEnvironment());
			message.setProducer(esbConfig.getProducer());
			message.setApplicationId(this.esbConfig.getApplicationId());
			message.setInitiatingUserId(this.esbConfig.getInitiatingUserId());
			message.setAuthorizationSource(this.esbConfig.getAuthorizationSource());
			if (this.esbConfig.isMessagePersistenceOff()) {
				message.setPersistenceOff();
			}
			if (this.esbConfig.getTagProperties() != null) // if properties is set 
				message.setProperties(this.esbConfig.getTagProperties());
			
			if (this.esbConfig.getRoutingProperties() != null) // if routing properties is set 
				message.setRoutingProperties(this.esbConfig.getRoutingProperties());
		} catch (ESBMessageException e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		} catch (Exception e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
		return message;
	}
	
	/**
	 * Creates an ESB message with the specified XML payload.
	 * 
	 * @param payloadId
	 *            the payload's unique id (either applicationId or a unique runtime
	 *            UUID)
	 * @param xmlPayload
	 *            the XML payload
	 * @param timeStampFormat the format of the timeStamp in the payload
	 * @return the created ESB Message
	 * @throws ESBClientException
	 */
	@Override
	public ESBMessage createMessage(PayloadIdentifier payloadId, String xmlPayload, String timeStampFormat)
			throws ESBClientException {
		ESBMessage message = null;
		try {
			if (payloadId == null) {
				message = ESBMessageFactory.createESBMessage();
			} else {
				message = ESBMessageFactory.createESBMessage(payloadId, xmlPayload, timeStampFormat);
			}
			message.setProducer(esbConfig.getProducer());
			message.setApplicationId(this.esbConfig.getApplicationId());
			message.setInitiatingUserId(this.esbConfig.getInitiatingUserId());
			message.setAuthorizationSource(this.esbConfig.getAuthorizationSource());
			if (this.esbConfig.isMessagePersistenceOff()) {
				message.setPersistenceOff();
			}
			if (this.esbConfig.getTagProperties() != null) // if properties is set 
				message.setProperties(this.esbConfig.getTagProperties());

			if (this.esbConfig.getRoutingProperties() != null) // if routing properties is set 
				message.setRoutingProperties(this.esbConfig.getRoutingProperties());

		} catch (ESBMessageException e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
		return message;
	}
	
	/**
	 * Creates an ESB message for binary contents in the <b>payloadFile</b>.
	 * <li> The contents of the message are compressed and Base64 encoded.
	 * <li> If the payload is above a size threshold,
	 *      they are stored outside the message. 
	 *      
	 * @param payloadId is the unique identifier for the payload.
	 * @param payloadFile bin file
	 * @return the created ESB Message
	 * @throws ESBClientException
	 */
	@Override
	public ESBMessage createBinaryContentMessage(PayloadIdentifier payloadId, File payloadFile)
																	throws ESBClientException {
		return createMessageWithNonXMLContent(payloadId, payloadFile, ESBClientUtil.BINARY_PAYLOAD_TYPE);
	}

	@Override
	public ESBMessage createBinaryContentMessage(PayloadIdentifier payloadId, File payloadFile, boolean clientCompressed)
																	throws ESBClientException {
		return createMessageWithNonXMLContent(payloadId, payloadFile, ESBClientUtil.BINARY_PAYLOAD_TYPE, clientCompressed);
	}


	/**
	 * Creates an ESB message for (non-XML)text contents in the <b>payloadFile</b>.
	 * <li> The contents of the message are compressed and Base64 encoded.
	 * <li> If the payload is above a size threshold,
	 *      they are stored outside the message. 
	 *      
	 * @param payloadId is the unique identifier for the payload.
	 * @param payloadFile text file
	 * @return the created ESB Message
	 * @throws ESBClientException
	 */
	@Override
	public ESBMessage createNonXMLTextContentMessage(PayloadIdentifier payloadId, File payloadFile)
																	throws ESBClientException {
		return createMessageWithNonXMLContent(payloadId, payloadFile, ESBClientUtil.NONXML_PAYLOAD_TYPE);
	}

	/**
	 * Create compressed base64 encoded message
	 * 
	 * @param payloadId
	 * @param payloadFile
	 * @param payloadType
	 * @return
	 * @throws ESBClientException
	 */
	private ESBMessage createMessageWithNonXMLContent(PayloadIdentifier payloadId, File payloadFile,
										String payloadType) throws ESBClientException {
		ESBMessage message = null;
		try {
			long payloadSize = payloadFile.length();
			// Non-XML payloads up to 1024000 bytes are always compressed and Base64 encoded
			// inline; there is no uncompressed inline tier as in the string path.
			if (payloadSize <= ESBClientUtil.EMBEDDED_COMPRESSED_SIZE_LIMIT) {
				// Base 64 encoded compressed file content
				String encodedPayloadContent = ESBClientUtil.compressAndBase64EncodeFileContent(payloadFile);
				message = ESBMessageFactory.prepareEncodedMessageByValue(payloadId, encodedPayloadContent);
			} else if (payloadSize > ESBClientUtil.EMBEDDED_COMPRESSED_SIZE_LIMIT) {
				
				// Compress the payload-file into a temporary payload file
				String tempFileName = payloadFile.getAbsolutePath().replace(payloadFile.getName(), UUID.randomUUID().toString().replaceAll("-", ""));
				compressToTemporaryFile(payloadFile, tempFileName);
				
				String efssUUID = null;
				try {
					// Upload the gzipped content
					efssUUID = this.efssClient.putFile(tempFileName);
				} catch (Exception e) {
					new File(tempFileName).delete(); // delete the temporary file
					throw e;
				}
				message = ESBMessageFactory.prepareMessageByReference(payloadId, efssUUID, true);
				new File(tempFileName).delete(); // delete the temporary file
				
				// Populate the remaining message headers
				message.setTransactionDomain(ESBImplUtil.getRuntimeEnvironment());
			}
			message.setProducer(esbConfig.getProducer());
			message.setApplicationId(this.esbConfig.getApplicationId());
			message.setInitiatingUserId(this.esbConfig.getInitiatingUserId());
			message.setAuthorizationSource(this.esbConfig.getAuthorizationSource());
			if (this.esbConfig.isMessagePersistenceOff()) {
				message.setPersistenceOff();
			}
			if (this.esbConfig.getTagProperties() != null) // if it set 
				message.setProperties(this.esbConfig.getTagProperties());
			
			if (this.esbConfig.getRoutingProperties() != null) // if routing properties is set 
				message.setRoutingProperties(this.esbConfig.getRoutingProperties());

			// The payload type property is what getPayload() checks to refuse binary content, so
			// it must be set on every message built here.
			Properties p = message.getProperties();
			p.put(ESBClientUtil.PAYLOAD_TYPE_KEY, payloadType);

		} catch (ESBMessageException e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		} catch (Exception e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
		return message;
	}
	
	/**
	 * Create a message that references the payload file uploaded as is to EFSS
	 * 
	 * @param payloadId
	 * @param payloadFile
	 * @param payloadType
	 * @param clientCompressed
	 * @return
	 * @throws ESBClientException
	 */
	private ESBMessage createMessageWithNonXMLContent(PayloadIdentifier payloadId, File payloadFile,
										String payloadType, boolean clientCompressed) throws ESBClientException {
		ESBMessage message = null;
		try {
				String efssUUID = null;
				try {
					// Upload the file content as is
					efssUUID = this.efssClient.putFile(payloadFile.getAbsolutePath());
				} catch (Exception e) {
					throw e;
				}
				message = ESBMessageFactory.prepareMessageByReference(payloadId, efssUUID, false, clientCompressed);
				// Populate the remaining message headers
				message.setTransactionDomain(ESBImplUtil.getRuntimeEnvironment());
			message.setProducer(esbConfig.getProducer());
			message.setApplicationId(this.esbConfig.getApplicationId());
			message.setInitiatingUserId(this.esbConfig.getInitiatingUserId());
			message.setAuthorizationSource(this.esbConfig.getAuthorizationSource());
			if (this.esbConfig.isMessagePersistenceOff()) {
				message.setPersistenceOff();
			}
			if (this.esbConfig.getTagProperties() != null) // if it set 
				message.setProperties(this.esbConfig.getTagProperties());
			
			if (this.esbConfig.getRoutingProperties() != null) // if routing properties is set 
				message.setRoutingProperties(this.esbConfig.getRoutingProperties());

			Properties p = message.getProperties();
			p.put(ESBClientUtil.PAYLOAD_TYPE_KEY, payloadType);

		} catch (ESBMessageException e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		} catch (Exception e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
		return message;
	}

	
	/**
	 * Gives the client status.
	 * 
	 * @return the ESB client status
	 */
	@Override
	public ESBClientStatus getClientStatus() {
		return this.clientStatus;
	}

	/**
	 * Terminate the API once it has been used.
	 */
	@Override
	public void terminate() {
		// Consumers, producer and browser are closed before the connection they use. The finally
		// block clears every field even after a failure, so this instance cannot be used again
		// after terminate().
		try {
			if (this.messageConsumer != null)
				this.messageConsumer.close();
			if (this.messageProducer != null)
				this.messageProducer.close();
			if (this.browser != null)
				this.browser.close();
			// A failure stopping the listener is caught on its own so that the EMS connection is
			// still closed.
			try {
				if (this.transConsumerProducer != null) {
					this.transConsumerProducer.stopConsumer();
				}
			} catch (ESBClientException e) {
				e.printStackTrace();
			}
			this.emsConnection.closeConnection();
		} catch (JMSException e) {
			e.printStackTrace();
		} finally {
			this.messageConsumer = null;
			this.messageProducer = null;
			this.browser = null;
			this.transConsumerProducer = null;
			this.esbConfig = null;
			this.emsConnection = null;
		}
	}

	/**
	 * Get the payload as an XML from an ESBMessage object.
	 * <b>IMPORTANT: Use this when the contents are smaller in size.</b>
	 * 
	 * @param message
	 * @return payload as string.
	 * @throws ESBClientException
	 *             if an error occurs reading the payload.
	 */
	@Override
	public String getPayload(ESBMessage message) throws ESBClientException {
		// Only embedded payloads can be returned as a string; referenced content must be streamed
		// instead.
		if ( !message.payloadEmbedded()) {
			throw new ESBClientException ("The content of this message is large. \n "
					+ "Use ESBClient#getPayload(message, outputstream) method to retrieve the content in stream.\n");
		}
		if (message.getPayloadType().equals(ESBClientUtil.BINARY_PAYLOAD_TYPE)) {
			// report this to the user
			throw new ESBClientException ("The content of this message is binary. \n "
					+ "Use ESBClient#getPayloadAsByte(message) method to retrieve the content in stream.\n");
		}
		try {
			return message.getPayload();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ESBClientException("Unable to read payload content." + e.getMessage());
		}
	}

	/**
	 * Writes the payload contents to the provided outputstream from an ESBMessage
	 * object. The contents are NOT converted into a string.
	 * 
	 * @param message
	 * @param out the stream to write the payload to
	 * @throws ESBClientException
	 *             if an error occurs reading the payload.
	 */
	@Override
	public void getPayload(ESBMessage message, OutputStream out) throws ESBClientException {
		// The compression and encoding flags decide how remote content is decoded. Compressed-only
		// content is inflated, compressed-and-encoded content is decoded and then inflated, and
		// plain content is copied through.
		boolean compressedOnly = (message.payloadCompressed() && !message.payloadBasae64Encoded());
		boolean encodedOnly = (!message.payloadCompressed() && message.payloadBasae64Encoded());
		boolean compressedAndEncoded = (message.payloadCompressed() && message.payloadBasae64Encoded());
		//get the inputstream of the payload of this message
		InputStream is = null;
		try {
			// Embedded payloads are written from the message itself; only referenced payloads are
			// fetched from EFSS.
			if ( message.payloadEmbedded()) {
				ESBClientUtil.writeStringContentToStream(message.getPayload(), out);
			} else {
				is = this.efssClient.get(message.getPayloadID());
				if ( compressedOnly) {
					ESBClientUtil.writeDecompressedContentToStream(is, out);
				}else if (compressedAndEncoded) {
					ESBClientUtil.writeDecodedAndDecompressedContentToStream(is, out);
				} else if ( !encodedOnly) {
					ESBClientUtil.writeContentToStream(is, out);
				}
			}
		} catch (Exception e) {
			throw new ESBClientException("Error while reading remote content." + e);
		} finally {
			// The EFSS stream is closed here whatever happened; an error on close is ignored so
			// that it does not hide the copy result.
			if ( null != is ) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			is = null;
		}
	}
	
	/**
	 * Get the payload as bytes from an ESBMessage object.
	 * <b>IMPORTANT: Use this when the contents are smaller in size.</b>
	 * 
	 * @param message
	 * @return payload as bytes.
	 * @throws ESBClientException
	 *             if an error occurs reading the payload.
	 */
	@Override
	public byte[] getPayloadAsByte(ESBMessage message) throws ESBClientException {
		if ( !message.payloadEmbedded()) {
			throw new ESBClientException ("The content of this message is large. \n "
					+ "Use ESBClient#getPayload(message, outputstream) method to retrieve the content in stream.\n");
		}
		try {
			return message.getPayloadAsByte();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ESBClientException("Unable to read payload content." + e.getMessage());
		}
	}

	/**
	 * Get the inputstream for large content stored externally.
	 * 
	 * @param message
	 * @return payload as inputstream.
	 * @throws ESBClientException
	 *             if an error occurs reading the payload.
	 */
	@Override
	public InputStream getRemotePayload(ESBMessage message) throws ESBClientException {
		// The caller owns the returned stream and must close it.
		InputStream is = null;
		try {
			if ( message.payloadEmbedded()) {
				throw new Exception ("The content of this message is embedded. \n "
						+ "Use getRemotePayload() method to retrieve the content.\n"
						+ "Use the payloadEmbedded() method to decide which method to use");
			}
			is = this.efssClient.get(message.getPayloadID());
		} catch (Exception e) {
			throw new ESBClientException("Error while reading remote content." + e);
		}
		return is;
	}

	ESBMessage createNotificationMessage(ExceptionNotification notification) throws ESBClientException {
		// Builds a fresh message with the configured headers, then lets non-null fields of the
		// notification override the application id, transaction domain and transaction id.
		if (notification != null) {
			ESBMessage message = createMessage();
			try {
				// Copy details from the 'notification' object
				if (null != notification.getApplicationId()) {
					message.setApplicationId(notification.getApplicationId());
				}
				if (null != notification.getTransactionDomain()) {
					message.setTransactionDomain(notification.getTransactionDomain());
				}
				if (null != notification.getTransactionId()) {
					message.setTransactionId(notification.getTransactionId());
				}
			} catch (ESBMessageException ex) {
				throw new ESBClientException("Failed to create notification message.");
			}

			message.setExceptionNotification(notification);
			return message;
		} else {
			throw new ESBClientException("Null notification object supplied. Cannot create notification message");
		}
	}

	/**
	 * Attaches the notification to the triggering message itself rather than to a copy, so the
	 * caller's message is changed.
	 */
	ESBMessage createNotificationMessage(ExceptionNotification notification, ESBMessage message)
			throws ESBClientException {
		if (notification != null && message != null) {
			message.setExceptionNotification(notification);
			return message;
		} else {
			throw new ESBClientException("Null notification/message object supplied. Cannot create notification message.");
		}
	}

	// Escapes single quotes so the value stays a literal inside a message selector
	private static String escapeSelectorValue(String value) {
		// Doubling each single quote keeps the value a string literal inside the selector, e.g.
		// O'Brien becomes O''Brien and the selector ends ='O''Brien'. A null value turns into the
		// text "null" rather than failing.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Sets all three write flags together so that exactly the chosen one stays true. Setting one
	 * flag on its own would leave two targets marked as current and skip a needed destination
	 * change.
	 */
	private void switchOutDestination(boolean OUT, boolean SUSPEND, boolean NOTIFY) {
		this.currentWriteDestinationIsOUT = OUT;
		this.currentWriteDestinationIsNOTIFY = NOTIFY;
		this.currentWriteDestinationIsSUSPEND = SUSPEND;
	}

	/**
	 * Sets both read flags together for the same reason: the pair must always mark a single
	 * current read destination.
	 */
	private void switchReadDestination(boolean REPLY, boolean SUSPEND) {
		this.currentReadDestinationIsREPLY = REPLY;
		this.currentReadDestinationIsSUSPEND = SUSPEND;
	}

	private void switchConsumerDestinationToREPLY() {
		this.switchReadDestination(true, false);
	}

	private void switchConsumerDestinationToSUSPEND() {
		this.switchReadDestination(false, true);
	}

	private void switchProducerDestinationToOUT() {
		this.switchOutDestination(true, false, false);
	}

	private void switchProducerDestinationToSUSPEND() {
		this.switchOutDestination(false, true, false);
	}

	private void switchProducerDestinationToNOTIFY() {
		this.switchOutDestination(false, false, true);
	}

	/**
	 * The EFSS client and metadata are prepared before the EMS connection opens, so a connection
	 * failure leaves them set but still throws.
	 */
	private void init() throws ESBClientException {
		EMSConfiguration emsConfig = esbConfig.getEmsConfiguration();

		// Create client status to track the connection details
		this.clientStatus = new ESBClientStatusImpl();
		((ESBClientStatusImpl) clientStatus).setLastReportedTime(getCurrentTimeStamp());

		// Create the EFSS client for content storage and access
		this.efssClient = new EFSSClient(emsConfig.getUserid(), emsConfig.getPassword(), this.esbConfig.getEfssURL());

		// Metadata based on ESB API version
		this.efssMetaData = new HashMap<String, String>();
		// Every upload carries the client API version; the size entry is added per upload.
		this.efssMetaData.put(ESBConstants.ESB_CLIENT_API, ESBConstants.ESB_CLIENT_API_VERSION);

		try {
			this.emsConnection = new EMSConnection(emsConfig, this.clientStatus);

			((ESBClientStatusImpl) clientStatus).setLastReportedMessage("Connected to URL["
					+ this.esbConfig.getProviderURLs());

			// Initialize only the Producer; the consumer is created on demand
			this.messageProducer = new EMSMessageProducer(this.emsConnection);
			// By default put the request in the OUT queue/topic
			this.messageProducer.setDestination(this.esbConfig.getOutDestination(),
					this.esbConfig.getOutDestinationType().equals(ESBDestination.JMSTYPE_QUEUE)
							? EMSConstants.DESTINATION_TYPE_QUEUE : EMSConstants.DESTINATION_TYPE_TOPIC);
			
			this.messageProducer.setCompressionEnabled(this.esbConfig.isCompressionEnabled());
			this.messageProducer.setCompressionThreshold(this.esbConfig.getCompressionThreshold());

		} catch (Exception e) {

			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
	}

	/**
	 * Compresses the payload file into the temporary file; on failure the partial temporary file is
	 * deleted. The stream is closed before upload so that the compressed file on disk is complete.
	 */
	private static void compressToTemporaryFile(File payloadFile, String tempFileName) throws Exception {
		FileOutputStream fos = new FileOutputStream(tempFileName);
		try {
			ESBClientUtil.compressFileContentToStream(payloadFile, fos);
		} catch (Exception e) {
			fos.close();
			new File(tempFileName).delete(); // delete the partial temporary file
			throw e;
		}
		fos.close();
	}

	private String getCurrentTimeStamp() {
		Calendar c = Calendar.getInstance();
		// A 12-hour clock with an AM/PM marker, e.g. "Mon 2020.01.06 at 03:04:05 PM EST"; the time
		// zone is the JVM default.
		SimpleDateFormat formatter = new SimpleDateFormat("EEE yyyy.MM.dd 'at' hh:mm:ss a zzz");
		return formatter.format(c.getTime());
	}

	/**
	 * Creates the synchronous consumer only on first use and points it at REPLY, so that it agrees
	 * with currentReadDestinationIsREPLY being true initially.
	 */
	private void initializeConsumer() throws ESBClientException {
		if (this.messageConsumer == null) {
			this.messageConsumer = new EMSMessageConsumer(this.emsConnection);
			this.messageConsumer.setDestination(this.esbConfig.getReplyToDestination(),
					EMSConstants.DESTINATION_TYPE_QUEUE);
		}
	}
}
