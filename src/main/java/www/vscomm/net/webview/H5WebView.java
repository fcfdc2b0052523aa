/*
 * Hosts a WebView that loads the bundled login page and bridges it to native camera, audio, Wi-Fi
 * setup, BLE and permission features. Request methods such as realVideoView, setFrame or
 * wifiConfig wrap their JSON in a Message for mHandler, so messageProcess does the work later on
 * the main thread. Video overlays live in vlinkVideoDraw keyed by the page's ObjSelf string, while
 * vLinkVoip, wifiConfig and bleConfig are single shared instances created and released by
 * messages. Results go back to the page through JavaScriptMethod.onNotify or evaluateJavascript.
 * Lifecycle and back-key hooks tell the page about pause, resume, rotation and exit, and keep the
 * push service in step with the stored login status.
 */
package www.vscomm.net.webview;

import CDefine.CDefine;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.mob.pushsdk.MobPush;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import www.VlinkApp.VLinkVideoDraw;
import www.glinkwin.com.glink.usrmgr.GlobalValue;
import www.vscomm.net.AudioCam.R;
import www.vscomm.net.audio.VLinkAudioPlay;
import www.vscomm.net.ble.BLECFG;
import www.vscomm.net.common.StatusBarUtil;
import www.vscomm.net.vlink.PPEXClient;
import www.vscomm.net.vlink.VLinkClient;
import www.vscomm.net.vlink.VLinkClientGroup;
import www.vscomm.net.vlink.VLinkVoip;
import www.vscomm.net.vlink.VLinkWifiConfig;

public class H5WebView extends Activity {
    /**
     * Static, so other classes can reach the page; each onCreate overwrites it with the view from
     * the newly inflated layout.
     */
    public static WebView webView;
    private RelativeLayout layoutVideoView;

    public JavaScriptMethod jsm;
    private Context mCtx;
    /**
     * Created in onCreate with the no-argument constructor, so it is bound to the main looper and
     * every posted request runs on the UI thread. It is null until onCreate runs, which is why
     * delaySleep checks it.
     */
    private Handler mHandler;
    private int stsUiFlags;

    private PPEXClient ppclient = null;
    private VLinkClient vclient = null;

    /**
     * Message codes carried in Message.what. The request methods below post them and
     * messageProcess switches on them, so each value must stay distinct. The BLE codes are public
     * so callers can pass them to bleSendMessage.
     */
    private final int MSG_REALVIDEO_CREATE = 1;
    private final int MSG_REALVIDEO_SHOW = 2;
    private final int MSG_REALVIDEO_SNAPSHOT = 3;
    private final int MSG_REALVIDEO_AUDIOENABLE = 4;
    private final int MSG_REALVIDEO_MICENABLE = 5;
    private final int MSG_REALVIDEO_MEDIAENABLE = 6;
    private final int MSG_REALVIDEO_MOTORENABLE = 7;
    private final int MSG_REALVIDEO_SETFRAME = 8;
    private final int MSG_REALVIDEO_SETFRAME1 = 9;
    private final int MSG_REALVIDEO_SETFRAME2 = 10;
    private final int MSG_WIFICONFIG = 11;
    public static final int MSG_WIFICONFIG_NOTIFY = 12;
    private final int MSG_REALVIDEO_SETSCALE = 14;
    private final int MSG_REALVIDEO_BIND = 13;
    private final int MSG_GET_NETINFO = 16;
    private final int MSG_SaveToAlbum = 17;
    private final int MSG_REALVIDEO_DESTROY = 21;
    private final int MSG_VOIP_CREATE = 22;
    public static final int MSG_BLE_CREATE = 30;
    public static final int MSG_BLE_DESTROY = 31;
    public static final int MSG_BLE_GET_BDNAME = 32;
    public static final int MSG_BLE_CONNECT = 33;
    public static final int MSG_BLE_SCANENABLE = 34;
    public static final int MSG_CHECK_Permission = 35;
    private final int MSG_VOIP_DESTROY = 23;
    private final int MSG_VOIP_MIC_ENABLE = 24;
    private final int MSG_REALVIDEO_UPDATE_SEC = 25;

    private static final int MSG_APP_PAUSE = 2018954448;
    private static final int MSG_APP_RUN = 2018954449;

    /**
     * Cached screen heights in pixels; 0 means not measured yet.
     */
    private int noHasVirtualKey = 0;
    private int hasVirtualKey = 0;

    /**
     * Reads the height the display reports to apps once and caches it. If the display reports 0,
     * the cache stays empty and the next call reads it again.
     */
    public int getNoHasVirtualKey() {
        if (noHasVirtualKey == 0) {
            noHasVirtualKey = getWindowManager().getDefaultDisplay().getHeight();
        }
        return noHasVirtualKey;
    }

