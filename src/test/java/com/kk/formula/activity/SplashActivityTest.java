/*
 * Robolectric tests that drive the app's launcher activity through its permission request,
 * database install and ad countdown, and check where it goes next. Each test starts with no
 * installed database file, mounted storage and ample free space. Helpers launch the activity,
 * answer its permission request, skip the ad and confirm that MainActivity follows. The expected
 * database version is the CRC32 stored as text in the formula.info asset.
 */
package com.kk.formula.activity;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.kk.formula.R;
import com.kk.formula.common.AppPaths;
import com.kk.formula.common.FileChecksum;
import com.kk.formula.data.db.FormulaDbFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static final String[] PERMISSIONS = {WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE};

    private final Application application = RuntimeEnvironment.getApplication();
    private final File dbFile = new File(FormulaDbFile.getInstance().getDirectory(), "formula.db");

    @Before
    public void setUp() {
        // The singleton may still hold a handle from an earlier test; closing it lets the file be
        // deleted and the next probe start fresh.
        FormulaDbFile.getInstance().close();
        dbFile.delete();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 4 KB blocks: 400 MB free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    /** Starts the app as its launcher does. */
    private Activity launch() throws Exception {
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // Takes the class from the manifest's launch intent, so the tests follow whichever
        // activity the manifest declares as launcher.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Starts the app and answers its permission request. */
    private Activity launchAndAnswer(int storage, int phoneState) throws Exception {
        Activity activity = launch();
        // The answers follow the order of PERMISSIONS, storage first and then phone state; idling
        // the main looper then runs what the activity posted in response.
        activity.onRequestPermissionsResult(100, PERMISSIONS, new int[] {storage, phoneState});
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 seconds, sleeping 20 ms of real time and advancing the main looper by
        // 20 ms on each pass; a condition still false at the deadline fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Skips the ad and waits until the splash goes on to the main screen. */
    private static Intent skipToMain(Activity activity) throws InterruptedException {
        activity.findViewById(R.id.skip_view).performClick();
        // Polls because finishing may come some time after the click; the started intent is
        // returned so a caller can build MainActivity from it.
        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private long infoCrc() throws Exception {
        // Reads the whole formula.info asset and parses its trimmed text as a decimal long.
        return Long.parseLong(new String(application.getAssets().open("formula.info").readAllBytes()).trim());
    }

    @Test
    public void launchedWithoutPermissionsAsksForBoth() throws Exception {
        Activity activity = launch();
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(View.GONE, activity.findViewById(R.id.skip_view).getVisibility());
    }

    @Test
    public void grantedStorageInstallsTheDatabaseAndGoesOnAfterTheAd() throws Exception {
        Activity activity = launchAndAnswer(PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertTrue(new File(AppPaths.ROOT_PATH + "crash").isDirectory());
        TextView skipView = activity.findViewById(R.id.skip_view);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_container).getVisibility());
        // The countdown starts at 5, and after one simulated second it reads 4.
        assertEquals(activity.getString(R.string.splash_click_to_skip_format, 5), skipView.getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.splash_click_to_skip_format, 4), skipView.getText().toString());
        Robolectric.buildActivity(MainActivity.class, skipToMain(activity)).setup();
        // The installed file now carries the version recorded in formula.info.
        assertEquals(infoCrc(), FileChecksum.compute(dbFile.getPath()));
        // The success event reaches the log through ErrorLogger, whose tag the test filters on.
        assertTrue(ShadowLog.getLogsForTag("ErrorLogger").stream().anyMatch(log -> log.msg.contains("splash_value_succ")));
    }

    @Test
    public void deniedStorageOpensSettingsAndCloses_deniedPhoneStateOnlyToasts() throws Exception {
        Activity denied = launchAndAnswer(PERMISSION_DENIED, PERMISSION_GRANTED);
        Intent settings = shadowOf(denied).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Refusing storage opens this app's page in system settings, closes the splash and shows
        // the storage toast.
        assertEquals("package:com.kk.formula", settings.getDataString());
        assertTrue(denied.isFinishing());
        assertEquals(denied.getString(R.string.rationale_permissions_storage_deny), ShadowToast.getTextOfLatestToast());

        Activity phoneDenied = launchAndAnswer(PERMISSION_GRANTED, PERMISSION_DENIED);
        assertEquals(denied.getString(R.string.rationale_permissions_read_phone_state_deny),
                ShadowToast.getTextOfLatestToast());
        // Refusing only phone state shows a toast, yet the app still goes on to the main screen
        // with the database installed.
        skipToMain(phoneDenied);
        assertTrue(dbFile.exists());
    }

    @Test
    public void withoutStorageTheFailureShowsAndOnlyBackLeaves() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity activity = launchAndAnswer(PERMISSION_GRANTED, PERMISSION_GRANTED);
        activity.findViewById(R.id.skip_view).performClick();
        shadowOf(getMainLooper()).idle();
        // Even after the skip, a missing SD card keeps the open-failed prompt and its reason on
        // screen, and the activity stays open.
        String shown = ShadowView.innerText(activity.findViewById(R.id.content_view));
        assertTrue(shown, shown.contains(activity.getString(R.string.splash_open_failed))
                && shown.contains(activity.getString(R.string.splash_sdcard_notfound)));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity().getComponent()); // the permission request, not MainActivity
        // Back is sent as a down/up pair, and in this state it is the only way out.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installedDatabaseIsReplacedOnlyWhenItsVersionDiffers() throws Exception {
        // Starts from an empty database; after launch the file must carry the formula.info
        // version.
        SQLiteDatabase.openOrCreateDatabase(dbFile, null).close();
        skipToMain(launchAndAnswer(PERMISSION_GRANTED, PERMISSION_GRANTED));
        assertEquals(infoCrc(), FileChecksum.compute(dbFile.getPath()));

        // A set modification time shows whether the next launch rewrites the file: with matching
        // versions it must stay at 1000.
        dbFile.setLastModified(1000);
        skipToMain(launchAndAnswer(PERMISSION_GRANTED, PERMISSION_GRANTED));
        assertEquals(1000, dbFile.lastModified());

        ShadowLog.setLoggable("KKFormula", Log.DEBUG); // debug mode installs it anew on every start
        skipToMain(launchAndAnswer(PERMISSION_GRANTED, PERMISSION_GRANTED));
        // A time past 1000 shows that the file was written again.
        assertTrue(dbFile.lastModified() > 1000);
    }

    @Test
    public void underSixtyFourMegabytesFreeNothingIsInstalledAndTheFailureStays() throws Exception {
        // 16000 blocks of 4096 bytes give 65,536,000 bytes, which is 62.5 MiB, just under 64 MiB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 16000, 16000, 16000);
        Activity activity = launchAndAnswer(PERMISSION_GRANTED, PERMISSION_GRANTED);
        activity.findViewById(R.id.skip_view).performClick();
        View content = activity.findViewById(R.id.content_view);
        // Also stops on finishing, so a splash that wrongly goes on fails the assertions below
        // instead of timing out.
        waitFor(() -> activity.isFinishing() || ShadowView.innerText(content).contains(activity.getString(R.string.splash_sdcard_full))
                && !ShadowView.innerText(content).contains(activity.getString(R.string.splash_updating)));
        assertFalse(activity.isFinishing());
        assertFalse(dbFile.exists());
    }
}
