/*
 * Stand-in for the vendor's JMS client library (TIBCO EMS), which no registry serves.
 * The provider's message type, here ActiveMQ's text message.
 */
package com.tibco.tibjms;

import org.apache.activemq.command.ActiveMQTextMessage;

/**
 * This is a TextMessage here, unlike TIBCO EMS, where TibjmsMessage is the base type and
 * TibjmsTextMessage is the text subtype.
 */
public class TibjmsMessage extends ActiveMQTextMessage {
}
