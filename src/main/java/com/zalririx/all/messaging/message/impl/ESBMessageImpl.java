package com.zalririx.all.messaging.message.impl;

import com.zalririx.all.messaging.api.impl.ESBConstants;
import com.zalririx.all.messaging.message.ESBMessage;
import com.zalririx.all.messaging.message.ESBMessageException;
import com.zalririx.all.messaging.message.ExceptionNotification;
import com.zalririx.all.messaging.message.PayloadIdentifier;
import com.zalririx.all.messaging.util.ESBClientUtil;
import com.zalririx.enterprise.data.util.stax.parser.XMLRecordSplitter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * <p><b>Title:</b> ESBMessageImpl.java</p>
 * <p><b>Description:</b> Class represents an ESB Message and is used by
 * web service clients to send messages to the ESB for deposit into a persistent
 * data store. Messages can be used to carry payload data of any format including
 * XML, JSON and other free-form plain text.
 */
public class ESBMessageImpl implements ESBMessage
{

    private static final Logger     log                     =
            Logger.getLogger("com.zalririx.all.messaging.impl");



    private TransactionInfo transactionInfo;
    private SystemInfo systemInfo;
    private Credentials credentials;
    private MetadataAttributes metadataAttributes;
    private String              replyToDestination;
    private String              annotation;
    private Properties          tagProps;
    private Properties          routingProps;
    private ExceptionNotification notification;
    private String                  timeStampFormat         =
        "MM/dd/yyyy HH:mm:ss:SSS";//It can also be set through a constructor

    private Map<String, Payload> payloadMap;
    private ESBSOAPMessageBuilder messageBuilder;
    private ESBSOAPMessageReader  messageReader;

    private boolean                     messageImmutable        = false;
    private boolean                     redelivered             = false;
    private static String               DEFAULT_ID              = "DEFAULT";
    private boolean                     payloadEmbedded         = true;
    private boolean                     payloadCompressed       = false;
    private boolean                     payloadClientCompressed = false;
    private boolean                     payloadBase64Encoded         = false;
    private String                      payloadType             =
            ESBClientUtil.XML_PAYLOAD_TYPE;
    private String                      largePayloadHandle;
    private DocumentBuilderFactory domFactory = null;
    private DocumentBuilder docBuilder = null;

