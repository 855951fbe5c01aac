// Stand-in for the game's client library (not served here): sensor readings the client reports.
package com.pokegoapi.api.device;

public class SensorInfo {

    public void setAngleNormalizedZ(double angleNormalizedZ) {
    }
}
