/*
 * Stand-in for the game's sign-in and map server. POST /login gives a token to an account of
 * accounts.txt; POST /pokemons gives the creatures of spawns.txt near the point that have not hidden.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.stream.Collectors;

public class GameServer {

    static final double REACH_METERS = 100;

    public static void main(String[] args) throws IOException {
        List<String[]> accounts = read("stubs/server/accounts.txt");
        List<String[]> spawns = read("stubs/server/spawns.txt");
        long started = System.currentTimeMillis();
        Set<String> tokens = Collections.synchronizedSet(new HashSet<>());

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/login", exchange -> {
            Map<String, String> form = form(exchange);
            for (String[] account : accounts) {
                if (Arrays.asList(account).equals(Arrays.asList(form.get("provider"), form.get("user"), form.get("password")))) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    answer(exchange, 200, token);
                    return;
                }
            }
            answer(exchange, 403, "refused");
        });
        server.createContext("/pokemons", exchange -> {
            Map<String, String> form = form(exchange);
            if (!tokens.contains(form.get("token"))) {
                answer(exchange, 403, "unknown token");
                return;
            }
            double lat = Double.parseDouble(form.get("lat"));
            double lng = Double.parseDouble(form.get("lng"));
            StringJoiner json = new StringJoiner(",", "[", "]");
            for (String[] spawn : spawns) {
                double spawnLat = Double.parseDouble(spawn[1]);
                double spawnLng = Double.parseDouble(spawn[2]);
                long msLeft = started + Long.parseLong(spawn[3]) * 1000 - System.currentTimeMillis();
                if (msLeft > 0 && distance(lat, lng, spawnLat, spawnLng) <= REACH_METERS) {
                    json.add("{\"id\":" + spawn[0] + ",\"lat\":" + spawnLat + ",\"lng\":" + spawnLng + ",\"ms\":" + msLeft + "}");
                }
            }
            answer(exchange, 200, json.toString());
        });
        server.start();
        System.out.println("Game server stand-in listening on " + server.getAddress());
    }

    /** The lines of a file split at white space, leaving out blank lines and # comments. */
    static List<String[]> read(String file) throws IOException {
        return Files.lines(Paths.get(file)).filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .map(line -> line.trim().split("\\s+")).collect(Collectors.toList());
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
        }
        return form;
    }

    static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Metres between two near points. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        return 111320 * Math.hypot(lat2 - lat1, (lng2 - lng1) * Math.cos(Math.toRadians(lat1)));
    }
}
