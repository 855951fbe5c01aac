// Stand-in for the game's client library (not served here): signs in to the trainer club.
package com.pokegoapi.auth;

import com.pokegoapi.exceptions.LoginFailedException;

import okhttp3.OkHttpClient;

public class PtcCredentialProvider extends CredentialProvider {

    public PtcCredentialProvider(OkHttpClient client, String username, String password) throws LoginFailedException {
        require(username, "user name");
        require(password, "password");
    }
}
