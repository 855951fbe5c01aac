// Stand-in for the game's server (it can't be had here): what is catchable is computed from the
// location set and the clock. The world is cut into cells of 0.001 degrees; in each 15-minute
// window a cell holds either nothing or one species at a point in it (about one cell in eight
// holds one), which expires at the window's end. What lies within 200 m of the location is
// catchable, so the same place in the same window gives the same list, and some places give
// none: a run finds such a place by stepping the location until the list is empty.
// A location off the globe is refused as a server error.
package com.pokegoapi.api.map;

import android.location.Location;

import com.pokegoapi.api.PokemonGo;
import com.pokegoapi.api.map.pokemon.CatchablePokemon;
import com.pokegoapi.api.map.pokemon.CatchablePokemon.PokemonId;
import com.pokegoapi.exceptions.RemoteServerException;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Map {

    private static final double CELL = 0.001;
    private static final long WINDOW = 15 * 60 * 1000;
    private static final float RADIUS = 200;

    private final PokemonGo mGo;

    public Map(PokemonGo go) {
        mGo = go;
    }

    public List<CatchablePokemon> getCatchablePokemon() throws RemoteServerException {
        double latitude = mGo.getLatitude();
        double longitude = mGo.getLongitude();
        if (!(Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180)) {
            throw new RemoteServerException("Location out of range: " + latitude + "," + longitude);
        }
        long window = System.currentTimeMillis() / WINDOW;
        long expiration = (window + 1) * WINDOW;
        long cellLat = (long) Math.floor(latitude / CELL);
        long cellLng = (long) Math.floor(longitude / CELL);
        PokemonId[] species = PokemonId.values();
        List<CatchablePokemon> catchable = new ArrayList<>();
        float[] distance = new float[1];
        for (long i = cellLat - 2; i <= cellLat + 2; i++) {
            for (long j = cellLng - 2; j <= cellLng + 2; j++) {
                Random random = new Random(i * 73856093L ^ j * 19349663L ^ window * 83492791L);
                if (random.nextInt(8) != 0) {
                    continue;
                }
                PokemonId id = species[random.nextInt(species.length)];
                double spawnLat = (i + random.nextDouble()) * CELL;
                double spawnLng = (j + random.nextDouble()) * CELL;
                Location.distanceBetween(latitude, longitude, spawnLat, spawnLng, distance);
                if (distance[0] <= RADIUS) {
                    catchable.add(new CatchablePokemon(id, spawnLat, spawnLng, expiration));
                }
            }
        }
        return catchable;
    }
}
