/*
 * Keeps all marker state in static fields: the start-point marker, which each call replaces, and a
 * HashMap from each creature or gym marker to the wall-clock time it hides. Both removal methods
 * go through removeMarkersHidingBy with different cutoffs. The start marker is never in that map,
 * so neither of them removes it.
 */
package ru.melnonex.pokemonfinder.utils;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.melnonex.pokemonfinderpro.R;

/** Places the start point, the creatures and the gyms on the map. */
public class MapMarkersUtils {

    /**
     * These values index GYM_ICONS, so their order must match the drawables listed there. A type
     * outside 0..3 makes addGymMarkerOnMap throw ArrayIndexOutOfBoundsException.
     */
    public static final int GYM_IS_NEUTRAL = 0;
    public static final int GYM_IS_VALOR = 1;
    public static final int GYM_IS_MYSTIC = 2;
    public static final int GYM_IS_INSTINCT = 3;

    private static final int[] GYM_ICONS = {R.drawable.ic_gym_neutral, R.drawable.ic_gym_valor,
            R.drawable.ic_gym_mystic, R.drawable.ic_gym_instinct};

    private static Marker sStartPointMarker;
    /** Each creature and gym marker, with the System.currentTimeMillis() when it hides. */
    private static final Map<Marker, Long> sMarkers = new HashMap<>();

    public static void addStartPointMarkerOnMap(GoogleMap map, Context context, LatLng latLng) {
        if (sStartPointMarker != null) {
            sStartPointMarker.remove();
        }
        sStartPointMarker = map.addMarker(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_start_point)));
    }

    public static void addPokemonMarkerOnMap(GoogleMap map, Context context, LatLng latLng, int id, long timeTillHideMS) {
        // Integer division truncates. For example, 125500 ms gives 125 s, which is passed to
        // hides_in as 2 minutes and 5 seconds.
        long seconds = timeTillHideMS / 1000;
        sMarkers.put(map.addMarker(new MarkerOptions().position(latLng).title(String.valueOf(id))
                .snippet(context.getString(R.string.hides_in, seconds / 60, seconds % 60))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pokemon))), System.currentTimeMillis() + timeTillHideMS);
    }

    public static void addGymMarkerOnMap(GoogleMap map, Context context, LatLng latLng, int type) {
        // Long.MAX_VALUE is never at or below currentTimeMillis, so gyms survive every expiry
        // sweep.
        sMarkers.put(map.addMarker(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(GYM_ICONS[type]))), Long.MAX_VALUE);
    }

    public static void removeAllMarkersFromMap() {
        removeMarkersHidingBy(Long.MAX_VALUE);
    }

    public static void removeExpiredPokemonMarkersFromMap() {
        removeMarkersHidingBy(System.currentTimeMillis());
    }

    /**
     * Each marker is dropped from the map and from sMarkers together through the iterator, which
     * avoids ConcurrentModificationException. A value equal to time counts as hidden, which is why
     * Long.MAX_VALUE clears everything.
     */
    private static void removeMarkersHidingBy(long time) {
        for (Iterator<Map.Entry<Marker, Long>> it = sMarkers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Marker, Long> entry = it.next();
            if (entry.getValue() <= time) {
                entry.getKey().remove();
                it.remove();
            }
        }
    }
}
