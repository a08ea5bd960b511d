/*
 * Robolectric tests of the main screen's buttons and of the TradeActivity list, run against a
 * local list server. Requests reach it through the http.proxyHost and http.proxyPort system
 * properties. Some tests point the proxy port at a custom server or at a closed port and restore
 * it afterwards. Lists are awaited by polling getCount, which counts the header and footer bars as
 * well as the rows.
 */
package com.kk.formula.activity;

import static android.os.Looper.getMainLooper;
import static com.kk.formula.activity.SplashActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.kk.formula.R;
import com.kk.formula.image.VolleyImageManager;
import com.kk.formula.view.PullRefreshListView;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import api.ListServer;

@RunWith(RobolectricTestRunner.class)
public class TradeActivityTest {

    private static HttpServer server;

    @BeforeClass
    public static void startListServer() throws IOException {
        server = ListServer.start(0);
        // A proxy on localhost sends the app's plain-HTTP requests to external hosts to this
        // server, whatever host they name; port 0 lets the system pick a free port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        useProxyPort(server.getAddress().getPort());
    }

    @AfterClass
    public static void stopListServer() {
        server.stop(0);
    }

    /** Robolectric drops the main looper's messages after each test, the image loader's pending delivery too. */
    @Before
    public void newImageManager() throws ReflectiveOperationException {
        Field instance = VolleyImageManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the private static field by reflection makes the next getInstance build a new
        // manager with an empty cache and a new queue.
        instance.set(null, null);
    }

