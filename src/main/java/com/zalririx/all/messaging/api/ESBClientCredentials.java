package com.zalririx.all.messaging.api;

/**
 * Supplies the login to the broker; pass it to ESBClientFactory.createESBClient to use it.
 */
public interface ESBClientCredentials {
    /**
     * Client credential required to login into the message broker.
     * @return a string corresponding to a user id recognized at
     * runtime by the message broker.
     */
	public String getESBUserId();

    /**
     * Client credential required to login into the message broker.
     * @return a string corresponding to the password for the user.
     */
	public String getESBPassword();
}
