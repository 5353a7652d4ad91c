/*
 * Wraps one queue consumer and one reply producer on a single session from an EMSConnection that
 * this listener builds from its configuration. startConsumer opens the session, attaches
 * QueueListener and starts the connection. Each incoming text message is parsed into an ESBMessage
 * and passed to the processor; the result decides commit or rollback. setResponseDestination and
 * sendResponse use that same session, so they only work between startConsumer and stopConsumer.
 * stopConsumer drops the connection and the cached reply name, so a later start and reply setup
 * rebuild both.
 */
package com.zalririx.all.messaging.api.impl.ems;

import com.zalririx.all.messaging.api.ESBClientException;
import com.zalririx.all.messaging.api.ESBMessageProcessor;
import com.zalririx.all.messaging.api.impl.ESBImplUtil;
import com.zalririx.all.messaging.message.ESBMessage;
import com.zalririx.all.messaging.message.ESBMessageException;
import com.zalririx.all.messaging.message.ESBMessageFactory;
import com.zalririx.all.messaging.message.impl.ESBMessageImpl;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

public class EMSMessageListener {
	
	protected  ESBMessageProcessor messageProcessor;
	
	
	/**
	 * Kept so that startConsumer can build a fresh connection after stopConsumer has set
	 * emsConnection to null.
	 */
	private EMSConfiguration config;
	private EMSConnection emsConnection;
	private String listenerDestinationName;
	private String responseDestinationName;
	private Destination listenerDestination;
	private Destination responseDestination;
	private Session session;
	private MessageConsumer consumer;
	private MessageProducer producer;


	/**
	 * Both default to false and 0; with the threshold left at 0, every response is flagged once
	 * compression is on, since any length is >= 0.
	 */
	private boolean compressionEnabled;
	private long compressionThreshold;
	
	public EMSMessageListener(EMSConfiguration config, String queueName, ESBMessageProcessor messageProcessor) 
	throws ESBClientException {
		this.messageProcessor = messageProcessor;
		this.config = config;
		emsConnection = new EMSConnection(config);
		listenerDestinationName = queueName;
		
	}

