/*
 * HTTP client for a file sharing service that stores content and hands it back by UUID. Uploads
 * send a multipart POST to the base URL and return the response body as a string, while get sends
 * a GET to the base URL plus "/" plus the UUID and returns the body as a stream. Every request
 * uses Basic-style user and password credentials for any auth scope, and EFSSRetryHandler decides
 * whether a failed attempt is run again. Each upload builds its own client and shuts it down
 * before returning. The download client is kept in a field, so a caller must call close after
 * reading the stream from get.
 */
package com.zalririx.all.messaging.api.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class EFSSClient {
	private static final Logger log = Logger
		.getLogger("com.zalririx.soa.efss.client"); 
	
	/**
	 * Only status 200 counts as success; any other code, including other 2xx codes such as 201,
	 * becomes an IOException.
	 */
	private static int SUCCESS_CODE = 200;

	/**
	 * Text parts are sent as UTF-8, so any character arrives unchanged.
	 */
	private static final ContentType UTF8_TEXT = ContentType.create("text/plain", "UTF-8");

	private String efssUserID = null;
	private String efssPassword = null;
	private String efssURL = null;
	
	/**
	 * Set by get and kept so close can shut it down; each call to get replaces the previous client
	 * without closing it, and a failed get shuts its client down itself.
	 */
	private DefaultHttpClient downloadClient = null;
	
	EFSSClient(String userID, String password, String url) {
		efssUserID = userID;
		efssPassword = password;
		efssURL = url;
	}
	
	/**
	 * For a base ending in "/files" and UUID "abc", the request goes to ".../files/abc". On
	 * success the client is left open because the returned stream still reads over its connection.
	 */
	public InputStream get(String UUID) throws IOException {

		downloadClient = new DefaultHttpClient();
		downloadClient.setHttpRequestRetryHandler(new EFSSRetryHandler());
		downloadClient.getCredentialsProvider().setCredentials(
				AuthScope.ANY,
				new UsernamePasswordCredentials(efssUserID, efssPassword));
		
		try {
			HttpGet getter = new HttpGet(efssURL + "/" + UUID);

			// register the name and version of the API used to communicate
			// with EFSS
			getter.setHeader(ESBConstants.ESB_CLIENT_API,
					ESBConstants.ESB_CLIENT_API_VERSION);

			HttpResponse response = downloadClient.execute(getter);
			
			// Extract return code
			
			int status = response.getStatusLine().getStatusCode();
			
			// This IOException is caught by the catch below, so a bad status is logged and the
			// client is shut down there too.
			if (status != SUCCESS_CODE) {						// error processing
				
				throw new IOException(raiseException(status, UUID, efssURL));
			}
			
			// Reading this stream needs the connection manager, so it stays open until close is
			// called.
			return response.getEntity().getContent();
	
		}
		catch (Throwable t)
		{
			// Any failure, including a runtime error, is logged, the client is shut down, and the
			// failure is rethrown as an IOException that keeps the same message and cause.
			String err = t.getMessage();
			log.log(Level.SEVERE, err);
			close();
			throw new IOException(err, t);
		}
		
	}

	/**
	 * Before the first get, downloadClient is null; that NullPointerException is swallowed along
	 * with any shutdown error, so close never throws.
	 */
	public void close() {
		
		try {
			downloadClient.getConnectionManager().shutdown();
		}
		catch (Throwable eatIt) {
		}
	}
	
	
	
	public String putFile(String fullPath) throws IOException {
		return putFile(fullPath, null);
	}
	
	/**
	 * A null path returns null and sends nothing; whether the file exists is not checked here.
	 */
	public String putFile(String fullPath, Map<String,String> metadata) throws IOException {
		if (fullPath != null) {
			FileBody fb = new FileBody(new File(fullPath));
			return postContent(fb, metadata);
		}
		else
			return null;
	}
	
	public String putString(String contents) throws IOException {
		return putString(contents, null);
	}
	
	public String putString(String contents, Map<String,String> metadata) throws IOException {
		if (contents != null) {
			// The text part is encoded as UTF-8 regardless of the platform default charset.
			StringBody sb = new StringBody(contents, UTF8_TEXT);
			return postContent(sb, metadata);
		}
		else
			return null;
	}
	
	public String putBytes(byte[] contents) throws IOException {
		return putBytes(contents, null);
	}
	
	public String putBytes(byte[] contents, Map<String,String> metadata) throws IOException {
		if (contents != null) {
			// "input" is the file name given to the byte-array part.
			ByteArrayBody bab = new ByteArrayBody(contents, "input");
			return postContent(bab, metadata);
		}
		else
			return null;
	}

	/**
	 * Sends the content as the part "inline-payload" and adds one UTF-8 text part per metadata
	 * entry, named by its key; metadata {"owner":"x"} adds a part "owner" with value "x". The
	 * client is private to this call, so uploads do not touch downloadClient.
	 */
	private String postContent(AbstractContentBody contentBody, Map<String,String> metadata) throws IOException{
		
		DefaultHttpClient localClient = initializeHttpClient();
		
		try {		
			HttpPost httppost = new HttpPost(efssURL);
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("inline-payload", contentBody);
			
			// EFSS - add metadata
            if (metadata != null && metadata.size() > 0) {
                
                for (String metaKey : metadata.keySet()) {
                    
                    String metaValue = metadata.get(metaKey);
                    
                    reqEntity.addPart(metaKey, new StringBody(metaValue, UTF8_TEXT));
                }
            }
			
			httppost.setEntity(reqEntity);
	
			HttpResponse response = localClient.execute(httppost);
			// Extract return code
			
			int status = response.getStatusLine().getStatusCode();
			
			if (status != SUCCESS_CODE) {						// error processing
				
				throw new IOException(raiseException(status, "[no UUID]", efssURL));
			}
			
			// The body is read fully into a string before the finally block shuts the connection
			// manager down.
			return EntityUtils.toString(response.getEntity());
		}
		
		finally
		{
			// Shutdown errors are swallowed so they cannot hide the result or the original
			// exception.
			try {
				localClient.getConnectionManager().shutdown();
			}
			catch (Throwable eatIt) {}
		}
	}
	
	/**
	 * Builds the message as a fixed prefix, the status, and an explanation only for 401, 500 and
	 * 403; a 404 gives just the prefix followed by "404:  ".
	 */
	private static String raiseException(int status, String inUUID, String efssURL) {
			// Server error
		
		 String msg = "EFSS:File Sharing Service Exception:  "+status+":  ";
        
        if (status == HttpStatus.SC_UNAUTHORIZED){
             msg += "User is not authorized to perform this action; either the user ID is unknown or the user has not been granted authority to perform the action.";
        }
        else if (status == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
             msg += "Internal Server error, usually indicating attempt to download an unknown UUID";
        }
        else if (status == HttpStatus.SC_FORBIDDEN) {	// 403
        	msg += "User is not authorized to perform the requested operation.";
        }
        
        
        return( msg );

	}
	
	/**
	 * Same setup that get does inline: a new client, a fresh retry handler and the stored
	 * credentials.
	 */
	private DefaultHttpClient initializeHttpClient() {
		
		DefaultHttpClient localClient = new DefaultHttpClient();
		localClient.setHttpRequestRetryHandler(new EFSSRetryHandler());
		localClient.getCredentialsProvider().setCredentials(
				AuthScope.ANY,
				new UsernamePasswordCredentials(efssUserID, efssPassword));
		return(localClient);
	}

}
