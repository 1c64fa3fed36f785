// ThingSpeak stand-in: a small replacement for the ThingSpeak server, which can't be had here.
// It serves only what the widget calls, GET /channels/{id}/feeds.json?results=N&api_key=K&timezone=Z,
// computed from a plain data file that is read again on every request.
// Run: java stubs/ThingSpeakServer.java PORT DATAFILE   (listens on 127.0.0.1)
//
// Data file, one record a line, fields split by '|', '#' starts a comment:
//   channel|ID|READ_KEY or -|NAME|FIELD1 LABEL|FIELD2 LABEL|...   (up to 8 labels)
//   entry|CHANNEL ID|TIME as 2026-12-17T20:05:00Z|FIELD1 VALUE|FIELD2 VALUE|...   (- or empty: none)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request rereads the data file through load, after handle has checked the path, the GET
 * method and, for channels with a key, the api_key parameter; feeds then builds the JSON body by
 * hand, and every failure, including a bad results number, is answered with status 400 and the
 * exception message.
 */
public class ThingSpeakServer {

    private static final Pattern FEEDS = Pattern.compile("/channels/([^/]+)/feeds\\.json");
    private static final DateTimeFormatter CREATED_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    static class Channel {
        String id, readKey, name;
        List<String> labels = new ArrayList<>();
        List<String[]> entries = new ArrayList<>();
    }

    private final Path dataFile;

    ThingSpeakServer(Path dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/ThingSpeakServer.java PORT DATAFILE");
            System.exit(2);
        }
        ThingSpeakServer stub = new ThingSpeakServer(Path.of(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("ThingSpeak stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + args[1]);
    }

    private Map<String, Channel> load() throws IOException {
        Map<String, Channel> channels = new LinkedHashMap<>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] part = line.split("\\|", -1);
            if (part[0].equals("channel")) {
                Channel channel = new Channel();
                channel.id = part[1].trim();
                channel.readKey = part[2].trim().equals("-") ? "" : part[2].trim();
                channel.name = part[3].trim();
                for (int i = 4; i < part.length && i < 12; i++)
                    channel.labels.add(part[i].trim());
                channels.put(channel.id, channel);
            } else if (part[0].equals("entry") && channels.containsKey(part[1].trim())) {
                channels.get(part[1].trim()).entries.add(part);
            }
        }
        return channels;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return params;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher path = FEEDS.matcher(exchange.getRequestURI().getPath());
            Channel channel = path.matches() && exchange.getRequestMethod().equals("GET") ? load().get(path.group(1)) : null;
            if (channel == null) {
                send(exchange, 404, "-1");
                return;
            }
            Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
            if (!channel.readKey.isEmpty() && !channel.readKey.equals(params.get("api_key"))) {
                send(exchange, 400, "{\"status\":\"400\",\"error\":{\"error_code\":\"error_auth_required\"}}");
                return;
            }
            // Any results count is accepted here, with negatives treated as zero and no upper
            // limit, unlike ThingSpeak, which returns at most 8000 entries.
            int results = params.containsKey("results") ? Integer.parseInt(params.get("results")) : 100;
            ZoneId zone;
            try {
                zone = ZoneId.of(params.getOrDefault("timezone", "UTC"));
            } catch (Exception e) {
                zone = ZoneOffset.UTC;
            }
            send(exchange, 200, feeds(channel, Math.max(0, results), zone));
        } catch (Exception e) {
            send(exchange, 400, "{\"status\":\"400\",\"error\":\"" + escape(String.valueOf(e.getMessage())) + "\"}");
        }
    }

    /** The channel with its labels, then its last results entries, oldest first. */
    static String feeds(Channel channel, int results, ZoneId zone) {
        StringBuilder json = new StringBuilder("{\"channel\":{\"id\":").append(channel.id)
                .append(",\"name\":\"").append(escape(channel.name)).append('"');
        for (int i = 0; i < channel.labels.size(); i++)
            if (!channel.labels.get(i).isEmpty())
                json.append(",\"field").append(i + 1).append("\":\"").append(escape(channel.labels.get(i))).append('"');
        json.append(",\"last_entry_id\":").append(channel.entries.size()).append("},\"feeds\":[");
        // Entry ids are just positions in the data file counted from 1, so last_entry_id equals
        // the number of entry lines read for the channel.
        int first = Math.max(0, channel.entries.size() - results);
        for (int e = first; e < channel.entries.size(); e++) {
            String[] entry = channel.entries.get(e);
            String createdAt = Instant.parse(entry[2].trim()).atZone(zone).format(CREATED_AT);
            json.append(e > first ? "," : "").append("{\"created_at\":\"").append(createdAt)
                    .append("\",\"entry_id\":").append(e + 1);
            for (int i = 0; i < channel.labels.size(); i++) {
                if (channel.labels.get(i).isEmpty())
                    continue;
                String value = 3 + i < entry.length ? entry[3 + i].trim() : "";
                json.append(",\"field").append(i + 1).append("\":")
                        .append(value.isEmpty() || value.equals("-") ? "null" : "\"" + escape(value) + "\"");
            }
            json.append('}');
        }
        return json.append("]}").toString();
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
