package com.zalririx.all.messaging.util;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;

public class ESBClientUtil {

	private static int MEM_BLOCK_SIZE = 1024;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, so every copy loop that uses this allocates a fresh 5 MB
     * buffer per call.
     */
    private static int FIXED_BUFFER_SIZE = 5*1024*MEM_BLOCK_SIZE;
	
	public static final String COMPRESSION_INDCTR_KEY = "IS_COMPRESSED";
	public static final String CLIENT_COMPRESSION_INDCTR_KEY = "IS_CLIENT_COMPRESSED";
	public static final String ENCODING_INDCTR_KEY = "IS_ENCODED";
	public static final String REMOTE_PAYLOAD_INDCTR_KEY = "IS_ON_REF_SERVER";
	public static final String REMOTE_PAYLOAD_ID_KEY = "UUID";
	public static final String REQUEST_ID_KEY = "REQUEST_ID";
	
	public static final int EMBEDDED_UNCOMPRESSED_SIZE_LIMIT = 51200;
	public static final int EMBEDDED_COMPRESSED_SIZE_LIMIT = 1024000;
	public static final int BYTE_EMBEDDED_COMPRESSED_SIZE_LIMIT = 512000;
	
	public static String PAYLOAD_TYPE_KEY = "PAYLOAD_TYPE";
	public static String XML_PAYLOAD_TYPE = "XML";
	public static String NONXML_PAYLOAD_TYPE = "TEXT";
	public static String BINARY_PAYLOAD_TYPE = "BINARY";

	/** Compress the contents of a file to an outputstream. 
	 *  Closing the compressing writer also closes the outputstream.
	 * @param inFile
	 * @param os
	 * @throws Exception
	 */
	public static void compressFileContentToStream(File inFile, OutputStream os) throws Exception{
		// FileReader decodes with the platform default charset, while the output is written as
		// UTF-8, so non-ASCII text changes encoding when the file's charset differs from the
		// default.
		BufferedReader br = new BufferedReader(new FileReader(inFile));
		try {
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(os), "UTF-8"));

