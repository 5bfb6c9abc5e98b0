/*
 * Sweeps while blocking the caller's thread. Ring 0 is the point itself, and ring r holds 6r
 * points spread evenly round a circle r × 100 m out, each posted to the pokemons path. The
 * volatile sStopSearching flag is cleared on entry and lets another thread end the sweep.
 */
package ru.melnonex.pokemonfinder.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import ru.melnonex.pokemonfinder.model.Pokemon;

/** Scans the area around a point for creatures, asking the game server point by point. */
public class PokemonUtils {

    /** How far the server sees around a point: the scan's points stand this far apart. */
    private static final double REACH_METERS = 100;
    private static final double METERS_PER_DEGREE = 111320;

    private static volatile boolean sStopSearching;

    public static void setStopSearchingFlag(boolean stop) {
        sStopSearching = stop;
    }

    /** Asks about (lat, lng), then about steps widening rings around it; accepts each creature once. */
    public static void reqPokemons(ReqData reqData, double lat, double lng, int steps, Consumer<Pokemon> consumer) {
        sStopSearching = false;
        Set<String> seen = new HashSet<>();
        for (int ring = 0; ring <= steps; ring++) {
            // For steps 2 that makes 1 + 6 + 12 = 19 requests, with the outer ring 200 m out,
            // about 0.0018 degrees.
            int points = Math.max(1, 6 * ring);
            double degrees = ring * REACH_METERS / METERS_PER_DEGREE;
            for (int i = 0; i < points; i++) {
                // The flag is checked only before each request, so a stop raised inside accept
                // still lets the rest of that answer through.
                if (sStopSearching || Thread.currentThread().isInterrupted()) {
                    return;
                }
                double angle = 2 * Math.PI * i / points;
                double pointLat = lat + degrees * Math.cos(angle);
                // A degree of longitude shrinks by cos(latitude), so dividing by it keeps the
                // offset in metres. At latitude 56.862 that factor is about 0.547.
                double pointLng = lng + degrees * Math.sin(angle) / Math.cos(Math.toRadians(lat));
                try {
                    JSONArray found = new JSONArray(NetworkHelper.post("pokemons",
                            "token=" + reqData.token + "&lat=" + pointLat + "&lng=" + pointLng));
                    for (int j = 0; j < found.length(); j++) {
                        JSONObject p = found.getJSONObject(j);
                        // The key combines id and position, so a creature reported from
                        // overlapping points is accepted only once.
                        if (seen.add(p.getInt("id") + "@" + p.getDouble("lat") + "," + p.getDouble("lng"))) {
                            consumer.accept(new Pokemon(p.getDouble("lat"), p.getDouble("lng"), p.getInt("id"), p.getLong("ms")));
                        }
                    }
                } catch (IOException | JSONException e) {
                    // An I/O or JSON failure aborts the rest of the sweep as an unchecked
                    // exception; creatures already accepted are not taken back.
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
