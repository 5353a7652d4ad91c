/*
 * Stand-in for the vendor's JMS client library (TIBCO EMS), which no registry serves.
 * An in-memory connection: it makes sessions and connection consumers and keeps the consumers
 * it started until they or the connection are closed.
 */
package com.tibco.tibjms;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

public class TibjmsConnection {

    private static final AtomicLong ids = new AtomicLong();

    final long _connid = ids.incrementAndGet();
    /** 0 means no tracing. */
    int _traceTarget = 0;
    /** The version of the server this connection reports, as major*10000+minor*100+patch. */
    int _server_version_numeric = 80000;
    boolean _closed = false;
    final List<TibjmsConnectionConsumer> _connectionConsumers = new ArrayList<TibjmsConnectionConsumer>();

    /**
     * Unlike JMS, this stub ignores acknowledgeMode and does not throw once the connection is
     * closed.
     */
    public TibjmsxSessionImp createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return new TibjmsxSessionImp(this, transacted, false);
    }

    public ConnectionConsumer createConnectionConsumer(Destination destination, String selector,
            ServerSessionPool pool, int maxMessages) throws JMSException {
        return new TibjmsConnectionConsumer(this, destination, null, selector, pool, maxMessages);
    }

    /** Closes the connection and every connection consumer still open on it. */
    public void close() throws JMSException {
        List<TibjmsConnectionConsumer> open;
        synchronized (_connectionConsumers) {
            _closed = true;
            open = new ArrayList<TibjmsConnectionConsumer>(_connectionConsumers);
        }
        for (TibjmsConnectionConsumer consumer : open) {
            consumer.close();
        }
    }

    void _addConnectionConsumer(TibjmsConnectionConsumer consumer) {
        synchronized (_connectionConsumers) {
            _connectionConsumers.add(consumer);
        }
    }

    void _removeConnectionConsumer(TibjmsConnectionConsumer consumer) {
        synchronized (_connectionConsumers) {
            _connectionConsumers.remove(consumer);
        }
    }
}