    /**
     * Constructor for incoming messages.
     *
     * @param xmlContent
    * @throws ESBMessageException
     */
    ESBMessageImpl(String xmlContent) throws ESBMessageException {

        // The builder is used only to parse Base64 payload wrappers in
        // extractEncodedStringFromPayload. Turning off entity expansion, XInclude and external DTD
        // or entity loading keeps that parse from fetching external content.
        domFactory =  DocumentBuilderFactory.newInstance();
        domFactory.setNamespaceAware(true);
        // Do not resolve external entities or DTDs in payload content
        domFactory.setExpandEntityReferences(false);
        domFactory.setXIncludeAware(false);
        try {
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch(ParserConfigurationException e) {
            // Feature not supported by this parser; continue with defaults
        }
        try {
            docBuilder = domFactory.newDocumentBuilder();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        messageReader = new ESBSOAPMessageReader(xmlContent);
        metadataAttributes = messageReader.getMetadataAttributes();
        payloadMap = messageReader.getPayloadMap();

        //Set the entity, eventType, entityID for each payload in the Map
        List<PayloadIdentifier> payloadIdentifiers = messageReader.getPayloadIdentifiers();
        // Every identifier read from the header must match a payload body by ID. An unmatched ID
        // fails the whole message, but extra bodies without an identifier are kept.
        for(int i=0; i < payloadIdentifiers.size(); i++)
        {
            PayloadIdentifier pid = payloadIdentifiers.get(i);
            String payloadId = pid.getPayloadId();

            Payload p  = payloadMap.get(payloadId);
            if(p == null)
            {
                throw new ESBMessageException("No corresponding payload found in message for payloadID [" + payloadId+"]");
            }

                p.setEntityId( pid.getEntityId() );
                p.setEntityType( pid.getEntityType() );
                p.setEventType( pid.getEventType() );

        }

        credentials = messageReader.getCredentials();
        systemInfo = messageReader.getSystemInfo();
        notification = messageReader.getExceptionNotification();
        transactionInfo = messageReader.getTransactionInfo();
        tagProps = messageReader.getTagProperties();
        routingProps = messageReader.getRoutingProperties();
        annotation = messageReader.getAnnotation();

        messageBuilder = new ESBSOAPMessageBuilder();

        // This must run after tagProps is assigned, because it reads the encoding, compression and
        // reference flags from those properties.
        readMetadataProperties();
    }

    ESBMessageImpl(PayloadIdentifier payloadId, String payload)
        throws ESBMessageException
    {

        init();
        setPayload(payloadId, payload);

    }

    ESBMessageImpl(PayloadIdentifier payloadId, String payload,
                   String _timeStampFormat)
        throws ESBMessageException
    {
        // The format applies to this message only.
        timeStampFormat = _timeStampFormat;
        init();
        setPayload(payloadId, payload);
    }

    ESBMessageImpl() throws ESBMessageException 
    {
        init();
    }

    /**
     * Sets up a new outgoing message with a fresh ID, local time stamp, host ID and empty
     * containers. The ID is a random UUID with its dashes removed, giving 32 hex characters.
     */
    void init() throws ESBMessageException
    {
        // This changes the level of the shared package logger for the whole JVM, so the INFO
        // logging in toXML is suppressed after any message is built.
        log.setLevel(Level.SEVERE);
        messageBuilder = new ESBSOAPMessageBuilder();
        String hostID = null;
        try
        {
            hostID = InetAddress.getLocalHost().toString();
        }
        catch (UnknownHostException e)
        {
            // If the local host cannot be resolved, the message is still created, with the host ID
            // "UNKNOWN".
            hostID = "UNKNOWN";
        }

        UUID uuid = UUID.randomUUID();
        String messageID = uuid.toString().replaceAll("-", "");
        transactionInfo = new TransactionInfo(messageID);
        SimpleDateFormat sdf = new SimpleDateFormat(timeStampFormat);
        Calendar cal = Calendar.getInstance();
        String timeStamp = sdf.format(cal.getTime());
        transactionInfo.setTimeStamp(timeStamp);

        payloadMap = new HashMap<String, Payload>();
        credentials = new Credentials();
        systemInfo = new SystemInfo();
        systemInfo.setHostID(hostID);

        tagProps = new Properties();
        // Every outgoing message starts with the client API version tag. setProperties later
        // merges keys into this set rather than replacing it.
        tagProps.setProperty("ESB_CLIENT_API_VERSION", ESBConstants.ESB_CLIENT_API_VERSION);

        metadataAttributes = new MetadataAttributes();
    }

    /**
     * Static "factory" method that creates an ESB message.
     *
     * @param payloadId
     * @param payload
     * 
     * @return new ESBMessage instance
     * @throws ESBMessageException
     */
    public static ESBMessage createESBMessage(PayloadIdentifier payloadId,
                                              String payload)
    throws ESBMessageException
    {
        return new ESBMessageImpl(payloadId, payload);
    }

    public static ESBMessage createESBMessage(String xml)
            throws ESBMessageException
    {
        return new ESBMessageImpl(xml);
    }

    public static ESBMessage createESBMessage() throws ESBMessageException
    {
        return new ESBMessageImpl();
    }

    /**
     * Creates an ESB message using the given time stamp format.
     *
     * @param payloadId
     * @param payload
     * @param timeStampFormat
     * @return new ESBMessage instance
     * @throws ESBMessageException
     */
    public static ESBMessage createESBMessage(PayloadIdentifier payloadId,
                                              String payload,
                                              String timeStampFormat)
        throws ESBMessageException
    {
        return new ESBMessageImpl(payloadId, payload, timeStampFormat);
    }



    /**
     * Provide optional correlation Id to correlate a reply response message
     * to this message.
     *
     * @param correlationId
     */
    @Override
    public void setCorrelationId(String correlationId)
    throws ESBMessageException
    {
        checkImmutability();
        transactionInfo.setCorrelationId(correlationId);
    }

    /**
     * Set the destination for replies on this ESB message
     *
     * @param destination
     */
    public void setReplyToDestination(String destination)
        throws ESBMessageException
    {
        checkImmutability();
        replyToDestination = destination;
    }

    /**
     * Set the payload information for this message. Note that each message
     * can only contain a single information payload.
     *
     * @param payloadId
     * @param payload
     */
    @Override
    public void setPayload(PayloadIdentifier payloadId, String payload)
        throws ESBMessageException
    {
        checkImmutability();

        // Only one payload is allowed per message. A second call throws even if it uses the same
        // payload ID.
        if (!payloadMap.isEmpty())
        {            
            throw new ESBMessageException("Multiple payloads cannot be set " +
                "on an instance of ESBMessage object.");
        }
    Payload pid = new Payload( payloadId.getEventType(), payloadId.getEntityType(), payloadId.getPayloadId() );
        pid.setEntityId( payloadId.getEntityId() );

        pid.setPayload( payload );
        // The map is keyed by the identifier's payload ID. The no-argument getters look up
        // "DEFAULT", so they see this payload only when that ID is used.
        payloadMap.put( pid.getPayloadId(), pid);

    }

    /**
     * Set the application Id that identifies the application responsible
     * for creating this message.
     *
     * @param appId
     */
    @Override
    public void setApplicationId(String appId) throws ESBMessageException
    {
        checkImmutability();
        systemInfo.setApplicationID(appId);
    }

    /**
     * Set the producer field of this message.
     *
     * @param producer
     */
    @Override
    public void setProducer(String producer) throws ESBMessageException
    {
        checkImmutability();
        systemInfo.setProducer(producer);
    }

    /**
     * Set the source of the authorization credentials to look up credentials
     * for the request.
     *
     * @param authProvider
     */
    @Override
    public void setAuthorizationSource(String authProvider)
        throws ESBMessageException
    {
        checkImmutability();
        credentials.setSource(authProvider);
    }

    /**
     * Set the username to associate with this request.
     *
     * @param initiatingUserId
     */
    @Override
    public void setInitiatingUserId(String initiatingUserId)
        throws ESBMessageException
    {
        checkImmutability();
        credentials.setInitiatingUserId(initiatingUserId);
    }


    @Override
    public void setPersistenceOff()
    {
        metadataAttributes.setPersistence(Boolean.FALSE.toString());
    }
    /**
     * Set the notification object containing details of the exception
     * to provide to the client.
     * @param notification
     */
    @Override
    public void setExceptionNotification(ExceptionNotification notification)
    {
        this.notification = notification;
    }

    /**
     * Get the message ID on the ESBMessage
     *
     * @return
     */
    @Override
    public String getMessageId()
    {
        return transactionInfo.getMessageId();
    }

    /**
     * Get the correlation ID field on the ESBMessage
     *
     * @return
     */
    @Override
    public String getCorrelationId()
    {
        return transactionInfo.getCorrelationId();
    }

    /**
     * Get the payload ID for the default payload. If the payload is not
     * embedded in the message (large payload) then this payload ID can
     * be used to retrieve the payload from a persistence tier (if payload was
     * saved for persistence and the metadata-only flag not set)
     *
     * @return null if large payload not used or UUID string identifying
     * the large payload for this message
     */
    @Override
    public String getPayloadID()
    {
        return largePayloadHandle;
    }

    /**
     * Get the payload content embedded in the ESB message, if one is present.
     *
     * @return payload content
     */
    @Override
    public String getPayload()
            throws Exception {

        // Only the payload stored under "DEFAULT" is read. Reference-server payloads, or encoded
        // ones whose decoded body is empty, return null.
        Payload p = payloadMap.get(DEFAULT_ID);
        if(p != null) {
            if( payloadEmbedded && !payloadBase64Encoded )  {
                return p.getPayload();
            }
            else if( payloadEmbedded && payloadBase64Encoded ) {
                // The payload text is parsed as XML, and the text of its first child node is taken
                // as the Base64 string. A payload that is not well-formed XML makes the parse
                // throw.
                byte[] decodedContent =  Base64.decodeBase64( extractEncodedStringFromPayload(p) );
                // An empty or undecodable Base64 body falls through to the null return rather than
                // yielding an empty string.
                if( decodedContent != null && decodedContent.length > 0) {
                    if(payloadCompressed) {
                        return uncompressToString( decodedContent );
                    }
                    else {
                        // Decoded bytes are turned into text with the platform default charset.
                        return new String(decodedContent);
                    }
                }
           }
        }

        return null;
    }

    /**
     * Get the payload content embedded in the ESB message, if one is present.
     *
     * @return payload content
     */
    @Override
    public byte[] getPayloadAsByte()
            throws Exception {

        Payload p = payloadMap.get(DEFAULT_ID);
        if(p != null) {
            if( payloadEmbedded && !payloadBase64Encoded )  {
                // The text is encoded with the platform default charset. Compressed content is
                // first decompressed to text and then re-encoded, so the original bytes come back
                // only if they were text in that charset.
                return p.getPayload().getBytes();
            }
            else if( payloadEmbedded && payloadBase64Encoded ) {
                byte[] decodedContent =  Base64.decodeBase64( extractEncodedStringFromPayload(p) );
                if( decodedContent != null && decodedContent.length > 0) {
                    if(payloadCompressed) {
                        return uncompressToString( decodedContent ).getBytes();
                    }
                    else {
                        return decodedContent;
                    }
                }
           }
        }

        return null;
    }

    @Override
    public boolean isRedelivered() { return redelivered; }

    public void setIsRedelivered(boolean redelivered) { this.redelivered = redelivered; }

    /**
     * Get the payload content embedded in the ESB message, if one is present.
     *
     * @param payloadId ID corresponding to the payload to be retrieved
     * @return payload content or null if no payload with that identifier
     */
    @Override
    public String getPayload(String payloadId)
    {
        Payload p = payloadMap.get(payloadId);
        if (p != null)
        {
            return p.getPayload();
        }
        return null;
    }

    @Override
    public String getReplyToDestination()
    {
        return replyToDestination;
    }

    /**
     * Get the string content of this ESBMessage object in XML format.
     *
     * @return
     */
    @Override
    public String toXML()
            throws ESBMessageException {

        messageBuilder.setMetadataAttributes(metadataAttributes);

        // Payloads with null or empty content are left out. If none remain, no payload identifiers
        // or bodies are handed to the builder.
        List<Payload> payloadList = createPayloadList(payloadMap);
        if (payloadList != null)
        {
            String entityType, eventType, entityID;
            for (Payload payload : payloadList)
            {
                entityType = payload.getEntityType();
                eventType = payload.getEventType();
                entityID = payload.getEntityId();
                if (log.isLoggable(Level.INFO))
                {
                    log.log(Level.INFO, "Payload ID: " +
                            " entityType:" + entityType + ": " +
                            " eventType:  " + eventType + ": " +
                            " entityID:  " + entityID);
                }
            }
            messageBuilder.setPayloadIdentifier(payloadList);
            messageBuilder.setPayload(payloadList);
        }

        // This sets the effective user ID to its own value, so it changes nothing.
        this.credentials.setEffectiveUserId(this.credentials.
                                            getEffectiveUserId());
        messageBuilder.setCredentials(credentials);
        messageBuilder.setSystemInfo(systemInfo);
        messageBuilder.setNotification(notification);
        messageBuilder.setTransactionInfo(transactionInfo);

        messageBuilder.setTagProperties(tagProps);
        messageBuilder.setRoutingProperties(routingProps);

        messageBuilder.setAnnotation(annotation);

        // Once serialized, every setter that calls checkImmutability throws. setPersistenceOff,
        // setExceptionNotification, setTransactionDomain and setTransactionId never call it and
        // still change the object.
        messageImmutable = true; //All format specific data crystallized
        return messageBuilder.getSOAPXml();
    }

    /*
     * Get the metadata section of this message as XML.
     *
     * @see com.zalririx.all.messaging.message.ESBMessage#getMessageMetadataAsXML()
     */
    @Override
    public String getMessageMetadataAsXML()
            throws Exception {

        // The whole message is serialized to get the metadata, so calling this also makes the
        // message immutable.
        ByteArrayInputStream bais = new ByteArrayInputStream(this.toXML().getBytes(StandardCharsets.UTF_8));
        XMLRecordSplitter staxSplitter = new XMLRecordSplitter(bais,"metadata");
        String s = staxSplitter.getNextRecord();
        staxSplitter.close();
        return s;
    }

    /**
     * Set the properties that apply to this ESBMessage
     * @param props
     */
    @Override
    public void setProperties(Properties props)
        throws ESBMessageException
    {
        checkImmutability();
        // The first map passed in is kept by reference, so later changes the caller makes to it
        // show up in the message. Later calls copy entries into it, overwriting keys that already
        // exist.
        if (this.tagProps == null)
        {
            this.tagProps = props;
        }
        else
        {
            copyProperties(this.tagProps, props);
        }
    }

    /**
     * Set the routing properties for the ESBMessage
     * @param props
     */
    @Override
    public void setRoutingProperties(Properties props)
        throws ESBMessageException
    {
        checkImmutability();
        if (this.routingProps == null)
        {
            this.routingProps = props;
        }
        else
        {
            copyProperties(this.routingProps, props);
        }
    }

    /**
     * Set the annotation element on the ESB message
     * @param annotation
     */
    @Override
    public void setAnnotation(String annotation)  throws ESBMessageException
    {
        checkImmutability();
        this.annotation = annotation;
    }

    /**
     * Return the entity ID parameter set on this ESB message.
     *
     * @return entity ID
     */
    @Override
    public String getEntityId()
    {
        Payload p = payloadMap.get(DEFAULT_ID);
        if (p != null)
        {
            return p.getEntityId();
        }
        return null;
    }

    @Override
    public String getEntityId(String payloadId)
    {
        Payload p = payloadMap.get(payloadId);
        if (p != null)
        {
            return p.getEntityId();
        }
        return null;
    }

    /**
     * Return the entity type set on this ESB message.
     *
     * @return entity type string
     */
    @Override
    public String getEntityType()
    {
        Payload p = payloadMap.get(DEFAULT_ID);
        if (p != null)
        {
            return p.getEntityType();
        }
        return null;
    }

    @Override
    public String getEntityType(String payloadId)
    {
        Payload p = payloadMap.get(payloadId);
        if (p != null)
        {
            return p.getEntityType();
        }
        return null;
    }

    /**
     * Return the event type set on this ESB message.
     *
     * @return event type string
     */
    @Override
    public String getEventType()
    {
        Payload p = payloadMap.get(DEFAULT_ID);
        if (p != null)
        {
            return p.getEventType();
        }
        return null;
    }

    @Override
    public String getEventType(String payloadId)
    {
        Payload p = payloadMap.get(payloadId);
        if (p != null)
        {
            return p.getEventType();
        }
        return null;
    }

    @Override
    public List<String> getPayloadIds()
    {
        Set<String> keySet = payloadMap.keySet();
        // The order follows the map's iteration order, not the order in which payloads were added
        // or read.
        Object[] keys = keySet.toArray();
        List<String> ret = new ArrayList<String>();
        for (int i = 0; i < keys.length; i++)
        {
            ret.add((String) keys[i]);
        }
        return ret;
    }

    @Override
    public String getAuthorizationSource()
    {
        return credentials.getSource();
    }

    @Override
    public String getInitiatingUserId()
    {
        return credentials.getInitiatingUserId();
    }

    @Override
    public String getApplicationId()
    {
        return systemInfo.getApplicationID();
    }

    @Override
    public String getHostId()
    {
        return systemInfo.getHostID();
    }

    @Override
    public String getProducer()
    {
        return this.systemInfo.getProducer();
    }

    @Override
    public String getCreationTime()
    {
        return this.transactionInfo.getTimeStamp();
    }

    @Override
    public Properties getProperties()
    {
        return this.tagProps;
    }

    @Override
    public Properties getRoutingProperties()
    {
        return this.routingProps;
    }

    @Override
    public String getAnnotation()
    {
        return this.annotation;
    }

    /*
     * Set the transaction domain parameter
     *
     * (non-Javadoc)
     * @see com.zalririx.all.messaging.message.ESBMessage#setTransactionDomain(java.lang.String)
     */
    @Override
    public void setTransactionDomain(String transactionDomain) {
        transactionInfo.setTransactionDomain(transactionDomain);
    }


    /*
    * Set the transaction ID parameter
    *
    * (non-Javadoc)
    * @see com.zalririx.all.messaging.message.ESBMessage#setTransactionId(java.lang.String)
    */
    @Override
    public void setTransactionId(String transactionId) {
        transactionInfo.setTransactionId(transactionId);
    }


    private void checkImmutability()
        throws ESBMessageException
    {
        if (messageImmutable)
        {
            throw new ESBMessageException("The message object is immutable " +
                "now. The content has already been serialized. " +
                "Value(s) cannot be set.");
        }
    }

    private List<Payload> createPayloadList(Map<String, Payload> payloadMap)
    {
        if (payloadMap != null)
        {
            List<Payload> retList = new ArrayList<Payload>();
            Set<String> s = payloadMap.keySet();
            Iterator<String> itr = s.iterator();
            while (itr.hasNext())
            {
                String payloadId = itr.next();
                Payload p = payloadMap.get(payloadId);
                // Null-content and empty-string payloads are filtered out. A null return, rather
                // than an empty list, means nothing is left.
                if (p.getPayload() != null && !p.getPayload().equals(""))
                {
                    retList.add(p);
                }
            }
            if (retList.size() > 0)
            {
                return retList;
            }
        }
        return null;
    }

    private void copyProperties(Properties target, Properties source)
    {
        // Every key and value is cast to String, so a non-string entry in the source throws
        // ClassCastException partway through the copy, leaving some entries already copied.
        Set<Object> keys = source.keySet();
        Iterator<Object> i = keys.iterator();
        while (i.hasNext())
        {
            String key = (String)i.next();
            String value = (String)source.get(key);
            target.put(key, value);
        }
    }

    @Override
    public boolean payloadEmbedded() {
        return payloadEmbedded;
    }

    @Override
    public boolean payloadCompressed() {
        return payloadCompressed;
    }

    @Override
    public boolean payloadClientCompressed() {
        return payloadClientCompressed;
    }

    @Override
    public String getPayloadType() {
        return payloadType;
    }

    @Override
    public boolean payloadBasae64Encoded() { return payloadBase64Encoded; }

    private void readMetadataProperties() {
        // Only the incoming-XML constructor calls this, after tagProps has been read. A message
        // with no tag properties would fail here with a null pointer.
        Properties p =  this.getProperties();

        String t;

        t = p.getProperty("IS_ENCODED");
        if( t != null) {
            // Flags count as set only for a case-insensitive "true", so "TRUE" sets the flag and
            // "yes" or "1" clears it. A missing key keeps the default.
            payloadBase64Encoded = t.toLowerCase().equals("true");
        }

        t = p.getProperty("IS_COMPRESSED");
        if (t != null) {
            payloadCompressed = t.toLowerCase().equals("true");
        }
        t = p.getProperty("IS_CLIENT_COMPRESSED");
        if (t != null) {
            payloadClientCompressed = t.toLowerCase().equals("true");
        }
        t = p.getProperty("IS_ON_REF_SERVER");
        if (t != null) {
            // This key is inverted: "true" means the payload lives on the reference server, so it
            // is not embedded, and the getPayload methods then return null.
            payloadEmbedded = !t.toLowerCase().equals("true");
        }
        t = p.getProperty("UUID");
        if (t != null) {
            largePayloadHandle = t;
        }
        t = p.getProperty(ESBClientUtil.PAYLOAD_TYPE_KEY);
        if (t != null) {
            payloadType = t;
        }
    }

    private String uncompressToString(byte[] compressedContent) throws Exception {

        // Empty or null input returns null, not an empty string.
        if( compressedContent != null && compressedContent.length > 0) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ESBClientUtil.decompressContentToStream(compressedContent, baos);
            // Decompressed bytes are UTF-8, as ESBClientUtil compresses text.
            String t = baos.toString(StandardCharsets.UTF_8);
            baos.close();
            return t;
        }
        return null;
    }

    private String extractEncodedStringFromPayload(Payload p) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(p.getPayload().getBytes());
        Document doc = docBuilder.parse(bais);
        // Only the first child of the document is read. With a leading comment or processing
        // instruction, that node is not the element holding the encoded text.
        Node encodedContentNode = doc.getFirstChild();

        return encodedContentNode.getTextContent();
    }
}
