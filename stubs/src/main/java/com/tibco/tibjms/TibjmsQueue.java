/*
 * Stand-in for the vendor's JMS client library (TIBCO EMS), which no registry serves.
 * The provider's queue, here ActiveMQ's.
 */
package com.tibco.tibjms;

import org.apache.activemq.command.ActiveMQQueue;

public class TibjmsQueue extends ActiveMQQueue {

    public TibjmsQueue(String name) {
        super(name);
    }
}
