// Stand-in for the game's client library (not served here).
package com.pokegoapi.exceptions;

public class RemoteServerException extends Exception {

    public RemoteServerException(String message) {
        super(message);
    }
}
