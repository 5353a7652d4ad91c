/*
 * Checks that text stored through EFSSClient on a FileSharingServer started locally on port 18765
 * reads back unchanged as UTF-8, including umlauts and the euro sign.
 */
package com.zalririx.all.messaging.api.impl;

import static org.junit.Assert.assertEquals;

import com.zalririx.soa.efss.FileSharingServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class EFSSClientTest {

    @Test
    public void uploadedTextKeepsNonAsciiCharacters() throws Exception {
        FileSharingServer efss = new FileSharingServer(18765);
        EFSSClient client = new EFSSClient("u", "p", "http://localhost:18765/efss");
        // The handle returned by putString goes straight to get, so the stream holds exactly what
        // the server stored.
        try (InputStream in = client.get(client.putString("<p>Grüße, €5</p>"))) {
            assertEquals("<p>Grüße, €5</p>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            client.close();
            efss.stop();
        }
    }
}
