/*
 * Builds the messaging client's settings once, during construction, from an XML resource and a
 * properties resource, both found through the context class loader. init runs three steps in a
 * fixed order. First it parses the XML, which sets the destinations, compression, event fields,
 * tag and routing properties, and the names of the credentials class and the EMS properties file.
 * Next it resolves the user id and password. Last it reads provider and SSL settings from the
 * named properties file. Failures reach the caller as ESBClientException from the constructor.
 * After that, the getters read the parsed state, mostly by delegating to EMSConfiguration,
 * EventConfiguration or ESBDestination.
 */
package com.zalririx.all.messaging.api.impl;

import com.zalririx.all.messaging.api.ESBClientCredentials;
import com.zalririx.all.messaging.api.ESBClientException;
import com.zalririx.all.messaging.api.impl.ems.EMSConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ESBClientConfiguration {
	
	/**
	 * Default resource name, used unless a constructor that takes a file name replaces it before
	 * init runs.
	 */
	private String configurationFileName ="esbconfig.xml";
	/**
	 * Collects provider, credential and SSL settings: loadClientCredentials fills user id and
	 * password, then readEMSConfiguration fills the rest.
	 */
	private EMSConfiguration emsConfiguration = new EMSConfiguration(); 
	private String clientCredentialsImplClass;
	private String emspropertiesFileName;
	/**
	 * One destination per ESB role, assigned by parseConfigFile from the esbtype attribute; a
	 * later Destination element with the same role replaces an earlier one.
	 */
	private ESBDestination out;
	private ESBDestination subscribedin;
	private ESBDestination syncresponsein;
	private ESBDestination notify;
	private ESBDestination suspend;
	private EventConfiguration eventConfig = new EventConfiguration();
	private boolean compressionEnabled =false;
	/**
	 * Used when the XML has no CompressionThreshold element.
	 */
	private long compressionThreshold=20000;
	/**
	 * Initialised true and not reassigned here, so isMessagePersistenceOff returns false.
	 */
	private boolean messagePersistence =true;
	/**
	 * When non-null, supplies the user id and password, and the configured credentials class is
	 * not instantiated.
	 */
	private ESBClientCredentials credentials;
	/**
	 * Stays null unless the XML contains at least one Property element; the same holds for
	 * routingProperties with RoutingProperty.
	 */
	private Properties tagProperties;
	private Properties routingProperties;
	private String efssURL;
	
	ESBClientConfiguration() throws ESBClientException {
		init();
	}
	
	/**
	 * The credentials are stored before init because loadClientCredentials checks them to choose
	 * its source.
	 */
	ESBClientConfiguration(ESBClientCredentials credentials) throws ESBClientException{
		this.credentials = credentials;
		init();
	}
	
	ESBClientConfiguration(String configFileName) throws ESBClientException {
		this.configurationFileName = configFileName;
		init();
	}
	
	ESBClientConfiguration(ESBClientCredentials credentials,String configFileName) throws ESBClientException{
		this.credentials = credentials;
		this.configurationFileName = configFileName;
		init();
	}

	String getEfssURL() {
		return efssURL;
	}
	
	/**
	 * The destination getters cannot meet a null destination after a successful construction,
	 * because verifyDestinations rejects any XML missing one of the five roles.
	 */
	String getOutDestinationType() {
		return out.getJmstype();
	}
	
	String getSuspendDestinationType() {
		return suspend.getJmstype();
	}
	
	String getProviderContextFactory() {
		return emsConfiguration.getProviderContextFactory();
	}
	
	String getProviderURLs() {
		return emsConfiguration.getProviderURLs();
	}
	
	String getConnectionFactory() {
		return emsConfiguration.getConnectionFactory();
	}
	
	String getUserid() {
		return emsConfiguration.getUserid();
	}
	
	/**
	 * Also used by loadClientCredentials; a later call overwrites the value resolved during
	 * construction.
	 */
	void setUserId(String userId) {
		emsConfiguration.setUserid(userId);
	}
	
	String getPassword() {
		return emsConfiguration.getPassword();
	}
	
	void setPassword(String password) {
		emsConfiguration.setPassword(password);
	}
	
	String getOutDestination() {
		return out.getDestinationName();
	}
	
	String getInDestination() {
		return subscribedin.getDestinationName();
	}
	
	String getSuspendDestination() {
		return suspend.getDestinationName();
	}
	
	String getNotificationDestination() {
		return notify.getDestinationName();
	}
	
	String getNotificationDestinationType() {
		return notify.getJmstype();
	}
	
	String getReplyToDestination() {
		return syncresponsein.getDestinationName();
	}
	
	String getProducer() {
		return eventConfig.getProducer();
	}
	
	String getApplicationId() {
		return eventConfig.getApplicationId();
	}
	
	String getInitiatingUserId() {
		return eventConfig.getInitiatingUserId();
	}
	
	String getAuthorizationSource() {
		return eventConfig.getAuthorizationSource();
	}
	
	/**
	 * Returns the live instance built while parsing, or null when no Property elements exist.
	 */
	Properties getTagProperties() {
		return this.tagProperties;
	}
	
	Properties getRoutingProperties() {
		return this.routingProperties;
	}
	
	/**
	 * The order is required: loadClientCredentials needs the class name from the XML, and
	 * readEMSConfiguration needs the properties file name from the XML.
	 */
	private void init() throws ESBClientException {
		readClientConfiguration();
		loadClientCredentials();
		readEMSConfiguration(emspropertiesFileName);
	}

	/**
	 * Loads the properties named by the XML's EMSProperties element. Four keys are required. The
	 * SSL keys are read only when SSL ends up enabled. For example, ssl_enabled=true with
	 * ssl_identity set but no ssl_id_password throws. A missing resource also throws.
	 */
	private void readEMSConfiguration(String configFileName) throws ESBClientException {
		Properties p = ESBImplUtil.getProperties(emspropertiesFileName);
		if (p != null){
			emsConfiguration.setProviderContextFactory(p.getProperty(ESBConstants.PROVIDER_CNTXT_FACTORY_KEY));
			emsConfiguration.setConnectionFactory(p.getProperty(ESBConstants.CONNECTION_FACTORY_KEY));
			emsConfiguration.setProviderURLs(p.getProperty(ESBConstants.FT_PROVIDER_URLS_KEY));
			efssURL = p.getProperty(ESBConstants.EFSS_URL);
			// Only presence is checked, so a key with an empty value passes.
			if (emsConfiguration.getProviderContextFactory() ==null|| emsConfiguration.getConnectionFactory() ==null || emsConfiguration.getProviderURLs() ==null||efssURL ==null)
				throw new ESBClientException("Error: Missing required value in EMS Configuration "+emspropertiesFileName+".");
			String sslValue =p.getProperty(ESBConstants.SSL_ENABLED);
			if (sslValue !=null) {
				// Boolean.valueOf gives true only for "true" in any case, so a value like "yes"
				// turns SSL off; an absent key leaves the EMSConfiguration default.
				emsConfiguration.setSsl(Boolean.valueOf(sslValue));
			}
			if (emsConfiguration.isSsl()){
				sslValue =p.getProperty(ESBConstants.SSL_TRACE);
				if (sslValue !=null) {
					emsConfiguration.setSSLTrace(Boolean.valueOf(sslValue));
				}
				sslValue =p.getProperty(ESBConstants.SSL_VERIFY_HOSTNAME);
				if (sslValue !=null) {
					emsConfiguration.setSSLVerifyHost(Boolean.valueOf(sslValue));
				}
				
				// The host name is read only when host verification is on after the line above.
				if (emsConfiguration.isSSLVerifyHost()) {
					sslValue =p.getProperty(ESBConstants.SSL_HOSTNAME);
					if (sslValue !=null) {
						emsConfiguration.setSSLHostName(sslValue);
					}
				}
				
				// A trusted certificate is mandatory whenever SSL is on.
				sslValue =p.getProperty(ESBConstants.SSL_TRUSTED);
				if (sslValue !=null) {
					emsConfiguration.setSSLTrusted(sslValue);
				}else {
					throw new ESBClientException("Error: Missing SSL Certificate in EMS Configuration "+ emspropertiesFileName +".");
				}
				
				// A client identity is optional, but once it is given its password becomes
				// mandatory.
				sslValue =p.getProperty(ESBConstants.SSL_IDENTITY);
				if (sslValue !=null) {
					emsConfiguration.setSSLIdentity(sslValue);
					sslValue =p.getProperty(ESBConstants.SSL_ID_PASSWORD);
					if (sslValue !=null) {
						emsConfiguration.setSSLPassword(sslValue);
					}else {
						throw new ESBClientException("Error: Missing SSL Client Password in EMS Configuration "+ emspropertiesFileName +".");
					}
				}
			}
		}else
			throw new ESBClientException("Failed to load ["+ emspropertiesFileName +"]. It is expected in the classpath.");
	}
	
	/**
	 * Explicit credentials take priority. Otherwise the configured class is loaded by name and
	 * built through its no-argument constructor, then cast to ESBClientCredentials. Any Throwable
	 * is wrapped with its stack trace: a missing class, no usable constructor, a failed cast, or
	 * an exception from the getters.
	 */
	private void loadClientCredentials() throws ESBClientException{
		if(credentials == null) {
			if(clientCredentialsImplClass == null)
				throw new ESBClientException("ESBClientCredentials implementation class name not found in configuration file.");
			else {
				try {
					Class<?> cp = Class.forName(clientCredentialsImplClass);
					Object cc = cp.newInstance();
					emsConfiguration.setUserid(((ESBClientCredentials)cc).getESBUserId());
					emsConfiguration.setPassword(((ESBClientCredentials)cc).getESBPassword());
				} catch (Throwable t) {
					throw new ESBClientException("ClientCredentials invocation failed. The implementation of the ClientCredentials interface is expected in the classpath. ["+ESBImplUtil.stackTraceToString(t)+"]");
				}
			}
		}else {
			this.setUserId(credentials.getESBUserId());
			this.setPassword(credentials.getESBPassword());
		}
	}
	
	
	
	/**
	 * The stream is closed after parsing whether or not parsing succeeds, and a failure to close
	 * is ignored; a resource that cannot be found throws.
	 */
	private void readClientConfiguration() throws ESBClientException {
		InputStream configStream = ESBImplUtil.getResource(configurationFileName);
		if (configStream != null){
			try {
				parseConfigFile(configStream);
			} finally {
				try { configStream.close(); } catch (IOException e) {}
			}
		}else
			throw new ESBClientException("Failed to read "+ configurationFileName +". It is expected in the application's classpath.");
	}
	
	/**
	 * getElementsByTagName matches elements at any depth. For single-valued settings only the
	 * first match is used. Any Throwable, including the ESBClientExceptions thrown inside this
	 * method, is rewrapped at the end, so the caller's message is a stack trace that contains the
	 * original text.
	 */
	private void parseConfigFile(InputStream configStream) throws ESBClientException {
		NodeList nl;
		NamedNodeMap nnm;
		Node name;
		Node value;
		Properties tagProperties;
		DocumentBuilderFactory factory 	= 	DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			// do not resolve external entities or external DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
			Document document = builder.parse(configStream);
			// The text of the first EMSProperties element becomes the properties resource name
			// that init passes on.
			nl =document.getElementsByTagName("EMSProperties");
			if (nl == null || nl.item(0) ==null){
				throw new ESBClientException("Configuration error:: EMS properties file name not found in esbconfig.xml.");
			}else
				this.emspropertiesFileName = nl.item(0).getTextContent();
			nl = document.getElementsByTagName("Destination");
			for (int i=0; i<nl.getLength(); i++){
				Node dest = nl.item(i);
				nnm = dest.getAttributes();
				Node jmstype =nnm.getNamedItem("jmstype");
				Node esbtype =nnm.getNamedItem("esbtype");
				Node destName =nnm.getNamedItem("name");
				// Each Destination needs all three attributes, or parsing stops at that element.
				if (jmstype == null || esbtype == null || destName == null){
					throw new ESBClientException("Destination configuration error in esbconfig.xml. Each destination should define the following attributes=>[jmstype],[esbtype] and [name]");
				}
				ESBDestination destination  = new ESBDestination(jmstype.getNodeValue(),esbtype.getNodeValue(),destName.getNodeValue()) ;
				// The JMS type check ignores case, so "queue" is accepted and later returned
				// exactly as written.
				if (!(destination.getJmstype().equalsIgnoreCase(ESBDestination.JMSTYPE_QUEUE)) && !(destination.getJmstype().equalsIgnoreCase(ESBDestination.JMSTYPE_TOPIC)))
				   throw new ESBClientException("Invalid JMS destination type ["+destination.getJmstype()+"]. Valid values are ["+ESBDestination.JMSTYPE_QUEUE+"] or ["+ESBDestination.JMSTYPE_TOPIC+"]");
				if (destination.getEsbtype().equalsIgnoreCase(ESBDestination.ESBTYPE_OUT))
					out = destination;
				else if (destination.getEsbtype().equalsIgnoreCase(ESBDestination.ESBTYPE_SUBSCRIBED_IN))
				   	subscribedin = destination;
				else if (destination.getEsbtype().equalsIgnoreCase(ESBDestination.ESBTYPE_SYNCRESPONSE_IN))
			   		syncresponsein = destination;
				else if (destination.getEsbtype().equalsIgnoreCase(ESBDestination.ESBTYPE_SUSPEND))
			   	    suspend = destination;
				else if (destination.getEsbtype().equalsIgnoreCase(ESBDestination.ESBTYPE_NOTIFY))
				   	notify = destination;
				else
				   	throw new ESBClientException("Unknown ESB destination type ["+destination.getEsbtype()+"]");
			}
			// This runs after the loop so every Destination element has been seen before a missing
			// role is reported.
			verifyDestinations();
			nl = document.getElementsByTagName("CompressionEnabled");
			if (nl !=null && nl.item(0) !=null) {
				String s=nl.item(0).getTextContent();
				// Only "true" in any case enables compression; any other text leaves it false.
				if (s.equalsIgnoreCase("TRUE"))
					compressionEnabled =true;
			}
			nl = document.getElementsByTagName("CompressionThreshold");
			if (nl !=null && nl.item(0) !=null) {
				String s=nl.item(0).getTextContent();
				// Non-numeric text such as "20k" raises NumberFormatException, which the catch
				// below turns into ESBClientException.
				compressionThreshold = Long.parseLong(s);
            }
			// Optional at this point; loadClientCredentials rejects its absence only when no
			// credentials object was supplied.
			nl = document.getElementsByTagName("ClientCredentialsClass");
			if (nl !=null && nl.item(0) !=null) {
				clientCredentialsImplClass = nl.item(0).getTextContent();
            }
			nl = document.getElementsByTagName("Producer");
			if (nl !=null && nl.item(0) !=null) {
				eventConfig.setProducer(nl.item(0).getTextContent());
            }
			nl = document.getElementsByTagName("ApplicationId");
			if (nl !=null && nl.item(0) !=null) {
				eventConfig.setApplicationId(nl.item(0).getTextContent());
            }
			nl = document.getElementsByTagName("InitiatingUserId");
			if (nl !=null && nl.item(0) !=null) {
				eventConfig.setInitiatingUserId(nl.item(0).getTextContent());
            }
			nl = document.getElementsByTagName("AuthorizationSource");
			if (nl !=null && nl.item(0) !=null) {
				eventConfig.setAuthorizationSource(nl.item(0).getTextContent());
            }
			nl = document.getElementsByTagName("Property");
			if (nl.getLength()>0){
				tagProperties = new Properties();
				this.tagProperties = tagProperties;
				for (int i=0; i<nl.getLength(); i++){
					Node dest = nl.item(i);
					nnm = dest.getAttributes();
					name =nnm.getNamedItem("name");
					value =nnm.getNamedItem("value");
					if (name == null || value == null){
						throw new ESBClientException("Property configuration error in esbconfig.xml. Each property should define the following attributes=>[name] and [value]");
					}
					// Duplicate names keep the last value, because put replaces the earlier entry.
					tagProperties.put(name.getTextContent(),value.getTextContent());
				}
			}
			// Tag matching is exact, so Property and RoutingProperty elements fill separate maps.
			nl = document.getElementsByTagName("RoutingProperty");
			if (nl.getLength()>0){
				Properties routingProperties = new Properties();
				this.routingProperties = routingProperties;
				for (int i=0; i<nl.getLength(); i++){
					Node dest = nl.item(i);
					nnm = dest.getAttributes();
					name =nnm.getNamedItem("name");
					value =nnm.getNamedItem("value");
					if (name == null || value == null){
						throw new ESBClientException("Routing property configuration error in esbconfig.xml. Each property should define the following attributes=>[name] and [value]");
					}
					routingProperties.put(name.getTextContent(),value.getTextContent());
				}
			}
		} catch (Throwable e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		} 

	}

	/**
	 * Passes only when all five roles are set.
	 */
	void verifyDestinations() throws ESBClientException {
		if ((out !=null)&&(subscribedin!=null)&&(suspend !=null)&&(syncresponsein!=null)&&(notify!=null))
			return;
		else
			throw new ESBClientException("Configuration error:: All destinations not defined in esbconfig.xml. The following destinations are required:OUT,SUBSCRIBED.IN,SYNCRESPONSE.IN,NOTIFY and SUSPEND");
	}

	boolean isCompressionEnabled() {
		return compressionEnabled;
	}

	long getCompressionThreshold() {
		return compressionThreshold;
	}

	boolean isMessagePersistenceOff() {
		return !messagePersistence;
	}

	/**
	 * Returns the live object, so changes made through setUserId or setPassword are visible to its
	 * holder.
	 */
	public EMSConfiguration getEmsConfiguration() {
		return emsConfiguration;
	}

}
