/*
 * Receives one message at a time from a queue or topic on a transacted session of a shared
 * EMSConnection, turning each text body into an ESBMessage. setDestination must be called before
 * any read. Each read creates a consumer, waits up to the timeout, and commits on success or rolls
 * back when the body cannot be parsed. It then closes the consumer, so none stays open between
 * reads. An empty wait throws MessageReadTimeoutException, and JMS failures become
 * ESBClientException after a 500 ms pause.
 */
package com.zalririx.all.messaging.api.impl.ems;

import com.zalririx.all.messaging.api.ESBClientException;
import com.zalririx.all.messaging.api.MessageReadTimeoutException;
import com.zalririx.all.messaging.api.impl.ESBImplUtil;
import com.zalririx.all.messaging.message.ESBMessage;
import com.zalririx.all.messaging.message.ESBMessageException;
import com.zalririx.all.messaging.message.ESBMessageFactory;
import com.zalririx.all.messaging.message.impl.ESBMessageImpl;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

public class EMSMessageConsumer {
	private EMSConnection emsConnection;

	private String destinationName;

	private Destination destination;

	private Session session;

	private MessageConsumer consumer;

	private MessageConsumer consumerWithSelector;

	public EMSMessageConsumer(EMSConnection emsConnection) throws ESBClientException {
		this.emsConnection = emsConnection;
		try {
			this.session = this.emsConnection.createSession();
			// Messages are delivered only on a started connection; the connection is usually
			// already running, and starting it again is ignored.
			this.emsConnection.startConnection();
		} catch(JMSException e) {
			if(null != this.session) try {
				this.session.close();
			} catch(JMSException ex) {
			}
			try {
				Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY);
			} catch(Exception ex) {
			}
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
	}

	public void setDestination(String destinationName, int destinationType) throws ESBClientException {
		// Only codes 1 (queue) and 2 (topic) are accepted; anything else fails before the
		// destination changes.
		if(destinationType != EMSConstants.DESTINATION_TYPE_QUEUE
			&& destinationType != EMSConstants.DESTINATION_TYPE_TOPIC) throw new ESBClientException(
			"Invalid destination supplied. Valid values are "
				+ "EMSConstants.DESTINATION_TYPE_QUEUE or EMSConstants.DESTINATION_TYPE_TOPIC");
		try {
			this.destinationName = destinationName;
			if(destinationType == EMSConstants.DESTINATION_TYPE_QUEUE) {
				this.destination = session.createQueue(this.destinationName);
			} else {
				this.destination = session.createTopic(this.destinationName);
			}

			if(null != consumer) consumer.close();
		} catch(JMSException jmse) {
			try {
				Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY);
			} catch(Exception e) {
			}

			throw new ESBClientException(ESBImplUtil.stackTraceToString(jmse));

		}
	}

	public ESBMessage readMessage() throws ESBClientException {
		// Under JMS, a timeout of 0 makes receive block until a message arrives, so this overload
		// does not time out.
		return readMessage(0);
	}

	public ESBMessage readMessage(long timeout) throws ESBClientException {
		try {
			if(null == consumer) {
				// Uses the destination from setDestination; without that call it is still null.
				consumer = this.session.createConsumer(this.destination);
			}
			ESBMessage message;
			// The cast requires a text message; other message types fail here.
			TextMessage msg = (TextMessage) consumer.receive(timeout);
			if(msg != null) {
				try {
					message = ESBMessageFactory.createESBMessage(msg.getText());
					((ESBMessageImpl) message)
						.setReplyToDestination(msg.getStringProperty(EMSConstants.ESB_REPLY_TO_DESTINATION));
					// Only a true redelivered flag is copied onto the ESBMessage.
					if(msg.getJMSRedelivered()) ((ESBMessageImpl) message).setIsRedelivered(true);
					// The commit removes the message; if parsing fails the rollback returns it to
					// the destination.
					this.session.commit();
				} catch(ESBMessageException e) {
					this.session.rollback();
					throw new ESBClientException(e);
				} finally {
					// closeConsumer checks for null and resets both fields, so the later calls in
					// the else branch and the outer finally do nothing extra.
					closeConsumer();
				}
			} else {
				closeConsumer();
				// For example, a timeout of 2000 gives "No message received after waiting for 2000
				// ms".
				throw new MessageReadTimeoutException("No message received after waiting for " + timeout + " ms");
			}
			return message;
		} catch(JMSException jmse) {
			try {
				Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY);
			} catch(Exception e) {
			}

			throw new ESBClientException(ESBImplUtil.stackTraceToString(jmse));
		} finally {
			try {
				closeConsumer();
			} catch(JMSException e) {
				throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
			}
		}
	}

	/**
	 * Same flow as readMessage(long), but the consumer applies the JMS message selector, so only
	 * matching messages are received.
	 */
	public ESBMessage readMessage(long timeout, String selector) throws ESBClientException {
		ESBMessage message;
		try {
			if(null == consumerWithSelector) {
				consumerWithSelector = this.session.createConsumer(this.destination, selector);
			} else {
				String currentSelector = consumerWithSelector.getMessageSelector();
				if(!currentSelector.equals(selector)) {
					consumerWithSelector.close();
					consumerWithSelector = this.session.createConsumer(this.destination, selector);
				}
			}
			TextMessage msg = (TextMessage) consumerWithSelector.receive(timeout);
			if(msg != null) {
				try {
					message = ESBMessageFactory.createESBMessage(msg.getText());
					((ESBMessageImpl) message)
						.setReplyToDestination(msg.getStringProperty(EMSConstants.ESB_REPLY_TO_DESTINATION));
					if(msg.getJMSRedelivered()) ((ESBMessageImpl) message).setIsRedelivered(true);
					// The commit removes the message; on a parse failure the rollback below leaves
					// it on the destination.
					this.session.commit();
				} catch(ESBMessageException esbme) {
					this.session.rollback();
					throw new ESBClientException(esbme);
				} finally {
					closeConsumer();
				}
			} else {
				closeConsumer();
				throw new MessageReadTimeoutException("No message received after waiting for " + timeout + " ms");
			}
		} catch(JMSException jmse) {
			try {
				Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY);
			} catch(Exception e) {
			}
			throw new ESBClientException(ESBImplUtil.stackTraceToString(jmse));
		} finally {
			try {
				closeConsumer();
			} catch(JMSException e) {
				throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
			}

		}
		// Reached only after a successful receive and commit; every other path has already thrown.
		return message;
	}

	/**
	 * Closes both consumers and resets them to null, so the next read creates a fresh one.
	 */
	public void closeConsumer() throws JMSException {
		if(null != consumer) consumer.close();
		consumer = null;
		if(null != consumerWithSelector) consumerWithSelector.close();
		consumerWithSelector = null;
	}

	public void close() throws JMSException {
		// Closing the session also closes any consumer still open on it.
		this.session.close();
	}

}
