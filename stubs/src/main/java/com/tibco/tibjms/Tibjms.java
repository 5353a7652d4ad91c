/*
 * Stand-in for the vendor's JMS client library (TIBCO EMS), which no registry serves.
 * Holds the static connection settings and computes a message's size.
 */
package com.tibco.tibjms;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

public final class Tibjms {

    /**
     * This stub only stores these settings, while the vendor library applies them to the
     * connections made afterwards.
     */
    private static String connectAttempts;
    private static String reconnectAttempts;
    private static int connectAttemptTimeout;
    private static int reconnectAttemptTimeout;
    private static boolean exceptionOnFTSwitch;

    private Tibjms() {
    }

    /** "attempts,delay in ms" for the first connect. */
    public static void setConnectAttempts(String attempts) {
        connectAttempts = attempts;
    }

    /** "attempts,delay in ms" for reconnects after a lost connection. */
    public static void setReconnectAttempts(String attempts) {
        reconnectAttempts = attempts;
    }

    public static void setConnectAttemptTimeout(int timeout) {
        connectAttemptTimeout = timeout;
    }

    public static void setReconnectAttemptTimeout(int timeout) {
        reconnectAttemptTimeout = timeout;
    }

    public static void setExceptionOnFTSwitch(boolean raise) {
        exceptionOnFTSwitch = raise;
    }

    /**
     * The size of a message in bytes: the UTF-8 bytes of its text, if it is a text message, and of
     * each property's name and value.
     */
    public static long calculateMessageSize(Message message) throws JMSException {
        long size = 0;
        if (message instanceof TextMessage && ((TextMessage) message).getText() != null) {
            size += ((TextMessage) message).getText().getBytes(StandardCharsets.UTF_8).length;
        }
        Enumeration<?> names = message.getPropertyNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            size += name.getBytes(StandardCharsets.UTF_8).length;
            size += String.valueOf(message.getObjectProperty(name)).getBytes(StandardCharsets.UTF_8).length;
        }
        return size;
    }
}
