/*
 * Checked exception for ESB client failures; the four constructors pass a message and a cause
 * straight to Exception.
 */
package com.zalririx.all.messaging.api;

public class ESBClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public ESBClientException() {
		super();
	}

	public ESBClientException(String arg0) {
		super(arg0);
	}

	public ESBClientException(Throwable arg0) {
		super(arg0);
	}

	public ESBClientException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

}
