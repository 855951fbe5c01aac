// Stand-in for the game's client library (not served here): signs in with a Google refresh token.
package com.pokegoapi.auth;

import com.pokegoapi.exceptions.LoginFailedException;

import okhttp3.OkHttpClient;

public class GoogleCredentialProvider extends CredentialProvider {

    public GoogleCredentialProvider(OkHttpClient client, String refreshToken) throws LoginFailedException {
        require(refreshToken, "refresh token");
    }
}
