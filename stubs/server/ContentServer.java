// Stand-in for the content web server, which can't be had here. The app reaches it as its HTTP
// proxy (-Dhttp.proxyHost / -Dhttp.proxyPort), so it answers for every host the app names: the
// content API (login, token check, encrypted file addresses, APK addresses) and the file store,
// served from a folder (stubs/content), with each folder's menu.json built from the folder.
// Run: java stubs/server/ContentServer.java [port [folder]]   (port 0 or none: a free port)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ContentServer {
    static final String FILES = "http://files.content.example/";
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static File root;

    public static void main(String[] args) throws IOException {
        root = new File(args.length > 1 ? args[1] : "stubs/content").getAbsoluteFile();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ContentServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("ContentServer on port " + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        boolean known = tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("token")));
        switch (path) {
            case "/api/jwfd/baseapp/login":
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                json(exchange, "{\"code\":200,\"data\":{\"token\":\"" + token + "\"}}");
                break;
            case "/api/jwfd/baseapp/checkToken":
                json(exchange, known ? "{\"code\":200}" : "{\"code\":401}");
                break;
            case "/api/jwfd/baseapp/url":
                String address = FILES + query.get("filePath");
                json(exchange, !known ? "{\"code\":401}" : "{\"code\":200,\"data\":{\"url\":\""
                        + Base64.getEncoder().encodeToString(address.getBytes(StandardCharsets.UTF_8)) + "\"}}");
                break;
            case "/oss/getApkUrl":
                String apk = "apk/" + query.get("path");
                json(exchange, new File(root, apk).isFile()
                        ? "{\"success\":true,\"url\":\"" + FILES + apk + "\"}" : "{\"success\":false}");
                break;
            default:
                file(exchange, new File(root, path));
        }
    }

    /** A folder's menu.json lists its entries; any other path is the file itself. */
    static void file(HttpExchange exchange, File file) throws IOException {
        File folder = file.getParentFile();
        if (file.getName().equals("menu.json") && folder.isDirectory()) {
            StringJoiner menu = new StringJoiner(",", "[", "]");
            File[] entries = folder.listFiles();
            Arrays.sort(entries);
            for (File entry : entries) {
                menu.add("{\"filename\":\"" + entry.getName() + "\",\"isfile\":" + entry.isFile()
                        + ",\"etag\":\"" + Long.toHexString(entry.lastModified()) + "-" + Long.toHexString(entry.length())
                        + "\",\"filesize\":" + (entry.isFile() ? entry.length() : 0) + "}");
            }
            json(exchange, menu.toString());
        } else if (file.isFile()) {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }
}
