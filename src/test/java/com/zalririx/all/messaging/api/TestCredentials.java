package com.zalririx.all.messaging.api;

/** The credentials class that the test esbconfig.xml names, as a caller would supply it. */
public class TestCredentials implements ESBClientCredentials {

    @Override
    public String getESBUserId() {
        // ESBClientConfigurationTest expects this value back from getUserid.
        return "esbuser";
    }

    @Override
    public String getESBPassword() {
        return "secret";
    }
}
