/*
 * Mutable holder for four user and session identity strings, each with a getter and setter, filled
 * either field by field or through the two-argument constructor.
 */
package com.zalririx.all.messaging.message.impl;

class Credentials {
	public void setSource(String source) {
		this.source = source;
	}

	public Credentials() {}

	public void setInitiatingUserId(String initiatingUserId) {
		this.initiatingUserId = initiatingUserId;
	}

	/**
	 * Sets only the initiating user and source; effectiveUserId and sessionId stay null until
	 * their setters are called.
	 */
	public Credentials(String initiatingUserId, String source) {
		super();
		this.initiatingUserId = initiatingUserId;
		this.source = source;
	}

	public void setEffectiveUserId(String effectiveUserId) {
		this.effectiveUserId = effectiveUserId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	private String effectiveUserId;
	private String initiatingUserId;
	private String source;
        private String sessionId;
	
	
	
	public String getEffectiveUserId() {
		return effectiveUserId;
	}
	public String getInitiatingUserId() {
		return initiatingUserId;
	}
	public String getSource() {
		return source;
	}
}
