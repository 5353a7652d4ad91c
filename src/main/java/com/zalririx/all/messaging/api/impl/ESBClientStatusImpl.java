package com.zalririx.all.messaging.api.impl;

import com.zalririx.all.messaging.api.ESBClientStatus;

/**
 * 
 * Implementation of the ESBClientStatus interface. See documentation for the interface for details.
 *
 */
public class ESBClientStatusImpl implements ESBClientStatus{

	private String lastReportedMessage;
	/**
	 * Starts as CONNECTED, while the message and time start as null until a setter is called.
	 */
	private String lastReportedStatusCode="CONNECTED";
	private String lastReportedTime;

	/* (non-Javadoc)
	 * @see com.zalririx.all.messaging.api.ESBClientStatus#lastReportedMessage()
	 */
	@Override
	public String lastReportedMessage() {
		return lastReportedMessage;
	}

	/* (non-Javadoc)
	 * @see com.zalririx.all.messaging.api.ESBClientStatus#lastReportedStatusCode()
	 */
	@Override
	public String lastReportedStatusCode() {
		return lastReportedStatusCode;
	}

	/* (non-Javadoc)
	 * @see com.zalririx.all.messaging.api.ESBClientStatus#lastReportedTime()
	 */
	@Override
	public String lastReportedTime() {
		return lastReportedTime;
	}

	/**
	 * sets the message
	 * @param lastReportedMessage
	 */
	public void setLastReportedMessage(String lastReportedMessage) {
		this.lastReportedMessage = lastReportedMessage;
	}

	/**
	 * sets the status code
	 * @param lastReportedStatusCode
	 */
	public void setLastReportedStatusCode(String lastReportedStatusCode) {
		this.lastReportedStatusCode = lastReportedStatusCode;
	}

	/**
	 * sets the time
	 * @param lastReportedTime
	 */
	public void setLastReportedTime(String lastReportedTime) {
		this.lastReportedTime = lastReportedTime;
	}

	
}
