// Stand-in for the ad service's SDK, which can't be had here: shows a plain placeholder ad for five seconds,
// ticking every second; a click on the skip view or the end of the countdown dismisses it.
package com.lizi.ads.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lizi.ads.AdOptions;

/**
 * Adds a full-size view to the container and starts the countdown during construction. The
 * dismissed flag ensures that only the first skip click or timer end removes the view and reports
 * the dismissal.
 */
public class SplashAd {

    private static final long DURATION = 5000;

    private final ViewGroup container;
    private final TextView adView;
    private final SplashAdListener listener;
    private final CountDownTimer timer;
    private boolean dismissed;

    public SplashAd(Activity activity, Class<?> nextActivity, ViewGroup container, TextView skipView,
                    AdOptions options, final SplashAdListener listener) {
        this.container = container;
        this.listener = listener;
        adView = new TextView(activity);
        adView.setText("广告");
        adView.setTextSize(48);
        adView.setTextColor(Color.WHITE);
        adView.setGravity(Gravity.CENTER);
        adView.setBackgroundColor(0xffef6c00);
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAdClicked();
            }
        });
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        timer = new CountDownTimer(DURATION, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                listener.onAdTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                dismiss();
            }
        };
        container.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listener.onAdPresent();
        timer.start();
    }

    private void dismiss() {
        if (!dismissed) {
            dismissed = true;
            timer.cancel();
            container.removeView(adView);
            listener.onAdDismissed();
        }
    }
}
