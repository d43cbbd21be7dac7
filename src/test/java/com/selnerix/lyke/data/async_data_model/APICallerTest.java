/*
 * Starts a loopback HttpServer and checks that APICaller hands the body of a 200 response to the
 * listener, and null once each for a 404, a port nothing listens on and a null URL. The size
 * checks straight after each call need the listener to have run before call returns.
 */
package com.selnerix.lyke.data.async_data_model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APICallerTest {

    /**
     * Responses in call order; entries 1 to 3 are the three failures.
     */
    private final List<String> responses = new ArrayList<>();

    private void call(String url) {
        new APICaller().call(url, new APICaller.onResponseListener() {
            @Override
            public void onResponse(String data) {
                responses.add(data);
            }
        });
    }

    @Test
    public void bodyOnSuccessAndNullOnceOnEveryFailure() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read later from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // getPath leaves out the query string, so /venues?ll=52.5,13.4 is found and any
                // other path gets 404.
                boolean found = exchange.getRequestURI().getPath().equals("/venues");
                byte[] body = (found ? "{\"response\":{}}" : "missing").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        int closedPort;
        // Binding and closing a free port leaves one that nothing listens on, for the refused
        // connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            call(base + "/venues?ll=52.5,13.4");
            assertEquals(1, responses.size());
            assertEquals("{\"response\":{}}", responses.get(0));

            call(base + "/other");
            call("http://127.0.0.1:" + closedPort + "/venues");
            call(null);
            assertEquals(4, responses.size());
            assertNull(responses.get(1));
            assertNull(responses.get(2));
            assertNull(responses.get(3));
        } finally {
            // Stopped in finally so the server does not outlive a failed assertion.
            server.stop(0);
        }
    }
}
