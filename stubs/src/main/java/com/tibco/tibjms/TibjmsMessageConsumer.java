/*
 * Stand-in for the vendor's JMS client library (TIBCO EMS), which no registry serves.
 * A consumer of an in-memory session: the queue of messages posted to it, under its session's
 * lock.
 */
package com.tibco.tibjms;

import java.util.LinkedList;

class TibjmsMessageConsumer {

    final long _consid;
    final TibjmsxSessionImp _session;
    /** True for a consumer that a connection consumer added to a pooled session. */
    boolean _isFake = false;
    final LinkedList<TibjmsMessage> _messages = new LinkedList<TibjmsMessage>();

    TibjmsMessageConsumer(long consid, TibjmsxSessionImp session) {
        _consid = consid;
        _session = session;
    }

    void _clearMessages() {
        synchronized (_session) {
            _messages.clear();
        }
    }
}
