// Stand-in for the channel's login check server, on 127.0.0.1: it answers "0" when app, sdk, uin
// and sess are those of the account signed in through SFOnlineHelper's stand-in, else "1".
package com.snowfish.cn.ganga.helper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LoginCheckServer {

    /** Starts the server and returns its login check URL. */
    public static String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login/check.html", LoginCheckServer::check);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/login/check.html";
    }

    private static void check(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        SFOnlineUser user = SFOnlineHelper.signedIn;
        boolean valid = user != null
                && user.getProductCode().equals(query.get("app"))
                && user.getChannelId().equals(query.get("sdk"))
                && user.getChannelUserId().equals(query.get("uin"))
                && user.getToken().equals(query.get("sess"));
        byte[] body = (valid ? "0" : "1").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
