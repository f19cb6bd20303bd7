/*
 * Checks how PaymentGateway turns an HTTP answer into a listener outcome. Each case starts a
 * throwaway HttpServer on a free port that answers /pg with a fixed code and body. It posts one
 * purchase there on a single-thread executor, then waits up to 30 seconds for either the success
 * text or the failure's name.
 */
package com.talrotra.lib.billing.core.gateway;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.talrotra.lib.game.UsageTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** How the payment gateway's answers become a success or a failure kind. */
@RunWith(RobolectricTestRunner.class)
public class PaymentGatewayTest {

    @Test
    public void mapsGatewayAnswers() throws Exception {
        // An empty array, or statuses 2 and 0, count as sent.
        assertEquals("sent", send(200, "[]"));
        assertEquals("sent", send(200, "[{\"status\":2},{\"status\":0}]"));
        // A 1 after a 0 in the same array is refused as already processed, so one entry can refuse
        // the whole answer.
        assertEquals("REFUSED_PURCHASE_ALREADY_PROCEED", send(200, "[{\"status\":0},{\"status\":1}]"));
        assertEquals("REFUSED_UNIT_NOT_FOUND", send(200, "[{\"status\":-2}]"));
        assertEquals("REFUSED_UNKNOWN_ERROR", send(200, "[{\"status\":3}]"));
        // An empty body with code 200 is an unknown error, like an unlisted status such as 3.
        assertEquals("REFUSED_UNKNOWN_ERROR", send(200, ""));
        // A 503 reads as server unavailable even though the body is a valid empty array.
        assertEquals("SERVER_UNAVAILABLE", send(503, "[]"));
    }

    /** Posts one purchase to a gateway answering with the given code and body; the listener's outcome. */
    private static String send(int code, String body) throws Exception {
        // Port 0 lets the system choose a free port, read back later from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/pg", exchange -> {
            // The request body is drained before the response is sent.
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which the empty-body case needs.
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            // Capacity 1 holds the single outcome; poll returns null after 30 seconds, and that
            // null then fails the comparison.
            BlockingQueue<String> outcome = new ArrayBlockingQueue<>(1);
            PaymentGateway gateway = new PaymentGateway(Executors.newSingleThreadExecutor(),
                    new UsageTracker(RuntimeEnvironment.getApplication(), "UA-0", "test"));
            gateway.setListener(new PurchaseSendingListener() {
                @Override
                public void purchaseSentSuccessfully(Purchase purchase) {
                    outcome.add("sent");
                }

                @Override
                public void failedToSendPurchase(Purchase purchase, PaymentGatewayFailure failure) {
                    outcome.add(String.valueOf(failure));
                }
            });
            Purchase purchase = new Purchase(new URL("http://localhost:" + server.getAddress().getPort() + "/pg"));
            // Every case posts the same description and digest, so only the server's code and body
            // change the outcome.
            purchase.setGooglePlayStateDescription("{\"nonce\":1,\"orders\":[]}");
            purchase.setGooglePlayStateDescriptionDigest("signature");
            gateway.sendPurchaseAsync(purchase);
            return outcome.poll(30, TimeUnit.SECONDS);
        } finally {
            server.stop(0);
        }
    }
}
