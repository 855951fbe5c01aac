// Stand-in for the ad SDK (it can't be had here; ad services are not rebuilt).
package com.ekneezdfbn.zommwuqqas188628;

public interface EulaListener {
    void showingEula();

    void optinResult(boolean optinStatus);
}
