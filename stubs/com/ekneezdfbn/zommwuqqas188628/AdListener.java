// Stand-in for the ad SDK (it can't be had here; ad services are not rebuilt).
package com.ekneezdfbn.zommwuqqas188628;

public interface AdListener {
    void onIntegrationError(String message);

    void onCloseListener();

    void onAdShowing();

    void onAdLoadingListener();

    void onAdLoadedListener();

    void onAdExpandedListner();

    void onAdError(String message);

    void onAdClosed();

    void onAdClickedListener();

    void onAdCached(AdConfig.AdType adType);

    void noAdListener();
}
