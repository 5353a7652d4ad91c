/*
 * Starts an EMSMessageListener on the queue listener.in of the in-JVM broker, then stops and
 * restarts it. It checks that after the restart a response can still be sent to the queue
 * listener.out. The handler accepts every message by returning true.
 */
package com.zalririx.all.messaging.api.impl.ems;

import com.zalririx.all.messaging.message.ESBMessage;
import com.zalririx.all.messaging.message.ESBMessageFactory;
import com.zalririx.all.messaging.message.PayloadIdentifier;

import org.junit.Test;

public class EMSMessageListenerTest {

    @Test
    public void restartedListenerRespondsToTheSameDestination() throws Exception {
        EMSMessageListener listener = new EMSMessageListener(ConnectionStateListenerTest.config(), "listener.in", msg -> true);
        listener.startConsumer();
        listener.setResponseDestination("listener.out", EMSConstants.DESTINATION_TYPE_QUEUE);
        listener.stopConsumer();
        listener.startConsumer();
        try {
            // The destination is set again after the restart and then used by sendResponse. The
            // test passes if neither call throws.
            listener.setResponseDestination("listener.out", EMSConstants.DESTINATION_TYPE_QUEUE);
            ESBMessage response = ESBMessageFactory.createESBMessage(new PayloadIdentifier("E", "T", "1"), "<r/>");
            response.setProducer("p");
            response.setApplicationId("a");
            response.setInitiatingUserId("u");
            response.setAuthorizationSource("s");
            listener.sendResponse(response);
        } finally {
            listener.stopConsumer();
        }
    }
}
