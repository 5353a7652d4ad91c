package com.zalririx.all.messaging.message;

import com.zalririx.all.messaging.message.impl.ESBMessageImpl;
import com.zalririx.all.messaging.util.ESBClientUtil;

import java.util.Properties;

/**
 * Creates messages. As message that send or receive from ESB "data bus" comes in different types,
 * this facility in charge of creating those various messages. The followings are several message 
 * types that ESB deal with.
 * <ul>
 * <li>Normal messages create with full or default payloads.
 * <li>Encoded BLOB message create with full payloads.
 * <li>Client Compressed message 
 * <li>Referene message create with only lookup-key for ESFS to lookup
 * 
 * </ul>
 *
 */
public final class ESBMessageFactory {

    /**
     * Placeholder body for by-reference messages, so the envelope still holds a parseable XML
     * payload while the real content sits under the UUID.
     */
    private static String remotePayloadFiller = "<RemotePayload xmlns=\"http://www.enterprise-bus.example/enterprise/data/remote\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>";
   
    /**
     * Opening wrapper for encoded payloads; the encoded text goes between this tag and the closing
     * tag below, so it must contain no unescaped markup.
     */
    private static String EncodedContentStarterTag = "<EncodedContent xmlns=\"http://www.enterprise-bus.example/enterprise/data/encoded\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";
    private static String EncodedContentClosingTag = "</EncodedContent>";

    /**
     * Creates a message from default payload.
     * 
     * @param event a payload id 
     * @param payload a payload
     * @return a ESB message
     * @throws ESBMessageException  if error occurs
     */
    public static ESBMessage createESBMessage(PayloadIdentifier event, String payload)
        throws ESBMessageException {
        return ESBMessageImpl.createESBMessage(event, payload);
    }

    /**
     * Creates a message from with payload.
     * 
     * @param event a payload id 
     * @param payload a payload
     * @param timeStampFormat a format for the message time stamp
     * @return a ESB message
     * @throws ESBMessageException if error occurs
     */
    public static ESBMessage createESBMessage(PayloadIdentifier event, String payload,
            String timeStampFormat) throws ESBMessageException {
        return ESBMessageImpl.createESBMessage(event, payload, timeStampFormat);
    }

    /**
     * Creates an ESB message from its XML content.
     * 
     * @param xmlMessage a XML content
     * @return a ESB message
     * @throws ESBMessageException if error occurs
     */
    public static ESBMessage createESBMessage(String xmlMessage) throws ESBMessageException {
        return ESBMessageImpl.createESBMessage(xmlMessage);
    }

    /**
     * Creates a empty shell ESB message.
     * 
     * @return a ESB message
     * @throws ESBMessageException  if error occurs
     */
    public static ESBMessage createESBMessage() throws ESBMessageException {
        return ESBMessageImpl.createESBMessage();
    }
    
    /**
     * Prepare an ESBMessage for delivery to another trigger queue by embedding inside the payload.
     * 
     * @param eventID
     *            the event identifier specifying what kind of payload it is
     * @param xmlPayload
     *            payload to be encoded
     * @return an ESBMessage object
     * @throws Exception
     *             if the xml payload supplied could not be parsed
     */
    public static ESBMessage prepareMessageByValue(PayloadIdentifier eventID, String xmlPayload)
            throws Exception {
        // The message is built first, so a payload that fails to parse throws here and no
        // properties are ever set.
        ESBMessage message = ESBMessageImpl.createESBMessage(eventID, xmlPayload);
        Properties p = message.getProperties();
        // A freshly created message may have no properties; a new set is attached so the flags
        // below land on the message itself.
        if (null == p) {
            p = new Properties();
            message.setProperties(p);
        }
		//Set the properties describing how the payload is carried.
        p.put("IS_ON_REF_SERVER", "false");
        // All four carriage flags are written on every path so a receiver never has to guess a
        // missing one.
        p.put("IS_ENCODED", "false");
        p.put("IS_COMPRESSED", "false");
        // Empty UUID marks the payload as inline; only the by-reference methods put a real lookup
        // key here.
        p.put("UUID", "");
        p.put(ESBClientUtil.PAYLOAD_TYPE_KEY, "XML");
        return message;
    }
    
    /**
     * Prepare an ESBMessage for delivery to another trigger queue by embedding inside the payload as
     * an encoded blob.
     * 
     * @param eventID
     *            the event identifier specifying what kind of payload it is
     * @param encodedPayload
     *            the encoded payload
     * @return an ESBMessage object
     * @throws Exception
     *             if the xml payload supplied could not be parsed
     */
    public static ESBMessage prepareEncodedMessageByValue(PayloadIdentifier eventID, String encodedPayload)
            throws Exception {
        // Example: "QUJD" becomes the opening tag, then QUJD, then the closing tag, which is then
        // parsed as the XML payload.
        String xmlPayload = EncodedContentStarterTag + encodedPayload + EncodedContentClosingTag;
        ESBMessage message = ESBMessageImpl.createESBMessage(eventID, xmlPayload);
        Properties p = message.getProperties();
        if (null == p) {
            p = new Properties();
            message.setProperties(p);
        }
		//Set the properties describing how the payload is carried.
        p.put("IS_ON_REF_SERVER", "false");
        p.put("IS_ENCODED", "true");
        // This variant always marks the encoded blob as ESB compressed, unlike the overload that
        // takes a client-compressed flag.
        p.put("IS_COMPRESSED", "true");
        p.put("UUID", "");
        p.put(ESBClientUtil.PAYLOAD_TYPE_KEY, "XML");
        return message;
    }
    
