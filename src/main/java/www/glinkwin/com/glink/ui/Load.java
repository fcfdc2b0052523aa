package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import www.vscomm.net.webview.H5WebView;

/**
 * The loading screen: the launcher, and what a push notification opens. It opens H5WebView and
 * gets out of the way.
 */
public class Load extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, H5WebView.class));
		finish();
	}
}
