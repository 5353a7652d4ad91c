/*
 * Records connection-level exceptions reported by the JMS provider in the owning EMSConnection's
 * status object. Each report is logged to standard output with its URL, message and error code,
 * then stamped with the current time and given a status code. Callers holding the object from
 * getConnectionStatus see the latest report.
 */
package com.zalririx.all.messaging.api.impl.ems;

import com.zalririx.all.messaging.api.ESBClientStatus;
import com.zalririx.all.messaging.api.impl.ESBClientStatusImpl;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

class ConnectionStateListener implements ExceptionListener {

	/**
	 * The provider URL list from the connection's configuration; it appears only in the log lines
	 * and in the DISCONNECTED message.
	 */
	private String connectionURL;
	private EMSConnection myConn;

	public ConnectionStateListener(EMSConnection connection) {
		myConn = connection;
		connectionURL = myConn.emsConfig.getProviderURLs();
	}

	public ConnectionStateListener(String connectionURL) {
		this.connectionURL = connectionURL;
	}

	public void onException(JMSException exception) {
		ESBClientStatus clientStatus = myConn.getConnectionStatus();
		String message = null;
		System.out.println("ConnectionStateListener::onException=> " + "Connection status reported from ["
				+ connectionURL + "]");
		System.out.println("ConnectionStateListener::onException=> " + "Exception messsage ["
				+ exception.getMessage() + "]");
		System.out.println("ConnectionStateListener::onException=> " + "Status code set by EMS API ["
				+ (exception.getErrorCode() == null ? "NONE" : exception.getErrorCode()) + "]");
		((ESBClientStatusImpl) clientStatus).setLastReportedTime(getCurrentTimeStamp());
		message = exception.getMessage();
		// Only this exact text gives DISCONNECTED. Otherwise an error code containing FT-SWITCH
		// gives FT_SWITCH; such codes arrive because EMSConnection enables exceptions on
		// fault-tolerant switches. Anything else gives UNKNOWN.
		if (message.equals("Connection has been terminated")) {
			((ESBClientStatusImpl) clientStatus).setLastReportedStatusCode("DISCONNECTED");
			((ESBClientStatusImpl) clientStatus).setLastReportedMessage("Connection to [" + connectionURL
					+ "] has been lost");
		} else if (exception.getErrorCode() != null && exception.getErrorCode().contains("FT-SWITCH")) {
			((ESBClientStatusImpl) clientStatus).setLastReportedStatusCode("FT_SWITCH");
			((ESBClientStatusImpl) clientStatus).setLastReportedMessage(exception.getMessage());
		} else {
			((ESBClientStatusImpl) clientStatus).setLastReportedStatusCode("UNKNOWN");
			((ESBClientStatusImpl) clientStatus).setLastReportedMessage(exception.getMessage());
		}
	}

	private String getCurrentTimeStamp() {
		Calendar c = Calendar.getInstance();

		// The pattern gives the abbreviated day name, a dotted year.month.day date, a 12-hour time
		// with an AM/PM marker, and the time zone name.
		SimpleDateFormat formatter = new SimpleDateFormat("EEE yyyy.MM.dd 'at' hh:mm:ss a zzz");
		return formatter.format(c.getTime());
	}

}
