/*
 * Holds the property names used on ESB messages, the destination type codes that
 * EMSMessageConsumer.setDestination accepts, and the pause taken before JMS errors are rethrown.
 */
package com.zalririx.all.messaging.api.impl.ems;

public class EMSConstants {

    public static String ESB_REPLY_TO_DESTINATION = "ESB_REPLY_TO_DEST";
    public static String ESB_MESSAGE_UUID = "ESB_MESSAGE_UUID";
    public static String ESB_MESSAGE_CORREL_UUID = "ESB_MESSAGE_CORREL_UUID";

    public static int DESTINATION_TYPE_QUEUE = 1;
    public static int DESTINATION_TYPE_TOPIC = 2;

    // Delay in milliseconds before rethrowing a JMS exception
    static int JMS_EXCP_PROP_DELAY = 500;
}
