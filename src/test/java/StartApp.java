/*
 * Boots the app under Robolectric and follows its start: it prints the Application class taken
 * from the manifest, starts the launcher activity from the launch intent, then builds the activity
 * that the launcher asked for. It asserts nothing; its output shows the URL the web view loaded
 * and the object bound as "jscall".
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import www.glinkwin.com.glink.ui.Load;
import www.vscomm.net.webview.H5WebView;

/**
 * The app's start, with Robolectric as its host: AppRoot comes from the manifest, the launcher
 * (Load) starts, and its intent is followed into H5WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs the whole create-start-resume sequence, so the launcher's onCreate has
        // already asked for its next activity.
        Load load = Robolectric.buildActivity(Load.class, launch).setup().get();
        // Robolectric records the started intent rather than running it, so it is taken here and
        // built by hand.
        Intent next = shadowOf(load).getNextStartedActivity();
        H5WebView h5 = Robolectric.buildActivity(H5WebView.class, next).setup().get();
        WebView webView = h5.findViewById(www.vscomm.net.AudioCam.R.id.h5webview);
        // This is the last URL given to the WebView, which may be null if none was loaded.
        System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("jscall: " + shadowOf(webView).getJavascriptInterface("jscall"));
    }
}
