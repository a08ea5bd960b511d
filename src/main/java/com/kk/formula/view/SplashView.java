/*
 * Builds the splash screen as a centred vertical stack of white texts: the app name, an updating
 * note that starts hidden, a failure prompt and a failure reason. Going on to the main screen
 * needs two signals in either order: setUpdateComplete with the update result, and proceed after
 * the ad.
 */
package com.kk.formula.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.formula.R;
import com.kk.formula.activity.MainActivity;

/** 闪屏：显示应用名与状态；数据库更新成功且proceed()之后进入主界面 */
public class SplashView extends LinearLayout {

    private final Activity activity;
    private final TextView updatingView;
    private final TextView failedPromptView;
    private final TextView failedReasonView;

    private boolean updateComplete;
    private boolean updateFailed;
    private boolean proceeding;

    public SplashView(Activity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xff1565c0);
        addText(32).setText(R.string.app_name);
        updatingView = addText(16);
        updatingView.setText(R.string.splash_updating);
        updatingView.setVisibility(GONE);
        failedPromptView = addText(20);
        failedReasonView = addText(16);
    }

    private TextView addText(int size) {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(size);
        addView(textView);
        return textView;
    }

    public void setIsUpdating(boolean updating) {
        updatingView.setVisibility(updating ? VISIBLE : GONE);
    }

    public void setFailedPrompt(int resId) {
        failedPromptView.setText(resId);
    }

    public void setFailedReason(int resId) {
        failedReasonView.setText(resId);
    }

    public void setUpdateComplete(boolean failed) {
        updateComplete = true;
        // A failure leaves updateFailed set, so a later proceed() does not leave the splash unless
        // setUpdateComplete(false) is called again.
        updateFailed = failed;
        startMainIfReady();
    }

    /** 广告结束，重新显示闪屏并在数据库就绪后继续 */
    public void proceed() {
        setVisibility(VISIBLE);
        proceeding = true;
        startMainIfReady();
    }

    private void startMainIfReady() {
        // The isFinishing check stops a later call that comes after finish() from starting
        // MainActivity a second time.
        if (updateComplete && !updateFailed && proceeding && !activity.isFinishing()) {
            activity.startActivity(new Intent(activity, MainActivity.class));
            activity.finish();
        }
    }
}
