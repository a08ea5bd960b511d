// Stand-in for the ad service's SDK, which can't be had here: the splash ad's callbacks.
package com.lizi.ads.splash;

public interface SplashAdListener {

    void onAdPresent();

    void onAdFailed(int code);

    void onAdDismissed();

    void onAdClicked();

    void onAdOpen(String method);

    void onAdTick(long millisUntilFinished);

    void onAdResult(int code, String message);
}
