/*
 * Holds one configured destination with no setters: its JMS kind, its ESB role and its name, as
 * given in XML attributes.
 */
package com.zalririx.all.messaging.api.impl;

class ESBDestination {
	/**
	 * ESBClientConfiguration compares the role values against esbtype and the JMS values against
	 * jmstype, ignoring case.
	 */
	static String	ESBTYPE_OUT				=	"OUT";
	static String	ESBTYPE_SUBSCRIBED_IN	=	"SUBSCRIBED.IN";
	static String	ESBTYPE_SYNCRESPONSE_IN	=	"SYNCRESPONSE.IN";
	static String	ESBTYPE_SUSPEND			=	"SUSPEND";
	static String	ESBTYPE_NOTIFY			=	"NOTIFY";
	static String	JMSTYPE_QUEUE			=	"QUEUE";
	static String	JMSTYPE_TOPIC			=	"TOPIC";
	private String jmstype;
	private String esbtype;
	private String destinationName;
	
	ESBDestination(String jmstype, String esbtype,String destName){
		this.jmstype = jmstype;
		this.esbtype = esbtype;
		this.destinationName = destName;
	}
	
	String getJmstype() {
		return jmstype;
	}
	
	String getEsbtype() {
		return esbtype;
	}
	
	String getDestinationName() {
		return destinationName;
	}
}
