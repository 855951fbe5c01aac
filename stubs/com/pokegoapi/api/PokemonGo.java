// Stand-in for the game's client library and server (neither can be had here): a signed-in
// session at a location.
package com.pokegoapi.api;

import com.pokegoapi.api.device.DeviceInfo;
import com.pokegoapi.api.device.SensorInfo;
import com.pokegoapi.api.map.Map;
import com.pokegoapi.auth.CredentialProvider;

import okhttp3.OkHttpClient;

public class PokemonGo {

    private final Map mMap = new Map(this);
    private double mLatitude;
    private double mLongitude;

    public PokemonGo(CredentialProvider provider, OkHttpClient client) {
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
    }

    public void setSensorInfo(SensorInfo sensorInfo) {
    }

    public void setLocation(double latitude, double longitude, double altitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public Map getMap() {
        return mMap;
    }
}
