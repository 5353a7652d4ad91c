/*
 * Lists the messages waiting on a named queue without removing them, through a JMS QueueBrowser on
 * an auto-acknowledge session of a shared EMSConnection. The constructor creates the session, the
 * queue and the browser. browse returns an iterator that turns each text message's body into an
 * ESBMessage through ESBMessageFactory. close ends the session, which under JMS also closes the
 * browser.
 */
package com.zalririx.all.messaging.api.impl.ems;

import com.zalririx.all.messaging.api.ESBClientException;
import com.zalririx.all.messaging.api.impl.ESBImplUtil;
import com.zalririx.all.messaging.message.ESBMessage;
import com.zalririx.all.messaging.message.ESBMessageException;
import com.zalririx.all.messaging.message.ESBMessageFactory;

import java.util.Enumeration;
import java.util.Iterator;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.TextMessage;

public class EMSDestinationBrowser {
	private EMSConnection emsConnection;

	private String destinationName;

	private Destination destination;

	private Session session;

	private QueueBrowser browser;

	public EMSDestinationBrowser(EMSConnection connection, String destination)
		throws ESBClientException {
		this.emsConnection = connection;
		try {
			this.session = emsConnection.createAutoAckSession();
			this.destinationName = destination;
			this.destination = session.createQueue(this.destinationName);
			this.browser = session.createBrowser((Queue) this.destination);

		} catch(JMSException jmse) {
			// On failure this closes the session if one was made, pauses JMS_EXCP_PROP_DELAY
			// milliseconds (500), then wraps the error.
			if(null != this.session) try {
				this.session.close();
			} catch(JMSException e) {
			}
			try {
				Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY);
			} catch(Exception e) {
			}
			throw new ESBClientException(ESBImplUtil.stackTraceToString(jmse));
		}

	}

	public Iterator<ESBMessage> browse() throws ESBClientException {
		try {
			// Each call gets a fresh enumeration from the browser, so repeated calls list the
			// queue again.
			return enumToIterator(this.browser.getEnumeration());
		} catch(JMSException jmse) {
			try {
				Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY);
			} catch(Exception e) {
			}
			throw new ESBClientException(ESBImplUtil.stackTraceToString(jmse));
		}
	}

	private static Iterator<ESBMessage> enumToIterator(final Enumeration<ESBMessage> enume) {
		return (new Iterator<ESBMessage>() {
			public boolean hasNext() {
				return enume.hasMoreElements();
			}

			public ESBMessage next() {
				// The cast requires text messages; any other message type throws
				// ClassCastException here.
				TextMessage msg = (TextMessage) enume.nextElement();
				try {
					return ESBMessageFactory.createESBMessage(msg.getText());
				} catch(ESBMessageException e) {
					e.printStackTrace();
				} catch(JMSException e) {
					e.printStackTrace();
				}

				// Returned when the body cannot be read or parsed, so callers must be ready for
				// null elements.
				return null;

			}

			public void remove() {
				// Removal is refused because a browser never consumes messages.
				throw new UnsupportedOperationException();
			}
		});
	}

	public void close() throws JMSException {
		this.session.close();

	}

}
