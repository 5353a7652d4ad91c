/*
 * Holds the settings EMSConnection reads to build its JNDI environment and open its connection:
 * the server URLs, the factory names, the credentials and the optional SSL options. Every field is
 * set through a plain setter and has no validation, so any check on the values falls to the code
 * that reads them.
 */
package com.zalririx.all.messaging.api.impl.ems;

public class EMSConfiguration {
	/**
	 * Passed as the JNDI provider URL and also shown in ConnectionStateListener's log lines and
	 * status messages.
	 */
	private String providerURLs;
	private String providerContextFactory;
	/**
	 * The JNDI name under which the connection factory is looked up.
	 */
	private String connectionFactory;
	/**
	 * When true, EMSConnection turns on both the SSL debug trace and the SSL trace properties.
	 */
	private boolean SSLTrace = false;
	/**
	 * Defaults to true; the expected hostname is sent only while this is true and SSLHostName is
	 * set.
	 */
	private boolean SSLVerifyHost = true;
	private String SSLHostName;
	private String SSLIdentity;
	private String SSLPassword;
	private String SSLTrusted;
	/**
	 * A null userid or password becomes an empty string in the JNDI environment, but it is passed
	 * unchanged to createConnection.
	 */
	private String userid;
	private String password;
	private boolean compressionEnabled;
	/**
	 * Off by default; none of the SSL fields reach the JNDI environment unless this is true.
	 */
	private boolean ssl = false;

	private long compressionThreshold;

	public String getProviderURLs() {
		return providerURLs;
	}

	public void setProviderURLs(String providerURLs) {
		this.providerURLs = providerURLs;
	}

	public String getProviderContextFactory() {
		return providerContextFactory;
	}

	public boolean isCompressionEnabled() {
		return compressionEnabled;
	}

	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	public long getCompressionThreshold() {
		return compressionThreshold;
	}

	public void setCompressionThreshold(long compressionThreshold) {
		this.compressionThreshold = compressionThreshold;
	}

	public void setProviderContextFactory(String providerContextFactory) {
		this.providerContextFactory = providerContextFactory;
	}

	public String getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(String queueConnectionFactory) {
		connectionFactory = queueConnectionFactory;
	}

	public boolean isSSLTrace() {
		return SSLTrace;
	}

	public void setSSLTrace(boolean trace) {
		SSLTrace = trace;
	}

	public boolean isSSLVerifyHost() {
		return SSLVerifyHost;
	}

	public void setSSLVerifyHost(boolean verifyHost) {
		SSLVerifyHost = verifyHost;
	}

	public String getSSLIdentity() {
		return SSLIdentity;
	}

	public void setSSLIdentity(String identity) {
		SSLIdentity = identity;
	}

	public String getSSLPassword() {
		return SSLPassword;
	}

	public void setSSLPassword(String password) {
		SSLPassword = password;
	}

	public String getSSLTrusted() {
		return SSLTrusted;
	}

	public void setSSLTrusted(String trusted) {
		SSLTrusted = trusted;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSSLHostName() {
		return SSLHostName;
	}

	public void setSSLHostName(String hostName) {
		SSLHostName = hostName;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

}
