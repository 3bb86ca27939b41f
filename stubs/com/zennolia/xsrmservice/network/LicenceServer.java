/*
 * Stand-in for the user-licence server that XSRMService.validate asks (Controller.validate posts
 * user_code to http://<host>/piano/api/validate, host from the system property
 * xsrm.validate.host, by default localhost:8090). It runs on this machine and refuses every
 * request: the reply is the ValidateResult JSON with an error code, resultData false and a
 * message naming the user code it was sent. No key or code passes it.
 * Run it with `java com.zennolia.xsrmservice.network.LicenceServer [port]`, or start(port) in a test.
 */
package com.zennolia.xsrmservice.network;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
    public static final int ERROR_REFUSED = 403;

    private HttpServer server;

    /** Listens on port (0 picks a free one) of this machine; returns the port. */
    public int start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            String query = exchange.getRequestURI().getRawQuery();
            String form = body.toString("UTF-8") + "&" + (query != null ? query : "");
            String user = "";
            for (String pair : form.split("&")) {
                if (pair.startsWith("user_code=")) user = URLDecoder.decode(pair.substring(10), "UTF-8");
            }
            String json = "{\"mime\":\"application/json\",\"error\":" + ERROR_REFUSED
                    + ",\"message\":\"licence refused for user " + user.replace("\"", "") + "\",\"resultData\":false}";
            byte[] reply = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = new LicenceServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("licence stand-in (refuses all) on localhost:" + port);
    }
}
