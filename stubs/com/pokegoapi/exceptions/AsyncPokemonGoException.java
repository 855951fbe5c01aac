// Stand-in for the game's client library (not served here).
package com.pokegoapi.exceptions;

public class AsyncPokemonGoException extends RuntimeException {

    public AsyncPokemonGoException(String message, Throwable cause) {
        super(message, cause);
    }
}
