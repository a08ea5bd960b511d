/*
 * Shows a full-screen splash while two background jobs run: a splash advertisement, and an
 * UpdateThread that copies the bundled formula database out of the assets when the stored copy is
 * missing or its version differs from the number in formula.info. Both jobs start only once
 * storage and phone-state permissions are held, either straight from onCreate or from
 * onPermissionsGranted. The worker thread reports only by posting messages to SplashHandler, which
 * updates SplashView on the main thread and sets openFailed. Back and key handling read
 * openFailed, so the user can leave only after a failure. The ad callbacks and the resumed/paused
 * flags decide when SplashView proceeds after the ad.
 */
package com.kk.formula.activity;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.formula.R;
import com.kk.formula.analytics.ErrorLogger;
import com.kk.formula.data.db.FormulaDbFile;
import com.kk.formula.common.AppLog;
import com.kk.formula.common.AppPaths;
import com.kk.formula.common.AppUtils;
import com.kk.formula.common.FileChecksum;
import com.kk.formula.view.SplashView;
import com.lizi.ads.AdOptions;
import com.lizi.ads.splash.SplashAd;
import com.lizi.ads.splash.SplashAdListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The class is the listener for the splash ad and for EasyPermissions results, so the callbacks
 * below are called by those libraries rather than from this class.
 */
