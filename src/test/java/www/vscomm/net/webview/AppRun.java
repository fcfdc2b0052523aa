package www.vscomm.net.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import www.glinkwin.com.glink.ui.Load;
import www.vscomm.net.vlink.VSMessage;

/** Starts the app as Android does and plays its page: calls into jscall, reads what comes back. */
public final class AppRun {
    /** The launcher (Load) starts and its intent is followed into H5WebView. */
    public static ActivityController<H5WebView> start() {
        try {
            // One app per test: the bridge is a process-wide singleton, made anew for each start...
            Field singleton = JavaScriptMethod.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            // ...and so is its message queue: the message threads of earlier apps stay waiting on
            // the old one, so the page's messages have one reader and keep their order.
            JavaScriptMethod.vsMessage = new VSMessage(512);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        PageShadow.calls.clear();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Load load = Robolectric.buildActivity(Load.class, launch).setup().get();
        Intent next = shadowOf(load).getNextStartedActivity();
        return Robolectric.buildActivity(H5WebView.class, next).setup();
    }

    public static JavaScriptMethod jscall() {
        return (JavaScriptMethod) shadowOf(H5WebView.webView).getJavascriptInterface("jscall");
    }

    /** The page's jscall.jsonLocalCall({"Func":func,"Param":param}). */
    public static String call(String func, String param) {
        return jscall().jsonLocalCall("{\"Func\":\"" + func + "\",\"Param\":" + param + "}");
    }

    /** Runs the main looper until the page gets a script that starts with prefix; null if none comes. */
    public static String waitFor(String prefix, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (String s : PageShadow.calls) {
                if (s.startsWith(prefix)) {
                    PageShadow.calls.remove(s);
                    return s;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return null;
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
