/*
 * Fetches card details over HTTP for one ICCID on a background thread and hands the outcome to a
 * JavaScript callback. The constructor reads ICCID, CID, CallBack and gzhConfigId from the
 * request's Param object, builds the query URL and starts the thread itself. If any field is
 * missing, the exception is swallowed and no thread starts, so no callback fires. run throttles
 * repeats per ICCID and config id through a static map shared by every instance, then performs the
 * GET and reports status, identifiers and body through JavaScriptMethod.
 */
package www.vscomm.net.webview;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

class GetThread extends Thread
{
	public static String detailUrl = "http://www.carddetail.example/gzh/web/cardDetail";
	JSONObject js;
	String iccid;
	String cidStr;
	String callbackStr;	
	String gzhConfigId;
	public GetThread(JSONObject js)
	{
		this.js = js;
		
		try {
			iccid = js.getJSONObject("Param").getString("ICCID");
			String cid = js.getJSONObject("Param").getString("CID");
			String callback = js.getJSONObject("Param").getString("CallBack");
			gzhConfigId = js.getJSONObject("Param").getString("gzhConfigId");
			this.cidStr = cid;
			this.callbackStr = callback;

            this.urlpath =
                    detailUrl+"?gzhConfigId="
                            +gzhConfigId+"&iccid="+this.iccid+
                            "&platformId="+wuxinGetPlatformId(this.iccid)+"&enterpriseId=2";
            start();
        } catch (Exception e)
		{

		}
	}

	/**
	 * Chooses a platform number by prefix match, since indexOf == 0 means the ICCID starts with
	 * that text. For example, an ICCID starting 898606 yields 1, one starting 898611 yields 3, and
	 * any unlisted prefix yields 0.
	 */
	int wuxinGetPlatformId(String sub){
        if(sub.indexOf("898601")==0){
            return 1;
        } else if(sub.indexOf("898606")==0){
            return 1;
        } else if(sub.indexOf("898609")==0){
            return 1;
        }else if(sub.indexOf("898600")==0){
            return 2;
        }
        else if(sub.indexOf("898602")==0){
            return 2;
        }
        else if(sub.indexOf("898604")==0){
            return 2;
        }
        else if(sub.indexOf("898607")==0){
            return 2;
        }
        else if(sub.indexOf("898603")==0){
            return 3;
        }
        else if(sub.indexOf("898611")==0){
            return 3;
        }else{
            return 0;
        }
    }

    String urlpath;

    /**
     * Holds the start time of the last request let through for each key of iccid followed by
     * gzhConfigId. Being static, it is shared by all threads and guarded by synchronizing on
     * itself.
     */
    private static HashMap<String,Long> icidThread = new HashMap<>();

	@Override
	public void run()
	{
		try {
			long time = System.currentTimeMillis();
			synchronized (icidThread) {
			if (icidThread.containsKey(iccid+gzhConfigId)){
				// A repeat within 5000 ms returns with no callback at all. For example, with the
				// last request stored at t=10000, one at t=14999 is dropped, while one at t=15000
				// proceeds and stores its own time.
				if (time<(icidThread.get(iccid+gzhConfigId)+5000)){return;}
				icidThread.remove(iccid+gzhConfigId);
			}

			// The time is recorded before the request is made, so a request that later fails still
			// blocks repeats for 5 seconds.
			icidThread.put(iccid+gzhConfigId,time);
			}
			URL url = new URL(urlpath);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestMethod("GET");
			urlConn.setConnectTimeout(4000);            
	        int code = urlConn.getResponseCode();
	        String result = "";
	        JSONObject js2 = new JSONObject();
	        // Only a 200 response body is read. For any other status, Result stays empty and Errno
	        // carries the HTTP code.
	        if(code==200){
	            InputStream inputStream = urlConn.getInputStream();
	            ByteArrayOutputStream body = new ByteArrayOutputStream();
	            byte[] b = new byte[1024*16];
	            int len;
	            while ((len = inputStream.read(b)) != -1)
	                body.write(b, 0, len);
	            result = new String(body.toByteArray(),"utf-8");
	        }
	        
	        js2.put("Errno", code);
	        js2.put("CID", cidStr);
			js2.put("ICCID", this.iccid);
			js2.put("gzhConfigId", this.gzhConfigId);
	        js2.put("Result", result);

			JavaScriptMethod.getInstance().invokeJsMethod(callbackStr, js2.toString());
		} catch(Exception e)
		{
			// Any failure while connecting, reading or building the JSON reports Errno -1 with an
			// empty Result. JSONObject.quote escapes the ids so the hand-built JSON stays valid.
			JavaScriptMethod.getInstance().invokeJsMethod(callbackStr, "{\"Errno\":-1,\"CID\":" + JSONObject.quote(cidStr) + ",\"ICCID\":" + JSONObject.quote(iccid) + ",\"gzhConfigId\":" + JSONObject.quote(gzhConfigId) + ",\"Result\":\"\"}");
		}
	}
}