    /**
     * Gets the full physical height through Display.getRealMetrics, looked up by reflection. If
     * the lookup or the invoke throws, the trace is printed, the method returns 0 and the next
     * call tries again. On a phone with on-screen keys the two getters can differ by the
     * navigation bar, for example 2160 here against 2040 from getNoHasVirtualKey.
     */
    public int getHasVirtualKey() {
        if (hasVirtualKey == 0) {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            try {
                Class c = Class.forName("android.view.Display");
                Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);

                method.invoke(display, dm);
                hasVirtualKey = dm.heightPixels;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return hasVirtualKey;
    }

    /**
     * Queues the delayed stop work and sends the task to the background, then System.exit ends the
     * whole process.
     */
    public void appExit() {
        delaySleep();
        moveTaskToBack(true);
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status bar styling is applied before setContentView, while the window is still being set
        // up.
        StatusBarUtil.transparencyBar(this);
        StatusBarUtil.StatusBarLightMode(this);

        setContentView(R.layout.h5webview);
        mCtx = H5WebView.this;

        webView = (WebView) findViewById(R.id.h5webview);
        // Any JSONException from a malformed request is caught and printed so the looper keeps
        // running. Other runtime exceptions, such as NumberFormatException from a bad "Obj", are
        // not caught here.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                try {
                    messageProcess(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // webViewInit later calls setWebViewClient again, and only the last client set stays
        // active.
        webView.setWebViewClient(webViewClient);

        // Made after webView is found because the bridge object keeps both the activity and the
        // view. funcInit runs before the object is exposed, and the page sees it as window.jscall.
        jsm = JavaScriptMethod.getInstance(this, webView,H5WebView.this);
        jsm.funcInit();
        webView.addJavascriptInterface(jsm, "jscall");

        // The stored push id is read first because vlinkGolbalInit on the next lines takes it as
        // an argument.
        CDefine.push_uuid =  GlobalValue.Read(this,"pushuuid");

        //初始化
        vclient = new VLinkClient();
        vclient.vlinkGolbalInit(this,CDefine.push_uuid, 86116808);
        if(ppclient==null) {
            ppclient = new PPEXClient();
        }

        // webViewInit starts loading the login page. The fully transparent background (alpha 00)
        // lets whatever the layout places behind the WebView show through.
        webViewInit();
        webView.setBackgroundColor(Color.parseColor("#00000000"));
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0,0);
    }

    /**
     * Switches system bars between hidden and shown according to the API level. From API 19, true
     * hides both the navigation and status bars in sticky immersive mode, and false keeps
     * fullscreen but brings the navigation bar back. Levels 11 and below do nothing, and any
     * exception is swallowed.
     */
    protected void hideBottomUIMenu(boolean flag) {
        try {
            if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
                View v = this.getWindow().getDecorView();
                if (flag) v.setSystemUiVisibility(View.GONE);
                else v.setSystemUiVisibility(View.VISIBLE);
            } else if (Build.VERSION.SDK_INT >= 19) {
                //for new api versions.
                View decorView = getWindow().getDecorView();
                int uiOption = 0;
                if (flag)
                    uiOption = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN;
                else
                    uiOption = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_FULLSCREEN;

                decorView.setSystemUiVisibility(uiOption);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the system navigation_bar_height dimension in pixels, or 0 when hasNavBar says there
     * is no bar or the platform has no such resource.
     */
    public static int getNavigationBarHeight(Context context) {
        if (hasNavBar(context)) {
            Resources res = context.getResources();
            int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return res.getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

    private void webViewInit() {
        WebSettings webSettings = webView.getSettings();

        // Setters added in Jelly Bean are guarded so older releases skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            Log.e("tag", "setAllowFileAccessFromFileURLs");
        }

        //支持js
        webSettings.setJavaScriptEnabled(true);

        //设置优先适应WideViewPort
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        //支持缩放
        webSettings.setSupportZoom(true);
        //开启内置缩放
        webSettings.setBuiltInZoomControls(true);
        //隐藏缩放控件
        webSettings.setDisplayZoomControls(false);

        //缓存
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        //支持文件访问
        webSettings.setAllowFileAccess(true);
        //设置是否允许js第三方扩展，即javaScript的window.open方法
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setDomStorageEnabled(true);//webview本地存储开启
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        //不允许本地页面的脚本读取其他文件和其他源
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);

        // Renders the WebView on a hardware layer.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Alerts and prompts get the default handling. Console output from the page is written to
        // logcat under "[HTML]" with its source and line, so page errors show up there.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg)
            {
                String msg = cmsg.message();
                int line = cmsg.lineNumber();
                String lineSrc = cmsg.sourceId();

                Log.i("[HTML]", "---------------------------------------------------------------");
                Log.i("[HTML] " + line, String.format(" %s", lineSrc));
                Log.i("[HTML] ", String.format(" %s", msg));

                return super.onConsoleMessage(cmsg);
            }
        });


        // This client replaces the one set in onCreate. It paints the view white while a page
        // loads and turns it transparent and visible again when loading ends.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //带桥接的WebView只打开App自带的页面，外部链接在浏览器中打开
                if (url.startsWith("file:///android_asset/"))
                    view.loadUrl(url);
                else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                }
                return true;
            }

