// Stand-in for the app's feed server, which can't be had here. It serves, on loopback, the menu
// (/menu), the feed of a media id (/feed/ID, "0" for every video) and the placeholder thumbnail
// (/thumb.png) from stubs/feed.jsonl: one JSON object a line, channels with "thumb", videos with
// "videoid". It serves no video files. Run from the project's root: java stubs/FeedServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

public class FeedServer {
    public static void main(String[] args) throws IOException {
        List<String> rows = Files.readAllLines(Paths.get("stubs/feed.jsonl"));
        byte[] thumb = Files.readAllBytes(Paths.get("stubs/thumb.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
        server.createContext("/menu", exchange -> send(exchange, "application/json", feed(rows, "\"thumb\"")));
        server.createContext("/feed/", exchange -> {
            // The id is the path's last segment, so /feed/3 and /feed//3 both ask for media id 3.
            String[] path = exchange.getRequestURI().getPath().split("/");
            String id = path.length > 2 ? path[path.length - 1] : "";
            send(exchange, "application/json", feed(rows, id.equals("0") ? "\"videoid\"" : "\"mediaid\":\"" + id + "\""));
        });
        server.createContext("/thumb.png", exchange -> send(exchange, "image/png", thumb));
        server.start();
        System.out.println("Feed server on http://127.0.0.1:8642");
    }

    /** {"feed":[...]} of the rows that hold the given text. */
    static byte[] feed(List<String> rows, String wanted) {
        String items = rows.stream().filter(row -> row.contains(wanted)).collect(Collectors.joining(","));
        return ("{\"feed\":[" + items + "]}").getBytes(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