public class SplashActivity extends BaseActivity
        implements SplashAdListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    /** 开屏时间 3.1s */
    private static final int SPLASH_DURATION = 3100;

    /**
     * Message codes for SplashHandler: the first three each set openFailed, MSG_UPDATING only
     * shows the updating state, and MSG_UPDATE_COMPLETE passes openFailed on to SplashView.
     */
    private static final int MSG_SDCARD_NOT_FOUND = 1;
    private static final int MSG_SDCARD_FULL = 2;
    private static final int MSG_UPDATE_FAILED = 3;
    private static final int MSG_UPDATING = 4;
    private static final int MSG_UPDATE_COMPLETE = 5;

    /**
     * Preference file and key read by isFirstLaunch and written by setFirstLaunch; a key that was
     * never written counts as a first launch.
     */
    private static final String PREF_KEY_IS_FIRST = "isFirst";
    private static final String PREFS_NAME = "share";

    /**
     * The database asset is the file that gets copied out. The number in the info asset serves
     * both as the expected database version and as the expected checksum of the copied file.
     */
    private static final String DB_FILE_NAME = "formula.db";
    private static final String INFO_FILE_NAME = "formula.info";
    /**
     * Ties the EasyPermissions callbacks to the request made in onCreate; callbacks with any other
     * code are ignored.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 100;

    private static boolean sSplashShown = false;

    private SplashHandler handler;

    /**
     * Set by SplashHandler when storage is missing or full or the copy fails; once it is true,
     * back and key presses pass through to the default handling.
     */
    private boolean openFailed;

    private ViewGroup contentView;
    private ViewGroup adContainer;
    private SplashView splashView;

    /** 用于展示剩余时间和跳过 */
    private TextView skipView;

    /**
     * resumed starts false, so the first onResume only arms it; later onResume calls, and
     * onAdDismissed when not paused, then go through resumeSplash.
     */
    private boolean resumed = false;
    private boolean paused;

    /** 开屏广告开始时间 */
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        contentView = findViewById(R.id.content_view);
        adContainer = findViewById(R.id.splash_container);
        skipView = findViewById(R.id.skip_view);

        // 加载闪屏初始画面
        splashView = new SplashView(this);
        contentView.addView(splashView);
        // Built with the no-argument Handler constructor on the main thread, so its messages are
        // handled there even when UpdateThread posts them.
        handler = new SplashHandler(this);

        // Without both permissions, ad setup and the database check wait for onPermissionsGranted;
        // otherwise they start here.
        if (!hasStoragePermission()) {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.rationale_permissions_storage),
                    REQUEST_STORAGE_PERMISSION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        } else {
            initAds();
            // 检查存储并更新数据库
            if (!AppUtils.isSdcardMounted()) {
                // The two messages are queued in order, so openFailed is already true when
                // MSG_UPDATE_COMPLETE hands it to SplashView.
                handler.sendEmptyMessage(MSG_SDCARD_NOT_FOUND);
                handler.sendEmptyMessage(MSG_UPDATE_COMPLETE);
                ErrorLogger.onEventWithValue(SplashActivity.this, "splash_update_database", "splash_key_result",
                        "splash_value_without_sdcard");
            } else {
                new UpdateThread().start();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorLogger.onEvent(SplashActivity.this, "splash_resume");
        // The first onResume only marks resumed. A later one, such as after returning from an
        // opened ad, hides the skip label and lets SplashView proceed.
        if (resumed) {
            resumeSplash();
        }
        resumed = true;
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Because resumed is cleared here, a resumeSplash call made while paused only re-arms the
        // flag instead of proceeding.
        resumed = false;
        paused = true;
    }

    private boolean hasStoragePermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the raw result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this object.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Only a granted storage permission starts the work, and the method returns after the
        // first match. A grant of READ_PHONE_STATE alone does nothing here.
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            for (String perm : perms) {
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm)) {
                    createAppDirs();
                    initAds();
                    // 检查存储并更新数据库
                    if (!AppUtils.isSdcardMounted()) {
                        handler.sendEmptyMessage(MSG_SDCARD_NOT_FOUND);
                        handler.sendEmptyMessage(MSG_UPDATE_COMPLETE);
                        ErrorLogger.onEventWithValue(SplashActivity.this, "splash_update_database", "splash_key_result",
                                "splash_value_without_sdcard");
                    } else {
                        new UpdateThread().start();
                    }
                    return;
                }
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // The first recognised permission in the list decides the outcome: a denied storage
            // permission closes the activity, while a denied phone-state permission only shows a
            // toast and leaves the splash running.
            for (String perm : perms) {
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm)) {
                    AppUtils.handleStorageDenied(this);
                    Toast.makeText(this, R.string.rationale_permissions_storage_deny, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                if (Manifest.permission.READ_PHONE_STATE.equals(perm)) {
                    Toast.makeText(this, R.string.rationale_permissions_read_phone_state_deny, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        // do nothing
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        // do nothing
    }

    /** 创建应用主目录及崩溃日志目录 */
    private void createAppDirs() {
        // mkdirs also creates any missing parents, and the crash directory is nested under
        // ROOT_PATH.
        String tempPath = AppPaths.ROOT_PATH;
        File tempDirectory = new File(tempPath);
        if (!tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }

        // create log directory below main directory
        tempPath = AppPaths.ROOT_PATH + "crash/";
        tempDirectory = new File(tempPath);
        if (!tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }
    }

    /** 根据配置项返回当前是否为第一次打开 */
    private boolean isFirstLaunch() {
        // Reads the flag from private preferences and returns true when it was never written.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return settings.getBoolean(PREF_KEY_IS_FIRST, true);
    }

    /** 设置当前是否为第一次打开 */
    private void setFirstLaunch(boolean isFirst) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // apply writes to disk asynchronously, but later isFirstLaunch calls see the new value at
        // once.
        editor.putBoolean(PREF_KEY_IS_FIRST, isFirst);
        editor.apply();
    }

    /** 内部类，用于句柄 */
    private static class SplashHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding the activity alive; messages that
         * arrive after the activity is collected are dropped.
         */
        private WeakReference<SplashActivity> activityRef;

        public SplashHandler(SplashActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SplashActivity splashActivity = activityRef.get();
            if (splashActivity != null) {
                switch (msg.what) {
                    case MSG_SDCARD_NOT_FOUND:
                        splashActivity.openFailed = true;
                        splashActivity.splashView.setFailedPrompt(R.string.splash_open_failed);
                        splashActivity.splashView.setFailedReason(R.string.splash_sdcard_notfound);
                        break;
                    case MSG_SDCARD_FULL:
                    case MSG_UPDATE_FAILED:
                        splashActivity.openFailed = true;
                        splashActivity.splashView.setFailedPrompt(R.string.splash_open_failed);
                        // Both failure codes share the same prompt and differ only in the reason
                        // text picked here.
                        splashActivity.splashView.setFailedReason(msg.what == MSG_SDCARD_FULL
                                ? R.string.splash_sdcard_full : R.string.splash_update_failed);
                        break;
                    case MSG_UPDATING:

                        if (splashActivity.splashView != null) {
                            splashActivity.splashView.setIsUpdating(true);
                        }
                        break;
                    case MSG_UPDATE_COMPLETE:
                        // Ends the updating state and tells SplashView whether opening failed,
                        // based on failure messages handled earlier in the same queue.
                        splashActivity.splashView.setIsUpdating(false);
                        splashActivity.splashView.setUpdateComplete(splashActivity.openFailed);
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // 仅在打开失败时允许返回
        if (openFailed) {
            super.onBackPressed();
        }
    }

    /** 更新数据线程 */
    private class UpdateThread extends Thread {

        @Override
        public void run() {
            // Waits half a second before touching any file. The steps then run in order: remove
            // the debug copy, decide what to copy, copy it, and post MSG_UPDATE_COMPLETE. That
            // last message is posted even after a failure message, so SplashView always leaves the
            // updating state.
            AppUtils.sleep(500);
            clearStaleDatabase();
            Map<String, String> fileList = new HashMap<String, String>();
            collectUpdates(fileList);
            // MSG_UPDATING is sent only when something must be copied, so an up-to-date database
            // goes straight to completion.
            if (fileList.size() > 0) {
                handler.sendEmptyMessage(MSG_UPDATING);
                installDatabases(fileList);
            }
            handler.sendEmptyMessage(MSG_UPDATE_COMPLETE);
        }

        /** 调试模式下删除已有的数据库文件 */
        private void clearStaleDatabase() {
            if (AppLog.isDebug()) {
                FormulaDbFile formulaDbFile = FormulaDbFile.getInstance();
                // The path is the directory plus the file name, the same target that
                // collectUpdates later schedules.
                String filePath = formulaDbFile.getDirectory() + formulaDbFile.getFileName();
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        private void collectUpdates(Map<String, String> fileList) {
            boolean needUpdate;
            FormulaDbFile formulaDbFile = FormulaDbFile.getInstance();
            // An available database is replaced only when its version differs from the asset
            // number. For example, a stored version of 7 with formula.info holding 8 closes the
            // database and schedules a copy. An unavailable database is always copied.
            if (formulaDbFile.isAvailable()) {
                long version = formulaDbFile.getVersion();

                if (version != readAssetVersion(INFO_FILE_NAME)) {

                    // Closed before the file underneath it is deleted and rewritten.
                    formulaDbFile.close();
                    needUpdate = true;
                } else {
                    needUpdate = false;
                }
            } else {
                needUpdate = true;
            }
            if (needUpdate) {
                // Keys are asset names and values are destination paths; installDatabases copies
                // each of these pairs.
                fileList.put(DB_FILE_NAME, formulaDbFile.getDirectory() + formulaDbFile.getFileName());
            }
        }

        /**
         * Reads the whole asset into a buffer sized by available() and parses its trimmed text as
         * a long; an IOException is reported and yields 0.
         */
        private long readAssetVersion(String assetName) {
            InputStream stream;
            byte[] infoBuffer;
            try {
                stream = getAssets().open(assetName);
                int size = stream.available();
                infoBuffer = new byte[size];
                stream.read(infoBuffer);
                stream.close();
            } catch (IOException e) {
                // Frame 0 of a new Throwable is this method itself, which gives a file:line tag
                // for the error report.
                StackTraceElement traceElement = new Throwable().getStackTrace()[0];
                ErrorLogger.reportError(traceElement.getFileName() + ":" + traceElement.getLineNumber(), e.toString());
                return 0;
            }
            String content = new String(infoBuffer);
            return Long.parseLong(content.trim());
        }

        private boolean installDatabases(Map<String, String> fileList) {
            // check remaining storage (64 MB)
            if (AppUtils.getAvailableStorage() >= 67108864L) {
                // Each entry is copied in turn. A failed copy is tried once more, and only a
                // second failure posts MSG_UPDATE_FAILED. Either way, the method returns false at
                // that entry without logging success.
                for (String fileName : fileList.keySet()) {
                    String filePath = fileList.get(fileName);
                    if (!installFile(fileName, filePath)) {
                        // 失败后再尝试一次
                        if (!installFile(fileName, filePath)) {
                            handler.sendEmptyMessage(MSG_UPDATE_FAILED);
                        }
                        return false;
                    }
                }
            } else {
                // With less free space than the threshold, no file is touched; the user sees the
                // full-storage reason.
                handler.sendEmptyMessage(MSG_SDCARD_FULL);
                ErrorLogger.onEventWithValue(SplashActivity.this,
                        "splash_update_database","splash_key_result", "splash_value_sdcard_full");
                return false;
            }
            ErrorLogger.onEventWithValue(SplashActivity.this, "splash_update_database",
                    "splash_key_result", "splash_value_succ");
            return true;
        }

        private boolean installFile(String fileName, String filePath) {
            File saveFile = new File(filePath); // get output file info
            boolean isFileExists = saveFile.exists();
            // An existing file must be removed first. If delete fails, removeFile tries a rename
            // followed by a delete. The copy is abandoned whether or not that works, and an event
            // is logged only when removeFile also fails.
            if (isFileExists && !saveFile.delete()) {
                if (!removeFile(saveFile))
                    ErrorLogger.onEventWithValue(SplashActivity.this, "splash_update_database",
                            "splash_key_result", "splash_value_update_delete_error");
                return false;
            } else {
                // write extracted file to filesystem
                try {
                    BufferedInputStream inputStream = new BufferedInputStream(getAssets().open(fileName), 256 * 1024);
                    BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(saveFile), 64 * 1024);
                    byte[] buffer = new byte[64 * 1024];
                    int length;
                    // Streams the asset in 64 KB chunks; read returns -1 at the end of the asset,
                    // which ends the loop.
                    while ((length = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }

                    inputStream.close();
                    outputStream.close();
                } catch (IOException e) {
                    ErrorLogger.onEventWithValue(SplashActivity.this, "splash_update_database",
                            "splash_key_result", "splash_value_update_exception");
                    StackTraceElement traceElement = new Throwable().getStackTrace()[0];
                    ErrorLogger.reportError(traceElement.getFileName() + ":" + traceElement.getLineNumber(), e.toString());
                    // Deletes the partial file so that the retry in installDatabases starts from
                    // an absent target.
                    saveFile.delete();
                    return false;
                }
                // 校验写入文件的CRC
                String baseName = saveFile.getName().replaceAll("[.][^.]+$", "");
                // The regex strips the last extension to find the info asset: formula.db becomes
                // formula, so the written file's checksum is compared with the number in
                // formula.info. On a mismatch the file is deleted and false is returned.
                if (FileChecksum.compute(filePath) != readAssetVersion(baseName + ".info")) {
                    ErrorLogger.onEventWithValue(SplashActivity.this, "splash_update_database",
                            "splash_key_result", "splash_value_update_crc_error");
                    saveFile.delete();
                    return false;
                }
            }
            return true;
        }

        public boolean removeFile(File src) {
            // Renames the file in the same directory to the current time in milliseconds, then
            // deletes it; returns false if either step fails.
            String temp = src.getParent() + File.separator + System.currentTimeMillis();
            File srcCopy = new File(temp);
            if (!src.renameTo(srcCopy))
                return false;
            return srcCopy.delete();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // disable back button and home button, unless opening failed
        if (openFailed || !(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)) {
            return super.onKeyDown(keyCode, event);
        } else {
            return true;
        }
    }

    private void resumeSplash() {
        // When not resumed, only the flag is set, so the next onResume is the call that makes
        // SplashView proceed.
        if (resumed) {
            skipView.setVisibility(View.GONE);

            // 显示SplashView
            splashView.proceed();
        } else {
            resumed = true;
        }
    }

    private void initAds() {
        AdOptions options = new AdOptions();
        // Fills the ad options from the channel, a device id and fixed account and placement
        // values; requests time out after 5000 ms.
        options.channel = ErrorLogger.getChannel(this);

        options.timeout = 5000;
        options.account = new AdOptions.AccountInfo();
        options.account.appName = "YOUR_APP_NAME";
        options.account.appKey = "YOUR_APP_KEY";
        options.account.deviceId = AppUtils.getDeviceId(this);

        options.placement = new AdOptions.SplashPlacement();
        options.placement.appId = "YOUR_APP_ID";
        options.placement.posId = "YOUR_POS_ID";
        // The SplashAd object is not kept. It is passed MainActivity.class, the ad container and
        // the skip label, and it reports back through the listener methods below.
        new SplashAd(this, MainActivity.class, adContainer, skipView, options, this);
    }

    @Override
    public void onAdPresent() {
        // 广告展示时把闪屏隐藏，显示广告容器
        splashView.setVisibility(View.INVISIBLE);
        adContainer.setVisibility(View.VISIBLE);
        skipView.setVisibility(View.VISIBLE);
        ErrorLogger.onEventWithValue(this, "ads_splash", "ads_splash_result", "show");
    }

    @Override
    public void onAdFailed(int code) {
        // 广告请求失败，继续闪屏Splash View
        splashView.proceed();
        ErrorLogger.onEventWithValue(this, "ads_splash", "ads_splash_result", "error");
        ErrorLogger.onEventWithValue(this, "ads_splash", "ads_splash_error", "errorCode:" + code);
    }

    @Override
    public void onAdDismissed() {
        // If the ad is dismissed while paused, resumed is set so the following onResume calls
        // resumeSplash. Otherwise the splash proceeds at once, since onResume has already armed
        // resumed.
        if (paused) {
            resumed = true;
        } else {
            resumeSplash();
        }
    }

    @Override
    public void onAdClicked() {
        ErrorLogger.onEventWithValue(this, "ads_splash", "ads_splash_result", "Clicked");
    }

    @Override
    public void onAdOpen(String method) {
        AppUtils.handleAdOpen(this, method);
    }

    @Override
    public void onAdTick(long millisUntilFinished) {
        // Records the ad start time, treating the countdown as 5000 ms long: with 3000 ms left,
        // startTime lands 2000 ms before now. The label shows rounded seconds, so 2600 ms is shown
        // as 3.
        startTime = System.currentTimeMillis() - 5000L + millisUntilFinished;
        skipView.setText(String.format(getResources().getString(R.string.splash_click_to_skip_format),
                Math.round(millisUntilFinished / 1000f)));
    }

    @Override
    public void onAdResult(int code, String message) {

    }
}
