/*
 * Checks that EMSConnection copies the SSL settings of an EMSConfiguration into the JNDI
 * environment it passes to its initial context factory. RecordingContextFactory records that
 * environment in a static field. It still returns a working ActiveMQ context, so the connection
 * opens against the in-JVM broker from ConnectionStateListenerTest.config().
 */
package com.zalririx.all.messaging.api.impl.ems;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.junit.Test;

public class EMSConnectionTest {

    /** Keeps the JNDI environment that EMSConnection hands over. */
    public static class RecordingContextFactory extends ActiveMQInitialContextFactory {
        static Hashtable<?, ?> environment;

        @Override
        public Context getInitialContext(Hashtable environment) throws NamingException {
            // Copying keeps the entries even if the caller later changes the table it passed.
            RecordingContextFactory.environment = new Hashtable<Object, Object>(environment);
            return super.getInitialContext(environment);
        }
    }

    @Test
    public void sslIdentityAndPasswordReachTheJndiEnvironment() throws Exception {
        EMSConfiguration config = ConnectionStateListenerTest.config();
        config.setProviderContextFactory(RecordingContextFactory.class.getName());
        config.setSsl(true);
        config.setSSLTrusted("ca.pem");
        config.setSSLIdentity("client.p12");
        config.setSSLPassword("p12-secret");

        // Opening and closing at once is enough, because the environment is captured when the
        // context is created.
        new EMSConnection(config).closeConnection();

        assertEquals("ssl", RecordingContextFactory.environment.get("com.tibco.tibjms.naming.security_protocol"));
        assertEquals("client.p12", RecordingContextFactory.environment.get("com.tibco.tibjms.naming.ssl_identity"));
        assertEquals("p12-secret", RecordingContextFactory.environment.get("com.tibco.tibjms.naming.ssl_password"));
    }
}
