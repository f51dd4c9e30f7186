package com.qq.reader.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Ad stand-in (not the real ad service): GET /adv/list answers the ad items of the data file
 * stubs/ads.json ({"items":[{id, position, title, image, link, status}], "updates":[...]}).
 * setData(json) lets a test answer other items; the file is read from -Dstub.ads or stubs/ads.json.
 */
public class AdStub {

    private static volatile String data;

    public static void install(HttpServer server) {
        data = null;
        server.createContext("/adv/list", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                ex.getRequestBody().close();
                LoginStub.send(ex, data != null ? data : readFile());
            }
        });
    }

    public static void setData(String json) {
        data = json;
    }

    static String readFile() throws IOException {
        File f = new File(System.getProperty("stub.ads", "stubs/ads.json"));
        if (!f.exists()) {
            return "{\"items\":[],\"updates\":[]}";
        }
        InputStream in = new FileInputStream(f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
