/*
 * Static entry point that returns ESBClientImpl behind the ESBClient interface; each overload
 * builds a new client, with optional credentials and an optional configuration file name passed to
 * the matching constructor.
 */
package com.zalririx.all.messaging.api;

import com.zalririx.all.messaging.api.impl.ESBClientImpl;

public class ESBClientFactory {
	
	static public ESBClient createESBClient() throws ESBClientException {
		return new ESBClientImpl();
	}
	
	static public ESBClient createESBClient(ESBClientCredentials creds) 
		throws ESBClientException 
	{
		return new ESBClientImpl(creds);
	}
	
	static public ESBClient createESBClient(String configFileName)
		throws ESBClientException
	{
		return new ESBClientImpl(configFileName);
	}
	
	static public ESBClient createESBClient(ESBClientCredentials creds, String configFileName)
		throws ESBClientException
	{
		return new ESBClientImpl(creds, configFileName);
	}

}
