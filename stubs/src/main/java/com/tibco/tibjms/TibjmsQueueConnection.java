/*
 * Stand-in for the vendor's JMS client library (TIBCO EMS), which no registry serves.
 * A connection that makes queue sessions.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;

public class TibjmsQueueConnection extends TibjmsConnection {

    public TibjmsxSessionImp createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return createSession(transacted, acknowledgeMode);
    }
}
