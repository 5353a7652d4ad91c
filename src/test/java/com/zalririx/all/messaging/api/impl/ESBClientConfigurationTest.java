/*
 * Reads ssl-esbconfig.xml through ESBClientConfiguration and checks that the SSL flag, trust file,
 * identity, password and host name all reach the resulting EMSConfiguration, together with the
 * user id.
 */
package com.zalririx.all.messaging.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalririx.all.messaging.api.TestCredentials;
import com.zalririx.all.messaging.api.impl.ems.EMSConfiguration;

import org.junit.Test;

public class ESBClientConfigurationTest {

    @Test
    public void sslIdentityAndPasswordSurviveTheRead() throws Exception {
        EMSConfiguration ems = new ESBClientConfiguration(new TestCredentials(), "ssl-esbconfig.xml").getEmsConfiguration();

        assertTrue(ems.isSsl());
        assertEquals("ca.pem", ems.getSSLTrusted());
        assertEquals("client.p12", ems.getSSLIdentity());
        assertEquals("p12-secret", ems.getSSLPassword());
        assertEquals("ems.example", ems.getSSLHostName());
        // esbuser is the id that TestCredentials returns.
        assertEquals("esbuser", ems.getUserid());
    }
}
