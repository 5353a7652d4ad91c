/*
 * Retry policy for HttpClient requests: for each failed attempt it decides whether to send the
 * request again. It gives up once the attempt count reaches maxRetries. A dropped response or a
 * refused connection sleeps for the retry delay and then retries. Timeouts, unknown hosts and SSL
 * errors never retry, and other errors retry only requests without a body. An interrupted sleep
 * restores the interrupt flag and stops retrying.
 */
package com.zalririx.all.messaging.api.impl;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

final class EFSSRetryHandler implements HttpRequestRetryHandler {

	private static final Logger log = Logger
			.getLogger("com.zalririx.sharedservices.filesharing");

	/**
	 * Package-visible and read on every call, so changing it affects retries already in progress.
	 */
	int maxRetries = 5;
	
	@Override
	public boolean retryRequest(IOException exception, int executionCount,
			HttpContext context) {

		log
				.warning("Processing a retry, count is " + executionCount
						+ ", exception is a " + exception.getClass().getName());

		// HttpClient counts attempts from 1, so with 5 the fifth failure stops, and a request runs
		// at most five times.
		if (executionCount >= getMaxRetries())
			return (false);

		if (exception instanceof NoHttpResponseException) {
			// Retry if the server dropped connection on us
			
			log
			.warning("got a NoHttpResponseException, will sleep and then retry");
			try {
				// An interrupted sleep restores the interrupt flag and gives up the retry.
				Thread.sleep(getRetryDelayInMillis());
			} catch (InterruptedException inter) {
				log.warning("sleep was interrupted, not retrying");
				Thread.currentThread().interrupt();
				return false;
			}
			return true;
		}
		// Covers socket and connect timeouts, which are subclasses, so a slow server is not
		// retried.
		if (exception instanceof InterruptedIOException) {
			// Timeout
			return false;
		}
		if (exception instanceof UnknownHostException) {
			// Unknown host
			return false;
		}
		if (exception instanceof ConnectException) {
			// Connection refused
			log.warning("Got a ConnectException (number " + executionCount
					+ ")");

			try {
				Thread.sleep(getRetryDelayInMillis());
			} catch (InterruptedException e) {
				log.severe(e.getMessage()
						+ " when sleeping before a retry");
				Thread.currentThread().interrupt();
				return false;

			}
			return true;
		}
		if (exception instanceof SSLException) {
			// SSL handshake exception
			return false;
		}
		// For all other errors, a GET has no entity and is retried, while an upload POST carries
		// one and is not resent.
		HttpRequest request = (HttpRequest) context
				.getAttribute(ExecutionContext.HTTP_REQUEST);
		boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
		if (idempotent) {
			// Retry if the request is considered idempotent
			return true;
		}
		return false;
	}

	public void setMaxRetries(int newValue) {

		maxRetries = newValue;
	}
	
	public int getMaxRetries() {
		return(maxRetries);
	}

	/**
	 * With the defaults, a request that keeps being refused sleeps four times, about 20 seconds,
	 * before the fifth failure ends it.
	 */
	private int retryDelayInMillis = 5000; // five seconds.

	public int getRetryDelayInMillis() {
		return retryDelayInMillis;
	}

	public void setRetryDelayInMillis(int retryDelayInMillis) {
		this.retryDelayInMillis = retryDelayInMillis;
	}
}
