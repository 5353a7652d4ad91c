package com.zalririx.all.messaging.api;

/**
 * Snapshot of the client's connection state as reported last.
 */
public interface ESBClientStatus {
    /*
     * Possible return values from lastReportedStatusCode(Strings)
     * DISCONNECTED - client has not established a session to the broker
     * CONNECTED - client has an active JMS session and connection to the broker
     */
	public static final String CLIENT_DISCONNECTED = "DISCONNECTED";
	
	public static final String CLIENT_CONNECTED = "CONNECTED";
	
	/**
	 * Status value alongside CONNECTED and DISCONNECTED; callers comparing codes must allow for it
	 * and for UNKNOWN.
	 */
	public static final String EMS_FT_SWITCH = "FT_SWITCH";
	
	public static final String UNKNOWN = "UNKNOWN";
	
	public String lastReportedStatusCode();
	
	public String lastReportedTime();
	
	public String lastReportedMessage();

}
