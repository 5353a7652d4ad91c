package com.zalririx.all.messaging.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalririx.all.messaging.message.ESBMessage;
import com.zalririx.all.messaging.message.ESBMessageFactory;
import com.zalririx.all.messaging.message.PayloadIdentifier;
import com.zalririx.soa.efss.FileSharingServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Payloads in every size tier, sent by one client and read on the receiving client's consumer. */
public class LargePayloadTest {

    private static final PayloadIdentifier ID = new PayloadIdentifier("SAVE", "Document", "7");
    private static FileSharingServer efss;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ESBClient sender;
    private ESBClient receiver;
    private final BlockingQueue<ESBMessage> received = new LinkedBlockingQueue<ESBMessage>();

    @BeforeClass
    public static void startFileSharingService() throws Exception {
        efss = new FileSharingServer(18765);
    }

    @AfterClass
    public static void stopFileSharingService() {
        efss.stop();
    }

    @Before
    public void connect() throws Exception {
        sender = ESBClientFactory.createESBClient();
        receiver = ESBClientFactory.createESBClient(new TestCredentials());
        receiver.startMessageConsumer(received::add);
    }

    @After
    public void terminate() {
        sender.terminate();
        receiver.terminate();
    }

    private ESBMessage deliver(ESBMessage msg) throws Exception {
        sender.send(msg);
        ESBMessage arrived = received.poll(ESBClientTest.WAIT, TimeUnit.MILLISECONDS);
        assertNotNull("nothing arrived", arrived);
        assertEquals(msg.getMessageId(), arrived.getMessageId());
        return arrived;
    }

    /** An XML document of exactly the given length. */
    private static String text(int length) {
        return "<doc>" + "some words ".repeat(length / 11 + 1).substring(0, length - 11) + "</doc>";
    }

    private static String streamed(ESBClient client, ESBMessage msg) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        client.getPayload(msg, out);
        return out.toString("UTF-8");
    }

    @Test
    public void textTravelsInlineCompressedOrByReference() throws Exception {
        String small = text(51200);
        ESBMessage inline = deliver(sender.createMessage(ID, small));
        assertFalse(inline.payloadBasae64Encoded());
        assertEquals(small, receiver.getPayload(inline));
        assertEquals("<p>Grüße</p>", streamed(receiver, deliver(sender.createMessage(ID, "<p>Grüße</p>"))));

        String medium = text(51201);
        ESBMessage encoded = deliver(sender.createMessage(ID, medium));
        assertTrue(encoded.payloadBasae64Encoded());
        assertTrue(encoded.payloadCompressed());
        assertEquals(medium, receiver.getPayload(encoded));

        String large = text(1024001);
        ESBMessage remote = deliver(sender.createMessage(ID, large));
        assertFalse(remote.payloadEmbedded());
        assertNotNull(remote.getPayloadID());
        assertEquals(large, streamed(receiver, remote));
        assertTrue(ESBClientTest.failureOf(() -> receiver.getPayload(remote)).contains("content of this message is large"));
    }

    @Test
    public void filesTravelInlineOrByReference() throws Exception {
        File small = tmp.newFile("small.xml");
        Files.write(small.toPath(), "<small>file</small>".getBytes(StandardCharsets.UTF_8));
        assertEquals("<small>file</small>", receiver.getPayload(deliver(sender.createMessage(ID, small))));

        File large = tmp.newFile("large.xml");
        String content = text(1100000) + "\n";
        Files.write(large.toPath(), content.getBytes(StandardCharsets.UTF_8));
        ESBMessage remote = deliver(sender.createMessage(ID, large));
        assertFalse(remote.payloadEmbedded());
        assertEquals(content, streamed(receiver, remote));
        assertEquals(2, tmp.getRoot().list().length);
    }

    @Test
    public void bytesTravelInlineOrByReference() throws Exception {
        byte[] xml = "<bytes>plain</bytes>".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(xml, receiver.getPayloadAsByte(deliver(sender.createMessage(ID, xml, false))));

        byte[] compressed = {31, -117, 8, 0, 1, 2, 3, -1};
        ESBMessage clientCompressed = deliver(sender.createMessage(ID, compressed, true));
        assertTrue(clientCompressed.payloadClientCompressed());
        assertArrayEquals(compressed, receiver.getPayloadAsByte(clientCompressed));

        byte[] large = new byte[512001];
        for (int i = 0; i < large.length; i++) {
            large[i] = (byte) (i * 31);
        }
        ESBMessage remote = deliver(sender.createMessage(ID, large, true));
        assertFalse(remote.payloadEmbedded());
        assertTrue(remote.payloadClientCompressed());
        try (InputStream in = receiver.getRemotePayload(remote)) {
            assertArrayEquals(large, in.readAllBytes());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        receiver.getPayload(remote, out);
        assertArrayEquals(large, out.toByteArray());
    }

    @Test
    public void xmlWithTimeStampFormat() throws Exception {
        ESBMessage msg = sender.createMessage(ID, "<stamped/>", "yyyyMMdd");
        ESBMessage arrived = deliver(msg);
        assertTrue(arrived.getCreationTime(), arrived.getCreationTime().matches("\\d{8}"));
        assertEquals("<stamped/>", receiver.getPayload(arrived));
        assertEquals("test-producer", arrived.getProducer());
        String later = sender.createMessage(ID, "<later/>").getCreationTime();
        assertTrue(later, later.matches("\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}:\\d{3}"));
    }

    @Test
    public void binaryAndNonXmlTextFiles() throws Exception {
        // The file compressor reads lines of text, so the content is line-based.
        byte[] content = "GIF89a \u0001\u0002\u0003 image bytes\n".getBytes(StandardCharsets.UTF_8);
        File file = tmp.newFile("image.gif");
        Files.write(file.toPath(), content);

        ESBMessage binary = deliver(sender.createBinaryContentMessage(ID, file));
        assertEquals("BINARY", binary.getPayloadType());
        assertTrue(ESBClientTest.failureOf(() -> receiver.getPayload(binary)).contains("content of this message is binary"));
        assertArrayEquals(content, receiver.getPayloadAsByte(binary));

        ESBMessage uploaded = deliver(sender.createBinaryContentMessage(ID, file, false));
        assertFalse(uploaded.payloadEmbedded());
        assertArrayEquals(content, receiver.getRemotePayload(uploaded).readAllBytes());

        File csv = tmp.newFile("rows.csv");
        Files.write(csv.toPath(), "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8));
        ESBMessage text = deliver(sender.createNonXMLTextContentMessage(ID, csv));
        assertEquals("TEXT", text.getPayloadType());
        assertEquals("a,b\n1,2\n", receiver.getPayload(text));
    }

    @Test
    public void remotePayloadErrors() throws Exception {
        ESBMessage embedded = deliver(sender.createMessage(ID, "<small/>"));
        assertTrue(ESBClientTest.failureOf(() -> receiver.getRemotePayload(embedded)).contains("content of this message is embedded"));

        ESBMessage reference = ESBMessageFactory.prepareMessageByReference(ID, "no-such-uuid", false);
        reference.setProducer("p");
        reference.setApplicationId("a");
        reference.setInitiatingUserId("u");
        reference.setAuthorizationSource("s");
        ESBMessage unknown = deliver(reference);
        assertTrue(ESBClientTest.failureOf(() -> receiver.getRemotePayload(unknown)).contains("500"));
    }
}
