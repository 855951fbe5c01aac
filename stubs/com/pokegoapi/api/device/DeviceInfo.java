// Stand-in for the game's client library (not served here): the device the client says it is.
package com.pokegoapi.api.device;

public class DeviceInfo {

    public static final DeviceInfo DEFAULT = new DeviceInfo();
}
