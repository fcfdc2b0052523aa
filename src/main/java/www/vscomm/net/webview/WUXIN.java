package www.vscomm.net.webview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The WUXIN SIM-card platform: the card detail is fetched by GetThread, which answers the page's
 * callback.
 */
public class WUXIN {
	public static JavaScriptMethod.jsonCallFunction Local_HttpGet = new JavaScriptMethod.jsonCallFunction(){
		public String function(JSONObject jO) throws JSONException {
			new GetThread(jO);
			return "{\"Errno\":0}";
		}
	};
}
