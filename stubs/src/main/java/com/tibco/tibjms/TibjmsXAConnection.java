/*
 * Stand-in for the vendor's JMS client library (TIBCO EMS), which no registry serves.
 * A connection that makes XA sessions, which are always transacted.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;

public class TibjmsXAConnection extends TibjmsConnection {

    /**
     * This returns a plain Session with no XAResource, unlike TIBCO EMS, whose XA connection gives
     * a javax.jms.XASession.
     */
    public TibjmsxSessionImp createXASession() throws JMSException {
        return new TibjmsxSessionImp(this, true, true);
    }
}
