/*
 * Calls helper classes the way their callers would and checks the effects: camera-info lists in
 * shared preferences, device covers saved and read back (also through a content Uri), recycling of
 * view backgrounds, unpacking a zip from assets, FTP login, a task queue, window styling, the
 * logout flag, and country lookup from a dialling code.
 */
package www.glinkwin.com.glink.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.zip.Unzip;
import www.vscomm.net.vlink.PhoneCountry;

/** The helper classes that the app has no caller for yet, each called as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Gives each test its own folder, which is deleted afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds one camera entry with the two keys the list stores.
     */
    private static Map<String, Object> cam(String strcid, String name) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("strcid", strcid);
        m.put("name", name);
        return m;
    }

    @Test
    public void camInfoListAddUpdateRemove() {
        // Clearing the "Cam_Info" preferences first means list indexes start at 0 in every run.
        app.getSharedPreferences("Cam_Info", Context.MODE_PRIVATE).edit().clear().commit();
        // Removing from a list that does not exist must not throw.
        DataUtils.remove_CamInfo(app, "cams", 0); // nothing stored yet: nothing to remove
        DataUtils.add_CamInfo(app, "cams", null, cam("VSTC000000000001", "door"), false);
        DataUtils.add_CamInfo(app, "cams", null, cam("VSTC000000000002", "yard"), false);
        // Index 1 is the second camera added, so "yard" becomes "garden".
        DataUtils.update_CamInfo(app, "cams", 1, cam("VSTC000000000002", "garden"));
        assertEquals("garden", DataUtils.get_CamInfo(app, "cams", 1).get("name"));

        // Removing index 0 shifts the second camera down to index 0, which the strcid check
        // confirms.
        DataUtils.remove_CamInfo(app, "cams", 0);
        List<Map<String, Object>> all = DataUtils.getAll_CamInfo(app, "cams");
        assertEquals(1, all.size());
        assertEquals("VSTC000000000002", all.get(0).get("strcid"));
    }

    /** Plays the phone's picture gallery: a content Uri for each inserted file path. */
    public static class Gallery extends ContentProvider {
        /**
         * The list position of each path is its id in the Uri.
         */
        private final List<String> paths = new ArrayList<String>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            paths.add(v.getAsString(MediaStore.Images.ImageColumns.DATA));
            return ContentUris.withAppendedId(uri, paths.size() - 1);
        }
        /**
         * Selection and order are ignored; the one row holds the path for the Uri's id, under
         * whatever columns the caller asked for.
         */
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(cols);
            c.addRow(new Object[] {paths.get((int) ContentUris.parseId(uri))});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void deviceCoverSavedAndReadBackThroughContentUri() {
        // The 4×3 bitmap is written to the app's picture folder under the given name.
        BitmapUtils.saveDeviceCover("cam1.png", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        String path = FileController.getInstance().filePath + "cam1.png";
        assertEquals(4, BitmapUtils.getDeviceCover(path).getWidth());

        Robolectric.setupContentProvider(Gallery.class, "gallery");
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.ImageColumns.DATA, path);
        Uri uri = app.getContentResolver().insert(Uri.parse("content://gallery/images"), v);
        // getRealFilePath must turn the content Uri back into the file path through the DATA
        // column.
        assertEquals(path, BitmapUtils.getRealFilePath(app, uri));
        // Loading through the Uri gives the saved 3-pixel height.
        assertEquals(3, BitmapUtils.getBitmap(app, uri).getHeight());
    }

    @Test
    public void backgroundsRecycledAndUnopenableCoverSkipped() {
        Bitmap[] bg = new Bitmap[3];
        for (int i = 0; i < 3; i++)
            bg[i] = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        LinearLayout l = new LinearLayout(app);
        FrameLayout f = new FrameLayout(app);
        RelativeLayout r = new RelativeLayout(app);
        l.setBackground(new BitmapDrawable(app.getResources(), bg[0]));
        f.setBackground(new BitmapDrawable(app.getResources(), bg[1]));
        r.setBackground(new BitmapDrawable(app.getResources(), bg[2]));
        // Each of the three layout kinds must have its background bitmap recycled.
        BitmapUtils.ReleaseImgResource(l);
        BitmapUtils.ReleaseImgResource(f);
        BitmapUtils.ReleaseImgResource(r);
        assertTrue(bg[0].isRecycled() && bg[1].isRecycled() && bg[2].isRecycled());

        // no such folder: the stream cannot be opened, and nothing is written
        BitmapUtils.saveDeviceCover("no/such/cover.png", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        // The nested folder is not created.
        assertFalse(new File(FileController.getInstance().filePath, "no").exists());
    }

    @Test
    public void assetZipUnpackedReplacingOnlyWhenAsked() throws Exception {
        // The inner zip is built in memory and later stored as an asset.
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(inner)) {
            z.putNextEntry(new ZipEntry("www/"));
            z.putNextEntry(new ZipEntry("www/a.txt"));
            z.write("new".getBytes());
            // With no folder entry for img/, unZip has to create the parent folders itself.
            z.putNextEntry(new ZipEntry("img/b.txt"));   // no entry of its own for img/
            z.write("b".getBytes());
        }
        // an asset package whose assets/web.zip is that zip
        File apk = tmp.newFile("assets.apk");
        // An asset path must be a package, so the inner zip is wrapped as assets/web.zip in this
        // file.
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(apk.toPath()))) {
            z.putNextEntry(new ZipEntry("assets/web.zip"));
            z.write(inner.toByteArray());
        }
        // The AssetManager reads the wrapped file, and the ContextWrapper below hands it to Unzip
        // in place of the app's own assets.
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        Context ctx = new ContextWrapper(app) {
            @Override public AssetManager getAssets() { return assets; }
        };
        File out = new File(tmp.getRoot(), "web");
        File a = new File(out, "www/a.txt");

        // The first unpack writes both files.
        Unzip.unZip(ctx, "web.zip", out.getPath(), false);
        assertEquals("new", new String(Files.readAllBytes(a.toPath())));
        assertEquals("b", new String(Files.readAllBytes(new File(out, "img/b.txt").toPath())));
        // The file is changed so the next calls show whether it gets overwritten.
        Files.write(a.toPath(), "old".getBytes());
        // With replace set to false, the existing file keeps "old".
        Unzip.unZip(ctx, "web.zip", out.getPath(), false);
        assertEquals("old", new String(Files.readAllBytes(a.toPath())));
        // With replace set to true, the file is written again and reads "new".
        Unzip.unZip(ctx, "web.zip", out.getPath(), true);
        assertEquals("new", new String(Files.readAllBytes(a.toPath())));
    }

    @Test
    public void ftpLogsInToTheCameraAddressSetting() throws Exception {
        // The fake FTP server listens on loopback only.
        FakeFtpServer server = new FakeFtpServer() {{
            serverSocketFactory = port -> new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        }};
        // Port 0 lets the system pick a free port, which is read back after start.
        server.setServerControlPort(0);
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        fs.add(new DirectoryEntry("/sd"));
        fs.add(new FileEntry("/sd/rec1.avi", "frames"));
        server.setFileSystem(fs);
        server.start();
        try {
            // Start runs on a background thread, so this waits up to 5 s for it.
            for (int i = 0; i < 500 && !server.isStarted(); i++)
                Thread.sleep(10);
            // The static host and port are set before getInstance, which connects using them.
            FTPUtils.HOST_NAME = "127.0.0.1";
            FTPUtils.HOST_PORT = server.getServerControlPort();
            FTPUtils ftp = FTPUtils.getInstance();
            // With no account yet, login fails and connectServer returns false.
            assertFalse(ftp.connectServer()); // no such account yet: login refused
            // This is the account the helper logs in with; its home is /sd.
            server.addUserAccount(new UserAccount("username", "password", "/sd"));
            assertTrue(ftp.connectServer());
            // After login the working folder is /sd, so its one file is listed.
            assertEquals("rec1.avi", ftp.getftp().listNames()[0]);
            ftp.getftp().disconnect();
        } finally {
            server.stop();
        }
    }

    @Test
    public void threadQueueRunsTasksInOrderUntilFreed() throws Exception {
        ThreadQueue q = new ThreadQueue();
        // The manager must take the queue before tasks are added, or nothing runs them.
        ThreadQueueMgr.getInstance().newQueue(q);
        List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch done = new CountDownLatch(1);
        q.addTask(() -> ran.add("a"), "pa");
        // A task that throws must not stop the ones after it.
        q.addTask(() -> { throw new IllegalStateException("bad task"); }, "px");   // the later tasks still run
        q.addTask(() -> { ran.add("b"); done.countDown(); }, "pb");
        // Tasks run on another thread, so the test waits up to 5 s for the last one.
        assertTrue(done.await(5, TimeUnit.SECONDS));

        // Once the queue is freed, a task added later is taken out of param but not run.
        ThreadQueueMgr.getInstance().freeQueue(q);
        q.addTask(() -> ran.add("c"), "pc");
        // Polls up to 5 s for param to empty.
        for (int i = 0; i < 500 && !q.param.isEmpty(); i++)
            Thread.sleep(10);
        assertTrue(q.param.isEmpty());
        // Only a and b ran; c never did.
        assertEquals(List.of("a", "b"), ran);
    }

    @Test
    public void windowStyleFadesAndTintsTheStatusBar() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The translucent flag is set first so the call has to work on top of it.
        a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // true asks for the fade-in transition; the string is the ARGB tint for the status bar.
        WindowStyleUtils.setWindowStyle(a, true, "#FF112233");
        assertEquals(android.R.anim.fade_in, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        // The tint is a view added as the decor's last child, with a plain colour background.
        ColorDrawable tint = (ColorDrawable) decor.getChildAt(decor.getChildCount() - 1).getBackground();
        assertEquals(0xFF112233, tint.getColor());
    }

    @Test
    public void logoutFinishesTheActivityOnlyOnceSet() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // A logout value of 0 leaves the activity running.
        ActivityResultCode.setLogout(0);
        ActivityResultCode.isLogout(a);
        assertFalse(a.isFinishing());
        ActivityResultCode.setLogout(ActivityResultCode.LOGOUT_RESET_PWD);
        ActivityResultCode.isLogout(a);
        // The value is static, so it is reset to 0 to keep it from reaching other tests.
        ActivityResultCode.setLogout(0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void accountDiallingCodeSelectsItsCountry() throws Exception {
        // The SIM's country sets the picker's default row.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("cn");
        int cn = PhoneCountry.getDefaultSelect(app);
        // The cn row is not index 0.
        assertNotEquals(0, cn);
        // An account that starts with the dialling prefix selects the same row as the SIM country.
        assertEquals(cn, PhoneCountry.accountTOSelect("+008613800000000"));

        // the picker's list shows each row's own country: Chad for a Chadian SIM
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("td");
        ArrayList<String> list = new ArrayList<>();
        // countryZipCodeCopy is private, so it is called through reflection to fill the list the
        // picker shows.
        Method copy = PhoneCountry.class.getDeclaredMethod("countryZipCodeCopy", ArrayList.class);
        copy.setAccessible(true);
        copy.invoke(null, list);
        // The row at the default index for "td" shows that country's code, +235, and its name.
        assertEquals("(+235) 乍得", list.get(PhoneCountry.getDefaultSelect(app)));
    }
}
