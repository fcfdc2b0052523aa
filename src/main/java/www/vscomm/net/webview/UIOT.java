package www.vscomm.net.webview;

/**
 * The UIOT SIM-card platform: binding needs no call, as SIMBOSS's, and the card detail is fetched
 * as WUXIN's.
 */
public class UIOT {
	public static JavaScriptMethod.jsonCallFunction Local_Bind = SIMBOSS.Local_Bind;

	public static JavaScriptMethod.jsonCallFunction Local_HttpGet = WUXIN.Local_HttpGet;
}
