/*
 * Shared string keys and values for the API implementation. ESBClientConfiguration uses several of
 * them as entry names in the EMS properties resource: the provider context factory, the connection
 * factory, provider URLs, the file-store URL and the SSL settings.
 */
package com.zalririx.all.messaging.api.impl;

/**
 * 
 * Constants defined for the ESB API implementation.
 *
 */
public class ESBConstants {
	public static String	ESB_CLIENT_API_VERSION 	=	"4.0.4";
	public static String	ESB_CLIENT_API 			= 	"esbapi";
	public static String 	EFSS_UPLOAD_FILE_SIZE	=	"filesize";
	public static String 	PROVIDER_CNTXT_FACTORY_KEY	=	"providerContextFactory";
	public static String	CONNECTION_FACTORY_KEY	=	"connectionFactory";
	public static String 	FT_PROVIDER_URLS_KEY	=	"FTProviderURLS";
	/**
	 * ESBClientConfiguration does not use the destination, compression, user and credentials keys
	 * in this block; it takes those settings from XML element names.
	 */
	public static String	OUT_DEST_NAME_KEY		=	"outDestination.name";
	public static String	OUT_DEST_TYPE_KEY		=	"outDestination.type";
	public static String	SUSPEND_DEST_NAME_KEY	=	"suspendDestination.name";
	public static String	SUSPEND_DEST_TYPE_KEY	=	"suspendDestination.type";
	public static String	EXCEPTION_DEST_NAME_KEY	=	"exceptionDestination.name";
	public static String	IN_DEST_NAME_KEY	=	"inDestination.name";
	public static String	REPLYTO_DEST_NAME_KEY	=	"replyToDestination.name";
	public static String	COMPRESSION_ENABLED_KEY	=	"compressionEnabled";
	public static String	COMPRESSION_THRESHOLD_KEY	=	"compressionThreshold";
	public static String	USERID_KEY	=	"userid";
	public static String	PASSWORD_KEY	=	"password";
	public static String	CLIENT_CREDENTIALS_CLASS_KEY	=	"clientCredentialImpl";
	/**
	 * The SSL keys are read only when ssl_enabled parses as true, and ssl_hostname only when
	 * ssl_verify_hostname is also true.
	 */
	public static String 	SSL_ENABLED	=	"ssl_enabled";
	public static String 	SSL_VERIFY_HOSTNAME	=	"ssl_verify_hostname";
	public static String 	SSL_HOSTNAME	=	"ssl_hostname";
	public static String 	SSL_TRUSTED					=	"ssl_trusted";
	public static String 	SSL_IDENTITY				=	"ssl_identity";
	public static String 	SSL_ID_PASSWORD				=	"ssl_id_password";
	public static String 	SSL_TRACE					=	"ssl_trace";
	/**
	 * Required entry: a properties resource without it fails configuration.
	 */
	public static String EFSS_URL						=	"FSSProviderURLs";
}
