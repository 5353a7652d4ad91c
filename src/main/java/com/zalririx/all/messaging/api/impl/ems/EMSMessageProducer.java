/*
 * Sends text messages to one queue or topic through a session opened on a caller-supplied
 * EMSConnection, committing after each send. The constructor opens the session; setDestination
 * must run before any send, because it creates the producer. Every send variant builds a text
 * message, may flag it for compression by measured size, sets delivery and id properties, then
 * hands it to sendAndCommitMessage. That method retries the send and commit once after a
 * rolled-back transaction; otherwise it rolls back and throws. close ends the session only and
 * leaves the connection to its owner.
 */
package com.zalririx.all.messaging.api.impl.ems;

import com.zalririx.all.messaging.api.ESBClientException;
import com.zalririx.all.messaging.api.impl.ESBImplUtil;
import com.zalririx.all.messaging.message.ESBMessage;
import com.zalririx.all.messaging.message.ESBMessageException;
import com.tibco.tibjms.Tibjms;

import java.util.logging.Logger;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TransactionRolledBackException;

public class EMSMessageProducer {
   private final static Logger log = Logger.getLogger("com.zalririx.all.messaging.api.impl.ems");
    
    /**
     * Owned by the caller; nothing in this class closes it.
     */
    private EMSConnection emsConnection;
    private String destinationName;
    private Destination destination;
    private MessageProducer producer;
    private Session session;
    
    private boolean compressionEnabled;
    private long compressionThreshold;
    
    public EMSMessageProducer (EMSConnection emsConnection) throws ESBClientException {
    	this.emsConnection = emsConnection;
    	try {
    		// This single session backs every destination, producer and commit in this class.
    		session = this.emsConnection.createSession();
		} catch (JMSException e) {
			try		{ Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY); } catch (Exception ex) {/*do nothing*/}
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
	}
    
