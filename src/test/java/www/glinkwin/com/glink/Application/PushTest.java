/*
 * Drives push handling from end to end through the page's calls (AppRun). startWithPush writes
 * PushEnable and UsrPwd as the page would, then runs the Application's onCreate again, because
 * these settings are read only at start. push hands a message to the app's own receiver. read and
 * cid query what was stored for one camera or for all. The tests cover registration, storing and
 * showing a push, marking as read and deleting, the 200-message cap, and what happens without a
 * password.
 */
package www.glinkwin.com.glink.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.mob.pushsdk.MobPush;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.mob.pushsdk.MobPushReceiver;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import CDefine.CDefine;
import www.glinkwin.com.glink.ui.Load;
import www.glinkwin.com.glink.usrmgr.GlobalValue;
import www.vscomm.net.webview.AppRun;
import www.vscomm.net.webview.SQLFunction;

/** Push messages: switched on from the page, handed in as the push server would, stored, shown and read. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/** The page sets PushEnable and UsrPwd; the app starts again and registers its receiver. */
	static AppRoot startWithPush(String enable, String usrPwd) throws Exception {
		AppRun.start();
		AppRun.call("Local.PushEnable", "{\"PushEnable\":\"" + enable + "\"}");
		AppRun.call("Local.ValueWrite", "{\"Key\":\"UsrPwd\",\"Value\":\"" + usrPwd + "\"}");
		AppRoot app = (AppRoot) RuntimeEnvironment.getApplication();
		// The settings written above take effect only here.
		app.onCreate();
		// Registration finishes off the calling thread, so this polls for up to 5 s (500 × 10 ms),
		// and only when push is switched on.
		for (int i = 0; i < 500 && enable.equals("On") && !MobPush.receivers().contains(app.mobPushReceiver); i++)
			Thread.sleep(10);
		return app;
	}

	/** The push server hands a notification to the app's receiver. */
	static void push(AppRoot app, int ncid, long date, String title) {
		// The camera is identified by the NCID extra, carried as text.
		HashMap<String, String> extras = new HashMap<String, String>();
		extras.put("NCID", String.valueOf(ncid));
		// Only this app's receiver gets the message, even if other receivers are registered.
		for (MobPushReceiver r : MobPush.receivers())
			if (r == app.mobPushReceiver)
				r.onNotifyMessageReceive(app, new MobPushNotifyMessage(title, "motion at " + date, date, extras, false, true, false));
		// Work the receiver posts to the main thread (storing, notifying) runs only when the
		// looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static JSONArray read(String cid) throws Exception {
		return new JSONObject(AppRun.call("Local.ReadPushMsg", "{\"CID\":\"" + cid + "\"}")).getJSONArray("PushMsg");
	}

	static String cid(int ncid) {
		// The number is written in base 36, e.g. ncid 1000 becomes "rs" (27×36+28), giving
		// "VSTCABCDEFrs".
		return "VSTCABCDEF" + Integer.toString(ncid, 36);
	}

	@Test
	public void pushEnableIsReadAtTheNextStart() throws Exception {
		startWithPush("Off", "pw");
		assertFalse(CDefine.mobPushEnable);
		assertTrue(MobPush.isPushStopped());
		// The 8-character id set here should be replaced once push registers.
		GlobalValue.Write(RuntimeEnvironment.getApplication(), "pushuuid", "U1234567");
		AppRoot app = startWithPush("On", "pw");
		assertTrue(CDefine.mobPushEnable);
		assertFalse(MobPush.isPushStopped());
		// Its receiver is registered and its registration id replaces the push id.
		assertTrue(MobPush.receivers().contains(app.mobPushReceiver));
		// A 32-character value shows that the registration id has taken the place of U1234567.
		assertEquals(32, GlobalValue.Read(app, "pushuuid").length());
	}

	@Test
	public void aPushIsStoredShownAndRead() throws Exception {
		AppRoot app = startWithPush("On", "pw");
		long date = System.currentTimeMillis();
		// Ids are drawn from 1000–50999 using the clock, with b next to a, so the two cameras
		// differ.
		int a = 1000 + (int) (date % 50000), b = a + 1;
		push(app, a, date + 1, "Door");
		push(app, b, date + 2, "Hall");
		push(app, a, date + 3, "Door again");

		// All pushes share notification id 1, so only the newest, "Door again", is shown.
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Door again", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(Load.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		// The "*" query returns every camera, newest first, so index 0 is date+3.
		JSONArray all = read("*");
		assertEquals(date + 3, all.getJSONObject(0).getLong("Date"));
		assertEquals(date + 2, all.getJSONObject(1).getLong("Date"));
		assertEquals("Hall", all.getJSONObject(1).getString("Title"));
		// The raw table query sorts by date the same way, so row 1 is "Hall" here too.
		assertEquals("Hall", SQLFunction.querySQLite("select Data from pushmsg order by Date desc").getJSONObject(1).getString("Title"));
		assertEquals(date + 1, all.getJSONObject(2).getLong("Date"));

		// Marking date+1 as read and deleting date+3 leaves camera a with one message, its oldest,
		// now read; camera b's message stays unread.
		AppRun.call("Local.UpdatePushMsg", "{\"Date\":" + (date + 1) + "}");
		AppRun.call("Local.DeletePushMsg", "{\"Date\":" + (date + 3) + "}");
		JSONArray ofA = read(cid(a));
		assertEquals(1, ofA.length());
		assertEquals(a, ofA.getJSONObject(0).getInt("NCID"));
		assertEquals(1, ofA.getJSONObject(0).getInt("Read"));
		assertEquals(0, read(cid(b)).getJSONObject(0).getInt("Read"));
	}

	@Test
	public void onlyTheNewest200AreKept() throws Exception {
		AppRoot app = startWithPush("On", "pw");
		// These dates start 10 s ahead of the clock.
		long date = System.currentTimeMillis() + 10000;
		// i runs from 0 to 200 inclusive, 201 pushes, one more than the cap.
		for (int i = 0; i <= 200; i++)
			push(app, 77, date + i, "n" + i);
		JSONArray all = read("*");
		assertEquals(200, all.length());
		// The oldest (date+0) is dropped, so the last of the 200 kept is date+1.
		assertEquals(date + 1, all.getJSONObject(199).getLong("Date"));
	}

	@Test
	public void withoutUsrPwdNothingIsStoredAndPushStops() throws Exception {
		// An empty UsrPwd means nothing is stored, nothing is shown, and push is stopped.
		AppRoot app = startWithPush("On", "");
		int c = 60000 + (int) (System.currentTimeMillis() % 1000);
		push(app, c, System.currentTimeMillis(), "Door");
		assertEquals(0, read(cid(c)).length());
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertTrue(MobPush.isPushStopped());
	}
}