			String line = null;
			// readLine strips each terminator and newLine() adds the platform separator, so CRLF and
			// LF input both come out with the local line ending, and a final line gets a terminator
			// even if the file had none.
			while ((line = br.readLine()) != null) {
				bw.write(line);
				bw.newLine();
			}	
			bw.flush();
			// Closing the writer finishes the GZIP trailer; the compressed bytes are incomplete until
			// this runs, and it also closes os.
			bw.close();		
		} finally {
			br.close();
		}
	}
	
	/** Compress the contents of a string to an outputstream. 
	 *  Closing the compressing writer also closes the outputstream.
	 * @param uncompressedContent
	 * @param os
	 * @throws Exception
	 */
	public static void compressStringContentToStream(String uncompressedContent, OutputStream os) throws Exception{
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(os), "UTF-8"));
		bw.write(uncompressedContent);
		bw.flush();
		bw.close();	
	}	
	
	/** Write the contents of a string to an outputstream. 
	 *  Closing the writer also closes the outputstream.
	 * @param uncompressedContent
	 * @param os
	 * @throws Exception
	 */
	public static void stringContentToStream(String uncompressedContent, OutputStream os) throws Exception{
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		bw.write(uncompressedContent);
		bw.flush();
		bw.close();	
	}
	
	/** Compress the contents of a file and Base64 encode the contents.
	 *
	 * @param inFile
	 * @return Base64 encoded string.
	 * @throws Exception
	 */
	public static String compressAndBase64EncodeFileContent(File inFile) throws Exception{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		compressFileContentToStream(inFile, baos);
		// Read only after compressFileContentToStream has closed the stream, because the GZIP
		// trailer is written only on close.
		return Base64.encodeBase64String(baos.toByteArray());
	}
	
	/** Compress the contents of a string and Base64 encode the contents.
	 *
	 * @param uncompressedContent
	 * @return Base64 encoded string.
	 * @throws Exception
	 */
	public static String compressAndBase64EncodeStringContent(String uncompressedContent) throws Exception{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		compressStringContentToStream(uncompressedContent, baos);
		return Base64.encodeBase64String(baos.toByteArray());
	}
	
	/** Write the decoded content into an outputstream .
	 *  Does NOT close the outputstream (it is being passed in and thus is owned by the caller)
	 * @param inFile
	 * @param outputStream
	 * @throws Exception
	 */
	public static void writeDecodedContentToStream(File inFile, OutputStream outputStream) throws Exception{
		BufferedReader br = new BufferedReader(new FileReader(inFile));
		try {
			String line = null;
			while ((line = br.readLine()) != null) {
				// Each line is decoded on its own, so the input must hold complete Base64 groups per
				// line; a group split across lines would decode to the wrong bytes.
				byte[] decodedContent = Base64.decodeBase64(line);
				outputStream.write(decodedContent, 0, decodedContent.length);
			}	
			
			outputStream.flush();
		} finally {
			br.close();
		}
	}
	
	/** Decompress the contents of an inputstream into an outputstream.
	 *  Closes the inputstream; does NOT close the outputstream.
	 * 
	 * @param is
	 * @param os
	 * @throws Exception
	 */
	public static void writeDecompressedContentToStream(InputStream is, OutputStream os) throws Exception {
		// This is only an alias for decompressContentFromStream, so both close the input stream in
		// the same way.
		decompressContentFromStream(is, os);		
	}
	
	/** Decode AND decompress the contents of the inputstream into an outputstream.
	 *  Closes the inputstream; does NOT close the outputstream.
	 * 
	 * @param is The inputstream
	 * @param os The outputstream
	 * @throws Exception
	 */
	public static void writeDecodedAndDecompressedContentToStream(InputStream is, OutputStream os) throws Exception {
		// A null stream on either side makes this a silent no-op rather than an error.
		if((is != null) && (os != null)){
			// The whole decoded payload is held in memory before decompression starts.
			byte[] decodedContent = getBase64DecodedContentFromStream(is);
			decompressContentToStream(decodedContent, os);
		}
	}
	
	/**
	 * 
	 * @param base64EncodedStr The base64 encoded string
	 * @param decodedStream The output stream that receives the decoded data
	 */
	public static void decodeContentToStream(String base64EncodedStr, OutputStream decodedStream) throws Exception{
		if((base64EncodedStr != null) && (decodedStream != null)){
			byte[] decodedContent = Base64.decodeBase64(base64EncodedStr);
			decodedStream.write(decodedContent, 0, decodedContent.length);
		}
	}
	
	
	/** Decompress the contents of an inputstream to an outputstream. 
	 *  Closes the inputstream; does NOT close the outputstream.
	 * @param is
	 * @param os
	 * @throws Exception
	 */
	public static void decompressContentFromStream(InputStream is, OutputStream os) throws Exception{
		
		byte[] buffer = new byte[FIXED_BUFFER_SIZE];
		GZIPInputStream gzis = new GZIPInputStream(is);
		    
		int len;
		// GZIPInputStream returns -1 at end of stream, so the > 0 test ends the loop there too.
		while ((len = gzis.read(buffer)) > 0) {
			os.write(buffer, 0, len);
		}

		os.flush();	    
		// Closing the GZIP stream also closes the caller's input stream.
		gzis.close();
	}
		
	private static byte[] getBase64DecodedContentFromStream(InputStream is) throws Exception{
		// No charset is given, so the default one is used; this is harmless for Base64 text, which
		// is ASCII.
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		
		 String line = null;
		 ByteArrayOutputStream baos = new ByteArrayOutputStream();		 
		 while ((line = br.readLine()) != null) {
			byte[] decodedContent = Base64.decodeBase64(line);
			baos.write(decodedContent, 0, decodedContent.length);
		 }	
		 
		 baos.flush();
		 br.close();
		 
		 return baos.toByteArray();
	}
	
	/**
	 * 
	 * @param compressedBinary A byte array containing compressed data
	 * @param os The output stream that will contain the decompressed data
	 */
	public static void decompressContentToStream(byte[] compressedBinary, OutputStream os) throws Exception{
		
		// Null or empty input writes nothing; an empty array would otherwise fail on the GZIP
		// header read.
		if((compressedBinary != null) && (compressedBinary.length > 0)){
			ByteArrayInputStream bytesIS = new ByteArrayInputStream(compressedBinary);
			GZIPInputStream gzipIS = new GZIPInputStream(bytesIS);
			int numOfBytesRead = 0;
			byte[] buffer = new byte[FIXED_BUFFER_SIZE];
			
			// The loop ends only when read returns -1, and a zero-length read just loops again.
			while(numOfBytesRead >= 0){
				numOfBytesRead = gzipIS.read(buffer, 0, FIXED_BUFFER_SIZE);
				
				if(numOfBytesRead > 0){
					os.write(buffer, 0, numOfBytesRead);
					os.flush();
				}
			}
			
			gzipIS.close();
		}
	}
	
	/**
	 * 
	 * @param from
	 * @param to
	 * @throws Exception
	 */
	public static void writeContentToStream(InputStream from, OutputStream to) throws Exception{
		if((from != null) && (to != null)){
			int count;
			byte[] buffer = new byte[FIXED_BUFFER_SIZE];
			
			// This reads until end of stream and flushes after every chunk, but does not close
			// either stream.
			while ((count = from.read(buffer)) != -1){
				to.write(buffer, 0, count);
				to.flush();
			}
		}
	}
	
	/**
	 * 
	 * @param from
	 * @param to
	 * @throws Exception
	 */
	public static void writeStringContentToStream(String from, OutputStream to) throws Exception{
		if((from != null) && (to != null)){
			// Written as UTF-8, like stringContentToStream and the compressed content.
			to.write(from.getBytes("UTF-8"));
			to.flush();
		}
	}
	
	public static void unTar(String sourceTarfile, String targetDir) throws Exception {
		TarInputStream tis = new TarInputStream(new BufferedInputStream(new FileInputStream(sourceTarfile)));
		try {
			TarEntry entry;
			while((entry = tis.getNextEntry()) != null) {
			    int count;
			    byte data[] = new byte[2048];
			    // Entries with a ".." segment or a drive colon are rejected before any file is
			    // created, so output stays under targetDir.
			    if (!isRelativeEntryName(entry.getName())) {
			        tis.close();
			        throw new IOException("Tar entry outside of target directory: " + entry.getName());
			    }
			    // Joined with the platform's separator; a directory entry is created, so the
			    // entries under it can be written.
			    if (entry.isDirectory()) {
			        new File(targetDir + File.separator + entry.getName()).mkdirs();
			        continue;
			    }
			    FileOutputStream fos = new FileOutputStream(targetDir + File.separator + entry.getName());
			    BufferedOutputStream dest = new BufferedOutputStream(fos);
			    try {
			        // TarInputStream reads return -1 at the end of the current entry, so this copies
			        // exactly one entry.
			        while ((count = tis.read(data)) != -1) {
			            dest.write(data, 0, count);
			        }

			        dest.flush();
			    } finally {
			        dest.close();
			    }
			}
		} finally {
			tis.close();
		}
	}

	private static boolean isRelativeEntryName(String entryName) {
		if (entryName == null) {
			return false;
		}
		// Both '/' and '\' separators are split so that a ".." segment is caught whichever style
		// the archive uses; a name starting with a separator leaves an empty first segment, which
		// passes.
		for (String segment : entryName.split("[/\\\\]")) {
			if ("..".equals(segment.trim()) || segment.indexOf(':') >= 0) {
				return false;
			}
		}
		return true;
	}
}
