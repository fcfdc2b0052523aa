/*
 * Runs the page's storage and file calls through AppRun.call, each a Func name plus a JSON
 * parameter string, and checks both the JSON each call returns and what it leaves behind. That
 * covers values persisted through GlobalValue, values held only in memory, and directories and
 * files on the Robolectric file system. It also covers the insert statements recorded by the
 * shadow content resolver. Each test calls AppRun.start before any bridge call.
 */
package www.vscomm.net.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import www.glinkwin.com.glink.usrmgr.GlobalValue;

/** The page's storage and file jobs. */
@RunWith(RobolectricTestRunner.class)
public class StorageFilesTest {
	/**
	 * Parses the bridge's string answer into a JSONObject, so an answer that is not JSON fails the
	 * test with a JSONException rather than with a value mismatch.
	 */
	static JSONObject call(String func, String param) throws Exception {
		return new JSONObject(AppRun.call(func, param));
	}

	@Test
	public void sandboxAndValuesAreKeptInGlobalValue() throws Exception {
		Activity app = AppRun.start().get();
		AppRun.call("Sandbox.Write", "{\"Key\":\"Lang\",\"Value\":\"de\"}");
		AppRun.call("Local.ValueWrite", "{\"Key\":\"UserLoginStatus\",\"Value\":\"Success\"}");
		// Written straight into GlobalValue and then read through the page call, while the page's
		// own write is read through GlobalValue, so the store is checked from both sides.
		GlobalValue.Write(app, "UsrPwd", "secret");
		assertEquals("de", call("Sandbox.Read", "{\"Key\":\"Lang\"}").getString("Value"));
		assertEquals("Success", GlobalValue.Read(app, "UserLoginStatus"));
		assertEquals("secret", call("Local.ValueRead", "{\"Key\":\"UsrPwd\"}").getString("Value"));
		// A key that was never written reads as an empty Value string, not as a missing field or
		// an error.
		assertEquals("", call("Local.ValueRead", "{\"Key\":\"Never\"}").getString("Value"));
	}

	@Test
	public void globalValuesAreKeptInMemoryOnly() throws Exception {
		Activity app = AppRun.start().get();
		// The Value is a JSON object sent as text, escaped once for Java and once inside the outer
		// JSON, so the page hands over the string {"CID":"VSTC1"}.
		AppRun.call("Local.GlobalValueWrite", "{\"Key\":\"Dev\",\"Value\":\"{\\\"CID\\\":\\\"VSTC1\\\"}\"}");
		AppRun.call("Local.GlobalValueWrite", "{\"Key\":\"Room\",\"Value\":\"{\\\"Name\\\":\\\"Hall\\\"}\"}");
		// getJSONObject throws unless Value is an object, so the read hands back the stored text
		// parsed into an object, not the string that was written.
		assertEquals("VSTC1", call("Local.GlobalValueRead", "{\"Key\":\"Dev\"}").getJSONObject("Value").getString("CID"));
		assertEquals("Hall", call("Local.GlobalValueRead", "{\"Key\":\"Room\"}").getJSONObject("Value").getString("Name"));
		// The same key is empty in GlobalValue, so the global values never reach the persisted
		// store.
		assertEquals("", GlobalValue.Read(app, "Dev"));
	}

	@Test
	public void setPushEnableUpdatesWhatIsStoredForTheCid() throws Exception {
		AppRun.start();
		// Stores under key VSTC5 a JSON text whose single member is again named VSTC5;
		// SetPushEnable changes PushEnable inside that nested object.
		AppRun.call("Local.ValueWrite", "{\"Key\":\"VSTC5\",\"Value\":\"{\\\"VSTC5\\\":{\\\"PushEnable\\\":1,\\\"Name\\\":\\\"Door\\\"}}\"}");
		assertEquals(0, call("Local.SetPushEnable", "{\"CID\":\"VSTC5\",\"PushEnable\":0}").getInt("Errno"));
		// VSTC6 has nothing stored, and the reads below show this call still leaves
		// {"VSTC6":{"PushEnable":1}} under that key.
		AppRun.call("Local.SetPushEnable", "{\"CID\":\"VSTC6\",\"PushEnable\":1}");
		JSONObject five = new JSONObject(call("Local.ValueRead", "{\"Key\":\"VSTC5\"}").getString("Value")).getJSONObject("VSTC5");
		assertEquals(0, five.getInt("PushEnable"));
		// Members other than PushEnable survive the update.
		assertEquals("Door", five.getString("Name"));
		JSONObject six = new JSONObject(call("Local.ValueRead", "{\"Key\":\"VSTC6\"}").getString("Value"));
		assertEquals(1, six.getJSONObject("VSTC6").getInt("PushEnable"));
	}

