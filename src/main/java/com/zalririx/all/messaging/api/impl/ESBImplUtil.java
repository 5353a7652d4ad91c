/*
 * Static helpers for the implementation. They turn a throwable into stack-trace text for exception
 * messages, load resources and .properties files through the current thread's context class
 * loader, read a file into a string, and classify the host by the first letter of its name. The
 * resource lookups return null rather than throwing when the loader or the resource is absent, so
 * callers raise their own errors.
 */
package com.zalririx.all.messaging.api.impl;

import com.zalririx.all.messaging.api.ESBClientException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.Properties;

public final class ESBImplUtil {
	
	/**
	 * Obtains a string representation of a stack trace.
	 * @param ex
	 * @return
	 */
    public static String stackTraceToString(Throwable ex) 
    {
		StringWriter strWriter = new StringWriter();
		PrintWriter prWriter = new PrintWriter(strWriter);
		// printStackTrace writes the full chain, including causes, into the in-memory writer.
		ex.printStackTrace(prWriter) ;
		try
		{
			prWriter.close();
			strWriter.close();
		}
		catch (Exception e){}
		
		return (strWriter.toString());
    }
	
    /**
     * Obtains the named '.properties' file from the classpath.
     */
    public static Properties getProperties(String resourceName) throws ESBClientException {
		ClassLoader cldr = Thread.currentThread().getContextClassLoader();
        // A null context loader gives the same null result as a missing resource, so callers
        // cannot tell the two apart.
        if (cldr != null )
        {
        	// The stream is closed after loading, whether or not the load succeeds.
        	InputStream inpstr  = cldr.getResourceAsStream(resourceName);
	    	if (inpstr!= null) {
	    	   Properties p = new Properties();
	    	   try {
	    		   p.load(inpstr);
	    	   } catch (IOException e) {
	    		   throw new ESBClientException("Failed to load ["+ resourceName +"] \n"+ ESBImplUtil.stackTraceToString(e));
				} finally {
					try { inpstr.close(); } catch (IOException e) {}
				}
	    	   return p;
			}
        }
        return null;
    	
    }
    
    public static InputStream getResource(String resourceName) {
		ClassLoader cldr = Thread.currentThread().getContextClassLoader();
        if (cldr != null )
        {
        	// The caller receives an open stream and must close it.
        	return cldr.getResourceAsStream(resourceName);
        }
        return null;
    }

    public static String getFileContent(File file)  throws IOException{
		InputStream bais = new FileInputStream(file);
		// With no charset given, InputStreamReader decodes using the platform default encoding.
		Reader r		 = new InputStreamReader(bais);
        StringWriter sw  = new StringWriter();

        char[] buffer = new char[1024];
        
        // Reads up to 1024 characters per call until read returns -1.
        for (int n=0; (n = r.read(buffer)) != -1; ) {
            sw.write(buffer, 0, n);
        }
        String str = sw.toString();
        r.close();
        bais.close();
        return str;  	
    }

   /**
    * The prefix test is case-sensitive: "dbox01" gives DEVL, but "Dbox01" gives UNKNOWN. A host
    * lookup failure also gives UNKNOWN.
    */
   public static String getRuntimeEnvironment() 
   {
	   try
	   {
		   InetAddress addr =  InetAddress.getLocalHost();
		   if (addr == null)
			   return "UNKNOWN";
		   String hostname = addr.getHostName();
		   if (hostname == null )
			   return "UNKNOWN";
		   if (hostname.startsWith("D".toLowerCase()))
		      return "DEVL";
		   if (hostname.startsWith("T".toLowerCase()))
			   return "TEST";
		   if (hostname.startsWith("A".toLowerCase()))
			   return "ACPT";
		   if (hostname.startsWith("I".toLowerCase()))
			   return "INTG";
		   if (hostname.startsWith("P".toLowerCase()))
			   return "PROD";
		  return "UNKNOWN";
	   }
	   catch (Exception e)
	   {
		   return "UNKNOWN";
	   }
   }
}
