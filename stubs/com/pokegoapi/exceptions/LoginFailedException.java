// Stand-in for the game's client library (not served here).
package com.pokegoapi.exceptions;

public class LoginFailedException extends Exception {

    public LoginFailedException(String message) {
        super(message);
    }
}
