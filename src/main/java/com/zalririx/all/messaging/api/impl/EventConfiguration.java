/*
 * Holds four event header values: producer, application id, initiating user id and authorization
 * source. ESBClientConfiguration sets them from optional XML elements and reads them back through
 * its getters. Each value stays null when its element is absent.
 */
package com.zalririx.all.messaging.api.impl;

class EventConfiguration {
	
	private String producer;
	private String applicationId;
	private String initiatingUserId;
	private String authorizationSource;
	
	String getProducer() {
		return producer;
	}
	void setProducer(String producer) {
		this.producer = producer;
	}
	String getApplicationId() {
		return applicationId;
	}
	void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
	String getInitiatingUserId() {
		return initiatingUserId;
	}
	void setInitiatingUserId(String initiatingUserId) {
		this.initiatingUserId = initiatingUserId;
	}
	String getAuthorizationSource() {
		return authorizationSource;
	}
	void setAuthorizationSource(String authorizationSource) {
		this.authorizationSource = authorizationSource;
	}

}
