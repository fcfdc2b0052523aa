/*
 * Checks the app's start-up and activity life cycle under Robolectric. AppRoot.onCreate plus
 * AppRun.start must leave in place the database table, push id, first page, web view settings and
 * JavaScript bridge. The H5WebView activity must turn the back key, pause, resume and orientation
 * changes into the page scripts asserted here. Scripts are read from PageShadow.calls or through
 * AppRun.waitFor. Main-looper time is advanced with idleFor, so delayed posts run at exact points.
 */
package www.vscomm.net.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import com.mob.pushsdk.MobPush;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import CDefine.CDefine;
import www.glinkwin.com.glink.Application.AppRoot;
import www.glinkwin.com.glink.usrmgr.GlobalValue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The Robolectric application of the current test; the first test casts it to AppRoot to run
     * its onCreate.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void startMakesTablePushIdPageAndBridge() {
        // The table is made once a process; each test has an app (and data folder) of its own.
        SQLFunction.sqlManager = null;
        ((AppRoot) app).onCreate();
        AppRun.start();

        // Flags 0 is SQLiteDatabase.OPEN_READWRITE, opening the file the app created under its
        // data folder.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("netcamera.db").getPath(), null, 0);
        // sqlite_master lists the database's tables; the name is bound as a parameter.
        Cursor c = db.rawQuery("select name from sqlite_master where name=?", new String[] {"pushmsg"});
        assertTrue(c.moveToFirst());
        c.close();
        db.close();
        // The stored push id is 8 characters long and is also copied into CDefine.push_uuid.
        assertEquals(8, GlobalValue.Read(app, "pushuuid").length());
        assertEquals(GlobalValue.Read(app, "pushuuid"), CDefine.push_uuid);

        assertEquals("file:///android_asset/wbipc/login.html?Login=1", shadowOf(H5WebView.webView).getLastLoadedUrl());
        // A link or redirect to an outside page does not load in the bridged web view; the app's own pages do.
        WebViewClient client = shadowOf(H5WebView.webView).getWebViewClient();
        // Returning true means the app handled the URL itself, so the outside page is not loaded
        // and the last URL stays as it was.
        assertTrue(client.shouldOverrideUrlLoading(H5WebView.webView, "https://www.example.com/"));
        assertEquals("file:///android_asset/wbipc/login.html?Login=1", shadowOf(H5WebView.webView).getLastLoadedUrl());
        // An asset page of the app is loaded, replacing the last URL without its query.
        client.shouldOverrideUrlLoading(H5WebView.webView, "file:///android_asset/wbipc/login.html");
        assertEquals("file:///android_asset/wbipc/login.html", shadowOf(H5WebView.webView).getLastLoadedUrl());
        assertFalse(H5WebView.webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(H5WebView.webView.getSettings().getAllowFileAccessFromFileURLs());
        // A non-null jscall means the JavaScript bridge object exists.
        assertNotNull(AppRun.jscall());
        assertTrue(AppRun.call("Local.GetLocalLanguage", "{}").contains("\"Errno\":0"));
        assertFalse(CDefine.mobPushEnable);
        // Push stays off both in CDefine and in MobPush.
        assertTrue(MobPush.isPushStopped());
    }

    @Test
    public void backKeyTellsPageThenSecondPressWithinASecondMovesTaskBack() {
        H5WebView h5 = AppRun.start().get();
        // The same key-down event is reused for every press.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        h5.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // With a wait of 0 ms, the script must already have been sent.
        assertNotNull(AppRun.waitFor("javaScript:onKeyDown('KEYCODE_BACK')", 0));
        assertFalse(shadowOf(h5).isTaskMovedToBack());

        // 1100 ms is over a second, so the next press counts as a first press again.
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
        h5.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(shadowOf(h5).isTaskMovedToBack());

        // This press comes within a second of the previous one, so the task moves to the back.
        h5.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(shadowOf(h5).isTaskMovedToBack());
    }

    @Test
    public void pauseStopsPageAfterFiveSecondsAndResumeWakesIt() {
        ActivityController<H5WebView> controller = AppRun.start();
        // The start's own resume wakes the page 300 ms later, which would cancel a stop before it.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        // Cleared so that only scripts sent from the pause onward are seen.
        PageShadow.calls.clear();

        controller.pause();
        // 4900 ms is just short of five seconds, so no stop script has been sent yet.
        shadowOf(Looper.getMainLooper()).idleFor(4900, TimeUnit.MILLISECONDS);
        assertFalse(PageShadow.calls.contains("javaScript:jscallback_onStop('EXIT')"));
        // 5100 ms in total passes the five seconds, so the stop script has now been sent.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertTrue(PageShadow.calls.contains("javaScript:jscallback_onStop('EXIT')"));

        controller.resume();
        // The resume script follows 300 ms after resume.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        assertTrue(PageShadow.calls.contains("javaScript:jscallback_onResume('param')"));
    }

    @Test
    public void turningThePhoneTellsThePage() {
        ActivityController<H5WebView> controller = AppRun.start();
        // A copy of the current configuration with only the orientation changed.
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertTrue(PageShadow.calls.contains("javaScript:onConfigurationChanged('ORIENTATION_LANDSCAPE')"));

        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        // Turning back to portrait sends the matching script.
        controller.configurationChange(portrait);
        assertTrue(PageShadow.calls.contains("javaScript:onConfigurationChanged('ORIENTATION_PORTRAIT')"));
    }
}
