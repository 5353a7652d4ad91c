/*
 * Stand-in for the vendor's JMS client library (TIBCO EMS), which no registry serves.
 * An in-memory session: each consumer holds the messages posted to it; _receive takes them one at
 * a time and run() hands them to the session's MessageListener. The Session methods that nothing
 * here calls throw a JMSException saying so.
 */
package com.tibco.tibjms;

import java.io.Serializable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * An in-memory Session whose consumers are plain message lists guarded by the session's own
 * monitor. _postMessage appends a message and wakes waiters, _receive blocks on that same monitor,
 * and run() drains every consumer into the listener. Unlike a JMS provider's session, it creates
 * no messages, producers, consumers, destinations or browsers, and it cannot commit, roll back or
 * recover; each of those calls throws a JMSException. Consumers come only from _createConsumer,
 * which ignores the destination, selector and noLocal, so any message posted to a consumer is
 * received.
 */
public class TibjmsxSessionImp implements Session {

    private static final AtomicLong ids = new AtomicLong();

    final TibjmsConnection _connection;
    final long _sessid = ids.incrementAndGet();
    boolean _closed = false;
    final Vector<TibjmsMessageConsumer> _consumers = new Vector<TibjmsMessageConsumer>();
    /** The session of the connection consumer that last fed this pooled session. */
    TibjmsxSessionImp _connectionConsumerSession = null;
    private final boolean transacted;
    private final boolean xa;
    private MessageListener messageListener;

    TibjmsxSessionImp(TibjmsConnection connection, boolean transacted, boolean xa) {
        _connection = connection;
        this.transacted = transacted;
        this.xa = xa;
    }

    boolean getXa() {
        return xa;
    }

    synchronized TibjmsMessageConsumer _createConsumer(Destination destination, String durableName, String selector,
            boolean noLocal, boolean forConnectionConsumer, String kind) throws JMSException {
        return _addConsumer(ids.incrementAndGet(), this, destination, durableName, selector, noLocal);
    }

    synchronized TibjmsMessageConsumer _addConsumer(long consid, TibjmsxSessionImp session, Destination destination,
            String durableName, String selector, boolean noLocal) throws JMSException {
        if (_closed) {
            throw new IllegalStateException("Session is closed");
        }
        TibjmsMessageConsumer consumer = new TibjmsMessageConsumer(consid, session);
        _consumers.add(consumer);
        return consumer;
    }

    synchronized void _removeConsumer(TibjmsMessageConsumer consumer) {
        _consumers.remove(consumer);
    }

    synchronized TibjmsMessageConsumer _getTempConsumer() {
        for (TibjmsMessageConsumer consumer : _consumers) {
            if (consumer._isFake) {
                return consumer;
            }
        }
        return null;
    }

    /** Queues a message for the consumer; the flag is not used here. */
    synchronized void _postMessage(TibjmsMessageConsumer consumer, TibjmsMessage message, boolean flag) {
        consumer._messages.addLast(message);
        notifyAll();
    }