            @Override
            public void onReceivedSslError(
                    final WebView view,
                    final SslErrorHandler handler,
                    SslError error) {
                // Leaves the choice to the user. OK calls proceed and the page load continues;
                // Cancel calls cancel and the load is aborted.
                final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                String message = "SSL认证失败，是否继续访问？";

                builder.setMessage(message);
                builder.setPositiveButton("OK",new DialogInterface.OnClickListener()

                    {
                        @Override
                        public void onClick(DialogInterface dialog,int
                        which){
                            handler.proceed();
                        }
                    }
                );
                builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener()

                    {
                        @Override
                        public void onClick(DialogInterface dialog,int
                        which){
                            handler.cancel();
                        }
                    }
                );
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                webView.setBackgroundColor(Color.parseColor("#00000000"));
                if(webView.getVisibility()!=View.VISIBLE) {
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Start page inside the app's assets; the Login=1 query is read by the page's own scripts.
        webView.loadUrl("file:///android_asset/wbipc/login.html?Login=1");

        // isPushStopped and restartPush are called on a worker thread so they do not block
        // onCreate.
        if(CDefine.mobPushEnable) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(MobPush.isPushStopped() == true) {
                        MobPush.restartPush();
                    }
                }
            }).start();
        }
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {

        }

    };

    private String jsFunc = "";
    private String jsText = "";

    final boolean webLoadRemote = false;
    private boolean webLoaded = false;

    public void setWebInjection(String jsFunc, String jsText) {
        this.jsText = jsText;
        this.jsFunc = jsFunc;
    }

    /**
     * One shared voice object, set by MSG_REALVIDEO_CREATE when the request names a VlinkVoip mode
     * and released by MSG_REALVIDEO_DESTROY.
     */
    private VLinkVoip vLinkVoip = null;
    private VLinkAudioPlay vLinkAudioPlay = null;

    /**
     * Video overlays keyed by the page's ObjSelf string. CREATE adds an entry, DESTROY removes it,
     * and every other video message looks its target up here.
     */
    private HashMap<String, VLinkVideoDraw> vlinkVideoDraw = new HashMap<String, VLinkVideoDraw>();

    static {
        System.loadLibrary("ssudp");
    }

    //判断是否能进入回调
    public boolean snapShot(JSONObject json) {
        try {
            VLinkClient vclient = VLinkClientGroup.getInstance().getClient(json.getJSONObject("Device").getString("CID"));
            if (vclient == null) {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message msg = mHandler.obtainMessage();
        msg.obj = json;
        msg.what = MSG_REALVIDEO_SNAPSHOT;
        mHandler.sendMessage(msg);
        return true;
    }

    /**
     * Like the other request methods, this returns true at once. Missing keys only surface later
     * in messageProcess, where the handler catches the JSONException.
     */
    public boolean setVisibility(JSONObject json) {
        Message msg = mHandler.obtainMessage();
        msg.obj = json;
        msg.what = MSG_REALVIDEO_SHOW;
        mHandler.sendMessage(msg);
        return true;
    }

    public boolean motorEnable(JSONObject json) {
        try {
            VLinkClient vclient = VLinkClientGroup.getInstance().getClient(json.getJSONObject("Device").getString("CID"));
            if (vclient == null) {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message msg = mHandler.obtainMessage();
        msg.obj = json;
        msg.what = MSG_REALVIDEO_MOTORENABLE;
        mHandler.sendMessage(msg);
        return true;
    }

    public boolean setFrame(JSONObject json) {
        Message msg = mHandler.obtainMessage();
        msg.obj = json;
        msg.what = MSG_REALVIDEO_SETFRAME;
        mHandler.sendMessage(msg);
        return true;
    }

    public boolean setScale(JSONObject json) {
        Message msg = mHandler.obtainMessage();
        msg.obj = json;
        msg.what = MSG_REALVIDEO_SETSCALE;
        mHandler.sendMessage(msg);
        return true;
    }

    /**
     * Builds {"Sec": sec} with no ObjSelf. messageProcess therefore finds no overlay, and because
     * org.json's put removes a key when the value is null, the event sent to the page carries only
     * Event and Sec.
     */
    public boolean videoUpdateSec(long sec) {
        JSONObject json = new JSONObject();
        try {
            json.put("Sec", sec);
            Message msg = mHandler.obtainMessage();
            msg.obj = json;
            msg.what = MSG_REALVIDEO_UPDATE_SEC;
            mHandler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean audioEnable(JSONObject json) {
        Message msg = mHandler.obtainMessage();
        msg.obj = json;
        msg.what = MSG_REALVIDEO_AUDIOENABLE;
        mHandler.sendMessage(msg);

        return true;
    }

    public boolean getNetInfo(JSONObject json) {
        Message msg = mHandler.obtainMessage();
        msg.obj = json;
        msg.what = MSG_GET_NETINFO;
        mHandler.sendMessage(msg);

        return true;
    }

    public boolean saveToAlbum(JSONObject json) {
        Message msg = mHandler.obtainMessage();
        msg.obj = json;
        msg.what = MSG_SaveToAlbum;
        mHandler.sendMessage(msg);

        return true;
    }

    public boolean realVideoView(JSONObject json) {
        Message msg = mHandler.obtainMessage();
        msg.obj = json;
        msg.what = MSG_REALVIDEO_CREATE;
        mHandler.sendMessage(msg);

        return true;
    }

    public boolean destroy(JSONObject json) {
        Message msg = mHandler.obtainMessage();
        msg.obj = json;
        msg.what = MSG_REALVIDEO_DESTROY;
        mHandler.sendMessage(msg);

        return true;
    }

    /**
     * The caller picks the code, for example MSG_BLE_CONNECT with {"Name": ...} or
     * MSG_BLE_SCANENABLE with {"Enable": 1}.
     */
    public boolean bleSendMessage(JSONObject json, int what) {
        Message msg = mHandler.obtainMessage();
        msg.obj = json;
        msg.what = what;
        mHandler.sendMessage(msg);

        return true;
    }
    /**
     * Created on the first wifiConfig request and released when a request has REQ "Destroy".
     */
    private VLinkWifiConfig wifiConfig = null;
    public boolean wifiConfig(JSONObject json) {
        Message msg = mHandler.obtainMessage();
        msg.obj = json;
        msg.what = MSG_WIFICONFIG;
        mHandler.sendMessage(msg);

        return true;
    }

    /**
     * Wraps an event as {"Param": json, "Func": "VLinkVideoDraw_onEvent", "Errno": errno,
     * "notify": 1} and passes it to JavaScriptMethod.onNotify so the page can tell which native
     * source sent it.
     */
    public void VLinkVideoDraw_onEvent(JSONObject json, int errno) {
        try {
            JSONObject charObj = new JSONObject();
            charObj.put("Param", json);
            charObj.put("Func", "VLinkVideoDraw_onEvent");
            charObj.put("Errno", errno);
            charObj.put("notify", 1);
            JavaScriptMethod.onNotify(charObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same envelope as VLinkVideoDraw_onEvent, with Func set to "VLinkLocalNetInfo_onEvent".
     */
    public void VLinkLocalNetInfo_onEvent(JSONObject json, int errno) {
        try {
            JSONObject charObj = new JSONObject();
            charObj.put("Param", json);
            charObj.put("Func", "VLinkLocalNetInfo_onEvent");
            charObj.put("Errno", errno);
            charObj.put("notify", 1);
            JavaScriptMethod.onNotify(charObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String int2Ip(int ip) {
        byte[] temp = int2byte(ip);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 4; ++i) {
            builder.append(temp[i] & 0xff);
            if (i < 3) {
                builder.append(".");
            }
        }
        return builder.toString();
    }

    /**
     * Builds a MediaStore row for an MP4 file. The time value goes into all three date columns,
     * and the size is taken from the file at call time.
     */
    public static ContentValues getVideoContentValues(Context context, File file, long time) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_TAKEN, Long.valueOf(time));
        values.put(MediaStore.Video.Media.DATE_MODIFIED, Long.valueOf(time));
        values.put(MediaStore.Video.Media.DATE_ADDED, Long.valueOf(time));
        values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Video.Media.SIZE, Long.valueOf(file.length()));
        return values;
    }

    /**
     * Stores the given string under the "PushEnable" key through GlobalValue.
     */
    public void SetPushEanble(String enable) {
        GlobalValue.Write(getApplicationContext(),"PushEnable",enable);
    }

    /**
     * Runs on the main thread for every posted request. The ObjSelf lookup comes first, so
     * vlinkVideo is null both when the key is absent and when no overlay has that name. Cases that
     * need an overlay then do nothing.
     */
    public void messageProcess(Message msg) throws JSONException {
        JSONObject json = (JSONObject) msg.obj;

        String videoObjSelf = null;
        VLinkVideoDraw vlinkVideo = null;
        if (json != null && json.has("ObjSelf")) {
            videoObjSelf = json.getString("ObjSelf");
            vlinkVideo = vlinkVideoDraw.get(json.getString("ObjSelf"));
        }

        switch (msg.what) {
            case MSG_REALVIDEO_CREATE:
                if (videoObjSelf != null) {
                    Log.e("MSG_REALVIDEO_CREATE", "" + videoObjSelf);
                    int threadCnt = Runtime.getRuntime().availableProcessors();
                    // The page sends layout values as numbers that may have fractions; the cast
                    // drops them, so 12.8 becomes 12.
                    int x = (int)(json.getDouble("x"));
                    int y = (int)(json.getDouble("y"));
                    int w = (int)(json.getDouble("w"));
                    int h = (int)(json.getDouble("h"));

                    // "Obj" holds the device CID as a decimal string. A non-numeric value throws
                    // NumberFormatException, which the handler does not catch.
                    long CID = Long.parseLong(json.getString("Obj"));
                    layoutVideoView = (RelativeLayout)findViewById(R.id.videoview);
                    VLinkVideoDraw newVideo = new VLinkVideoDraw(H5WebView.this, layoutVideoView, CID, x, y, w, h);

                    // "VlinkAudioPlay" builds the voice object with the extra 8000 argument, and
                    // "VlinkVoip" uses the two-argument constructor. Any other value, or no key,
                    // leaves vLinkVoip unchanged.
                    if (json.has("VlinkVoip")) {
                        if (json.getString("VlinkVoip").equals("VlinkAudioPlay")) {
                            vLinkVoip = new VLinkVoip(H5WebView.this, CID, 8000);
                        } else if (json.getString("VlinkVoip").equals("VlinkVoip")) {
                            vLinkVoip = new VLinkVoip(H5WebView.this, CID);
                        }
                    }

                    // Registered only after construction succeeds, so later messages never find a
                    // half-built overlay.
                    vlinkVideoDraw.put(videoObjSelf, newVideo);

                    JSONObject charObj = new JSONObject();
                    try {
                        charObj.put("ObjSelf", videoObjSelf);
                        charObj.put("Event", "Create");
                        VLinkVideoDraw_onEvent(charObj, 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case MSG_VOIP_CREATE:

                break;
            case MSG_REALVIDEO_SHOW:
                if (vlinkVideo != null) {
                    vlinkVideo.setDisplay(json.getInt("Enable"));
                }
                break;
            case MSG_REALVIDEO_SNAPSHOT:
                if (vlinkVideo != null) {
                    vlinkVideo.savePhoto(json.getString("PathName"));
                }
                break;
            case MSG_REALVIDEO_SETFRAME:
                if (vlinkVideo != null) {
                    // 1 forces landscape and 0 forces portrait. Other values, or no key, leave the
                    // orientation alone before the frame is applied.
                    if (json.has("landscape")) {
                        if (json.getInt("landscape") == 1) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            setStatusBarVisible(false);
                        } else if (json.getInt("landscape") == 0){
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            setStatusBarVisible(true);
                        }
                    }
                    vlinkVideo.setFrame(json);
                }
                break;
            case MSG_REALVIDEO_SETFRAME1:
                setStatusBarVisible(false);
                break;
            case MSG_REALVIDEO_SETSCALE:
                if (vlinkVideo != null) {
                    // Scale and the zoom centre arrive as JSON numbers and are narrowed to float.
                    vlinkVideo.setScale((float) json.getDouble("Scale"),
                            (float) json.getDouble("CenterX"), (float) json.getDouble("CenterY"));
                }
                break;
            case MSG_REALVIDEO_DESTROY:
                if (vlinkVideo != null) {
                    // The entry is removed from the map first, then the overlay is hidden and
                    // destroyed. The shared voice object is released too, and the page gets a
                    // Destroy event only when the overlay existed.
                    vlinkVideoDraw.remove(videoObjSelf);
                    vlinkVideo.setDisplay(0);
                    vlinkVideo.destroy();
                    if (vLinkVoip != null) {
                        vLinkVoip.destroy();
                        vLinkVoip = null;
                    }
                    JSONObject charObj = new JSONObject();
                    try {
                        charObj.put("ObjSelf", videoObjSelf);
                        charObj.put("Event", "Destroy");
                        VLinkVideoDraw_onEvent(charObj, 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case MSG_VOIP_DESTROY:
                break;
            case MSG_REALVIDEO_AUDIOENABLE:
                // Speak and Microphone are both optional, and each is applied only when present,
                // so {"Speak": 1} leaves the microphone as it was.
                if (vLinkVoip != null) {
                    if (json.has("Speak"))
                        vLinkVoip.speakEnable(json.getInt("Speak"));
                    if (json.has("Microphone"))
                        vLinkVoip.microphoneEnable(json.getInt("Microphone"));
                }
                break;
            case MSG_REALVIDEO_UPDATE_SEC:
                JSONObject charObj = new JSONObject();
                try {
                    charObj.put("ObjSelf", videoObjSelf);
                    charObj.put("Event", "VideoUpdateSec");
                    charObj.put("Sec", json.getLong("Sec"));
                    VLinkVideoDraw_onEvent(charObj, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case MSG_GET_NETINFO: {
                // Reads the current Wi-Fi DHCP lease and reports its IP and netmask in dotted form
                // through VLinkLocalNetInfo_onEvent.
                WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                JSONObject charObj1 = new JSONObject();

                try {
                    charObj1.put("IP", int2Ip(dhcpInfo.ipAddress));
                    charObj1.put("Mask", int2Ip(dhcpInfo.netmask));
                    charObj1.put("Event", "GetLocalNetInfo");
                    VLinkLocalNetInfo_onEvent(charObj1, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case MSG_SaveToAlbum:
                FileUtils fs = new FileUtils();
                try {
                    String name = json.getString("Path");
                    // Any path containing ".mp4" anywhere is treated as video, and everything else
                    // as a JPEG image. For example, "clip.mp4" goes to saveVideo and "shot.jpg" to
                    // saveImage. Every exception here is swallowed.
                    if (name.lastIndexOf(".mp4") == -1) {
                        fs.saveImage(H5WebView.this, new File(json.getString("Path")));
                    } else {
                        fs.saveVideo(H5WebView.this, new File(json.getString("Path")));
                    }
                } catch (Exception e1) {

                }

                break;
            case MSG_WIFICONFIG: {
                // A REQ of "Destroy" releases the configurator and returns early. Any other REQ
                // creates it on first use and forwards the whole JSON. A missing REQ throws
                // JSONException, which the handler catches.
                if(json.getString("REQ").equals("Destroy")) {
                    if(wifiConfig!=null) {
                        wifiConfig.destroy();
                        wifiConfig = null;
                    }
                    return;
                }
                if (wifiConfig == null) {
                    wifiConfig = new VLinkWifiConfig(null, H5WebView.this);
                }
                wifiConfig.wifiConfig(json);
            }
            break;
            case MSG_BLE_CREATE:
                // Above API 28 the permission asked for is fine location, and from 23 to 28 it is
                // coarse location. requestPermissions does not wait for an answer, so BLECFG is
                // created right away whether or not the user grants it.
                if (bleConfig == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            if (mCtx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                String[] ps = {Manifest.permission.ACCESS_FINE_LOCATION};
                                ActivityCompat.requestPermissions(H5WebView.this, ps, 111);
                                if (ActivityCompat.shouldShowRequestPermissionRationale(H5WebView.this, Manifest.permission.READ_CONTACTS)) {

                                }
                            }
                        } else {
                            if (mCtx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                String[] ps = {Manifest.permission.ACCESS_COARSE_LOCATION};
                                ActivityCompat.requestPermissions(H5WebView.this, ps, 111);
                                if (ActivityCompat.shouldShowRequestPermissionRationale(H5WebView.this, Manifest.permission.READ_CONTACTS)) {

                                }
                            }
                        }
                    }

                    bleConfig = new BLECFG(H5WebView.this);
                }
                break;
            case MSG_BLE_DESTROY:
                if (bleConfig != null) {
                    bleConfig.destroy();
                    bleConfig = null;
                    Log.e("MSG_BLE_DESTROY", "MSG_BLE_DESTROY");
                }
                break;
            case MSG_BLE_CONNECT:
                // Connects to the device whose name the page supplies; this does nothing until
                // MSG_BLE_CREATE has made bleConfig.
                if (bleConfig != null) {
                    String name = json.getString("Name");
                    bleConfig.connect(name);
                }
                break;
            case MSG_BLE_SCANENABLE:
                if (bleConfig != null) {
                    int enable = json.getInt("Enable");
                    // Any positive Enable starts scanning, and 0 or a negative value stops it.
                    bleConfig.scanEnable(enable > 0);
                }
                break;
            case MSG_CHECK_Permission:
                checkPermission(json.getString("Permission"));
                break;
            default:
        }
    }

    /**
     * Created by MSG_BLE_CREATE, and cleared by MSG_BLE_DESTROY or by the second back press.
     */
    public BLECFG bleConfig = null;

    void activityBackgroud(boolean back) {
    }

    private final String[] permissionMic = {
            Manifest.permission.RECORD_AUDIO
    };

    private final String[] permissionStorage = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Accepts only "StorageRW" (read and write external storage) and "MIC" (record audio); any
     * other name returns at once. From API 23 each permission not yet granted is requested on its
     * own with request code 111. Older releases grant permissions at install time, so nothing is
     * asked.
     */
    public void checkPermission(String permission) {

        String[] ps = null;
        if (permission.equals("StorageRW")) {
            ps = permissionStorage;
        } else if (permission.equals("MIC")) {
            ps = permissionMic;
        } else
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < ps.length; ++i) {
                if (mCtx.checkSelfPermission(ps[i]) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(H5WebView.this, new String[]{ps[i]}, 111);

                    if (ActivityCompat.shouldShowRequestPermissionRationale(H5WebView.this, Manifest.permission.READ_CONTACTS)) {

                    }
                }
            }
        }
    }

    /**
     * Inner (non-static) helper that registers saved files with MediaStore so gallery apps list
     * them.
     */
    public class FileUtils {


        /**
         * Inserts a row describing the file, then broadcasts a media-scanner request for its file
         * Uri so the gallery picks it up.
         */
        public void saveImage(Context context, File file) {
            ContentResolver localContentResolver = context.getContentResolver();
            ContentValues localContentValues = getImageContentValues(context, file, System.currentTimeMillis());
            localContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localContentValues);
            // notify the gallery (image viewer) to be freshed
            Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri localUri = Uri.fromFile(file);
            localIntent.setData(localUri);
            context.sendBroadcast(localIntent);
        }

        /*
         *   将图片文件存入MediaStore中
         */
        public ContentValues getImageContentValues(Context paramContext, File paramFile, long paramLong) {
            ContentValues localContentValues = new ContentValues();
            localContentValues.put(MediaStore.Images.Media.TITLE, paramFile.getName());
            localContentValues.put(MediaStore.Images.Media.DISPLAY_NAME, paramFile.getName());
            // Every image is recorded as JPEG, whatever its real format.
            localContentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            localContentValues.put(MediaStore.Images.Media.DATE_TAKEN, Long.valueOf(paramLong));
            localContentValues.put(MediaStore.Images.Media.DATE_MODIFIED, Long.valueOf(paramLong));
            localContentValues.put(MediaStore.Images.Media.DATE_ADDED, Long.valueOf(paramLong));
            localContentValues.put(MediaStore.Images.Media.ORIENTATION, Integer.valueOf(0));
            localContentValues.put(MediaStore.Images.Media.DATA, paramFile.getAbsolutePath());
            localContentValues.put(MediaStore.Images.Media.SIZE, Long.valueOf(paramFile.length()));
            return localContentValues;
        }

        /**
         * Inserts the row first and broadcasts the content Uri that insert returned.
         */
        public void saveVideo(Context context, File file) {
            ContentResolver localContentResolver = context.getContentResolver();
            ContentValues localContentValues = getVideoContentValues(context, file, System.currentTimeMillis());
            Uri localUri = localContentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, localContentValues);
            context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri));
        }

        /*
         *  将视频文件放入MediaStore中
         */
        public ContentValues getVideoContentValues(Context paramContext, File paramFile, long paramLong) {
            ContentValues localContentValues = new ContentValues();
            localContentValues.put(MediaStore.Video.Media.TITLE, paramFile.getName());
            localContentValues.put(MediaStore.Video.Media.DISPLAY_NAME, paramFile.getName());
            localContentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            localContentValues.put(MediaStore.Video.Media.DATE_TAKEN, Long.valueOf(paramLong));
            localContentValues.put(MediaStore.Video.Media.DATE_MODIFIED, Long.valueOf(paramLong));
            localContentValues.put(MediaStore.Video.Media.DATE_ADDED, Long.valueOf(paramLong));
            localContentValues.put(MediaStore.Video.Media.DATA, paramFile.getAbsolutePath());
            localContentValues.put(MediaStore.Video.Media.SIZE, Long.valueOf(paramFile.length()));
            return localContentValues;
        }

    }

    /**
     * Splits the int with index 0 holding the lowest byte. For example, 0x0101A8C0 gives {C0, A8,
     * 01, 01}.
     */
    private byte[] int2byte(int res) {
        byte[] targets = new byte[4];
        // 最低位
        targets[0] = (byte) (res & 0xff);
        // 次低位
        targets[1] = (byte) ((res & 0xff00) >> 8);
        // 次高位
        targets[2] = (byte) ((res & 0xff0000) >> 16);
        // 最高位,无符号右移。
        targets[3] = (byte) (res >>> 24);
        return targets;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    private void setStatusBarVisible(boolean isShow) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                //Android4.4 及以上使用evaluateJavascript
                webView.evaluateJavascript("javaScript:onConfigurationChanged('ORIENTATION_LANDSCAPE')", null);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                //Android4.4 及以上使用evaluateJavascript
                webView.evaluateJavascript("javaScript:onConfigurationChanged('ORIENTATION_PORTRAIT')", null);
            }
        }
    }

    /**
     * Set by delaySleep and cleared by the resume runnable, so the delayed EXIT callback fires
     * only if no resume came in between. For example, with a pause at 0 s and a resume at 2 s, the
     * flag is cleared at 2.3 s and nothing is sent at 5 s.
     */
    private boolean sleepEnable = false;

    /**
     * After 5 seconds, tells the page it is stopping if it was not resumed in the meantime, then
     * brings push into line with the stored login state. Both delayed runnables run on the main
     * looper, so they never overlap.
     */
    private void delaySleep() {
        sleepEnable = true;
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    synchronized (this) {
                        if(sleepEnable == true) {
                            webView.evaluateJavascript("javaScript:jscallback_onStop('EXIT')", null);
                        }
                    }
                    String locallogin_status = GlobalValue.Read(mCtx,"UserLoginStatus");

                    if(CDefine.mobPushEnable) {
                        // A stored status of "Success" restarts push if it was stopped. Any other
                        // value, or none, stops push if it is running.
                        if (locallogin_status != null && locallogin_status.equals("Success")) {
                            boolean isPaushStop = MobPush.isPushStopped();
                            if (isPaushStop) {
                                Log.e("MobPush","restartPush");
                                MobPush.restartPush();
                            }
                        } else {
                            boolean isPaushStop = MobPush.isPushStopped();
                            if (!isPaushStop) {
                                Log.e("MobPush","stopPush");
                                MobPush.stopPush();
                            }
                        }
                    }
                }
            }, 5000);
        }
    }

    @Override
    protected void onPause() {
        // delaySleep ends in evaluateJavascript, which needs KitKat, so older releases skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            delaySleep();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            if (mHandler != null) {
                // The 300 ms delay clears sleepEnable before a pending 5-second callback can fire,
                // then calls the page's resume hook.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        synchronized (this) {
                            sleepEnable = false;
                            webView.evaluateJavascript("javaScript:jscallback_onResume('param')", null);
                        }
                    }
                }, 300);
            }
        }
    }

    /**
     * True for one second after a first back press, which is the window for a second press.
     */
    private boolean Exit = false;

    @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A first press forwards KEYCODE_BACK to the page and opens the one-second window. A
        // second press inside the window runs the stop work, releases BLE and moves the task to
        // the background without finishing the activity. super is not called for the back key, so
        // the activity's default back handling does not run here.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(Exit == true)
            {
                delaySleep();
                if(bleConfig!=null) {
                    bleConfig.destroy();
                    bleConfig = null;
                }
                moveTaskToBack(true);
            }
            else
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    //Android4.4 及以上使用evaluateJavascript
                    webView.evaluateJavascript("javaScript:onKeyDown('KEYCODE_BACK')", null);
                }

                Exit = true;
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        Exit = false;
                    }
                }, 1000);
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        int action = event.getAction();

        return result;
    }

    /**
     * 判断是否有导航栏（NavigationBar）
     * @param context
     * @return 有导航栏返回true，反之返回false
     */
    public static boolean hasNavBar(Context context) {
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId != 0) {
            boolean hasNav = res.getBoolean(resourceId);
            // check for keys
            String sNavBarOverride = getNavBarOverride();
            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNav = true;
            }
            return hasNav;
        } else { // fallback
            return !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
    }

    /**
     * Reads the hidden SystemProperties.get through reflection. It returns null below KitKat or
     * when any step throws, and null matches neither "1" nor "0" in hasNavBar, so the resource
     * value stands.
     */
    private static String getNavBarOverride() {
        String sNavBarOverride = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                sNavBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
            }
        }
        return sNavBarOverride;
    }
}
