package com.zalririx.all.messaging.message.impl;

import com.zalririx.all.messaging.message.ESBMessageException;
import com.zalririx.all.messaging.message.ExceptionNotification;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

/**
 * This class is used to construct a Metadata section of an XML Message
 *
 */
class MetadataBuilder {

    /**
     * The logger is silenced to SEVERE in the constructor, so the info() dumps of the message
     * below appear only if something raises the level later.
     */
    private static final Logger log = Logger.getLogger("comm.zalririx.all.messaging.message.impl");
    private SOAPMessage holderMsg = null;
    private SOAPHeaderElement metadataElement;

    /**
     * Class constructor. Constructs the top level element of the metadata section
     *
     * @throws ESBMessageException if the metadata element could not be added to the message header
     */
    MetadataBuilder(SOAPMessage inMsg) throws ESBMessageException {
        try {
            log.setLevel(Level.SEVERE);
            holderMsg = inMsg;
            SOAPHeader header = holderMsg.getSOAPHeader();

            SOAPFactory factory = SOAPFactory.newInstance();

            factory.createName(SchemaElements.ELEM_METADATA,SchemaElements.NS_PREFIX,SchemaElements.NS_URI );

            QName metadataQname = new QName(SchemaElements.NS_URI,SchemaElements.ELEM_METADATA,
                    SchemaElements.NS_PREFIX);

            metadataElement = header.addHeaderElement(metadataQname);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Serialises the whole message only to log it. Any failure here also aborts
            // construction through the Throwable catch.
            holderMsg.writeTo(baos);

            log.info("holder msg is " + baos.toString());

            baos.close();

            metadataElement.addNamespaceDeclaration(SchemaElements.NS_PREFIX, SchemaElements.NS_URI);

        }
        catch(Throwable se) {
            // The class name and the text are joined with no space.
            String err = se.getClass().getName() +
                    "when constructing the holder SOAP Message or the metadata portion of the holder's Header";
            log.log(Level.SEVERE, err, se);
            throw new ESBMessageException(err, se);
        }
    }

    /**
     * Constructs a SOAP Message envelope
     *
     * @throws ESBMessageException if an error occured during the process
     */
    private static SOAPMessage constructSOAPEnvelope() throws ESBMessageException {
        try {
            MessageFactory factory = MessageFactory.newInstance("SOAP 1.1 Protocol");
            return factory.createMessage();
        } catch (SOAPException e) {
            throw new ESBMessageException(e);
        }
    }

    /**
     * Adds metadata attributes to the top level element
     *
     * @param metaAttributes - an object containing all attributes that are part of the metadata element
     *
     * @throws ESBMessageException indicates some error that occurred during the building of the metadata section
     */
    void addMetadataAttributes(MetadataAttributes metaAttributes) throws ESBMessageException {

        // Persist and split are skipped when null, but version is always written, even as null.
        try {
            if (metaAttributes.getPersistence() != null)
                            metadataElement.addAttribute(new QName(SchemaElements.ATTR_METADATA_PERSIST),
                                            metaAttributes.getPersistence());
            if (metaAttributes.getSplit() != null)
                            metadataElement.addAttribute(new QName(SchemaElements.ATTR_METADATA_SPLIT),
                                            metaAttributes.getSplit());

            metadataElement.addAttribute(new QName(SchemaElements.ATTR_METADATA_VERSION),
                    metaAttributes.getVersion());
            log.info("AFTER ADDING METADATA ATTRIBUTES");
            logHolder();
        }
        catch(Throwable se) {
            String err = se.getClass().getName() + " when adding attributes to metadata portion of message";
            log.log(Level.SEVERE, err, se);
            throw new ESBMessageException(err, se);
        }
    }

