/*
 * Kind of ESBClientException that ESBClient's receive methods document for a timeout, so callers
 * can catch timeouts apart from other failures; constructors only delegate.
 */
package com.zalririx.all.messaging.api;

public class MessageReadTimeoutException extends ESBClientException {

	private static final long serialVersionUID = 1L;

	public MessageReadTimeoutException() {
		super();
	}

	public MessageReadTimeoutException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

	public MessageReadTimeoutException(String arg0) {
		super(arg0);
	}

	public MessageReadTimeoutException(Throwable arg0) {
		super(arg0);
	}

}