    public void setDestination(String destinationName, int destinationType) throws ESBClientException {
	    
    	// Checked before any state changes, so an invalid type leaves the current destination and
    	// producer untouched.
    	if (destinationType != EMSConstants.DESTINATION_TYPE_QUEUE && destinationType != EMSConstants.DESTINATION_TYPE_TOPIC) 
    		throw new ESBClientException("Invalid destination supplied. Valid values are " +
			"EMSConstants.DESTINATION_TYPE_QUEUE or EMSConstants.DESTINATION_TYPE_TOPIC");
    	try 
	    {
    		this.destinationName = destinationName; 
	    	if (destinationType == EMSConstants.DESTINATION_TYPE_QUEUE)
	    		destination = session.createQueue(this.destinationName);
	    	else
	    		destination = session.createTopic(this.destinationName);
	    	// The old producer is closed before the replacement is made, so repeated calls keep
	    	// one producer open.
	    	if (producer != null)
	    		producer.close();
	    	producer = session.createProducer(destination);
	    } 
	    catch (javax.jms.JMSException jmse) 
	    {
	    	try		{ Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY); } catch (Exception e) {/*do nothing*/}
	    	throw new ESBClientException(ESBImplUtil.stackTraceToString(jmse));
	    }
    }
    
    public void sendRequest(ESBMessage request, String replyQueueName) throws ESBClientException {
    	try {
			String payload = request.toXML();
			Message msg = session.createTextMessage(payload);

			// Measured on the message holding only its text, before the properties below are
			// added. With compression on and a threshold of 0, every message is flagged.
			if ( compressionEnabled && Tibjms.calculateMessageSize(msg) >= compressionThreshold ) {
				msg.setBooleanProperty("JMS_TIBCO_COMPRESS", true);
			}

		    msg.setBooleanProperty("JMS_TIBCO_PRESERVE_UNDELIVERED", true);
		    // The reply queue name travels as a plain string property, not as the JMS reply-to
		    // header.
		    msg.setStringProperty(EMSConstants.ESB_REPLY_TO_DESTINATION, replyQueueName);
		    msg.setStringProperty(EMSConstants.ESB_MESSAGE_UUID, request.getMessageId());
		    sendAndCommitMessage(msg);
    	} catch (JMSException jmse) {
    		try		{ Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY); } catch (Exception e) {/*do nothing*/}
    		throw new ESBClientException(ESBImplUtil.stackTraceToString(jmse));
    	}
    	catch (ESBMessageException esbe) {
    		throw new ESBClientException(ESBImplUtil.stackTraceToString(esbe));
    	}
    }
    
	@Deprecated
	public void sendRawMessage(String payload, String uuid) throws ESBClientException {
    	try {
    		Message msg = session.createTextMessage(payload);
    		
    		String correlationId = null;
			if (correlationId != null && correlationId.length() != 0) {
				msg.setStringProperty(EMSConstants.ESB_MESSAGE_CORREL_UUID, correlationId);
			}

			// Same size rule as sendMessage, applied to the raw payload.
			if ( compressionEnabled && Tibjms.calculateMessageSize(msg) >= compressionThreshold ) {
				msg.setBooleanProperty("JMS_TIBCO_COMPRESS", true);
			}
			
			// A null uuid is replaced with a random UUID, so every raw message carries an id
			// property.
			if (null == uuid) {
				uuid = java.util.UUID.randomUUID().toString();
			}
		    msg.setBooleanProperty("JMS_TIBCO_PRESERVE_UNDELIVERED", true);
		    msg.setStringProperty(EMSConstants.ESB_MESSAGE_UUID, uuid);
		    sendAndCommitMessage(msg);
    	} catch (JMSException jmse) {
    		try		{ Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY); } catch (Exception e) {/*do nothing*/}
    		throw new ESBClientException(ESBImplUtil.stackTraceToString(jmse));
    	}
    }
    
    
    public void sendMessage(ESBMessage message) throws ESBClientException {
    	try {
    		String payload = message.toXML();
    		Message msg = session.createTextMessage(payload);
    		
    		String correlationId = message.getCorrelationId();
			if (correlationId != null && correlationId.length() != 0) {
				msg.setStringProperty(EMSConstants.ESB_MESSAGE_CORREL_UUID, correlationId);
			}

			if ( compressionEnabled && Tibjms.calculateMessageSize(msg) >= compressionThreshold ) {
				msg.setBooleanProperty("JMS_TIBCO_COMPRESS", true);
			}

		    msg.setBooleanProperty("JMS_TIBCO_PRESERVE_UNDELIVERED", true);
		    msg.setStringProperty(EMSConstants.ESB_MESSAGE_UUID, message.getMessageId());
		    sendAndCommitMessage(msg);
    	} catch (JMSException jmse) {
    		try		{ Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY); } catch (Exception e) {/*do nothing*/}
    		throw new ESBClientException(ESBImplUtil.stackTraceToString(jmse));
    	}
    	catch (ESBMessageException esbe) {
    		throw new ESBClientException(ESBImplUtil.stackTraceToString(esbe));
    	}
    }
   
    /**
     * Unlike the ESBMessage overload, no message id or correlation property is set.
     */
    public void sendMessage (String message) throws ESBClientException {
    	try {
    		Message msg = session.createTextMessage(message);

    		if ( compressionEnabled && Tibjms.calculateMessageSize(msg) >= compressionThreshold ) {
				msg.setBooleanProperty("JMS_TIBCO_COMPRESS", true);
			}

		    msg.setBooleanProperty("JMS_TIBCO_PRESERVE_UNDELIVERED", true);
		    sendAndCommitMessage(msg);
    	} catch (JMSException jmse) {
    		try		{ Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY); } catch (Exception e) {/*do nothing*/}
    		throw new ESBClientException(ESBImplUtil.stackTraceToString(jmse));
    	}
    }

    public void close() throws JMSException {
    	// Under JMS, closing the session also closes its producer; the connection stays open.
    	session.close();
    }

	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	public void setCompressionThreshold(long compressionThreshold) {
		this.compressionThreshold = compressionThreshold;
	}
	
    // On a rolled-back transaction the send and commit are retried once
    private void sendAndCommitMessage(Message msg) throws ESBClientException {
		try {
			producer.send(msg);
			session.commit();
		}
		catch (TransactionRolledBackException trbe) {
			// The same Message object is sent again, only once; any failure of this second attempt
			// ends in the exception below.
			try {
				producer.send(msg);
				session.commit();
			} catch (JMSException e) {
				if (e.getLinkedException() != null)
	                e.getLinkedException().printStackTrace();
				// Rollback errors are ignored so that the caller receives the send or commit
				// failure, not the rollback failure.
				try		{ session.rollback(); } catch (JMSException ex) {/*do nothing*/}
				try		{ Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY); } catch (Exception ex) {/*do nothing*/}
				throw new ESBClientException("Attempt to automatically resubmit message " +
						"after commit failure failed. Start a new session and send the " +
						"message again." + ESBImplUtil.stackTraceToString(e));
			}
		}
		catch (JMSException jmse) {
			if (jmse.getLinkedException() != null)
                jmse.getLinkedException().printStackTrace();
			// The failed send is dropped so that the next commit does not deliver it.
			try		{ session.rollback(); } catch (JMSException e) {/*do nothing*/}
			// Same pause as elsewhere before the error is rethrown as an ESBClientException.
			try		{ Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY); } catch (Exception e) {/*do nothing*/}
			throw new ESBClientException(ESBImplUtil.stackTraceToString(jmse));
		}
    }    
}
