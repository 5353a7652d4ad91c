package com.zalririx.all.messaging.api;

import com.zalririx.all.messaging.message.ESBMessage;

/**
 * Callback used by startMessageConsumer, called once per delivered message.
 */
public interface ESBMessageProcessor {
	/**
	 * @return return true for success.  Return false if the client wants the
	 * wire format of the message instead of an instance of ESBMessage. 
	 */
	public boolean processMessage(ESBMessage esbMessage);
}