	public void setResponseDestination (String destinationName, int destinationType) 
	throws ESBClientException {
		try {
			// Needs the session from startConsumer. Destination and producer are rebuilt only when
			// the name changes, so calling with "A" as a queue and then "A" as a topic keeps the
			// queue.
			if ( responseDestinationName == null || !(responseDestinationName.equals(destinationName))) {
				responseDestinationName = destinationName;
				if (destinationType == EMSConstants.DESTINATION_TYPE_QUEUE) {
					responseDestination = session.createQueue(responseDestinationName);

				}
				else {
					responseDestination = session.createTopic(responseDestinationName);
				}
				producer = session.createProducer(responseDestination);
			}
		}
		catch (JMSException jmse) {
				
			// Pauses for EMSConstants.JMS_EXCP_PROP_DELAY before rethrowing; an interrupt during
			// the pause is swallowed.
			try		{ Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY); } catch (Exception e) {/*do nothing*/}
			
			throw new ESBClientException("Failed to set destination [" + destinationName + "] " + 
					ESBImplUtil.stackTraceToString(jmse));
		}
	}

	public void sendResponse(ESBMessage message) throws ESBClientException {
		try {
			String payload = message.toXML();
			Message msg = session.createTextMessage(payload);

			String correlationId = message.getCorrelationId();
			if (correlationId != null && correlationId.length() != 0) {
				msg.setStringProperty(EMSConstants.ESB_MESSAGE_CORREL_UUID, correlationId);
			}

			// Counts characters of the XML text: with a threshold of 1024, a 1500-character
			// payload is flagged and a 1000-character one is not; EMSMessageProducer measures the
			// built message instead.
			if ( compressionEnabled && payload.length() >= compressionThreshold ) {
				msg.setBooleanProperty("JMS_TIBCO_COMPRESS", true);
			}

			msg.setBooleanProperty("JMS_TIBCO_PRESERVE_UNDELIVERED", true);
			msg.setStringProperty(EMSConstants.ESB_MESSAGE_UUID, message.getMessageId());
			// No commit follows the send, unlike EMSMessageProducer, which commits after each
			// send.
			producer.send(msg);
		}
		catch (JMSException jmse) {
			try		{ Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY); } catch (Exception e) {/*do nothing*/}
			
			throw new ESBClientException (ESBImplUtil.stackTraceToString(jmse));
		}
		catch (ESBMessageException esbe) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(esbe));
		}
		
		
	}

	/**
	 * Order matters: the listener is attached before the connection starts, so no message arrives
	 * without a handler. After stopConsumer a new connection is opened.
	 */
	public void startConsumer() throws ESBClientException {
		try {
			// Null only after stopConsumer, so the first start reuses the connection made in the
			// constructor.
			if (emsConnection == null)
				emsConnection = new EMSConnection(config);
			session = emsConnection.createSession();
			listenerDestination = session.createQueue(listenerDestinationName);
			consumer = session.createConsumer(listenerDestination);
			consumer.setMessageListener(new QueueListener());
			emsConnection.startConnection();
		}
		catch (JMSException jmse) {
			try		{ Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY); } catch (Exception e) {/*do nothing*/}
			throw new ESBClientException (ESBImplUtil.stackTraceToString(jmse));
		}

	}

	/**
	 * Closes the consumer before its session, then the connection this listener opened for
	 * itself; the response producer is closed along with the session, so the next
	 * setResponseDestination builds a new one.
	 */
	public void stopConsumer() throws ESBClientException {
		try {
			consumer.close();
			session.close();
			emsConnection.closeConnection();
			// Clearing these forces the next startConsumer to open a new connection and the next
			// setResponseDestination to rebuild even for the same name.
			emsConnection = null;
			listenerDestination = null;
			responseDestinationName = null;
		}
		catch (JMSException jmse) {
			try		{ Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY); } catch (Exception e) {/*do nothing*/}
			throw new ESBClientException (ESBImplUtil.stackTraceToString(jmse));
		}
		 
	}

	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	public void setCompressionThreshold(long compressionThreshold) {
		this.compressionThreshold = compressionThreshold;
	}

	private class QueueListener implements MessageListener {

		@Override
		public void onMessage(Message msg) {
			try {
				// A non-text message fails this cast; the exception is printed below and the
				// session is rolled back.
				TextMessage tm = (TextMessage) msg;
				// The factory result is then cast to ESBMessageImpl to copy the ESB_REPLY_TO_DEST
				// property and the redelivered flag; that flag is only ever set to true here.
				ESBMessage esbMsg = ESBMessageFactory.createESBMessage(tm.getText());
				// set reply to destination here
				((ESBMessageImpl)esbMsg).setReplyToDestination(msg.getStringProperty("ESB_REPLY_TO_DEST"));
				//in case it is already redelivered
				if (msg.getJMSRedelivered())
					((ESBMessageImpl)esbMsg).setIsRedelivered(true);

				// Exceptions are printed and never reach the provider; each one rolls the session
				// back, so the message returns for redelivery.
				if (messageProcessor.processMessage(esbMsg)) {
					// A true result commits the receive; false rolls it back, so the message is
					// delivered again.
					session.commit();
				}
				else {
					session.rollback();
				}
			}
			catch (javax.jms.JMSException j) {
				j.printStackTrace();
				rollback();
			} 
			catch (ESBMessageException m) {
				m.printStackTrace();
				rollback();
			}    	
			catch (Exception ex) {
				ex.printStackTrace();	
				rollback();
			}
			catch (Throwable e)  {
				if (e instanceof javax.jms.TransactionRolledBackException) {
					System.out.println("A fault tolerant switch has ocurred since the last time a message was read.");
					System.out.println("The message will be redelivered by the secondary server. Application must handle");
					System.out.println("the duplicate message unless operation is idempotent.");
				}
				e.printStackTrace();
				rollback();
			}
		}

		/**
		 * A failed rollback is printed, not thrown, so onMessage never passes an exception back to
		 * the provider.
		 */
		private void rollback() {
			try {
				session.rollback();
			}
			catch (JMSException jmse) {
				jmse.printStackTrace();
			}
		}
	}
}
