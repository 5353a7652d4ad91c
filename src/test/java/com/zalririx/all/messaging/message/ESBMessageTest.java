/*
 * Covers ESBMessage from construction to XML and back. ESBMessageFactory builds messages by value,
 * by encoded value or by reference, and toXML serializes them. createESBMessage(String) reads the
 * XML into a new message, which is compared field by field with the source. signed() fills the
 * fields that toXML refuses to do without. Further tests cover the log XML from LogMessageBuilder,
 * ExceptionNotification's argument rules, the refusal of setters after serialization, and a read
 * that fails when a payload ID has no body.
 */
package com.zalririx.all.messaging.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zalririx.all.messaging.message.impl.LogMessageBuilder;
import com.zalririx.all.messaging.util.ESBClientUtil;

import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class ESBMessageTest {

    private static final String ORDER = "<order><id>7</id></order>";

    /**
     * Sets producer, application id, authorization source and initiating user id, which toXML
     * requires, as messageWithoutProducerOrCredentialsCannotBeSerialized shows.
     */
    private static ESBMessage signed(ESBMessage msg) throws ESBMessageException {
        msg.setProducer("producer-1");
        msg.setApplicationId("app-1");
        msg.setAuthorizationSource("ldap");
        msg.setInitiatingUserId("alice");
        return msg;
    }

    /**
     * Fails the test unless the action throws ESBMessageException, and returns that exception's
     * message for further checks.
     */
    private static String failure(ThrowingRunnable action) {
        return assertThrows(ESBMessageException.class, action).getMessage();
    }

    private static ESBMessage orderMessage() throws ESBMessageException {
        return signed(ESBMessageFactory.createESBMessage(new PayloadIdentifier("SAVE", "Order", "42"), ORDER));
    }

    @Test
    public void builtMessageReadsBackFromItsXml() throws Exception {
        ESBMessage msg = orderMessage();
        msg.setCorrelationId("corr-9");
        Properties tags = new Properties();
        tags.setProperty("region", "east");
        msg.setProperties(tags);
        Properties routing = new Properties();
        routing.setProperty("route", "fast");
        msg.setRoutingProperties(routing);
        msg.setAnnotation("geprüft");
        ExceptionNotification notification = new ExceptionNotification("E42", "broken");
        notification.setExceptionSource("billing");
        msg.setExceptionNotification(notification);

        String xml = msg.toXML();
        ESBMessage read = ESBMessageFactory.createESBMessage(xml);

        // The umlaut appears literally in the XML, not as a character reference.
        assertTrue(xml.contains("geprüft"));
        // The notification's code, message and source are written as adjacent fnm elements in that
        // order.
        assertTrue(xml.contains("<fnm:code>E42</fnm:code><fnm:message>broken</fnm:message><fnm:source>billing</fnm:source>"));
        assertEquals(ORDER, read.getPayload());
        assertEquals("SAVE", read.getEventType());
        assertEquals("Order", read.getEntityType());
        assertEquals("42", read.getEntityId());
        // The read copy keeps the original's id, creation time and host id instead of generating
        // new ones. A generated id is 32 characters long.
        assertEquals(msg.getMessageId(), read.getMessageId());
        assertEquals(32, read.getMessageId().length());
        assertEquals("corr-9", read.getCorrelationId());
        assertEquals(msg.getCreationTime(), read.getCreationTime());
        assertEquals("producer-1", read.getProducer());
        assertEquals("app-1", read.getApplicationId());
        assertEquals("ldap", read.getAuthorizationSource());
        assertEquals("alice", read.getInitiatingUserId());
        assertEquals(msg.getHostId(), read.getHostId());
        assertEquals("east", read.getProperties().getProperty("region"));
        assertEquals("fast", read.getRoutingProperties().getProperty("route"));
        assertEquals("geprüft", read.getAnnotation());
        // A payload given as a plain string is embedded and not marked as base64-encoded.
        assertTrue(read.payloadEmbedded());
        assertFalse(read.payloadBasae64Encoded());
    }

    @Test
    public void messageByValueCarriesItsFlags() throws Exception {
        ESBMessage msg = signed(ESBMessageFactory.prepareMessageByValue(new PayloadIdentifier("E", "T", "1"), ORDER));

        ESBMessage read = ESBMessageFactory.createESBMessage(msg.toXML());

        assertEquals(ORDER, read.getPayload());
        // prepareMessageByValue marks the type as XML and leaves the payload uncompressed. With a
        // three-argument PayloadIdentifier, the payload ID reads back as an empty string.
        assertEquals("XML", read.getPayloadType());
        assertTrue(read.payloadEmbedded());
        assertFalse(read.payloadCompressed());
        assertEquals("", read.getPayloadID());
    }

    @Test
    public void compressedAndEncodedPayloadComesBackIdentical() throws Exception {
        // Builds text containing ü and cuts it to exactly 60000 characters, since the last append
        // overshoots.
        StringBuilder text = new StringBuilder();
        while (text.length() < 60000) {
            text.append("line ").append(text.length()).append(" of the payload, über\n");
        }
        String original = text.substring(0, 60000);
        // The payload goes in already compressed and base64-encoded. getPayload on the read copy
        // undoes both steps.
        String encoded = ESBClientUtil.compressAndBase64EncodeStringContent(original);

        ESBMessage msg = signed(ESBMessageFactory.prepareEncodedMessageByValue(new PayloadIdentifier("E", "T", "1"), encoded));
        ESBMessage read = ESBMessageFactory.createESBMessage(msg.toXML());

        assertTrue(read.payloadBasae64Encoded());
        assertTrue(read.payloadCompressed());
        assertEquals(original, read.getPayload());
        // getBytes() without an argument uses the JVM's default charset, and getPayloadAsByte is
        // expected to produce the same bytes.
        assertArrayEquals(original.getBytes(), read.getPayloadAsByte());
    }

    @Test
    public void clientCompressedEncodedPayloadComesBackAsItsBytes() throws Exception {
        // 0 and 0xff are not valid UTF-8 on their own, so this check works on raw bytes rather
        // than text.
        byte[] bytes = {0, 1, 2, (byte) 0xff, 42};
        // The trailing true marks the payload as client-compressed. The read copy reports that
        // flag, not payloadCompressed, and returns the decoded bytes exactly as given.
        ESBMessage msg = signed(ESBMessageFactory.prepareEncodedMessageByValue(new PayloadIdentifier("E", "T", "1"),
                Base64.encodeBase64String(bytes), true));

        ESBMessage read = ESBMessageFactory.createESBMessage(msg.toXML());

        assertTrue(read.payloadClientCompressed());
        assertFalse(read.payloadCompressed());
        assertArrayEquals(bytes, read.getPayloadAsByte());
    }

    @Test
    public void messageByReferenceHoldsOnlyTheHandle() throws Exception {
        // By reference only the handle travels. With true the message is flagged as compressed, it
        // carries no embedded payload, and getPayload returns null.
        ESBMessage msg = signed(ESBMessageFactory.prepareMessageByReference(new PayloadIdentifier("E", "T", "1"), "uuid-1", true));
        ESBMessage read = ESBMessageFactory.createESBMessage(msg.toXML());

        assertFalse(read.payloadEmbedded());
        assertTrue(read.payloadCompressed());
        assertEquals("uuid-1", read.getPayloadID());
        assertNull(read.getPayload());

        // In the four-argument form, false then true sets only the client-compressed flag.
        ESBMessage both = signed(ESBMessageFactory.prepareMessageByReference(new PayloadIdentifier("E", "T", "1"), "uuid-2", false, true));
        ESBMessage readBoth = ESBMessageFactory.createESBMessage(both.toXML());
        assertFalse(readBoth.payloadCompressed());
        assertTrue(readBoth.payloadClientCompressed());
        assertEquals("uuid-2", readBoth.getPayloadID());
    }

    @Test
    public void metadataAsXmlIsTheMetadataElement() throws Exception {
        ESBMessage msg = orderMessage();
        // Changing the producer after signed() is allowed because toXML has not run yet.
        msg.setProducer("Zürich");

        String metadata = msg.getMessageMetadataAsXML();

        // The result is only the fnm:metadata element: it holds the id and the non-ASCII producer,
        // but none of the payload.
        assertTrue(metadata, metadata.startsWith("<fnm:metadata"));
        assertTrue(metadata.endsWith("</fnm:metadata>"));
        assertTrue(metadata.contains(msg.getMessageId()));
        assertTrue(metadata.contains("Zürich"));
        assertFalse(metadata.contains("<order>"));
    }

    @Test
    public void logMessageHoldsTheLogInfo() throws Exception {
        LogInfo info = new LogInfo("app-1");
        info.setComponentName("billing");
        // The value's &, < and > must come out escaped as &amp;, &lt; and &gt;, as the assertion
        // below checks.
        info.setMessage("step", "done & <ok>");
        info.setStatus("OK");
        info.setCorrelationID("c-1");

        String log = new LogMessageBuilder(info).getLogString();

        assertTrue(log.startsWith("<n1:Logger"));
        assertTrue(log.contains("<Common:ApplicationID>app-1</Common:ApplicationID>"));
        assertTrue(log.contains("<Common:ComponentName>billing</Common:ComponentName>"));
        assertTrue(log.contains("<n1:Messages><Name>step</Name><Value>done &amp; &lt;ok&gt;</Value></n1:Messages>"));
        assertTrue(log.contains("<Status>OK</Status><CorrelationID>c-1</CorrelationID>"));
        assertFalse(log.contains("TransactionDomain"));
        // A null LogInfo yields an empty string rather than an exception.
        assertEquals("", new LogMessageBuilder(null).getLogString());
    }

    @Test
    public void exceptionNotificationNeedsACodeOrAMessage() throws Exception {
        // At least one of code and message is needed. A lone null argument, or null for both, is
        // refused, but either one alone is accepted.
        failure(() -> new ExceptionNotification(null));
        failure(() -> new ExceptionNotification(null, null));
        assertEquals("only message", new ExceptionNotification(null, "only message").getExceptionMessage());
        assertEquals("E1", new ExceptionNotification("E1", null).getExceptionCode());
    }

    @Test
    public void serializedMessageRefusesChanges() throws Exception {
        ESBMessage msg = orderMessage();
        // toXML is called only for its effect: afterwards every setter tried below throws, and the
        // first error mentions immutable.
        msg.toXML();

        String error = failure(() -> msg.setAnnotation("late"));
        assertTrue(error.contains("immutable"));
        failure(() -> msg.setCorrelationId("late"));
        failure(() -> msg.setProperties(new Properties()));
        failure(() -> msg.setProducer("late"));
    }

    @Test
    public void messageWithoutProducerOrCredentialsCannotBeSerialized() throws Exception {
        ESBMessage noProducer = ESBMessageFactory.createESBMessage(new PayloadIdentifier("E", "T", "1"), ORDER);
        noProducer.setAuthorizationSource("ldap");
        noProducer.setInitiatingUserId("alice");
        // Without a producer the error names Producer. With producer and application id but no
        // user, it names Initiating user id.
        assertTrue(failure(noProducer::toXML).contains("Producer"));

        ESBMessage noCredentials = ESBMessageFactory.createESBMessage(new PayloadIdentifier("E", "T", "1"), ORDER);
        noCredentials.setProducer("p");
        noCredentials.setApplicationId("a");
        assertTrue(failure(noCredentials::toXML).contains("Initiating user id"));
    }

    @Test
    public void onlyOnePayloadPerMessage() throws Exception {
        ESBMessage msg = orderMessage();
        // orderMessage already holds a payload, so adding a second one under the ID OTHER is
        // refused.
        String error = failure(() -> msg.setPayload(new PayloadIdentifier("E", "T", "2", "OTHER"), ORDER));
        assertTrue(error.contains("Multiple payloads"));
    }

    @Test
    public void payloadIdWithoutBodyFailsTheRead() throws Exception {
        ESBMessage msg = signed(ESBMessageFactory.createESBMessage(new PayloadIdentifier("E", "T", "1", "P1"), ORDER));
        String xml = msg.toXML();
        // getPayload with an ID fetches the payload stored under that ID from the read copy.
        assertEquals(ORDER, ESBMessageFactory.createESBMessage(xml).getPayload("P1"));

        // Adds ID P2 to the fnm:payload element and strips ID P1 from the element directly before
        // the body. P1 is then left without a body, and the read's error names it.
        String orphan = xml.replace("<fnm:payload xmlns:fnm", "<fnm:payload ID=\"P2\" xmlns:fnm").replace(" ID=\"P1\">" + ORDER, ">" + ORDER);
        String error = failure(() -> ESBMessageFactory.createESBMessage(orphan));
        assertTrue(error, error.contains("payloadID [P1]"));
    }
}
