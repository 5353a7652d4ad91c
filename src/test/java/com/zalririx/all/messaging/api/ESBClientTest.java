/*
 * Exercises the client API against an in-VM ActiveMQ broker and checks each client's effect from
 * outside, using plain JMS consumers and producers on the queues test.requests, test.replies and
 * test.notify. Clients made through track are ended by terminateClients after each test, so broker
 * connections do not carry over between tests. Configuration errors are provoked by writing a
 * config file and an EMS properties file into a temporary folder, then exposing that folder
 * through the thread's context class loader for a single factory call. The take and put helpers
 * open and close their own connection on each call.
 */
package com.zalririx.all.messaging.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zalririx.all.messaging.message.ESBMessage;
import com.zalririx.all.messaging.message.ESBMessageFactory;
import com.zalririx.all.messaging.message.ExceptionNotification;
import com.zalririx.all.messaging.message.LogInfo;
import com.zalririx.all.messaging.message.PayloadIdentifier;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class ESBClientTest {

    static final PayloadIdentifier ORDER_ID = new PayloadIdentifier("SAVE", "Order", "42");
    /**
     * Serves both as the timeout for plain JMS receives and as the wait passed to client calls;
     * LargePayloadTest reuses it.
     */
    static final int WAIT = 10000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every client registered here is terminated after the test, including clients whose creation
     * was expected to fail but did not.
     */
    private final List<ESBClient> clients = new ArrayList<ESBClient>();

    static class GivenCredentials implements ESBClientCredentials {
        public String getESBUserId() { return "given-user"; }
        public String getESBPassword() { return "given-password"; }
    }

    private ESBClient track(ESBClient client) {
        clients.add(client);
        return client;
    }

    private ESBClient client() throws ESBClientException {
        return track(ESBClientFactory.createESBClient());
    }

    @After
    public void terminateClients() {
        for (ESBClient client : clients) {
            client.terminate();
        }
    }

    /** Takes the next message from a queue with a plain JMS consumer, as another application would. */
    static TextMessage take(String queue) throws JMSException {
        Connection connection = new ActiveMQConnectionFactory("vm://localhost?create=false").createConnection();
        try {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            return (TextMessage) session.createConsumer(session.createQueue(queue)).receive(WAIT);
        } finally {
            connection.close();
        }
    }

    /** Puts a text message on a queue with a plain JMS producer. */
    static void put(String queue, String text) throws JMSException {
        // The connection is not started, because sending does not need a started connection.
        Connection connection = new ActiveMQConnectionFactory("vm://localhost?create=false").createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createProducer(session.createQueue(queue)).send(session.createTextMessage(text));
        } finally {
            connection.close();
        }
    }

    /**
     * Counts the client connections held by the broker registered as localhost, or 0 when no such
     * broker exists or it is not running.
     */
    private static int openConnections() throws Exception {
        BrokerService broker = BrokerRegistry.getInstance().lookup("localhost");
        return broker == null || !broker.isStarted() ? 0 : broker.getBroker().getClients().length;
    }

    /**
     * Returns the message of the ESBClientException that the call throws; if nothing is thrown,
     * the test fails.
     */
    static String failureOf(ThrowingRunnable call) {
        return assertThrows(ESBClientException.class, call).getMessage();
    }

    @Test
    public void factoryOverloadsConnectWithTheirCredentials() throws Exception {
        ESBClient byDefault = client();
        assertEquals(ESBClientStatus.CLIENT_CONNECTED, byDefault.getClientStatus().lastReportedStatusCode());
        assertNotNull(byDefault.getClientStatus().lastReportedTime());
        assertTrue(byDefault.getClientStatus().lastReportedMessage().startsWith("Connected to URL[vm://localhost"));
        ESBClient given = track(ESBClientFactory.createESBClient(new GivenCredentials()));
        assertEquals(ESBClientStatus.CLIENT_CONNECTED, given.getClientStatus().lastReportedStatusCode());

        ESBClient named = track(ESBClientFactory.createESBClient("compressed-esbconfig.xml"));
        ESBClient both = track(ESBClientFactory.createESBClient(new GivenCredentials(), "compressed-esbconfig.xml"));
        assertEquals(ESBClientStatus.CLIENT_CONNECTED, named.getClientStatus().lastReportedStatusCode());
        assertEquals(ESBClientStatus.CLIENT_CONNECTED, both.getClientStatus().lastReportedStatusCode());
        // Four clients were made, one for each factory overload, and the broker sees one
        // connection per client, so the count is 4.
        assertEquals(4, openConnections());
    }

    /**
     * The four destinations that every error config shares; NOTIFY is kept apart so a test can
     * leave it out or alter it.
     */
    private static final String DESTINATIONS =
            "<Destination jmstype='QUEUE' esbtype='OUT' name='o'/><Destination jmstype='QUEUE' esbtype='SUBSCRIBED.IN' name='i'/>"
            + "<Destination jmstype='QUEUE' esbtype='SYNCRESPONSE.IN' name='r'/><Destination jmstype='QUEUE' esbtype='SUSPEND' name='s'/>";
    private static final String NOTIFY = "<Destination jmstype='QUEUE' esbtype='NOTIFY' name='n'/>";
    /**
     * Names TestCredentials for the configurations built without a credentials object.
     */
    private static final String CREDENTIALS_CLASS = "<ClientCredentialsClass>" + TestCredentials.class.getName() + "</ClientCredentialsClass>";
    /**
     * Points JNDI at ActiveMQ with a non-persistent in-VM broker that has no JMX, and points the
     * file sharing URL at port 18765, where LargePayloadTest starts its FileSharingServer.
     */
    private static final String EMS = "providerContextFactory=org.apache.activemq.jndi.ActiveMQInitialContextFactory\n"
            + "connectionFactory=ConnectionFactory\nFTProviderURLS=vm://localhost?broker.persistent=false&broker.useJmx=false\n"
            + "FSSProviderURLs=http://localhost:18765/efss\n";

    /** The error a client reports for an esbconfig.xml holding body and, unless null, an EMS file holding ems. */
    private String configurationError(String body, String ems, boolean withCredentials) throws Exception {
        // A fresh folder per call, so the files from one case never mix with those of another.
        File dir = tmp.newFolder();
        Files.write(new File(dir, "err-esbconfig.xml").toPath(),
                ("<c><EMSProperties>err-ems.properties</EMSProperties>" + body + "</c>").getBytes(StandardCharsets.UTF_8));
        // A null ems leaves the properties file unwritten, which produces the load failure in the
        // EMS test.
        if (ems != null) {
            Files.write(new File(dir, "err-ems.properties").toPath(), ems.getBytes(StandardCharsets.UTF_8));
        }
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        // The child loader over the folder lets the names err-esbconfig.xml and err-ems.properties
        // resolve to the written files, and the original loader is restored in finally so later
        // tests see the normal class path.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()}, original));
        try {
            // The call runs inside track, so that a client created by mistake is still terminated.
            return failureOf(() -> track(withCredentials
                    ? ESBClientFactory.createESBClient(new GivenCredentials(), "err-esbconfig.xml")
                    : ESBClientFactory.createESBClient("err-esbconfig.xml")));
        } finally {
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    @Test
    public void configurationFileErrorsAreReported() throws Exception {
        assertTrue(failureOf(() -> ESBClientFactory.createESBClient("missing.xml")).contains("Failed to read missing.xml"));
        // Leaving out NOTIFY is enough to make the set of destinations incomplete.
        assertTrue(configurationError(DESTINATIONS, EMS, true).contains("All destinations not defined"));
        // The replace touches only the NOTIFY element, so FIFO is the one bad value in the file.
        assertTrue(configurationError(DESTINATIONS + NOTIFY.replace("QUEUE", "FIFO"), EMS, true)
                .contains("Invalid JMS destination type [FIFO]"));
        assertTrue(configurationError(DESTINATIONS + NOTIFY.replace("NOTIFY", "SIDEWAYS"), EMS, true)
                .contains("Unknown ESB destination type [SIDEWAYS]"));
        // Without a credentials object and without a ClientCredentialsClass element, the factory
        // has no credentials source.
        assertTrue(configurationError(DESTINATIONS + NOTIFY, EMS, false)
                .contains("ESBClientCredentials implementation class name not found"));
    }

    @Test
    public void emsPropertiesErrorsAreReported() throws Exception {
        // A complete config with a credentials class, so each failure below comes from the EMS
        // properties alone.
        String config = DESTINATIONS + NOTIFY + CREDENTIALS_CLASS;
        assertTrue(configurationError(config, null, false).contains("Failed to load [err-ems.properties]"));
        // Renaming the FSSProviderURLs key to x removes a required value.
        assertTrue(configurationError(config, EMS.replace("FSSProviderURLs", "x"), false).contains("Missing required value"));
        assertTrue(configurationError(config, EMS + "ssl_enabled=true\n", false).contains("Missing SSL Certificate"));
        // A trusted certificate and an identity without a client password get past the certificate
        // check and fail on the password.
        assertTrue(configurationError(config, EMS + "ssl_enabled=true\nssl_trusted=ca.pem\nssl_identity=me.p12\n", false)
                .contains("Missing SSL Client Password"));
    }

    @Test
    public void sendAndPublishPutTheMessageOnOut() throws Exception {
        ESBClient client = client();
        ESBMessage msg = client.createMessage(ORDER_ID, "<order>1</order>");
        client.send(msg);
        ESBMessage second = client.createMessage(ORDER_ID, "<order>2</order>");
        String id = client.publish(second);

        // Messages are taken in the order they were sent, so the first one taken is msg; its
        // ESB_MESSAGE_UUID property carries the message id.
        TextMessage first = take("test.requests");
        assertEquals(msg.getMessageId(), first.getStringProperty("ESB_MESSAGE_UUID"));
        ESBMessage read = ESBMessageFactory.createESBMessage(first.getText());
        assertEquals("<order>1</order>", read.getPayload());
        assertEquals("test-producer", read.getProducer());
        assertEquals("test-app", read.getApplicationId());
        assertEquals("tester", read.getInitiatingUserId());
        assertEquals("test-ldap", read.getAuthorizationSource());
        assertEquals("east", read.getProperties().getProperty("region"));
        assertEquals("fast", read.getRoutingProperties().getProperty("route"));

        // publish returns the id of the message it put on the queue.
        assertEquals(second.getMessageId(), id);
        assertEquals(id, take("test.requests").getStringProperty("ESB_MESSAGE_UUID"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void sendRawPutsTheTextAsGiven() throws Exception {
        ESBClient client = client();
        client.sendRaw("<raw/>", "raw-id");
        client.sendRaw("<raw>2</raw>", null);

        TextMessage raw = take("test.requests");
        assertEquals("<raw/>", raw.getText());
        assertEquals("raw-id", raw.getStringProperty("ESB_MESSAGE_UUID"));
        TextMessage generated = take("test.requests");
        assertEquals("<raw>2</raw>", generated.getText());
        // With no id given, one is generated; 36 is the length of a UUID in its standard text
        // form.
        assertEquals(36, generated.getStringProperty("ESB_MESSAGE_UUID").length());
    }

    @Test
    public void compressionMarksLargeMessagesAndTheyStillArrive() throws Exception {
        ESBClient client = track(ESBClientFactory.createESBClient("compressed-esbconfig.xml"));
        client.send(client.createMessage(ORDER_ID, "<order>compressed</order>"));

        TextMessage sent = take("test.requests");
        // The compressed configuration sets the JMS_TIBCO_COMPRESS flag, yet the text still parses
        // back to the original payload.
        assertTrue(sent.getBooleanProperty("JMS_TIBCO_COMPRESS"));
        assertEquals("<order>compressed</order>", ESBMessageFactory.createESBMessage(sent.getText()).getPayload());
    }

    @Test
    public void requestCarriesTheReplyDestination() throws Exception {
        ESBClient client = client();
        ESBMessage msg = client.createMessage(ORDER_ID, "<order/>");
        client.request(msg);

        TextMessage sent = take("test.requests");
        assertEquals("test.replies", sent.getStringProperty("ESB_REPLY_TO_DEST"));
        assertEquals(msg.getMessageId(), sent.getStringProperty("ESB_MESSAGE_UUID"));
    }

    /** A processor that answers each request with the request's payload wrapped in answer. */
    static ESBMessageProcessor answering(ESBClient client, List<ESBMessage> seen) {
        return request -> {
            seen.add(request);
            try {
                client.respond(request, client.createMessage(ORDER_ID, "<answer>" + client.getPayload(request) + "</answer>"));
                return true;
            } catch (ESBClientException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    @Test
    public void sendAwaitResponseGetsTheConsumersAnswer() throws Exception {
        ESBClient client = client();
        List<ESBMessage> seen = new CopyOnWriteArrayList<ESBMessage>();
        client.startMessageConsumer(answering(client, seen));

        ESBMessage request = client.createMessage(ORDER_ID, "<q>1</q>");
        ESBMessage response = client.sendAwaitResponse(request, WAIT);

        // A response is matched to its request by the request's message id, which the response
        // carries as its correlation id.
        assertEquals(request.getMessageId(), response.getCorrelationId());
        assertEquals("<answer><q>1</q></answer>", response.getPayload());
        assertEquals("test.replies", seen.get(0).getReplyToDestination());
    }

    @Test
    public void failedOrRefusedMessageComesBackRedelivered() throws Exception {
        ESBClient client = client();
        List<ESBMessage> seen = new CopyOnWriteArrayList<ESBMessage>();
        // First call throws, so seen.size() is 1 and nothing is returned. Second call returns
        // false, because 2 is not above 2. Third call returns true. Both the failure and the false
        // lead to redelivery, and the third call receives the same message id.
        client.startMessageConsumer(msg -> {
            seen.add(msg);
            if (seen.size() == 1) {
                throw new IllegalStateException("processor failed");
            }
            return seen.size() > 2;
        });
        client.send(client.createMessage(ORDER_ID, "<retry/>"));

        // Polls up to WAIT until the third delivery, then asserts on exactly three.
        long end = System.currentTimeMillis() + WAIT;
        while (seen.size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(3, seen.size());
        assertFalse(seen.get(0).isRedelivered());
        assertTrue(seen.get(1).isRedelivered());
        assertTrue(seen.get(2).isRedelivered());
        assertEquals(seen.get(0).getMessageId(), seen.get(2).getMessageId());
    }

    @Test
    public void stoppedConsumerLeavesRequestsQueued() throws Exception {
        ESBClient client = client();
        List<ESBMessage> seen = new CopyOnWriteArrayList<ESBMessage>();
        client.startMessageConsumer(answering(client, seen));
        // The consumer is stopped before the request is sent, so the request stays on
        // test.requests for the plain consumer and the processor is never called.
        client.stopMessageConsumer();

        ESBMessage request = client.createMessage(ORDER_ID, "<late/>");
        client.request(request);

        assertEquals(request.getMessageId(), take("test.requests").getStringProperty("ESB_MESSAGE_UUID"));
        assertTrue(seen.isEmpty());
    }

    @Test
    public void receiveTakesRepliesByCorrelationIdOrInOrder() throws Exception {
        ESBClient client = client();
        client.startMessageConsumer(answering(client, new CopyOnWriteArrayList<ESBMessage>()));
        ESBMessage first = client.createMessage(ORDER_ID, "<q>first</q>");
        ESBMessage second = client.createMessage(ORDER_ID, "<q>second</q>");
        client.request(first);
        client.request(second);

        // Asking by the second request's id takes its answer first, although the first answer came
        // in earlier; a plain receive then takes the one that remains.
        assertEquals("<answer><q>second</q></answer>", client.receive(second.getMessageId(), WAIT).getPayload());
        assertEquals("<answer><q>first</q></answer>", client.receive(WAIT).getPayload());

        // A plain receive throws MessageReadTimeoutException itself, while a receive by
        // correlation id reports the timeout inside an ESBClientException message.
        assertThrows(MessageReadTimeoutException.class, () -> client.receive(300));
        assertTrue(failureOf(() -> client.receive(first.getMessageId(), 300)).contains("MessageReadTimeoutException"));

        // Text that does not parse as a message makes receive fail with ESBMessageException, and
        // take then finds it still on the queue.
        put("test.replies", "not a message");
        assertTrue(failureOf(() -> client.receive(WAIT)).contains("ESBMessageException"));
        assertEquals("not a message", take("test.replies").getText());
    }

    @Test
    public void suspendedMessagesCanBeBrowsedAndReceived() throws Exception {
        ESBClient client = client();
        ESBMessage withReason = client.createMessage(ORDER_ID, "<s>1</s>");
        ESBMessage withoutReason = client.createMessage(ORDER_ID, "<s>2</s>");
        client.suspendMessage(withReason, "bad data");
        client.suspendMessage(withoutReason);

        List<String> browsed = new ArrayList<String>();
        // Browsing reads both suspended messages without removing them, since both are received
        // afterwards.
        for (Iterator<ESBMessage> it = client.browseSuspended(); it.hasNext();) {
            browsed.add(it.next().getMessageId());
        }
        assertTrue(browsed.contains(withReason.getMessageId()));
        assertTrue(browsed.contains(withoutReason.getMessageId()));

        // Receiving by id takes the second suspension out of order; with no reason given, its
        // annotation is the empty string.
        ESBMessage second = client.receiveSuspended(withoutReason.getMessageId(), WAIT);
        assertEquals("<s>2</s>", second.getPayload());
        assertEquals("", second.getAnnotation());
        ESBMessage first = client.receiveSuspended(WAIT);
        assertEquals(withReason.getMessageId(), first.getMessageId());
        assertEquals("bad data", first.getAnnotation());
        assertEquals("<s>1</s>", first.getPayload());
    }

    @Test
    public void notifySendsTheNotificationAndMaySuspend() throws Exception {
        ESBClient client = client();
        client.notify(new ExceptionNotification("E100", "went wrong"));

        String notice = take("test.notify").getText();
        assertTrue(notice.contains("<fnm:code>E100</fnm:code><fnm:message>went wrong</fnm:message>"));
        assertEquals("test-producer", ESBMessageFactory.createESBMessage(notice).getProducer());

        ESBMessage culprit = client.createMessage(ORDER_ID, "<bad/>");
        // With true, the culprit's payload goes into the notification and the culprit itself is
        // suspended, so receiveSuspended finds it by its id.
        client.notify(new ExceptionNotification("E200", "bad order"), culprit, true);

        String withMessage = take("test.notify").getText();
        assertTrue(withMessage.contains("<fnm:code>E200</fnm:code>"));
        assertTrue(withMessage.contains("<bad/>"));
        ESBMessage suspended = client.receiveSuspended(culprit.getMessageId(), WAIT);
        assertEquals("<bad/>", suspended.getPayload());
    }

    @Test
    public void logSendsTheLogXmlToNotify() throws Exception {
        ESBClient client = client();
        LogInfo info = new LogInfo("test-app");
        info.setMessage("step", "done");
        client.log(info);

        String log = take("test.notify").getText();
        // Log output goes to the notify queue as a Logger document, with each name and value pair
        // from LogInfo in it.
        assertTrue(log.startsWith("<n1:Logger"));
        assertTrue(log.contains("<Name>step</Name><Value>done</Value>"));
    }

    @Test
    public void terminateClosesEveryBrokerConnection() throws Exception {
        // Created without track, because the test terminates it itself.
        ESBClient client = ESBClientFactory.createESBClient();
        client.startMessageConsumer(msg -> true);
        client.stopMessageConsumer();
        client.startMessageConsumer(msg -> true);
        // After start, stop and start again, the broker sees two connections; terminate must close
        // all of them.
        assertEquals(2, openConnections());

        client.terminate();

        assertEquals(0, openConnections());
    }
}
