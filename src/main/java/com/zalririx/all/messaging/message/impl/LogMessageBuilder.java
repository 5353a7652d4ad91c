/*
 * Builds an XML log request as one string, entirely within the constructor, from the values of a
 * LogInfo. The Logger root wraps a LogRequest, which holds a Common header (application ID,
 * optional component name, local host name, local timestamp and optional transaction fields).
 * After the header come an optional category, one Messages name/value pair, and optional status,
 * transaction before/after and correlation ID. Caller values pass through escape, but the host
 * name and timestamp do not. getLogString returns the finished text.
 */
package com.zalririx.all.messaging.message.impl;

import com.zalririx.all.messaging.message.ESBMessageException;
import com.zalririx.all.messaging.message.LogInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogMessageBuilder {
	
	
	/**
	 * Declares the n1, Common and xsi prefixes that every later element relies on, so it must be
	 * written first and closed last by loggerRootEnd.
	 */
	private String loggerRoot = "<n1:Logger xmlns:n1=\"http://www.tibco.com/CommonLE2/namespace/Public/Logging/LogRequest.xsd\"" +
	" xmlns:Common=\"http://www.tibco.com/CommonLE2/namespace/Public/Common/RequestHeader.xsd\"" + 
	" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
	" xsi:schemaLocation=\"http://www.tibco.com/CommonLE2/namespace/Public/Logging/LogRequest.xsd LogRequest.xsd\">";
	private String loggerRootEnd = "</n1:Logger>";
	
	private String logRequestRoot = "<n1:LogRequest>";
	private String logRequestRootEnd = "</n1:LogRequest>";
	
	private String headerElementRoot = "<Common:Header>";
	private String headerElementRootEnd = "</Common:Header>";
	
	
	/**
	 * Grows only by concatenation in the constructor and starts empty, so a LogInfo of null leaves
	 * getLogString returning "".
	 */
	private String output = "";
	
	
	public LogMessageBuilder(LogInfo logInfo) throws ESBMessageException 
	{
		
		// With a null LogInfo no element is written and nothing is thrown.
		if(logInfo != null)
		{
			output = output + loggerRoot;
			
			output = output + logRequestRoot;
			
			output = output + headerElementRoot;
			
				// Application ID, message name and message value are written without a null check,
				// so a null getter result becomes the literal text "null". Values are XML-escaped.
				output = output + "<Common:ApplicationID>" + escape(logInfo.getApplicationID())  + "</Common:ApplicationID>";
				
			// Optional fields are left out entirely when their getter returns null, unlike
			// ApplicationID.
			if(logInfo.getComponentName() != null)
				output = output + "<Common:ComponentName>" + escape(logInfo.getComponentName()) + "</Common:ComponentName>";
			
			
			String hostID = null;
			try 
			{
				// On UnknownHostException the fallback "UNKNOWN" is used, so the header always
				// carries a Hostname element.
				hostID = InetAddress.getLocalHost().getHostName();
				
			} catch (UnknownHostException e) 
			{
				hostID = "UNKNOWN";
				
			}
			
			output = output + "<Common:Hostname>" + hostID + "</Common:Hostname>";
			
			//Timestamp (yyyy-MM-dd'T'HH:mm:ss)
			final String timeStampFormat = "yyyy-MM-dd'T'HH:mm:ss";
			// A new formatter is made for each build, and Calendar.getInstance uses the default
			// time zone, so the text holds local time to the second with no zone offset.
			SimpleDateFormat sdf = new SimpleDateFormat(timeStampFormat);
			Calendar cal = Calendar.getInstance();
			String timeStamp = sdf.format(cal.getTime());
			
			output = output + "<Common:Timestamp>" + timeStamp + "</Common:Timestamp>";
			
			if(logInfo.getTransactionDomain() != null)
				output = output + "<Common:TransactionDomain>" + escape(logInfo.getTransactionDomain()) + "</Common:TransactionDomain>";
			
			if(logInfo.getTransactionType() != null)
				output = output + "<Common:TransactionType>" + escape(logInfo.getTransactionType()) + "</Common:TransactionType>";
			
			if(logInfo.getTransactionID() != null)
				output = output + "<Common:TransactionID>" +  escape(logInfo.getTransactionID()) + "</Common:TransactionID>";
			
			
			// The header must be closed before Category, Messages and the elements after it,
			// because those belong to the LogRequest body.
			output = output + headerElementRootEnd;
			
			
			if(logInfo.getCategory() != null)
				output = output + "<Category>" + escape(logInfo.getCategory()) + "</Category>";
			
				output = output + "<n1:Messages><Name>" + escape(logInfo.getMessageName()) + "</Name><Value>" + escape(logInfo.getMessageValue()) + "</Value></n1:Messages>";
			
			if(logInfo.getStatus() != null)
				output = output + "<Status>" + escape(logInfo.getStatus()) + "</Status>";
			
			if(logInfo.getTransactionBefore() != null)
				output = output + "<TransactionBefore>" + escape(logInfo.getTransactionBefore()) + "</TransactionBefore>";
			
			if(logInfo.getTransactionAfter() != null)
				output = output + "<TransactionAfter>" + escape(logInfo.getTransactionAfter()) + "</TransactionAfter>";
			
			if(logInfo.getCorrelationID() != null)
				output = output + "<CorrelationID>" + escape(logInfo.getCorrelationID()) + "</CorrelationID>";
			
			// Closing tags follow the reverse of opening order: LogRequest first, then Logger.
			output = output + logRequestRootEnd;
			
			output = output + loggerRootEnd;
						
		}
		
	}
	
	/**
	 * Writes a value as XML text: '&', '<' and '>' become entities.
	 */
	private static String escape(String value)
	{
		// String.valueOf turns null into "null". '&' is replaced first so the entities made by the
		// later replacements are not escaped again: "a<b&c" becomes "a&lt;b&amp;c".
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	public String getLogString() 
	{
		return this.output;
	}

}
