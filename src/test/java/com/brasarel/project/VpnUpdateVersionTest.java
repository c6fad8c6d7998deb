/*
 * Exercises VpnUpdateVersion against a local HTTP server that answers from files in a temporary
 * folder and logs each request into a byte buffer. Each test writes the JSON answers it needs,
 * calls the code under test and then drives Robolectric's main looper by hand until the expected
 * dialogs, overlay changes, toasts or logged requests appear. Requests are counted by searching
 * the log text.
 */
package com.brasarel.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VpnUpdateVersionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Receives the server's request log through the PrintStream passed to ApiServer.start; count()
     * searches its text.
     */
    private final ByteArrayOutputStream requests = new ByteArrayOutputStream();
    private HttpServer server;
    private File data;
    private String base;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder();
        // Port 0 lets the system pick a free port, which the next line reads back to build the
        // base URL.
        server = ApiServer.start(0, data, new PrintStream(requests, true, "UTF-8"));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A bare Activity is enough to host the dialogs, the overlay and the started intents.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Points the API address at the local server before any test calls show().
        VpnUpdateVersion.setConfig(activity, "apiUrl", base + "/app_api/api.php");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String name, String text) throws Exception {
        Files.write(new File(data, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private int count(String request) {
        // Counts literal occurrences: quote() makes characters such as "?" and "." match
        // themselves, and limit -1 keeps trailing empty pieces. For example, "a X b X" split on
        // "X" gives 3 pieces, hence 2.
        return requests.toString().split(java.util.regex.Pattern.quote(request), -1).length - 1;
    }

    // Runs the main looper until done says so, for ten seconds at most.
    private void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The sleep lets the server and worker threads progress, and idle() then runs the
        // callbacks they posted to the main thread. The deadline assertion fails the test instead
        // of looping forever.
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private AlertDialog dialog(String title) {
        // Matches on title among all dialogs shown so far and returns null when none matches.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                return (AlertDialog) d;
        return null;
    }

    @Test
    public void showsNoticeAndUpdateThenDropsAnUnsignedApk() throws Exception {
        // The notice's url points back at the local server, so the request caused by its button
        // shows up in the log.
        serve("notice.json", "{\"status\":\"success\",\"title\":\"公告\",\"content\":\"今晚维护\",\"url\":\"" + base + "/read?id=7\"}");
        // versionCode 2 is above the app's own version code, which the last test asserts is 1;
        // that is what makes the update dialog appear.
        serve("version.json", "{\"status\":\"success\",\"url\":\"" + base + "/app.apk\",\"versionCode\":\"2\",\"content\":\"修复问题\"}");
        // The body is not a real package, and the test expects no install.apk to be left behind.
        serve("app.apk", "not an apk");
        VpnUpdateVersion.show(activity, "alice", "pw 1");

        assertEquals("alice", VpnUpdateVersion.getConfig(activity, "userName", ""));
        assertEquals("pw 1", VpnUpdateVersion.getConfig(activity, "passWord", ""));
        // Two dialogs means both the notice and the update answer arrived.
        await(() -> ShadowDialog.getShownDialogs().size() == 2);
        // The space in the password is sent URL-encoded, so "pw 1" becomes "pw%201".
        assertEquals(1, count("act=load_gg&username=alice&password=pw%201"));
        assertEquals("今晚维护", shadowOf(dialog("公告")).getMessage().toString());
        assertEquals("修复问题", shadowOf(dialog("发现新版本")).getMessage().toString());

        dialog("公告").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking the notice's positive button leads to exactly one request for its url.
        await(() -> count("GET /read?id=7") == 1);

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The child count before the click lets the loop below spot the overlay being added.
        int children = content.getChildCount();
        dialog("发现新版本").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One task at a time, so the overlay is seen before the download's answer runs.
        while (content.getChildCount() == children)
            shadowOf(Looper.getMainLooper()).runOneTask();
        // The newest child of the content view is taken to be the overlay.
        View overlay = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay is hidden once the download's answer has been handled. The package is then
        // fetched once and not kept.
        await(() -> overlay.getVisibility() == View.GONE);
        assertEquals(1, count("GET /app.apk"));
        assertFalse(new File(activity.getFilesDir(), "install.apk").exists());
    }

    @Test
    public void failedDownloadHidesTheOverlayAndSaysSo() throws Exception {
        // gone.apk is never written to the data folder, so the download fails.
        serve("version.json", "{\"status\":\"success\",\"url\":\"" + base + "/gone.apk\",\"versionCode\":\"2\",\"content\":\"x\"}");
        VpnUpdateVersion.show(activity, "alice", "pw");
        await(() -> dialog("发现新版本") != null);
        ViewGroup content = activity.findViewById(android.R.id.content);
        dialog("发现新版本").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The bare Activity's content view starts empty, so its first child is the overlay.
        while (content.getChildCount() == 0)
            shadowOf(Looper.getMainLooper()).runOneTask();
        View overlay = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        await(() -> overlay.getVisibility() == View.GONE);
        // The failure is reported in a toast whose text starts with a fixed prefix.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载失败"));
    }

    @Test
    public void noDialogForAFailedNoticeOrNoNewerVersion() throws Exception {
        // A "fail" status shows no notice. versionCode 1 is not newer than the app's own, so no
        // update dialog appears either.
        serve("notice.json", "{\"status\":\"fail\",\"title\":\"公告\",\"content\":\"x\",\"url\":\"\"}");
        serve("version.json", "{\"status\":\"success\",\"url\":\"\",\"versionCode\":\"1\",\"content\":\"x\"}");
        VpnUpdateVersion.show(activity, "alice", "pw");
        // Both requests are logged; the sleep then gives any late answer time to post a dialog
        // before idle() runs it.
        await(() -> count("act=load_gg") == 1 && count("act=app_check") == 1);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void timerCountsUpAndReloadsFiveSecondsAfterConnecting() throws Exception {
        VpnUpdateVersion.show(activity, "bob", "pw");
        TextView clock = new TextView(activity);
        Set<String> shown = new HashSet<>();
        // Marks the connection as up so the timer counts from zero.
        VpnUpdateVersion.setConnectTime(true);
        VpnUpdateVersion.startTimer(clock);
        // Every text the clock shows is recorded, since await polls about every 20 ms and the
        // clock changes about once per second.
        await(() -> {
            shown.add(clock.getText().toString());
            // Stops once a second request carrying this user name is logged. The clock texts seen
            // on the way must include both one and five seconds.
            return count("username=bob") == 2;
        });
        assertTrue(shown.toString(), shown.contains("00:00:01") && shown.contains("00:00:05"));

        // After the connection is marked down, the next tick, within about 1.1 s, resets the clock
        // to zeros.
        VpnUpdateVersion.setConnectTime(false);
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00:00", clock.getText().toString());
    }

    @Test
    public void beepsPlay() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each data source reports a 200 ms duration and no preparation delay, so the players can
        // prepare and start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        VpnUpdateVersion.beep(activity);
        VpnUpdateVersion.beep1(activity);
        VpnUpdateVersion.beep3(activity);
        shadowOf(Looper.getMainLooper()).idle();

        // Each of the three beep methods creates exactly one player, and each ends up started.
        assertEquals(3, players.size());
        for (ShadowMediaPlayer player : players)
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void installApkOpensTheFileProviderUri() throws Exception {
        File apk = new File(activity.getFilesDir(), "install.apk");
        // Returns false while the file does not exist, and true once it does.
        assertFalse(VpnUpdateVersion.installApk(activity, apk.getAbsolutePath()));
        assertTrue(apk.createNewFile());
        assertTrue(VpnUpdateVersion.installApk(activity, apk.getAbsolutePath()));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The file is offered through the app's FileProvider authority, with a read grant so the
        // package installer can open it.
        assertEquals("content://net.soldemex.openvpn.fileprovider/files/install.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void openUrlToastAndVersionCode() {
        // goUrl hands the address to an ACTION_VIEW intent unchanged.
        VpnUpdateVersion.goUrl(activity, "http://vpn.example/help");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://vpn.example/help", intent.getDataString());

        VpnUpdateVersion.showToast(activity, "已连接");
        assertEquals("已连接", ShadowToast.getTextOfLatestToast());
        // The app's version code in the test build is 1.
        assertEquals(1, VpnUpdateVersion.getAppVersionCode(activity));
    }
}
