/*
 * Holds one scan result as immutable public fields. PokemonUtils fills them from the id, lat, lng
 * and ms keys of a server answer.
 */
package ru.melnonex.pokemonfinder.model;

/** A creature found by a scan; timeTillDie is the milliseconds till it hides. */
public class Pokemon {

    public final double latitude;
    public final double longitude;
    public final int id;
    public final long timeTillDie;

    public Pokemon(double latitude, double longitude, int id, long timeTillDie) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.id = id;
        this.timeTillDie = timeTillDie;
    }
}
