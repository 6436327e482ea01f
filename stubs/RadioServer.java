/*
 * Stand-in for the radio's server (index.php, apartado=app) and for the iTunes search that Player
 * asks, on 127.0.0.1 for trying the code here. Polls, messages and songs come from a data file.
 * Run: java stubs/RadioServer.java stubs/radio.txt [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Function;

public class RadioServer {
    record Item(int id, String text, boolean right) {}
    record Poll(int id, String tipo, String nombre, boolean showBefore, List<Item> items) {}
    record Vote(int item, String emailConcurso) {}

    static final List<Poll> polls = new ArrayList<>();
    static final Map<String, List<String>> mensajes = new HashMap<>();
    static final List<String[]> songs = new ArrayList<>();
    // Keyed by poll id, then device id.
    static final Map<Integer, Map<String, Vote>> votes = new HashMap<>();
    static final Set<String> blocked = new HashSet<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "poll" -> polls.add(new Poll(Integer.parseInt(f[1]), f[2], f[3], f[4].equals("1"), new ArrayList<>()));
                case "item" -> polls.get(polls.size() - 1).items().add(new Item(Integer.parseInt(f[1]), f[2], f[3].equals("1")));
                case "mensaje" -> mensajes.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f[2]);
                case "song" -> songs.add(Arrays.copyOfRange(f, 1, 4));
                default -> { }
            }
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8885;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/index.php", exchange -> answer(exchange, RadioServer::radio));
        server.createContext("/search", exchange -> answer(exchange, RadioServer::search));
        server.start();
        System.out.println("RadioServer on http://127.0.0.1:" + port + "/");
    }

    static synchronized String radio(Map<String, String> p) {
        String device = p.get("device_id");
        String action = String.valueOf(p.get("action"));
        if (action.equals("getencuesta")) {
            for (Poll poll : polls)
                if (!blocked.contains(poll.id() + "/" + device) && !votesOf(poll).containsKey(device))
                    return "[" + json(poll, poll.showBefore()) + "]";
            return "[]";
        }
        if (action.equals("getmensaje")) {
            List<String> m = mensajes.getOrDefault(p.get("email"), List.of());
            StringBuilder out = new StringBuilder("[{");
            for (int i = 0; i < 3; i++)
                out.append(i > 0 ? "," : "").append(q("mensaje" + (i + 1))).append(':').append(q(i < m.size() ? m.get(i) : ""));
            return out.append("}]").toString();
        }
        Poll poll = polls.stream().filter(e -> String.valueOf(e.id()).equals(p.get("encuesta_id"))).findFirst().orElse(null);
        if (poll == null)
            return "[]";
        if (action.equals("block_encuesta")) {
            blocked.add(poll.id() + "/" + device);
            return "[]";
        }
        if (action.equals("response_encuesta")) {
            votesOf(poll).put(device, new Vote(Integer.parseInt(p.get("item_id")), p.get("email_concurso")));
            return "[" + json(poll, true) + "]";
        }
        return "[]";
    }

    static Map<String, Vote> votesOf(Poll poll) {
        return votes.computeIfAbsent(poll.id(), k -> new HashMap<>());
    }

    // With results shown, each item's resultado is its share of the votes, the opt-out (-1) left out.
    static String json(Poll poll, boolean results) {
        Collection<Vote> cast = votesOf(poll).values();
        long total = cast.stream().filter(v -> v.item() != -1).count();
        StringJoiner items = new StringJoiner(",", "[", "]");
        for (Item item : poll.items()) {
            long n = cast.stream().filter(v -> v.item() == item.id()).count();
            String share = results ? (total == 0 ? 0 : Math.round(100.0 * n / total)) + "%" : "";
            items.add("{\"id\":" + item.id() + ",\"item\":" + q(item.text()) + ",\"resultado\":" + q(share)
                    + ",\"show_result\":" + (results ? 1 : 0) + ",\"correct_result\":" + (results && item.right() ? 1 : 0) + "}");
        }
        return "{\"id\":" + poll.id() + ",\"nombre\":" + q(poll.nombre()) + ",\"tipo\":" + q(poll.tipo()) + ",\"items\":" + items + "}";
    }

    // Songs whose artist and track together hold every word of the term, at most limit of them.
    static String search(Map<String, String> p) {
        String[] words = p.getOrDefault("term", "").toLowerCase().trim().split("\\s+");
        // The media parameter the client sends is ignored here, while the iTunes Search API uses
        // it to restrict results to that kind of media; the default limit of 50 matches that API's
        // default.
        int limit = Integer.parseInt(p.getOrDefault("limit", "50"));
        StringJoiner results = new StringJoiner(",", "[", "]");
        int count = 0;
        for (String[] song : songs) {
            String text = (song[0] + " " + song[1]).toLowerCase();
            if (count < limit && Arrays.stream(words).allMatch(text::contains)) {
                // Each result carries only these three fields, far fewer than an iTunes Search API
                // result, which also has collection, preview and price fields among others.
                results.add("{\"artistName\":" + q(song[0]) + ",\"trackName\":" + q(song[1]) + ",\"artworkUrl100\":" + q(song[2]) + "}");
                count++;
            }
        }
        return "{\"resultCount\":" + count + ",\"results\":" + results + "}";
    }

    // The query's fields, and a POST's form fields.
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = new TreeMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return p;
    }

    static void answer(HttpExchange exchange, Function<Map<String, String>, String> handler) throws IOException {
        Map<String, String> p = params(exchange);
        String reply = handler.apply(p);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + p + " -> " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String q(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
