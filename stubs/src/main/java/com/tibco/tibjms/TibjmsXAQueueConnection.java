/*
 * Stand-in for the vendor's JMS client library (TIBCO EMS), which no registry serves.
 * An XA connection that makes XA queue sessions.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;

public class TibjmsXAQueueConnection extends TibjmsXAConnection {

    public TibjmsxSessionImp createXAQueueSession() throws JMSException {
        return createXASession();
    }
}
