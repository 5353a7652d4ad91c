/*
 * Drives a connection consumer end to end without a broker: the test stands in for an application
 * server with a one-session pool whose start() runs the session synchronously. Messages are posted
 * straight into the consumer's internal session, and the consumer's receiving thread hands them to
 * the pooled session. The tests check the order of delivery and the batch sizes, and that the
 * dispatch thread ends on close or when the pooled session is refused. They also check the errors
 * raised when a queue or topic connection is given the wrong kind of destination.
 */
package com.tibco.tibjms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.Test;

public class TibjmsConnectionConsumerTest {

    /**
     * Both lists are written on the consumer's receiving thread and read on the test thread, hence
     * the copy-on-write lists.
     */
    private final List<String> delivered = new CopyOnWriteArrayList<String>();
    private final List<Integer> batches = new CopyOnWriteArrayList<Integer>();

    /** The application server's part: a pool of one ServerSession whose start() runs its session. */
    private ServerSessionPool poolOf(Session session) throws JMSException {
        session.setMessageListener(message -> {
            try {
                delivered.add(((TextMessage) message).getText());
            } catch (JMSException e) {
                throw new IllegalStateException(e);
            }
        });
        // Each start() runs the session on the caller's thread and records, as one batch, how many
        // messages that run delivered.
        ServerSession serverSession = new ServerSession() {
            public Session getSession() {
                return session;
            }

            public void start() {
                int before = delivered.size();
                session.run();
                batches.add(delivered.size() - before);
            }
        };
        // The pool always returns the same server session, so every batch goes through the one
        // session given.
        return () -> serverSession;
    }

    private static TibjmsConnectionConsumer consumerOn(TibjmsConnection connection, ServerSessionPool pool)
            throws JMSException {
        // The last argument limits each batch to 2 messages, which the batch assertion in the
        // first test relies on.
        return (TibjmsConnectionConsumer) connection.createConnectionConsumer(new TibjmsQueue("orders"), null, pool, 2);
    }

    private static void post(TibjmsConnectionConsumer consumer, String... texts) throws JMSException {
        // Posted under the session's lock, so the receiving thread sees them all at once.
        synchronized (consumer._session) {
            for (String text : texts) {
                TibjmsMessage message = new TibjmsMessage();
                message.setText(text);
                consumer._session._postMessage(consumer._consumer, message, false);
            }
        }
    }

    /**
     * Waits up to 5 seconds for the receiving thread to end; a thread still alive after that fails
     * the test.
     */
    private static void assertDispatchStops(TibjmsConnectionConsumer consumer) throws Exception {
        Thread receiver = consumer._receiver;
        receiver.join(5000);
        assertFalse("the dispatch loop still runs", receiver.isAlive());
    }

    @Test
    public void messagesReachThePooledSessionInBatches() throws Exception {
        TibjmsQueueConnection connection = new TibjmsQueueConnection();
        TibjmsConnectionConsumer consumer = consumerOn(connection,
                poolOf(connection.createSession(false, Session.AUTO_ACKNOWLEDGE)));
        assertTrue(connection._connectionConsumers.contains(consumer));

        post(consumer, "one", "two", "three");
        // Polls for up to 5 seconds, so a slow dispatch shows up as failed assertions rather than
        // a hang.
        long end = System.currentTimeMillis() + 5000;
        while (delivered.size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        assertEquals(List.of("one", "two", "three"), delivered);
        // Three messages with a limit of 2 per batch give one run of 2 messages and then one of 1.
        assertEquals(List.of(2, 1), batches);

        // The thread is read before close so that the join waits on the thread that ran the
        // dispatch.
        Thread receiver = consumer._receiver;
        consumer.close();
        receiver.join(5000);
        assertFalse(receiver.isAlive());
        assertFalse(connection._connectionConsumers.contains(consumer));
    }

    @Test
    public void foreignOrBusyPooledSessionsStopTheDispatch() throws Exception {
        // A Session proxy whose methods all return null, so it is not one of the provider's own
        // sessions; the test expects dispatch to stop rather than deliver "lost".
        Session foreign = (Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Session.class},
                (proxy, method, args) -> null);
        TibjmsQueueConnection connection = new TibjmsQueueConnection();
        TibjmsConnectionConsumer toForeign = consumerOn(connection, poolOf(foreign));
        post(toForeign, "lost");
        assertDispatchStops(toForeign);

        // This session already has two consumers of its own before it is pooled; the test expects
        // dispatch to stop without delivering.
        TibjmsxSessionImp busy = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        busy._createConsumer(new TibjmsQueue("a"), null, null, false, false, "Consumer");
        busy._createConsumer(new TibjmsQueue("b"), null, null, false, false, "Consumer");
        TibjmsConnectionConsumer toBusy = consumerOn(connection, poolOf(busy));
        post(toBusy, "refused");
        assertDispatchStops(toBusy);

        assertTrue(delivered.isEmpty());
    }

    @Test
    public void transactedPooledSessionIsRefusedBelowServerVersion40400() throws Exception {
        TibjmsQueueConnection connection = new TibjmsQueueConnection();
        // Setting the recorded server version to 40300 puts it below 40400, where a transacted
        // pooled session is expected to be refused.
        connection._server_version_numeric = 40300;
        TibjmsConnectionConsumer consumer = consumerOn(connection,
                poolOf(connection.createSession(true, Session.SESSION_TRANSACTED)));

        post(consumer, "refused");
        assertDispatchStops(consumer);
        assertTrue(delivered.isEmpty());
    }

    @Test
    public void wrongDestinationTypeIsRefused() throws Exception {
        // The message names the connection's own kind: a topic connection given a queue reports
        // "Invalid topic", and a queue connection given a topic reports "Invalid queue".
        assertEquals("Invalid topic", assertThrows(InvalidDestinationException.class,
                () -> new TibjmsTopicConnection().createConnectionConsumer(new TibjmsQueue("q"), null, null, 1)).getMessage());
        assertEquals("Invalid queue", assertThrows(InvalidDestinationException.class,
                () -> new TibjmsQueueConnection().createConnectionConsumer(new TibjmsTopic("t"), null, null, 1)).getMessage());
    }
}
