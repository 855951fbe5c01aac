// Stand-in for the game's client library and its sign-in (neither can be had here): a provider
// refuses missing or empty credentials and accepts others.
package com.pokegoapi.auth;

import com.pokegoapi.exceptions.LoginFailedException;

public abstract class CredentialProvider {

    static void require(String credential, String what) throws LoginFailedException {
        if (credential == null || credential.isEmpty()) {
            throw new LoginFailedException("No " + what);
        }
    }
}
