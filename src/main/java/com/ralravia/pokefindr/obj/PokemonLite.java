/*
 * Plain data holder for one catchable creature: its name, id, position in degrees and expiry time
 * are set through setters and read back through getters. Being Serializable, an ArrayList of these
 * can be put into intent extras and local broadcasts, as the tests do.
 */
package com.ralravia.pokefindr.obj;

import java.io.Serializable;

/**
 * POKEMON LITE
 * A catchable pokemon as the app keeps it. Serializable, so lists of it travel in intent extras.
 */
public class PokemonLite implements Serializable {

    /**
     * A new instance has Java's defaults: null name, zero id, zero coordinates and zero expiry.
     */
    private String name;
    private int id;
    private double latitude;
    private double longitude;
    // milliseconds since the epoch
    private long expirationTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    /**
     * Any value is accepted; the tests use -1 for an unknown expiry, and times already past count
     * down as 0:00 in Utils.getRelativeTime.
     */
    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }
}
