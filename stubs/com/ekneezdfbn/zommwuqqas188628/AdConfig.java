// Stand-in for the ad SDK (it can't be had here; ad services are not rebuilt): its settings.
package com.ekneezdfbn.zommwuqqas188628;

public class AdConfig {

    public enum AdType { smartwall }

    public enum EulaLanguage { ENGLISH }

    static EulaListener sEulaListener;
    static AdListener sAdListener;

    public static void setAppId(int appId) {
    }

    public static void setApiKey(String apiKey) {
    }

    public static void setEulaListener(EulaListener listener) {
        sEulaListener = listener;
    }

    public static void setAdListener(AdListener listener) {
        sAdListener = listener;
    }

    public static void setCachingEnabled(boolean enabled) {
    }

    public static void setPlacementId(int placementId) {
    }

    public static void setEulaLanguage(EulaLanguage language) {
    }
}
