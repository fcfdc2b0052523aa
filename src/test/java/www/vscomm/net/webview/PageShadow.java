package www.vscomm.net.webview;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every script the app hands the page, in order, where Robolectric keeps only the last. As
 * in a real WebView, a javascript: URL runs in the page and does not replace the page's URL.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    @Implementation
    protected void loadUrl(String url) {
        calls.add(url);
        if (!url.startsWith("javascript:"))
            super.loadUrl(url);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        calls.add(script);
        super.evaluateJavascript(script, callback);
    }
}
