// Stand-in for the game's client library (not served here): a creature that can be caught.
package com.pokegoapi.api.map.pokemon;

public class CatchablePokemon {

    // A few species under their game names, with their numbers
    public enum PokemonId {
        BULBASAUR(1), CHARMANDER(4), SQUIRTLE(7), CATERPIE(10), WEEDLE(13), PIDGEY(16),
        RATTATA(19), SPEAROW(21), PIKACHU(25), ZUBAT(41), PSYDUCK(54), MAGIKARP(129);

        private final int mNumber;

        PokemonId(int number) {
            mNumber = number;
        }

        public int getNumber() {
            return mNumber;
        }
    }

    private final PokemonId mPokemonId;
    private final double mLatitude;
    private final double mLongitude;
    private final long mExpirationTimestampMs;

    public CatchablePokemon(PokemonId pokemonId, double latitude, double longitude, long expirationTimestampMs) {
        mPokemonId = pokemonId;
        mLatitude = latitude;
        mLongitude = longitude;
        mExpirationTimestampMs = expirationTimestampMs;
    }

    public PokemonId getPokemonId() {
        return mPokemonId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public long getExpirationTimestampMs() {
        return mExpirationTimestampMs;
    }
}
