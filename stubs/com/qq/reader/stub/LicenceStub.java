package com.qq.reader.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

/**
 * Licence (DRM) stand-in (tests and the start only; not a licence server). It always refuses and never hands
 * out a key:
 *   POST licence/request bid=B&trial=0|1   {code -2, msg}   (-2 = no licence for this account)
 *   POST licence/permission bid=B          {code -2, msg}   (re-check of a stored book's reading permission)
 * getRequestCount() tells a test how many licence requests arrived.
 */
public class LicenceStub {

    private static volatile int requests;

    public static void install(HttpServer server) {
        requests = 0;
        server.createContext("/licence/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                BillingStub.readAll(ex.getRequestBody());
                requests++;
                BillingStub.send(ex, 200, "{\"code\":-2,\"msg\":\"\\u65e0\\u9605\\u8bfb\\u6388\\u6743\"}");
            }
        });
    }

    public static int getRequestCount() {
        return requests;
    }
}
