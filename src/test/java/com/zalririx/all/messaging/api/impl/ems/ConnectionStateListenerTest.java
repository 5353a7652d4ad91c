package com.zalririx.all.messaging.api.impl.ems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalririx.all.messaging.api.ESBClientStatus;
import com.zalririx.all.messaging.api.impl.ESBClientStatusImpl;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.apache.activemq.broker.BrokerRegistry;
import org.junit.Test;

public class ConnectionStateListenerTest {

    /**
     * The vm transport creates an embedded broker named localhost on first connect, and the second
     * test later finds it under that name in BrokerRegistry.
     */
    private static final String URL = "vm://localhost?broker.persistent=false&broker.useJmx=false";

    /** Settings for the broker that starts inside the JVM. */
    static EMSConfiguration config() {
        EMSConfiguration config = new EMSConfiguration();
        config.setProviderContextFactory("org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        config.setConnectionFactory("ConnectionFactory");
        config.setProviderURLs(URL);
        return config;
    }

    private static EMSConnection connect(ESBClientStatus status) throws Exception {
        return new EMSConnection(config(), status);
    }

    @Test
    public void connectionExceptionsSetTheStatusCode() throws Exception {
        ESBClientStatusImpl status = new ESBClientStatusImpl();
        EMSConnection connection = connect(status);
        // The listener is taken from the wrapped JMS connection so the test can feed it exceptions
        // without breaking the broker.
        ExceptionListener listener = connection.connection.getExceptionListener();
        try {
            listener.onException(new JMSException("Connection has been terminated"));
            assertEquals(ESBClientStatus.CLIENT_DISCONNECTED, status.lastReportedStatusCode());
            assertEquals("Connection to [" + URL + "] has been lost", status.lastReportedMessage());
            assertNotNull(status.lastReportedTime());

            // With the FT-SWITCH error code the status becomes EMS_FT_SWITCH, and the report is
            // the exception's own text rather than the fixed lost-connection sentence.
            listener.onException(new JMSException("switched to the backup", "FT-SWITCH: tcp://backup:7222"));
            assertEquals(ESBClientStatus.EMS_FT_SWITCH, status.lastReportedStatusCode());
            assertEquals("switched to the backup", status.lastReportedMessage());
        } finally {
            connection.closeConnection();
        }
    }

    /** ActiveMQ, standing in for the vendor's server, reports a lost broker in its own words. */
    @Test
    public void lostBrokerIsReportedAsUnknown() throws Exception {
        ESBClientStatusImpl status = new ESBClientStatusImpl();
        EMSConnection connection = connect(status);
        BrokerRegistry.getInstance().lookup("localhost").stop();

        // Polls every 50 ms for up to 10 seconds while the status is still CLIENT_CONNECTED,
        // because the broker's failure is reported asynchronously.
        long end = System.currentTimeMillis() + 10000;
        while (ESBClientStatus.CLIENT_CONNECTED.equals(status.lastReportedStatusCode()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // If the deadline passes with no report, the status is still CLIENT_CONNECTED and this
        // assertion fails.
        assertEquals(ESBClientStatus.UNKNOWN, status.lastReportedStatusCode());
        assertTrue(status.lastReportedMessage(), status.lastReportedMessage().contains("stopped"));
        connection.closeConnection();
    }
}
