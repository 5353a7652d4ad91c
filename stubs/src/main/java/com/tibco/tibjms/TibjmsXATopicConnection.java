/*
 * Stand-in for the vendor's JMS client library (TIBCO EMS), which no registry serves.
 * An XA connection that makes XA topic sessions.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;

public class TibjmsXATopicConnection extends TibjmsXAConnection {

    public TibjmsxSessionImp createXATopicSession() throws JMSException {
        return createXASession();
    }
}
