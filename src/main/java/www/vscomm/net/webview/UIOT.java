package www.vscomm.net.webview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The UIOT SIM-card platform: binding needs no call, and the card detail is fetched as WUXIN's.
 */
public class UIOT {
	public static JavaScriptMethod.jsonCallFunction Local_Bind = SIMBOSS.Local_Bind;

	public static JavaScriptMethod.jsonCallFunction Local_HttpGet = new JavaScriptMethod.jsonCallFunction(){
		public String function(JSONObject jO) throws JSONException {
			new GetThread(jO);
			return "{\"Errno\":0}";
		}
	};
}
