/*
 * Parses an ESB message held as a SOAP 1.1 string and reads its metadata and payloads back into
 * value objects. The constructor builds the SOAPMessage, creates one XSLT transformer and locates
 * the namespaced metadata element in the header. Every metadata getter walks the children of that
 * element and matches them by local name. getPayloadMap instead reads the payload elements of the
 * body and uses the shared transformer to turn each one's content back into a string.
 */
package com.zalririx.all.messaging.message.impl;

import com.zalririx.all.messaging.message.ESBMessageException;
import com.zalririx.all.messaging.message.ExceptionNotification;
import com.zalririx.all.messaging.message.PayloadIdentifier;
import com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ESBSOAPMessageReader {
	
	private SOAPMessage soapmsg;

	private SOAPHeader soapheader;

	private SOAPElement metadataElement;

	private TransformerFactory tFactory;

	/**
	 * It is created without a stylesheet, so transform copies a node to text unchanged; getPayload
	 * reuses this one instance for every payload.
	 */
	private Transformer transformer;

	/**
	 * getPayload drops exactly this many leading characters from the transformer output, so it
	 * must match the declaration the transformer writes.
	 */
	static String xmlPrefix = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	ESBSOAPMessageReader(String message) throws ESBMessageException {

		// Encoded as UTF-8, the encoding the builder writes and the parser reads by default.
		ByteArrayInputStream bais = new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8));
		try {
			MessageFactory factory = MessageFactory
					.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
			// Parse errors from createMessage or from getSOAPHeader arrive as SOAPException and
			// are wrapped by the catch blocks below.
			soapmsg = factory.createMessage(new MimeHeaders(), bais);
			soapheader = soapmsg.getSOAPHeader();
			tFactory = new TransformerFactoryImpl();
			transformer = tFactory.newTransformer();
		} catch (SOAPException se) {
			throw new ESBMessageException(se);
		} catch (IOException ioe) {
			throw new ESBMessageException(ioe);
		} catch (TransformerConfigurationException e) {
			throw new ESBMessageException(e);
		}

		/*
		 * The sole purpose of the reader is to retrieve data from the already
		 * built SOAPMessage. So here we are initializing a pointer to the child
		 * node of soapheader whose name is SchemaElements.ELEM_METADATA.
		 */
		Iterator itr = soapheader.getChildElements(new QName(
				SchemaElements.NS_URI, SchemaElements.ELEM_METADATA));
		// Only the first metadata element is used. If the header has none, next() throws
		// NoSuchElementException, which is not wrapped in ESBMessageException.
		metadataElement = (SOAPElement) itr.next();
	}

	/**
	 * Version must be present. Persistence defaults to "true" and split to "false" when their
	 * attributes are absent, and values that are present are copied as raw text without checks.
	 */
	MetadataAttributes getMetadataAttributes() throws ESBMessageException {
		NamedNodeMap nnm = metadataElement.getAttributes();

		Node persistAttr = nnm
				.getNamedItem(SchemaElements.ATTR_METADATA_PERSIST);
		Node versionAttr = nnm.getNamedItem(SchemaElements.ATTR_METADATA_VERSION);
		Node splitAttr = nnm.getNamedItem(SchemaElements.ATTR_METADATA_SPLIT);

		if (versionAttr == null) { // version is a mandatory field
			throw new ESBMessageException(
					"Metadata attriute [version] not set. This is mandatory.");
		}

		MetadataAttributes attributes = new MetadataAttributes();

		if (persistAttr == null) {
			attributes.setPersistence("true");
		} else {
			attributes.setPersistence(persistAttr.getTextContent());
		}

		if (splitAttr == null) { // if split is not mentioned we will make it false
			attributes.setSplit("false");
		} else {
			attributes.setSplit(splitAttr.getTextContent());
		}
		
		attributes.setVersion(versionAttr.getTextContent());
		return attributes;
	}

	/**
	 * Builds one PayloadIdentifier per payload-id element, in document order. A missing id
	 * attribute becomes "DEFAULT", an absent event type, entity type or entity id child stays
	 * null, and a repeated child's last text wins. Example: ID attribute 2 with only an event type
	 * child yields (eventType, null, null, "2").
	 */
	List<PayloadIdentifier> getPayloadIdentifiers()
			throws ESBMessageException {

		List<PayloadIdentifier> retList = new ArrayList<>();

		Iterator<javax.xml.soap.Node> i = metadataElement
				.getChildElements(new QName(SchemaElements.NS_URI,
						SchemaElements.ELEM_PAYLOADID));

		while (i.hasNext()) {
			javax.xml.soap.Node payloadIdNode = i.next();

			// this check is to avoid text nodes. We need only the element
			// nodes.
			if (payloadIdNode.getLocalName() == null) {
				continue;
			}

			NamedNodeMap nnm = payloadIdNode.getAttributes();
			Node n = nnm.getNamedItem(SchemaElements.ATTR_ID);

			String payloadId = null;
			if (n == null) {
				payloadId = "DEFAULT";
			} else {
				payloadId = n.getTextContent();
			}

			String eventType = null;
			String entityType = null;
			String entityId = null;

			NodeList payloadIdList = payloadIdNode.getChildNodes();

			for (int j = 0; j < payloadIdList.getLength(); j++) {
				Node n1 = payloadIdList.item(j);
				String nodeLocalName = n1.getLocalName();
				if (nodeLocalName == null) {
					continue;
				}
				if (nodeLocalName.equals(SchemaElements.ELEM_EVENT_TYPE)) {
					eventType = n1.getTextContent();
				} else if (nodeLocalName.equals(SchemaElements.ELEM_ENTITY_TYPE)) {
					entityType = n1.getTextContent();
				} else if (nodeLocalName.equals(SchemaElements.ELEM_ENTITY_ID)) {
					entityId = n1.getTextContent();
				}
			}
			PayloadIdentifier pid = new PayloadIdentifier(eventType, entityType,
					entityId, payloadId);
			retList.add(pid);
		}

		return retList;
	}

	/**
	 * Payloads are keyed by their ID attribute, the same attribute the builder writes into each
	 * payload wrapper. Payloads without ID all map to "DEFAULT", a duplicate key keeps only the
	 * last payload in body order, and HashMap iteration order is unspecified.
	 */
	Map<String, Payload> getPayloadMap() throws ESBMessageException {

		Map<String, Payload> retMap = new HashMap<String, Payload>();

		SOAPBody sb = null;
		try {
			sb = soapmsg.getSOAPBody();
		} catch (SOAPException e) {
			throw new ESBMessageException(e);
		}

		Iterator<javax.xml.soap.Node> i = sb.getChildElements(new QName(
				SchemaElements.NS_URI, SchemaElements.ELEM_PAYLOAD));

		// Retrieving the payload
		while (i.hasNext()) {
			javax.xml.soap.Node node = i.next();

			// this check is to avoid text nodes. We need only the element
			// nodes.
			if (node.getLocalName() == null) {
				continue;
			}
			String payload = getPayload(node);

			NamedNodeMap nnm = node.getAttributes();
			Node n = nnm.getNamedItem("ID");

			String payloadId = null;
			if (n == null) {
				payloadId = "DEFAULT";
			} else {
				payloadId = n.getTextContent();
			}

			Payload p = new Payload();
			p.setPayloadId(payloadId);
			p.setPayload(payload);
			retMap.put(payloadId, p);
		}
		return retMap;

	}


	/**
	 * Only the first credential element is read. Child elements are matched by local name, unknown
	 * ones are ignored, and missing ones leave their field unset. Unlike getAnnotation, an absent
	 * credential element is an error.
	 */
	Credentials getCredentials() throws ESBMessageException {
		Iterator<javax.xml.soap.Node> i = metadataElement
				.getChildElements(new QName(SchemaElements.NS_URI,
						SchemaElements.ELEM_CREDENTIAL));
		if (i.hasNext()) {
			Credentials creds = new Credentials();

			javax.xml.soap.Node n = i.next();
			NodeList nl = n.getChildNodes();

			for (int j = 0; j < nl.getLength(); j++) {
				Node n1 = nl.item(j);
				String nodeLocalName = n1.getLocalName();
				if (nodeLocalName == null)
					continue;
				if (nodeLocalName.equals(SchemaElements.ELEM_CRED_SRC))
					creds.setSource(n1.getTextContent());
				else if (nodeLocalName
						.equals(SchemaElements.ELEM_CRED_INI_USERID))
					creds.setInitiatingUserId(n1.getTextContent());
				else if (nodeLocalName
						.equals(SchemaElements.ELEM_CRED_EFF_USERID))
					creds.setEffectiveUserId(n1.getTextContent());
				else if (nodeLocalName
						.equals(SchemaElements.ELEM_CRED_SESSIONID))
					creds.setSessionId(n1.getTextContent());
			}
			return creds;
		} else {
			throw new ESBMessageException(
					"No credential information available in the message");
		}

	}

	/**
	 * Follows the same pattern as getCredentials for producer, host id and application id: only
	 * the first matching element is read, and its absence throws.
	 */
	SystemInfo getSystemInfo() throws ESBMessageException {
		Iterator<javax.xml.soap.Node> i = metadataElement
				.getChildElements(new QName(SchemaElements.NS_URI,
						SchemaElements.ELEM_SYSTEM_INFO));
		if (i.hasNext()) {
			SystemInfo sysInfo = new SystemInfo();

			javax.xml.soap.Node n = i.next();
			NodeList nl = n.getChildNodes();

			for (int j = 0; j < nl.getLength(); j++) {
				Node n1 = nl.item(j);
				String nodeLocalName = n1.getLocalName();
				if (nodeLocalName == null)
					continue;
				if (nodeLocalName.equals(SchemaElements.ELEM_SYSTEM_PDCR)) {
					sysInfo.setProducer(n1.getTextContent());
				} else if (nodeLocalName.equals(SchemaElements.ELEM_SYSTEM_HOSTID)) {
					sysInfo.setHostID(n1.getTextContent());
				} else if (nodeLocalName.equals(SchemaElements.ELEM_SYSTEM_APPID)) {
					sysInfo.setApplicationID(n1.getTextContent());
				}
			}
			return sysInfo;
		} else {
			throw new ESBMessageException(
					"No origination system information (Producer,Host,ApplicationId) available in the message");
		}
	}

	/**
	 * Domain and id come from attributes of the transaction element, while message id, timestamp
	 * and correlation id come from its child elements. Any of these may stay unset, but the
	 * element itself is required.
	 */
	TransactionInfo getTransactionInfo() throws ESBMessageException {
		Iterator<javax.xml.soap.Node> i = metadataElement
				.getChildElements(new QName(SchemaElements.NS_URI,
						SchemaElements.ELEM_TRANSACTION));
		if (i.hasNext()) {
			TransactionInfo transInfo = new TransactionInfo();

			javax.xml.soap.Node n = i.next();
			NamedNodeMap nnm = n.getAttributes();
			Node attr = nnm
					.getNamedItem(SchemaElements.ATTR_TRANSACTION_DOMAIN);
			/*
			 * OK to assume nulls for the Node above...since if not found those
			 * values will just be set to null below
			 */
			if (attr != null)
				transInfo.setTransactionDomain(attr.getTextContent());

			attr = nnm.getNamedItem(SchemaElements.ATTR_TRANSACTION_ID);
			if (attr != null)
				transInfo.setTransactionId(attr.getTextContent());

			NodeList nl = n.getChildNodes();

			for (int j = 0; j < nl.getLength(); j++) {
				Node n1 = nl.item(j);
				String nodeLocalName = n1.getLocalName();
				if (nodeLocalName == null)
					continue;
				if (nodeLocalName.equals(SchemaElements.ELEM_TRANS_MSG_ID))
					transInfo.setMessageId(n1.getTextContent());
				else if (nodeLocalName.equals(SchemaElements.ELEM_TRANS_TMSTMP))
					transInfo.setTimeStamp(n1.getTextContent());
				else if (nodeLocalName
						.equals(SchemaElements.ELEM_TRANS_CORREL_ID))
					transInfo.setCorrelationId(n1.getTextContent());
			}
			return transInfo;
		} else {
			throw new ESBMessageException(
					"No transaction information (MessageId,Creation time stamp,CorrelationId) available in the message");
		}
	}

	/**
	 * Tag and routing properties are both read by getProperties; only the element name differs.
	 */
	Properties getTagProperties() {
		return getProperties(SchemaElements.ELEM_TAG_PROPS);
	}

	Properties getRoutingProperties() {
		return getProperties(SchemaElements.ELEM_ROUTING_PROPS);
	}
	
	/**
	 * Returns the text of the first annotation element, or null when there is none. The local-name
	 * check skips any non-element node the iterator yields.
	 */
	String getAnnotation() {
		String retVal = null;
		Iterator<javax.xml.soap.Node> i = metadataElement.getChildElements(new QName(SchemaElements.NS_URI,
				SchemaElements.ELEM_ANNOTATION));
		while (i.hasNext()) {
			javax.xml.soap.Node n = i.next();
			if (n.getLocalName() != null) {
				retVal = n.getTextContent();
				break;
			}
		}
		return retVal;
	}
	
	/**
	 * An absent exception element is not an error: the method returns null. Otherwise the
	 * notification is filled from the recognised child elements of the first such element.
	 */
	ExceptionNotification getExceptionNotification() {
		ExceptionNotification notification = null;
		Iterator<javax.xml.soap.Node> i = metadataElement.getChildElements(new QName(SchemaElements.NS_URI,
				SchemaElements.ELEM_SVC_EXCEPTION));
		if (i.hasNext()) {
			notification = new ExceptionNotification();
			javax.xml.soap.Node n = i.next();
			NodeList nl = n.getChildNodes();
			for (int j = 0; j < nl.getLength(); j++) {				
				Node n1 = nl.item(j);
				String nodeLocalName = n1.getLocalName();
				if (nodeLocalName == null)
					continue;
				if (nodeLocalName.equals(SchemaElements.ELEM_SVC_EXCEPTION_CODE)) {
					notification.setExceptionCode(n1.getTextContent());
				} else if (nodeLocalName.equals(SchemaElements.ELEM_SVC_EXCEPTION_MESSAGE)) {
					notification.setExceptionMessage(n1.getTextContent());
				} else if (nodeLocalName.equals(SchemaElements.ELEM_SVC_EXCEPTION_SOURCE)) {
					notification.setExceptionSource(n1.getTextContent());
				} else if (nodeLocalName.equals(SchemaElements.ELEM_SVC_EXCEPTION_REPLYTO)) {
					notification.setReplyTo(n1.getTextContent());
				} else if (nodeLocalName.equals(SchemaElements.ELEM_SVC_EXCEPTION_STACK_TRACE)) {
					notification.setStackTrace(n1.getTextContent());
				} else if (nodeLocalName.equals(SchemaElements.ELEM_SVC_EXCEPTION_RENDER_ID)) {
					notification.setRenderID(n1.getTextContent());
				}
			}
		} 
		return notification;
	}

	/**
	 * Merges every matching element into one Properties. For each child node, its text is the
	 * value and the value of its first attribute is the key, whatever that attribute is called.
	 * Text nodes have no attribute map and are skipped. Example: a child <p k="region">EU</p> adds
	 * region=EU, and a later child with the same key overwrites it.
	 */
	private Properties getProperties(String elementName) {

		Iterator<javax.xml.soap.Node> i = metadataElement
				.getChildElements(new QName(SchemaElements.NS_URI, elementName));
		Properties p = new Properties();

		while (i.hasNext()) {
			javax.xml.soap.Node n = i.next();
			NodeList nl = n.getChildNodes();
			for (int j = 0; j < nl.getLength(); j++) {
				Node n1 = nl.item(j);
				String routingPropertyValue = n1.getTextContent();
				NamedNodeMap nnm = n1.getAttributes();
				if (nnm != null) {
					Node n2 = nnm.item(0);
					String routingPropertyName =  n2.getTextContent();
					p.put(routingPropertyName, routingPropertyValue);
				}
			}
		}
		return p;
	}

	/**
	 * Serializes the first element child of a payload wrapper together with its subtree. Text
	 * nodes before that child are skipped, and later sibling elements are left out.
	 */
	private String getPayload(Node node) throws ESBMessageException {
		StringWriter stringWriter = new StringWriter();
		Node n1 = null;

		NodeList nlist = node.getChildNodes();
		for (int i = 0; i < nlist.getLength(); i++) {
			n1 = nlist.item(i);
			if (n1.getLocalName() != null) {
				break;
			}
		}
		// get the n1 node and the subtree under it
		DOMSource source = new DOMSource(n1);
		StreamResult result = new StreamResult(stringWriter);
		try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			throw new ESBMessageException(e);
		}

		// Example: output <?xml version="1.0" encoding="UTF-8"?><order/> becomes <order/>; the
		// strip relies on the output starting with exactly that declaration.
		String retVal = stringWriter.toString();
		/*
		 * remove the immediate line the xml content which is ===> <?xml
		 * version="1.0" encoding="UTF-8"?> <==== repetition of this line is not
		 * good
		 */
		return (retVal.substring(xmlPrefix.length(), retVal.length()));
	}
}
