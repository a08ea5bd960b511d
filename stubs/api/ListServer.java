// Replaces the recommended-apps list API (http://api.example/appRecommend/list.do), which can't be had here:
// pages stubs/api/apps.tsv (type, appName, slogan, url, icon) by type, startIndex and limit, and serves
// stubs/api/icon.png for every icon under /icons/. Run from the project root: java -cp target/classes api.ListServer PORT
// The app reaches it through the proxy settings -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the rows and icon once, before serving, so changes to either file need a restart. Each
 * list request filters rows by type, picks a window among the matching rows and wraps them in a
 * status-200 JSON envelope.
 */
public final class ListServer {

    private static final String ICON_URL = "http://api.example/icons/";

    private ListServer() {
    }

    public static HttpServer start(int port) throws IOException {
        List<String> apps = Files.readAllLines(Path.of("stubs/api/apps.tsv"), StandardCharsets.UTF_8);
        byte[] icon = Files.readAllBytes(Path.of("stubs/api/icon.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/appRecommend/list.do", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
            int start = Integer.parseInt(query.get("startIndex"));
            int end = start + Integer.parseInt(query.get("limit"));
            StringBuilder data = new StringBuilder();
            int index = 0;
            for (String line : apps) {
                String[] app = line.split("\t");
                // Index counts only rows of the requested type, since the increment happens after
                // the type check. With startIndex 2 and limit 3, the third to fifth matching rows
                // are sent.
                if (app[0].equals(query.get("type")) && index++ >= start && index <= end) {
                    data.append(data.length() == 0 ? "" : ",").append(String.format(
                            "{\"appName\":\"%s\",\"slogan\":\"%s\",\"url\":\"%s\",\"iconUrl\":\"%s\"}",
                            app[1], app[2], app[3], ICON_URL + app[4]));
                }
            }
            send(exchange, "application/json; charset=utf-8",
                    ("{\"status\":200,\"data\":[" + data + "]}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/icons/", exchange -> send(exchange, "image/png", icon));
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("list server on 127.0.0.1:" + args[0]);
    }
}
