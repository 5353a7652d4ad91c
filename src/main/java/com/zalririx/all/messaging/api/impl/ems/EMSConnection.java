/*
 * Opens one started JMS connection to an EMS server from an EMSConfiguration and hands out
 * sessions on it to the consumer and browser classes. Construction sets the client's retry
 * settings, then builds a JNDI environment, adding SSL properties when enabled. It looks up the
 * connection factory by name, creates the connection with the configured credentials, attaches a
 * ConnectionStateListener and starts the connection. JMS and naming failures along that path
 * become ESBClientException. The status object is shared with the listener, which writes to it on
 * each connection exception.
 */
package com.zalririx.all.messaging.api.impl.ems;

import com.zalririx.all.messaging.api.ESBClientException;
import com.zalririx.all.messaging.api.ESBClientStatus;
import com.zalririx.all.messaging.api.impl.ESBClientStatusImpl;
import com.zalririx.all.messaging.api.impl.ESBImplUtil;
import com.tibco.tibjms.Tibjms;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class EMSConnection {
	protected ConnectionFactory connectionFactory;
	protected Connection connection;
	protected EMSConfiguration emsConfig;
	protected ESBClientStatus connStatus;

	public EMSConnection(EMSConfiguration emsConfig, ESBClientStatus connStatus) throws ESBClientException {
		this.connStatus = connStatus;
		init(emsConfig);
	}

	/**
	 * Keeps its own status object, which the listener updates on a connection exception.
	 */
	public EMSConnection(EMSConfiguration emsConfig) throws ESBClientException {
		this.connStatus = new ESBClientStatusImpl();
		init(emsConfig);
	}

	public void closeConnection() throws JMSException {
		this.connection.close();
	}

	private void init(EMSConfiguration emsConfig) throws ESBClientException {
		this.emsConfig = emsConfig;
		// Runs before the lookup and createConnection so the retry and fault-tolerance settings
		// are in place when the connection is made.
		setConnectionParameters();
		try {
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, emsConfig.getProviderContextFactory());
			env.put(Context.PROVIDER_URL, emsConfig.getProviderURLs());

			// Hashtable rejects null values, so missing credentials are replaced with empty
			// strings here.
			env.put(Context.SECURITY_PRINCIPAL, emsConfig.getUserid() == null ? "" : emsConfig.getUserid());
			env.put(Context.SECURITY_CREDENTIALS, emsConfig.getPassword() == null ? "" : emsConfig.getPassword());

			if (emsConfig.isSsl()) {
				env.put("com.tibco.tibjms.naming.security_protocol", "ssl");

				env.put("com.tibco.tibjms.naming.ssl_vendor", "j2se");

				env.put("com.tibco.tibjms.naming.ssl_trusted_certs", emsConfig.getSSLTrusted());

				env.put("com.tibco.tibjms.naming.ssl_debug_trace", String.valueOf(emsConfig.isSSLTrace()));
				env.put("com.tibco.tibjms.naming.ssl_trace", String.valueOf(emsConfig.isSSLTrace()));
				env.put("com.tibco.tibjms.naming.ssl_enable_verify_hostname", String.valueOf(emsConfig
						.isSSLVerifyHost()));
				// ssl_hostname is optional; without it no expected hostname is passed.
				if (emsConfig.isSSLVerifyHost() && emsConfig.getSSLHostName() != null) {
					env.put("com.tibco.tibjms.naming.ssl_expected_hostname", emsConfig.getSSLHostName());
				}
				// The identity is optional; the configuration read requires its password with it.
				if (emsConfig.getSSLIdentity() != null) {
					env.put("com.tibco.tibjms.naming.ssl_identity", emsConfig.getSSLIdentity());
					env.put("com.tibco.tibjms.naming.ssl_password", emsConfig.getSSLPassword());
				}
			}

			// Create the InitialContext
			InitialContext jndiContext = new InitialContext(env);

			this.connectionFactory = (ConnectionFactory) jndiContext.lookup(emsConfig.getConnectionFactory());
			// The JNDI context is needed only for the lookup; only the factory is kept.
			jndiContext.close();

			this.connection = connectionFactory.createConnection(emsConfig.getUserid(), emsConfig.getPassword());
			// The listener receives this instance and reads its configuration URL and status
			// object. It is attached before start, so it is in place once the connection is
			// running.
			this.connection.setExceptionListener(new ConnectionStateListener(this));

			this.connection.start();
		} catch (JMSException ex) {
			// Closes a connection that was created before the failure, so it is not left open.
			// Errors from that close are ignored, so the original exception is the one reported.
			if (this.connection != null) try {
				this.connection.close();
			} catch (JMSException e) {
			}
			throw new ESBClientException(ESBImplUtil.stackTraceToString(ex));
		} catch (NamingException ex) {
			// A naming failure comes before any connection exists, so there is nothing to close.
			throw new ESBClientException(ESBImplUtil.stackTraceToString(ex));
		}
	}

	protected ESBClientStatus getConnectionStatus() {
		return connStatus;
	}

	/**
	 * Under JMS rules, starting a connection that is already running is ignored.
	 */
	void startConnection() throws JMSException {
		this.connection.start();

	}

	Session createSession() throws JMSException {
		// Transacted session: received messages are removed only when the session commits, which
		// EMSMessageConsumer relies on.
		return this.connection.createSession(true, Session.SESSION_TRANSACTED);
	}

	Session createAutoAckSession() throws JMSException {
		// Auto-acknowledge session, used by EMSDestinationBrowser, which only looks at messages.
		return this.connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	// Connect/reconnect retry and fault-tolerance switch settings for the EMS client
	void setConnectionParameters() {
		// Each string gives an attempt count and the delay in milliseconds between attempts: 25
		// tries to connect and 50 to reconnect, 5000 ms apart.
		Tibjms.setConnectAttempts("25,5000");
		Tibjms.setReconnectAttempts("50,5000");
		// Each single connect or reconnect attempt may take up to 10000 ms.
		Tibjms.setConnectAttemptTimeout(10000);
		Tibjms.setReconnectAttemptTimeout(10000);
		// Makes fault-tolerant switches reach ConnectionStateListener, which records them as
		// FT_SWITCH.
		Tibjms.setExceptionOnFTSwitch(true);

	}

}
