import com.zalririx.all.messaging.api.ESBClient;
import com.zalririx.all.messaging.api.ESBClientCredentials;
import com.zalririx.all.messaging.api.ESBClientFactory;
import com.zalririx.all.messaging.message.ESBMessage;
import com.zalririx.all.messaging.message.PayloadIdentifier;

import java.io.ByteArrayOutputStream;

/**
 * Answers its own requests: a consumer reads each request's payload and responds with the number
 * of characters it read; one request carries the command line's text, another a payload large
 * enough to travel through the file sharing service.
 */
public class Example {

    /**
     * The same identifier marks both the requests and the answers.
     */
    static final PayloadIdentifier ID = new PayloadIdentifier("COUNT", "Text", "1");

    /** The caller's login to the message broker. */
    static class Credentials implements ESBClientCredentials {
        public String getESBUserId() {
            return "example";
        }

        public String getESBPassword() {
            return "example";
        }
    }

    public static void main(String[] args) throws Exception {
        // Arguments are joined with single spaces, and a fixed greeting is used when none are
        // given.
        String text = args.length > 0 ? String.join(" ", args) : "Hello, bus";
        ESBClient client = ESBClientFactory.createESBClient(new Credentials());
        try {
            client.startMessageConsumer(request -> {
                try {
                    ByteArrayOutputStream payload = new ByteArrayOutputStream();
                    client.getPayload(request, payload);
                    // This counts the UTF-16 characters of the decoded payload, not its bytes, so
                    // "ü" counts once.
                    int length = payload.toString("UTF-8").length();
                    client.respond(request, client.createMessage(ID, "<length>" + length + "</length>"));
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // False reports that the request was not handled, and the tests show such a
                    // message coming back redelivered.
                    return false;
                }
            });
            // The ampersand is escaped first, so the "&" inside "&lt;" is not escaped a second
            // time.
            ask(client, "<text>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</text>");
            // 11 characters times 100000 gives 1,100,000 characters of text between the tags.
            ask(client, "<text>" + "many words ".repeat(100000) + "</text>");
        } finally {
            // This runs in finally, so the broker connections close even when a request times out
            // or fails.
            client.terminate();
        }
    }

    static void ask(ESBClient client, String payload) throws Exception {
        // Waits up to 30000 ms, or 30 seconds, for the answer.
        ESBMessage answer = client.sendAwaitResponse(client.createMessage(ID, payload), 30000);
        System.out.println("answer " + client.getPayload(answer) + " correlation id " + answer.getCorrelationId());
    }
}
