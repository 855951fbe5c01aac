// Stand-in for the ad SDK (it can't be had here; ad services are not rebuilt): asks for the EULA
// in a plain dialog, loads nothing before opt-in, caches requested ads and shows them as plain
// dialogs.
package com.ekneezdfbn.zommwuqqas188628;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumSet;
import java.util.Set;

/**
 * Both AdConfig listeners must be set before construction, since the constructor and every
 * callback call them without a null check. Ads load only after Accept is tapped. showCachedAd
 * throws until a posted startInterstitialAd task has cached that type, and removing it lets each
 * cached ad show once.
 */
public class Main {

    private final Activity mActivity;
    private final Set<AdConfig.AdType> mCached = EnumSet.noneOf(AdConfig.AdType.class);
    private boolean mOptedIn;

    public Main(Activity activity) {
        mActivity = activity;
        AdConfig.sEulaListener.showingEula();
        new AlertDialog.Builder(activity)
                .setTitle("Ads EULA")
                .setMessage("This app shows ads. Do you accept?")
                .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOptedIn = true;
                        AdConfig.sEulaListener.optinResult(true);
                    }
                })
                .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AdConfig.sEulaListener.optinResult(false);
                    }
                })
                .show();
    }

    public void startInterstitialAd(final AdConfig.AdType adType) {
        if (!mOptedIn) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCached.add(adType);
                AdConfig.sAdListener.onAdCached(adType);
            }
        });
    }

    public void showCachedAd(AdConfig.AdType adType) throws Exception {
        if (!mCached.remove(adType)) {
            throw new IllegalStateException("No " + adType + " ad cached");
        }
        show(mActivity, "Smartwall ad", new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AdConfig.sAdListener.onAdClosed();
            }
        });
    }

    public void start360BannerAd(Activity activity) {
        if (mOptedIn) {
            show(activity, "360 banner ad", null);
        }
    }

    private void show(Activity activity, String message, DialogInterface.OnDismissListener onClose) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("Close", null)
                .setOnDismissListener(onClose).show();
        AdConfig.sAdListener.onAdShowing();
    }
}