	@Test
	public void pathsAreMadeAndFilesLoaded() throws Exception {
		Activity app = AppRun.start().get();
		JSONObject paths = call("Local.GetPath", "{}");
		// ExternPath is the external storage root and AppPath is the app's internal files
		// directory.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), paths.getString("ExternPath"));
		assertEquals(app.getFilesDir().getPath(), paths.getString("AppPath"));

		String dir = paths.getString("AppPath") + "/photo/2026/";
		// MkPath makes both missing levels, photo and 2026, in one call; the trailing slash lets
		// file names be appended directly.
		assertEquals(0, call("Local.MkPath", "{\"Path\":\"" + dir + "\"}").getInt("Errno"));
		assertTrue(new File(dir).isDirectory());

		// Bytes vary as i*7 cut to a byte (index 40 gives 280, stored as 24), so the Base64 check
		// compares real content rather than zeros.
		byte[] bytes = new byte[3000];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i * 7);
		Files.write(new File(dir, "a.jpg").toPath(), bytes);
		assertEquals(0, call("Local.CheckFile", "{\"PathName\":\"" + dir + "a.jpg\"}").getInt("Errno"));
		JSONObject loaded = call("Local.LoadFileBase64", "{\"PathName\":\"" + dir + "a.jpg\"}");
		// Data is the whole file Base64-encoded with no line breaks; 3000 bytes give 4000
		// characters.
		assertEquals(Base64.encodeToString(bytes, Base64.NO_WRAP), loaded.getString("Data"));
	}

	@Test
	public void aMissingFileIsNoFile() throws Exception {
		AppRun.start();
		String missing = RuntimeEnvironment.getApplication().getFilesDir() + "/none.jpg";
		// Both calls answer a missing path with the same AAPI_ERRNO_NO_FILE Errno rather than
		// throwing or returning empty Data.
		assertEquals(JavaScriptMethod.AAPI_ERRNO_NO_FILE, call("Local.CheckFile", "{\"PathName\":\"" + missing + "\"}").getInt("Errno"));
		assertEquals(JavaScriptMethod.AAPI_ERRNO_NO_FILE, call("Local.LoadFileBase64", "{\"PathName\":\"" + missing + "\"}").getInt("Errno"));
	}

	@Test
	public void saveToAlbumInsertsAnImageOrAVideo() throws Exception {
		Activity app = AppRun.start().get();
		File jpg = new File(app.getFilesDir(), "snap.jpg");
		File mp4 = new File(app.getFilesDir(), "clip.mp4");
		Files.write(jpg.toPath(), new byte[10]);
		Files.write(mp4.toPath(), new byte[20]);
		assertEquals(0, call("FileMgr.SaveToAlbum", "{\"Path\":\"" + jpg + "\"}").getInt("Errno"));
		AppRun.call("FileMgr.SaveToAlbum", "{\"Path\":\"" + mp4 + "\"}");
		// Waits on a script prefix that is never sent, serving as a 100 ms pause before the
		// inserts are read.
		AppRun.waitFor("never", 100);

		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		assertEquals(2, inserts.size());
		// The extension picks the table: the .jpg goes to the images table with type image/jpeg
		// and its absolute path as DATA, and the .mp4 goes to the video table with its 20-byte
		// size, in call order.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
		assertEquals("image/jpeg", inserts.get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
		assertEquals(jpg.getAbsolutePath(), inserts.get(0).getContentValues().getAsString(MediaStore.Images.Media.DATA));
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts.get(1).getUri());
		assertEquals(20L, (long) inserts.get(1).getContentValues().getAsLong(MediaStore.Video.Media.SIZE));
	}
}