    private static void useProxyPort(int port) {
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private static Activity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TradeActivity.class)
                .putExtra(TradeActivity.EXTRA_TYPE, type);
        return Robolectric.buildActivity(TradeActivity.class, intent).setup().get();
    }

    /** The list once it holds the header, the given number of rows and the footer. */
    private static PullRefreshListView listWithRows(Activity activity, int rows) throws InterruptedException {
        PullRefreshListView list = activity.findViewById(R.id.list_app);
        // rows + 2 accounts for the header and footer, for example 3 rows give a count of 5.
        waitFor(() -> list.getCount() == rows + 2);
        return list;
    }

    private static View row(PullRefreshListView list, int position) {
        // Builds a fresh view from the adapter instead of reading an on-screen child, so positions
        // off screen can be checked too.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void scrollToTheFooter(PullRefreshListView list) {
        for (int i = 0; i < 3; i++) {
            // Scrolls three list heights down so the footer comes into view and onScroll can
            // request the next page.
            list.scrollListBy(list.getHeight());
        }
    }

    private static void disconnect() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection for any code that asks ConnectivityManager.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    private static void pullDown(View list) {
        // Press at y=10, move to y=400 and release: half of 390 is 195 px, which is past 60 dp at
        // any density up to 3, so the header goes on to refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    @Test
    public void mainScreenButtonsOpenTheListOfTheirType() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[][] buttons = {{R.id.button_trade_system, TradeActivity.TYPE_SYSTEM},
                {R.id.button_hanyu_cishu, TradeActivity.TYPE_HANYU}, {R.id.button_shici_guji, TradeActivity.TYPE_SHICI}};
        for (int[] button : buttons) {
            main.findViewById(button[0]).performClick();
            // getNextStartedActivity consumes the intent, so each loop pass sees only the activity
            // its own click started.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(TradeActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(button[1], started.getIntExtra(TradeActivity.EXTRA_TYPE, 0));
        }
    }

    @Test
    public void firstPageShowsItsRowsWithSplitLinesBetween() throws Exception {
        Activity activity = open(TradeActivity.TYPE_HANYU);
        assertEquals(activity.getString(R.string.hanyu_cishu), text(activity.getWindow().getDecorView(), R.id.trade_title_text));
        PullRefreshListView list = listWithRows(activity, 3);
        // Position 1 is the first row, because position 0 is the header.
        View first = row(list, 1);
        assertEquals("汉语词典", text(first, R.id.text_app_name));
        assertEquals("查字词释义", text(first, R.id.text_app_explanation));
        NetworkImageView icon = list.getChildAt(1).findViewById(R.id.image_app_icon);
        // the server's icon is wider than tall, the default square
        waitFor(() -> icon.getDrawable().getIntrinsicWidth() > icon.getDrawable().getIntrinsicHeight());
        // The split line shows under every row except the last, which is position 3 of 3 rows.
        assertEquals(View.VISIBLE, first.findViewById(R.id.image_split_line).getVisibility());
        assertEquals(View.GONE, row(list, 3).findViewById(R.id.image_split_line).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linear_waiting).getVisibility());
    }

    @Test
    public void reachingTheFooterAppendsTheNextPageThenOffersNoMore() throws Exception {
        Activity activity = open(TradeActivity.TYPE_SYSTEM);
        PullRefreshListView list = listWithRows(activity, 10);
        scrollToTheFooter(list);
        // The second page adds 3 rows, 13 in total; position 14 is then the footer, whose text
        // says there is nothing more.
        listWithRows(activity, 13);
        assertEquals("量角器", text(row(list, 13), R.id.text_app_name));
        assertEquals(activity.getString(R.string.list_no_more), ((TextView) row(list, 14)).getText().toString());
    }

    @Test
    public void aNextPageWithABrokenRowAddsNoneOfIt() throws Exception {
        HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/", exchange -> {
            String row = "{\"appName\":\"a\",\"iconUrl\":\"\",\"slogan\":\"\",\"url\":\"\"}";
            // Only the first request, whose query starts at index 0, gets ten valid rows; every
            // later page gets one valid row followed by an empty object.
            boolean first = exchange.getRequestURI().getQuery().startsWith("startIndex=0&");
            byte[] body = ("{\"status\":200,\"data\":[" + (first ? String.join(",", Collections.nCopies(10, row)) : row + ",{}")
                    + "]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        pages.start();
        useProxyPort(pages.getAddress().getPort());
        try {
            Activity activity = open(TradeActivity.TYPE_SYSTEM);
            PullRefreshListView list = listWithRows(activity, 10);
            scrollToTheFooter(list);
            // Waiting for the JSONException log shows that the broken page was handled before the
            // count is checked.
            waitFor(() -> ShadowLog.getLogsForTag("ErrorLogger").stream().anyMatch(log -> log.msg.contains("JSONException")));
            shadowOf(getMainLooper()).idle();
            // 12 is the ten first-page rows plus header and footer, so the valid row of the broken
            // page was not added either.
            assertEquals(12, list.getAdapter().getCount());
        } finally {
            pages.stop(0);
            // Restores the shared list server's port even when the test fails, so later tests
            // still reach it.
            useProxyPort(server.getAddress().getPort());
        }
    }

    @Test
    public void pullingTheHeaderRefreshes_withoutNetworkTheRefreshEnds() throws Exception {
        Activity activity = open(TradeActivity.TYPE_SHICI);
        PullRefreshListView list = listWithRows(activity, 3);
        pullDown(list);
        // The first pull succeeds; its toast is polled because the refresh answer comes back from
        // the server.
        waitFor(() -> activity.getString(R.string.refresh_succ).equals(ShadowToast.getTextOfLatestToast()));
        disconnect();
        pullDown(list);
        assertEquals(activity.getString(R.string.network_disabled), ShadowToast.getTextOfLatestToast());
        // Without a network the refresh ends at once, and the header at position 0 shows its pull
        // text again.
        assertEquals(activity.getString(R.string.list_pull_to_refresh), ((TextView) row(list, 0)).getText().toString());
    }

    @Test
    public void noAnswerShowsTheErrorAndRetryLoads() throws Exception {
        // Opening a server socket and closing it at once yields a port with nothing listening, so
        // the first load fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            useProxyPort(closed.getLocalPort());
        }
        Activity activity = open(TradeActivity.TYPE_HANYU);
        View error = activity.findViewById(R.id.linear_error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        useProxyPort(server.getAddress().getPort());
        activity.findViewById(R.id.button_retry).performClick();
        listWithRows(activity, 3);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_container).getVisibility());
    }

    @Test
    public void clickingARowOpensItsUrl_withoutNetworkOnlyToasts() throws Exception {
        Activity activity = open(TradeActivity.TYPE_HANYU);
        PullRefreshListView list = listWithRows(activity, 3);
        // Clicks the second row, at position 2 with id 2.
        list.performItemClick(row(list, 2), 2, 2);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://api.example/app/chengyu", opened.getDataString());
        disconnect();
        list.performItemClick(row(list, 1), 1, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.trade_download_without_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTitleButtonCloses() {
        Activity activity = open(TradeActivity.TYPE_SYSTEM);
        activity.findViewById(R.id.button_title).performClick();
        assertTrue(activity.isFinishing());
    }
}
