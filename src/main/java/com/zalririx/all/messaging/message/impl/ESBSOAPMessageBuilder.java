/*
 * Assembles an outgoing ESB message as a SOAP 1.1 envelope and serializes it to XML text. The
 * constructor creates an empty message and a MetadataBuilder over that same message. The set*
 * methods hand metadata pieces to that builder, while setPayload parses each payload string into a
 * DOM document and appends it to the SOAP body. getFullMessageAsXML attaches the collected
 * metadata element to the SOAP header and writes the whole message as UTF-8, so the metadata
 * setters must be called before it.
 */
package com.zalririx.all.messaging.message.impl;

import com.zalririx.all.messaging.message.ESBMessageException;
import com.zalririx.all.messaging.message.ExceptionNotification;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.Text;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class ESBSOAPMessageBuilder {
	private static final Logger log = Logger.getLogger("com.zalririx.all.messaging.message.impl");
	
	private SOAPMessage message;
	private MetadataBuilder mdBuilder;
	private String serializedXML;
	/**
	 * One parser is reused for every payload: buildPayloadDocument sets its features again before
	 * each parse, and getDocument returns only the result of the latest parse.
	 */
	private DOMParser parser = new DOMParser();
	/**
	 * The XXXXXX placeholder is replaced by each payload's id and the tag is closed by
	 * payloadElementEnd, so every payload's text becomes the content of one namespaced payload
	 * element.
	 */
	private String payloadElementBegin = "<fnm:payload xmlns:fnm=\"" + SchemaElements.NS_URI + "\" ID=\"XXXXXX\">";
	private String payloadElementEnd = "</fnm:payload>";

	ESBSOAPMessageBuilder() throws ESBMessageException {
		// This sets the shared package logger to SEVERE, so the info-level output of getSOAPXml
		// and dumpChildElements is dropped unless the level is lowered later.
		log.setLevel(Level.SEVERE);
		message = constructSOAPEnvelop();
		mdBuilder = new MetadataBuilder(message);
	}
	
	void setMetadataAttributes(MetadataAttributes attributes) throws ESBMessageException {
		mdBuilder.addMetadataAttributes(attributes);
	}
	
	void setCredentials(Credentials creds) throws ESBMessageException {
		mdBuilder.addCredentials(creds);
	}
	
	void setSystemInfo(SystemInfo sysInfo) throws ESBMessageException {
		mdBuilder.addSystemInfo(sysInfo);
	}
	
	void setTransactionInfo(TransactionInfo transInfo) throws ESBMessageException {
		mdBuilder.addTransactionInfo(transInfo);
	}
	
	void setTagProperties(Properties props) throws ESBMessageException {
		mdBuilder.addTagProperties(props);		
	}
	
	void setRoutingProperties(Properties props) throws ESBMessageException {
		mdBuilder.addRoutingProperties(props);
	}
	
	public String getFullMessageAsXML() throws ESBMessageException {
		ByteArrayOutputStream xmlBAOS = null;
		try {
			xmlBAOS = new ByteArrayOutputStream();
			// The metadata gathered by the setters is put into the header only here; getSOAPXml
			// skips this step.
			message.getSOAPHeader().addChildElement(mdBuilder.getMetadataElement());
			message.writeTo(xmlBAOS);
			// The message is written as UTF-8.
			return xmlBAOS.toString(StandardCharsets.UTF_8);	
		}
		catch(Throwable ioe) {
			String err = ioe.getClass().getName() + " when trying to manifest an ESBMessage as a SOAP XML String";
			log.log(Level.SEVERE, err, ioe);
			throw new ESBMessageException(err, ioe);
		}
		finally {
			if (null != xmlBAOS) {
				try { xmlBAOS.close(); }
				catch (Throwable justEatIt) {}
			}
		}
	}
	
    String getSOAPXml() throws ESBMessageException {
    	// The first serialization is cached in serializedXML and returned on every later call, so
    	// changes made to the message afterwards do not appear in the result.
    	if (serializedXML != null) return serializedXML;
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			message.writeTo(baos);
		} catch (SOAPException se) {
			throw new ESBMessageException(se);
		} catch (IOException ioe) {
			throw new ESBMessageException(ioe);
		}
    	serializedXML = baos.toString(StandardCharsets.UTF_8);
    	log.info("The final answer is \"" + serializedXML + "\"");
    	return serializedXML;
    }
	
    @SuppressWarnings("unused")
	private void dumpChildElements(Iterator elemIter) {
    	StringBuffer buf = new StringBuffer("Dump of child elements:\n");
    	while (elemIter.hasNext()) {
    		Object curr = elemIter.next();
    		String currType = curr.getClass().getName();
    		buf.append("\tNode Type:  " + currType + "\n");
    		if (curr instanceof SOAPHeaderElement) {
    			SOAPHeaderElement she = (SOAPHeaderElement)curr;
    			String asStr = she.toString();
    			buf.append("\ttoString:  " + asStr + "\n");
    		}
    	}
    	log.info(buf.toString());
    }
    
    // a method which creates a string of tabs of a fixed size
    // used just in this module for neat xml text
    private final static String tabs = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
    /**
     * Returns the first indentLevel tab characters. indentLevel must be between zero and the
     * length of tabs, or substring throws StringIndexOutOfBoundsException.
     */
    private String getTabs( int indentLevel ) {
    	return tabs.substring(0, indentLevel);
    }
	
	
	// helper method to output element and child elements.
	private String elementDump(SOAPElement hdr, int indentLevel) {
		// Prints ten DOM properties of the element at the current indent, then recurses into each
		// child element one level deeper. A header with one child element prints its own lines at
		// indent 0 and the child's at indent 1; any non-SOAPElement child is cast to Text and
		// printed with its value.
		StringBuffer buf = new StringBuffer();
		buf.append( getTabs(indentLevel) + "Class:  " + hdr.getClass().getName() + "\n");
		buf.append( getTabs(indentLevel) + "Local Name:  " + hdr.getLocalName() + "\n");
		buf.append( getTabs(indentLevel) + "Namespace URI:  " + hdr.getNamespaceURI() + "\n");
		buf.append( getTabs(indentLevel) + "Node Name:  " + hdr.getNodeName() + "\n");
		buf.append( getTabs(indentLevel) + "Node Value:  " + hdr.getNodeValue() + "\n");
		buf.append( getTabs(indentLevel) + "Node Type:  " + hdr.getNodeType() + "\n");
		buf.append( getTabs(indentLevel) + "Prefix:  " + hdr.getPrefix() + "\n");
		buf.append( getTabs(indentLevel) + "Tag Name:  " + hdr.getTagName() + "\n");
		buf.append( getTabs(indentLevel) + "Text Content:  " + hdr.getTextContent() + "\n");
		buf.append( getTabs(indentLevel) + "Value:  " + hdr.getValue() + "\n");

		for ( Iterator childIter = hdr.getChildElements();  childIter.hasNext(); ) {
			Object rawChild = childIter.next();
			buf.append(getTabs(indentLevel) + "CHILD ELEMENT" + "\n");
			if ( rawChild instanceof SOAPElement ) {
				buf.append(elementDump( (SOAPElement)rawChild, indentLevel+1 ));
			} else {
				Text txtChild = (Text)rawChild;
				String value = txtChild.getValue();
				buf.append( getTabs(indentLevel) + "****Text Node:  Text Value:  " + value + "\n" );
			}
		}
		return buf.toString();
	}
	
	/**
	 * Each payload becomes its own document appended to the body, in list order. A null list adds
	 * nothing, and a failure on one payload stops the loop after the earlier ones were already
	 * added.
	 */
	void setPayload(List<Payload> payloadList) throws ESBMessageException {
		if(payloadList != null){
			try {
				SOAPBody body = message.getSOAPBody();
				for(int i=0; i<payloadList.size(); i++){
					Payload pid = payloadList.get(i);
					try {
						body.addDocument(buildPayloadDocument(pid));
					} catch (Exception e) {
						throw new ESBMessageException(e);
					}
				}
			} catch (SOAPException se) {
				throw new ESBMessageException(se);
			}
		}
	}
	
	void setPayloadIdentifier(List<Payload> payloadList) throws ESBMessageException {
		mdBuilder.addPayloadIdentifier(payloadList);
	}

	
	void setAnnotation(String annotation) throws ESBMessageException {
		mdBuilder.addAnnotation(annotation);
	}
	
	void setNotification(ExceptionNotification notification) throws ESBMessageException {
		mdBuilder.addNotification(notification);
	}
	
	private SOAPMessage constructSOAPEnvelop() throws ESBMessageException {
		try {
			MessageFactory factory = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
			return factory.createMessage();
		} catch (SOAPException e) {
			throw new ESBMessageException(e);
		}
	}
	
	Document buildPayloadDocument(Payload payload) throws Exception {
		if(payload != null){
			// create Payload as a Document
			
			String payloadElementStart = payloadElementBegin.replaceFirst("XXXXXX", payload.getPayloadId());
			// Example: id P1 with payload text <order/> gives <fnm:payload xmlns:fnm="..."
			// ID="P1"><order/></fnm:payload>. The payload must be well-formed XML content or parse
			// throws; several sibling elements are accepted because the wrapper is the root. A
			// null payload yields null.
			String payloadElement = payloadElementStart + payload.getPayload() + payloadElementEnd;
	
			StringReader XMLstringStream = new StringReader(payloadElement);
			// do not resolve external entities or DTDs from the payload
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(new InputSource(XMLstringStream));
			return parser.getDocument();
		}
		return null;
	}

}
