/*
 * Stand-in for the EFSS file sharing service, which can't be had here: a small HTTP server that
 * keeps uploads in memory. POST to the base path takes EFSSClient's multipart form and stores the
 * bytes of its "inline-payload" part under a new random UUID, answering 200 with the UUID as the
 * body; GET base/UUID answers those bytes, or 500 for an unknown UUID. Nothing is authenticated.
 */
package com.zalririx.soa.efss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;

public final class FileSharingServer {

    public static final String BASE_PATH = "/efss";

    private final HttpServer server;
    private final Map<String, byte[]> stored = new ConcurrentHashMap<String, byte[]>();

    /** Starts serving on localhost at the given port under BASE_PATH. */
    public FileSharingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(BASE_PATH, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(exchange.getRequestMethod()) && (path.equals(BASE_PATH) || path.equals(BASE_PATH + "/"))) {
                byte[] payload = uploadedPayload(exchange);
                if (payload == null) {
                    answer(exchange, 400, "no inline-payload part".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String uuid = UUID.randomUUID().toString();
                stored.put(uuid, payload);
                answer(exchange, 200, uuid.getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(BASE_PATH + "/")) {
                byte[] payload = stored.get(path.substring(BASE_PATH.length() + 1));
                if (payload == null) {
                    answer(exchange, 500, "unknown UUID".getBytes(StandardCharsets.UTF_8));
                } else {
                    answer(exchange, 200, payload);
                }
            } else {
                answer(exchange, 405, new byte[0]);
            }
        } catch (FileUploadException e) {
            answer(exchange, 400, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] uploadedPayload(HttpExchange exchange) throws FileUploadException, IOException {
        RequestContext request = new RequestContext() {
            public String getCharacterEncoding() {
                return null;
            }

            public String getContentType() {
                return exchange.getRequestHeaders().getFirst("Content-Type");
            }

            public int getContentLength() {
                String length = exchange.getRequestHeaders().getFirst("Content-Length");
                return length == null ? -1 : Integer.parseInt(length);
            }

            public InputStream getInputStream() {
                return exchange.getRequestBody();
            }
        };
        FileItemIterator parts = new FileUpload().getItemIterator(request);
        while (parts.hasNext()) {
            FileItemStream part = parts.next();
            if ("inline-payload".equals(part.getFieldName())) {
                try (InputStream in = part.openStream()) {
                    return in.readAllBytes();
                }
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Usage: FileSharingServer PORT. Serves until the process is stopped. */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new FileSharingServer(port);
        System.out.println("File sharing service stand-in on http://localhost:" + port + BASE_PATH);
    }
}