    /**
     * Prepare an ESBMessage for delivery to another trigger queue by embedding inside the payload as
     * an encoded blob that may be Client Compressed. I.e. the message is not marked as ESB compressed.
     * @param eventID
     *            the event identifier specifying what kind of payload it is
     * @param encodedPayload
     *            the encoded payload
     * @param isEncodedPayloadClientCompressed
     *            whether the encoded payload is client compressed
     * @return an ESBMessage object
     * @throws Exception
     *             if the xml payload supplied could not be parsed
     */
    public static ESBMessage prepareEncodedMessageByValue(PayloadIdentifier eventID, String encodedPayload, boolean isEncodedPayloadClientCompressed)
            throws Exception {
        String xmlPayload = EncodedContentStarterTag + encodedPayload + EncodedContentClosingTag;
        ESBMessage message = ESBMessageImpl.createESBMessage(eventID, xmlPayload);
        Properties p = message.getProperties();
        if (null == p) {
            p = new Properties();
            message.setProperties(p);
        }
		//Set the properties describing how the payload is carried.
        p.put("IS_ON_REF_SERVER", "false");
        p.put("IS_ENCODED", "true");
        // Here the blob is never marked ESB compressed; any compression is reported only through
        // IS_CLIENT_COMPRESSED.
        p.put("IS_COMPRESSED", "false");
        p.put("IS_CLIENT_COMPRESSED", isEncodedPayloadClientCompressed ? "true":"false");
        p.put("UUID", "");
        p.put(ESBClientUtil.PAYLOAD_TYPE_KEY, "XML");
        return message;
    }
    
    /**
     * Prepare and ESBMessage for delivery to another trigger queue by keeping keeping the xml payload 
     * supplied outside of this object while preparing this ESBMessage with a remote payload marker. 
     * <p> Note that the UUID field below must hold EFSS lookup-key and the payload (specified in the UUID 
     *     field) is assume to be stored on the EFSS server.
     * 
     * @param eventID the event identifier specifying what kind of payload it is
     * @param efssUUID the UUID for storing on the EFSS server
     * @param isCompresed indicates whether the payload is compressed
     * @return an ESBMessage object
     * @throws Exception if some error occurs.
     */    
    public static ESBMessage prepareMessageByReference(PayloadIdentifier eventID, String efssUUID, boolean isCompresed) throws Exception{
        // Add header information to the payload and return an ESBMessage object.
        ESBMessage message = ESBMessageImpl.createESBMessage(eventID, remotePayloadFiller);
        // Same null guard as the by-value methods; the flags below would be lost if written to a
        // detached Properties.
        Properties props = message.getProperties();
        if(props == null) {
            props = new Properties();
            message.setProperties(props);            
        }
        // The UUID is stored as given; a null here would make Properties.put throw
        // NullPointerException.
        props.put("UUID", efssUUID);
        props.put("IS_COMPRESSED",  isCompresed ? "true":"false");
        // IS_ON_REF_SERVER true tells a receiver to fetch the content by UUID instead of reading
        // the filler payload.
        props.put("IS_ON_REF_SERVER", "true");
        props.put("IS_ENCODED", "false");
        props.put(ESBClientUtil.PAYLOAD_TYPE_KEY, "XML");
        return message;
    } 
    
    /**
     * Prepare and ESBMessage for delivery to another trigger queue by keeping keeping the xml payload 
     * supplied outside of this object while preparing this ESBMessage with a remote payload marker. 
     * <p> Note that the UUID field below must hold EFSS lookup-key and the payload (specified in the UUID 
     *     field) is assume to be stored on the EFSS server.
     * 
     * @param eventID the event identifier specifying what kind of payload it is
     * @param efssUUID the UUID for storing on the EFSS server
     * @param isCompresed indicates whether the payload is compressed
     * @param isClientCompresed indicates whether the payload is client compressed
     * @return an ESBMessage object
     * @throws Exception if some error occurs.
     */    
    public static ESBMessage prepareMessageByReference(PayloadIdentifier eventID, String efssUUID, boolean isCompresed, boolean isClientCompresed) throws Exception{
        // Add header information to the payload and return an ESBMessage object.
        ESBMessage message = ESBMessageImpl.createESBMessage(eventID, remotePayloadFiller);
        Properties props = message.getProperties();
        if(props == null) {
            props = new Properties();
            message.setProperties(props);            
        }
        props.put("UUID", efssUUID);
        props.put("IS_COMPRESSED",  isCompresed ? "true":"false");
        // Unlike the three-argument form, this one always writes IS_CLIENT_COMPRESSED, even as
        // "false".
        props.put("IS_CLIENT_COMPRESSED",  isClientCompresed ? "true":"false");
        props.put("IS_ON_REF_SERVER", "true");
        props.put("IS_ENCODED", "false");
        props.put(ESBClientUtil.PAYLOAD_TYPE_KEY, "XML");
        return message;
    } 
}