    /**
     * Best-effort debug dump; all failures are logged and swallowed so that logging can never
     * break message building.
     */
    private void logHolder() {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            holderMsg.writeTo(baos);
            String asStr = baos.toString();
            log.info("holder message is " + asStr);
        }
        catch(Throwable t) {
            String err = t.getClass().getName() + " when logging Holder Message, I'm eating the exception";
            log.log(Level.SEVERE, err, t);
        }
        finally {
            if(baos != null) {
                try {
                    baos.close();
                }
                catch(Throwable getYourselfAnEggAndBeatIt) {}
            }
        }

    }

    /**
     * Adds tag properties to the metadata section
     *
     * @param props - tag properties to be added
     *
     * @throws ESBMessageException indicates some error that occurred during the building of the metadata section
     */
    void addTagProperties(Properties props) throws ESBMessageException {
        // Null or empty properties add nothing; see addProperties.
        try {
            addProperties(props, SchemaElements.ELEM_TAG_PROPS);
        } catch (SOAPException se) {
            throw new ESBMessageException(se);
        }
    }

    /**
     * Adds routing properties to the metadata section
     *
     * @param props - routing properties to be added
     *
     * @throws ESBMessageException indicates some error that occurred during the building of the metadata section
     */
    void addRoutingProperties(Properties props) throws ESBMessageException {
        try {
            addProperties(props, SchemaElements.ELEM_ROUTING_PROPS);
        } catch (SOAPException se) {
            throw new ESBMessageException(se);
        }
    }


    /**
     * Adds Payload identifiers to the metadata section
     * @param payloadList - list of payload identifiers
     * @throws ESBMessageException indicates some error that occurred during the adding of the payload identifier to
     * the metadata section
     */
    void addPayloadIdentifier(List<Payload> payloadList) throws ESBMessageException {
        if (payloadList != null) {
            for (int i=0;i<payloadList.size();i++) {
                try {
                    Payload pid = payloadList.get(i);

                    SOAPElement payloadId =
                            metadataElement.addChildElement(SchemaElements.ELEM_PAYLOADID, SchemaElements.NS_PREFIX);

                    if (pid.getPayloadId() != null)
                        payloadId.addAttribute(new QName(SchemaElements.ATTR_ID), pid.getPayloadId());

                    if (pid.getPayloadMask() != null)
                        payloadId.addAttribute(new QName(SchemaElements.ATTR_PAYLOADID_MASK),
                                pid.getPayloadMask());

                    // Event type and entity type are written without null checks, unlike ID, mask
                    // and entity ID.
                    SOAPElement child = payloadId.addChildElement(SchemaElements.ELEM_EVENT_TYPE,SchemaElements.NS_PREFIX);
                    child.addTextNode(pid.getEventType());

                    child = payloadId.addChildElement(SchemaElements.ELEM_ENTITY_TYPE, SchemaElements.NS_PREFIX);
                    child.addTextNode(pid.getEntityType());

                    if (pid.getEntityId() != null) {
                        child = payloadId.addChildElement(SchemaElements.ELEM_ENTITY_ID, SchemaElements.NS_PREFIX);
                        child.addTextNode(pid.getEntityId());
                    }

                    log.info("AFTER ADDING PAYLOAD IDENTIFIERS");
                    logHolder();
                }
                catch(Throwable se) {
                    String err = se.getClass().getName() + " when adding Payload Identifier(s) to metadata section";
                    log.log(Level.SEVERE, err, se);
                    throw new ESBMessageException(err, se);
                }
            }
         }
    }

    /**
     * Adds transaction information to the metadata section
     *
     * @param transactionInfo - transaction information to be added
     *
     * @throws ESBMessageException indicates some error that occurred during the building of the metadata section
     */
    void addTransactionInfo(TransactionInfo transactionInfo) throws ESBMessageException {

        try {
            SOAPElement transInfo = metadataElement.addChildElement(SchemaElements.ELEM_TRANSACTION, SchemaElements.NS_PREFIX);

            SOAPElement child = transInfo.addChildElement(SchemaElements.ELEM_TRANS_MSG_ID, SchemaElements.NS_PREFIX);

            child.addTextNode(transactionInfo.getMessageId());

            if (transactionInfo.getTimeStamp() != null) {
                child = transInfo.addChildElement(SchemaElements.ELEM_TRANS_TMSTMP, SchemaElements.NS_PREFIX);
                child.addTextNode(transactionInfo.getTimeStamp());
            }
            if (transactionInfo.getCorrelationId() != null) {
                child = transInfo.addChildElement(SchemaElements.ELEM_TRANS_CORREL_ID, SchemaElements.NS_PREFIX);
                child.addTextNode(transactionInfo.getCorrelationId());
            }
            if (transactionInfo.getTransactionDomain() != null)
                transInfo.addAttribute(new QName(SchemaElements.ATTR_TRANSACTION_DOMAIN),
                        transactionInfo.getTransactionDomain());

            if (transactionInfo.getTransactionId() != null)
                transInfo.addAttribute(new QName(SchemaElements.ATTR_TRANSACTION_ID),
                        transactionInfo.getTransactionId());

        }
        catch(SOAPException se) {
            throw new ESBMessageException(se);
        }
    }


    /**
     * Adds user credentials to the metadata section
     *
     * @param creds - user credentials to be added
     *
     * @throws ESBMessageException indicates some error that occurred during the building of the metadata section
     */
    void addCredentials(Credentials creds) throws ESBMessageException {

        verifyCredentials(creds);
        try {
            SOAPElement credential = metadataElement.addChildElement(SchemaElements.ELEM_CREDENTIAL, SchemaElements.NS_PREFIX);

            SOAPElement child = credential.addChildElement(SchemaElements.ELEM_CRED_SRC, SchemaElements.NS_PREFIX);
            child.addTextNode(creds.getSource());

            child = credential.addChildElement(SchemaElements.ELEM_CRED_INI_USERID, SchemaElements.NS_PREFIX);
            child.addTextNode(creds.getInitiatingUserId());

            if (creds.getEffectiveUserId() != null) {
                child = credential.addChildElement(SchemaElements.ELEM_CRED_EFF_USERID, SchemaElements.NS_PREFIX);
                child.addTextNode(creds.getEffectiveUserId());
            }


            if (creds.getSessionId() != null) {
                child = credential.addChildElement(SchemaElements.ELEM_CRED_SESSIONID, SchemaElements.NS_PREFIX);
                child.addTextNode(creds.getSessionId());
            }
        }
        catch(SOAPException se) {
            throw new ESBMessageException(se);
        }
    }

    /**
     *
     * Adds a placeholder for a future response status code
     *
     * @throws ESBMessageException indicates some error that occurred during the building of the metadata section
     */
    void addServiceStatus() throws  ESBMessageException {
        try {
            metadataElement.addChildElement(SchemaElements.ELEM_SVC_STATUS, SchemaElements.NS_PREFIX);
        }
        catch(SOAPException se) {
            throw new ESBMessageException(se);
        }
    }

    /**
     *
     * Adds producer system information to the metadata section
     *
     * @param sysInfo - system information to be added including the producer name
     *
     * @throws ESBMessageException indicates some error that occurred during the building of the metadata section
     */
    void addSystemInfo(SystemInfo sysInfo) throws ESBMessageException {

        // Fails fast when either the producer or the application ID is missing. So the application
        // ID null check below never skips, but the host ID check can.
        verifySystemInfo(sysInfo);
        try {
            SOAPElement systemInfo = metadataElement.addChildElement(SchemaElements.ELEM_SYSTEM_INFO, SchemaElements.NS_PREFIX);

            SOAPElement child = systemInfo.addChildElement(SchemaElements.ELEM_SYSTEM_PDCR, SchemaElements.NS_PREFIX);
            child.addTextNode(sysInfo.getProducer());

            if (sysInfo.getHostID() != null) {
                child = systemInfo.addChildElement(SchemaElements.ELEM_SYSTEM_HOSTID, SchemaElements.NS_PREFIX);
                child.addTextNode(sysInfo.getHostID());
            }

            if (sysInfo.getApplicationID() != null) {
                child = systemInfo.addChildElement(SchemaElements.ELEM_SYSTEM_APPID, SchemaElements.NS_PREFIX);
                child.addTextNode(sysInfo.getApplicationID());
            }
        }
        catch(SOAPException se) {
            throw new ESBMessageException(se);
        }
    }

    /**
     * Adds an annotation
     *
     * @param annotation - The annotation string as one blob
     *
     * @throws ESBMessageException indicates some error that occurred during the building of the annotation section
     */
    void addAnnotation(String annotation) throws ESBMessageException {
        if (annotation != null) {
            try {
                SOAPElement anno = metadataElement.addChildElement(SchemaElements.ELEM_ANNOTATION,
                        SchemaElements.NS_PREFIX);

                anno.addTextNode(annotation);
                }
                catch(SOAPException se) {
                throw new ESBMessageException(se);
            }
         }
    }

    /**
     * Adds a notification to the metadata element
     * @param notification an object containing names and values of exception
     * @throws ESBMessageException indicates some error that occurred during the building of the
     * notification section
     */
    void addNotification(ExceptionNotification notification) throws ESBMessageException {
         if (notification != null) {
            try {
              SOAPElement exception = metadataElement.addChildElement(SchemaElements.ELEM_SVC_EXCEPTION,
                      SchemaElements.NS_PREFIX);

              SOAPElement child = exception.addChildElement(SchemaElements.ELEM_SVC_EXCEPTION_CODE,
                      SchemaElements.NS_PREFIX);
              child.addTextNode(notification.getExceptionCode());

              child = exception.addChildElement(SchemaElements.ELEM_SVC_EXCEPTION_MESSAGE, SchemaElements.NS_PREFIX);
              child.addTextNode(notification.getExceptionMessage());

              if (notification.getExceptionSource() != null) {
                  child = exception.addChildElement(SchemaElements.ELEM_SVC_EXCEPTION_SOURCE, SchemaElements.NS_PREFIX);
                  child.addTextNode(notification.getExceptionSource());
            }

            if (notification.getReplyTo() != null) {
                child = exception.addChildElement(SchemaElements.ELEM_SVC_EXCEPTION_REPLYTO, SchemaElements.NS_PREFIX);
                child.addTextNode(notification.getReplyTo());
            }


            if (notification.getStackTrace() != null) {
                child = exception.addChildElement(SchemaElements.ELEM_SVC_EXCEPTION_STACK_TRACE,
                        SchemaElements.NS_PREFIX);

                child.addTextNode(notification.getStackTrace());
            }

            if(notification.getRenderID() != null){
                child = exception.addChildElement(SchemaElements.ELEM_SVC_EXCEPTION_RENDER_ID,
                        SchemaElements.NS_PREFIX);
                child.addTextNode(notification.getRenderID());

                }

            }

            catch(SOAPException se){
            throw new ESBMessageException(se);

            }

        }
    }

    SOAPHeaderElement getMetadataElement() {
        return  metadataElement;
    }


    private void verifySystemInfo(SystemInfo sysinfo) throws ESBMessageException {
        if (sysinfo != null) {
            if (sysinfo.getProducer() == null || sysinfo.getApplicationID() == null) {
                throw new ESBMessageException("Producer name and/or Application id information is missing");
            }
        }
        else {
            throw new ESBMessageException("System information is missing. Producer name and Application id must be set");
        }
    }

    /**
     * Each entry becomes a property element with a name attribute. Keys and values are cast to
     * String, so non-String entries in Properties throw ClassCastException. Iteration order
     * follows the Hashtable, not insertion order.
     */
    private void addProperties(Properties props, String localName) throws SOAPException {
        if (props != null && props.size() > 0) {
            SOAPElement tagProps = metadataElement.addChildElement(localName, SchemaElements.NS_PREFIX);
            Set s = props.keySet();
            Iterator itr = s.iterator();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                String value = (String) props.get(key);
                SOAPElement property = tagProps.addChildElement(SchemaElements.ELEM_TAG_PROP, SchemaElements.NS_PREFIX);

                property.addAttribute(new QName(SchemaElements.ATTR_NAME), key);
                property.addTextNode(value);
            }
        }
    }

    /**
     * Requires both the initiating user ID and the source; the effective user and session are
     * optional.
     */
    private void verifyCredentials(Credentials creds) throws ESBMessageException {
        if (creds != null) {
            if (creds.getInitiatingUserId() == null || creds.getSource() == null) {
                throw new ESBMessageException("Initiating user id and/or authorization provider missing.");
            }
        }
        else {
            throw new ESBMessageException("Credentials are missing. The initiating userid and the authorization source " +
                    "must be set");
        }
    }



}
