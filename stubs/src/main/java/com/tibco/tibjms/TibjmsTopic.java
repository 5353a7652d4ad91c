/*
 * Stand-in for the vendor's JMS client library (TIBCO EMS), which no registry serves.
 * The provider's topic, here ActiveMQ's.
 */
package com.tibco.tibjms;

import org.apache.activemq.command.ActiveMQTopic;

public class TibjmsTopic extends ActiveMQTopic {

    public TibjmsTopic(String name) {
        super(name);
    }
}
