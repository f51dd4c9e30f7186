package com.qq.reader.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sign-in stand-in (not the real account service). Starts signed out; POST /user/login signs in to the
 * local account "local_user" and answers {"code":0,uid,nick,avatar,token,expire}, or answers {"code":3}
 * (cancelled) after a test called cancelNextLogin(). /user/logout signs out, /user/status tells the state.
 */
public class LoginStub {

    public static final String ACCOUNT = "local_user";

    private static volatile boolean signedIn;
    private static volatile boolean cancelNext;
    private static volatile int logins;

    public static void install(HttpServer server) {
        signedIn = false;
        server.createContext("/user/login", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                ex.getRequestBody().close();
                logins++;
                if (cancelNext) {
                    cancelNext = false;
                    send(ex, "{\"code\":3,\"msg\":\"cancelled\"}");
                    return;
                }
                signedIn = true;
                long expire = System.currentTimeMillis() + 24L * 3600 * 1000;
                send(ex, "{\"code\":0,\"uid\":\"" + ACCOUNT + "\",\"nick\":\"本地用户\",\"avatar\":\"\",\"token\":\"token-"
                        + logins + "\",\"expire\":" + expire + "}");
            }
        });
        server.createContext("/user/logout", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                ex.getRequestBody().close();
                signedIn = false;
                send(ex, "{\"code\":0}");
            }
        });
        server.createContext("/user/status", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                send(ex, "{\"code\":0,\"signedIn\":" + signedIn + "}");
            }
        });
    }

    /** The next login request ends cancelled (as if the user closed the sign-in page). */
    public static void cancelNextLogin() {
        cancelNext = true;
    }

    public static boolean isSignedIn() {
        return signedIn;
    }

    public static int getLoginCount() {
        return logins;
    }

    static void send(HttpExchange ex, String body) throws IOException {
        byte[] b = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }
}
