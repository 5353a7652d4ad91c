/*
 * Stand-in for the vendor's JMS client library (TIBCO EMS), which no registry serves.
 * A connection that makes topic sessions.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;

public class TibjmsTopicConnection extends TibjmsConnection {

    public TibjmsxSessionImp createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return createSession(transacted, acknowledgeMode);
    }
}