    /**
     * Takes the consumer's next message. A timeout of 0 waits until one comes, -2 does not wait,
     * and a positive one waits that many milliseconds; null when none came. Fails once the session
     * is closed.
     */
    synchronized TibjmsMessage _receive(TibjmsMessageConsumer consumer, long timeout) throws JMSException {
        long end = System.currentTimeMillis() + timeout;
        while (!_closed && consumer._messages.isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (timeout < 0 || (timeout > 0 && left <= 0)) {
                return null;
            }
            try {
                wait(timeout == 0 ? 0 : left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new JMSException("Interrupted while receiving");
            }
        }
        if (_closed) {
            throw new IllegalStateException("Session is closed");
        }
        return consumer._messages.removeFirst();
    }

    /** An in-memory session has no server connection to move to another server. */
    void _onFTSwitch(TibjmsxStream stream) {
    }

    @Override
    public boolean getTransacted() {
        return transacted;
    }

    @Override
    public int getAcknowledgeMode() {
        // A JMS session reports the acknowledgement mode it was created with. Here the constructor
        // keeps no mode, so every non-transacted session reports AUTO_ACKNOWLEDGE.
        return transacted ? SESSION_TRANSACTED : AUTO_ACKNOWLEDGE;
    }

    @Override
    public synchronized void close() {
        _closed = true;
        notifyAll();
    }

    @Override
    public MessageListener getMessageListener() {
        return messageListener;
    }

    @Override
    public void setMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    /** Hands every queued message, consumer by consumer, to the session's MessageListener. */
    @Override
    public void run() {
        if (messageListener == null) {
            return;
        }
        for (TibjmsMessageConsumer consumer : _consumers.toArray(new TibjmsMessageConsumer[0])) {
            TibjmsMessage message;
            while ((message = _next(consumer)) != null) {
                messageListener.onMessage(message);
            }
        }
    }

    private synchronized TibjmsMessage _next(TibjmsMessageConsumer consumer) {
        return consumer._messages.pollFirst();
    }

    private static JMSException unsupported(String method) {
        return new JMSException(method + " is not supported by the stand-in session");
    }

    @Override public BytesMessage createBytesMessage() throws JMSException { throw unsupported("createBytesMessage"); }
    @Override public MapMessage createMapMessage() throws JMSException { throw unsupported("createMapMessage"); }
    @Override public Message createMessage() throws JMSException { throw unsupported("createMessage"); }
    @Override public ObjectMessage createObjectMessage() throws JMSException { throw unsupported("createObjectMessage"); }
    @Override public ObjectMessage createObjectMessage(Serializable object) throws JMSException { throw unsupported("createObjectMessage"); }
    @Override public StreamMessage createStreamMessage() throws JMSException { throw unsupported("createStreamMessage"); }
    @Override public TextMessage createTextMessage() throws JMSException { throw unsupported("createTextMessage"); }
    @Override public TextMessage createTextMessage(String text) throws JMSException { throw unsupported("createTextMessage"); }
    @Override public void commit() throws JMSException { throw unsupported("commit"); }
    @Override public void rollback() throws JMSException { throw unsupported("rollback"); }
    @Override public void recover() throws JMSException { throw unsupported("recover"); }
    @Override public MessageProducer createProducer(Destination destination) throws JMSException { throw unsupported("createProducer"); }
    @Override public MessageConsumer createConsumer(Destination destination) throws JMSException { throw unsupported("createConsumer"); }
    @Override public MessageConsumer createConsumer(Destination destination, String selector) throws JMSException { throw unsupported("createConsumer"); }
    @Override public MessageConsumer createConsumer(Destination destination, String selector, boolean noLocal) throws JMSException { throw unsupported("createConsumer"); }
    @Override public MessageConsumer createSharedConsumer(Topic topic, String name) throws JMSException { throw unsupported("createSharedConsumer"); }
    @Override public MessageConsumer createSharedConsumer(Topic topic, String name, String selector) throws JMSException { throw unsupported("createSharedConsumer"); }
    @Override public Queue createQueue(String name) throws JMSException { throw unsupported("createQueue"); }
    @Override public Topic createTopic(String name) throws JMSException { throw unsupported("createTopic"); }
    @Override public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException { throw unsupported("createDurableSubscriber"); }
    @Override public TopicSubscriber createDurableSubscriber(Topic topic, String name, String selector, boolean noLocal) throws JMSException { throw unsupported("createDurableSubscriber"); }
    @Override public MessageConsumer createDurableConsumer(Topic topic, String name) throws JMSException { throw unsupported("createDurableConsumer"); }
    @Override public MessageConsumer createDurableConsumer(Topic topic, String name, String selector, boolean noLocal) throws JMSException { throw unsupported("createDurableConsumer"); }
    @Override public MessageConsumer createSharedDurableConsumer(Topic topic, String name) throws JMSException { throw unsupported("createSharedDurableConsumer"); }
    @Override public MessageConsumer createSharedDurableConsumer(Topic topic, String name, String selector) throws JMSException { throw unsupported("createSharedDurableConsumer"); }
    @Override public QueueBrowser createBrowser(Queue queue) throws JMSException { throw unsupported("createBrowser"); }
    @Override public QueueBrowser createBrowser(Queue queue, String selector) throws JMSException { throw unsupported("createBrowser"); }
    @Override public TemporaryQueue createTemporaryQueue() throws JMSException { throw unsupported("createTemporaryQueue"); }
    @Override public TemporaryTopic createTemporaryTopic() throws JMSException { throw unsupported("createTemporaryTopic"); }
    @Override public void unsubscribe(String name) throws JMSException { throw unsupported("unsubscribe"); }
}
