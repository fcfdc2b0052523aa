/*
 * Lets a web page query the SSC card portal through the JavaScript bridge. Local_HttpGet reads
 * ICCID, CID, WebName and CallBack, replies {"Errno":0} at once, and starts a thread that calls
 * getStatus. getStatus picks the detail or pay URL from WebName and builds a JSON body with iccid
 * and openId. post sends that body and returns the reply text. The parsed reply is nested under
 * "Result" and passed to the page function named by CallBack. Local_Bind does no work and always
 * reports success. calcSign and sign are two separate hash helpers, the first over sorted
 * key/value pairs and the second over app id, secret and timestamp.
 */
package www.vscomm.net.webview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SSCCOM {
	static final String appid = "YOUR_APP_ID";
	static final String appsecret = "YOUR_APP_SECRET";
	static long seqid = 0;
	public static String detailUrl = "https://ssc.combmobile.com/tbc-portal/wechatPub/card/queryCardInfoDetail";
	public static String payUrl = "https://ssc.combmobile.com/tbc-portal/wechatPub/card/queryToBeOrderCardMeals";
	
	/**
	 * Always answers success and never reads its argument.
	 */
	public static JavaScriptMethod.jsonCallFunction Local_Bind = new JavaScriptMethod.jsonCallFunction(){
		public String function(JSONObject jO) throws JSONException {	
			return "{\"Errno\":0}";
		}
	};
	
	public static JavaScriptMethod.jsonCallFunction Local_HttpGet = new JavaScriptMethod.jsonCallFunction(){
		public String function(JSONObject jO) throws JSONException {
			
			try {
				// A missing "Param" object or key throws here, so the catch returns {"Errno":-1}
				// and no thread starts.
				final String iccid = jO.getJSONObject("Param").getString("ICCID");
				final String cid = jO.getJSONObject("Param").getString("CID");
				// Only "Detail" and "Pay" pick a URL. Any other value makes getStatus return "",
				// which fails to parse, so the page gets an empty Result.
				final String webname = jO.getJSONObject("Param").getString("WebName");
				final String callback = jO.getJSONObject("Param").getString("CallBack");

				new Thread(){
		            public void run() {
		            	try {	            	
		            		String result = getStatus(cid,iccid,webname);
		            		// An empty or invalid reply throws here, and the catch sends
		            		// "Result":{} with the same CID and ICCID.
		            		JSONObject resultJson = new JSONObject(result);
            			
		            		JSONObject mJo = new JSONObject();
            			
		            		mJo.put("CID", cid);
		            		mJo.put("ICCID", iccid);
		            		// The whole reply object is passed on as it is. No status code in it
		            		// is checked here.
		            		mJo.put("Result", resultJson);

		            		JavaScriptMethod.getInstance().invokeJsMethod(callback, mJo.toString());
		            	}catch(Exception e){
		            		// quote escapes cid and iccid, so the hand-built JSON stays valid.
		            		JavaScriptMethod.getInstance().invokeJsMethod(callback, "{\"CID\":" + JSONObject.quote(cid) + ",\"ICCID\":" + JSONObject.quote(iccid) + ",\"Result\":{}}");
		            	}
		            }
		        }.start();
		        
				return "{\"Errno\":0}";
			}catch(Exception e){
				return "{\"Errno\":-1}";
			}
		}
	};
	
	/**
	 * Sorts keys through a TreeMap, joins key=value pairs with '&', and appends the secret after
	 * the last pair. The result is the SHA-256 of that string in lowercase hex. For example, {b=2,
	 * a=1} with secret "s" hashes "a=1&b=2s".
	 */
	public static String calcSign(Map<String, String> properties, String appSecret) {
        Map<String, String> treeMap = new TreeMap<String, String>(properties);

        // sort by key
        StringBuilder signBuilder = new StringBuilder();
        int currentIndex = 0;
        int propLen = treeMap.size();
        for (Map.Entry<String, String> entry : treeMap.entrySet()) {
            signBuilder.append(entry.getKey() + "=" + entry.getValue());
            // '&' goes only between pairs. An empty map hashes the secret alone.
            if (++currentIndex < propLen) {
                signBuilder.append("&");
            }
        }
        signBuilder.append(appSecret);

        byte[] sign = DigestUtils.sha256(signBuilder.toString());
        return new String(Hex.encodeHex(sign));
    }
	
	/**
	 * POSTs the JSON text of body with a 3-second connect timeout. It returns the reply decoded
	 * with charSet on HTTP 200, and "" on a bad URL, another status or an IOException.
	 */
	public static String post(String path, JSONObject body, String charSet) throws Exception {
		URL realUrl = null;
		InputStream inputStream = null;
		String resultString = "";
		try {
			realUrl = new URL(path);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return resultString;
		}

		try {
			HttpURLConnection httpURLConnection = (HttpURLConnection) realUrl.openConnection();
			httpURLConnection.setConnectTimeout(3000);
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			byte[] outputBytes = body.toString().getBytes();
			// The timestamp is the local time formatted as yyyyMMddHHmmss, for example
			// 20240102030405 for 03:04:05 on 2 January 2024.
			String sign = SSCCOM.sign(
					SSCCOM.appid,
					SSCCOM.appsecret,
					new SimpleDateFormat("yyyyMMddHHmmss")
							.format(new Date()));
			httpURLConnection.setRequestProperty("Content-Type",
					"application/json");
			
			httpURLConnection.setRequestProperty("Content-Length",
					String.valueOf(outputBytes.length));
			OutputStream outputStream = httpURLConnection.getOutputStream();
			outputStream.write(outputBytes, 0, outputBytes.length);
			outputStream.close();

			// Any status other than 200 leaves resultString as "".
			int responseCode = httpURLConnection.getResponseCode();
			
			if (responseCode == HttpURLConnection.HTTP_OK) {
				inputStream = httpURLConnection.getInputStream();
				resultString = changeInputStream(inputStream, charSet);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return resultString;
	}
	
	/**
	 * Reads the stream in 1024-byte chunks until read returns -1, then decodes all the bytes with
	 * encode. Returns null for a null stream or a read failure.
	 */
	private static String changeInputStream(InputStream inputStream,
			String encode) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int len = 0;
		String result = null;
		if (inputStream != null) {
			try {
				while ((len = inputStream.read(data)) != -1) {
					byteArrayOutputStream.write(data, 0, len);
				}
				result = new String(byteArrayOutputStream.toByteArray(), encode);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Joins the three strings with no separator and returns their MD5 as 32 lowercase hex
	 * characters.
	 */
	public static String sign(String appId, String appSecret, String timestamp)
    {
        byte[] sign = DigestUtils.md5(appId + appSecret + timestamp);
        return new String(Hex.encodeHex(sign));
    }

	private static String getStatus(String cid,String iccid,String webname) throws Exception
	{	
        JSONObject reqJson = new JSONObject();
        String reqUrl = "";
        
        // Both branches build the same body. Only the target URL differs.
        if( webname.equals("Detail")){
        	reqJson.put("iccid",   iccid);
        	reqJson.put("openId",  cid); 
            reqUrl = detailUrl;
        }else if( webname.equals("Pay")) {
        	reqJson.put("iccid",   iccid);
        	reqJson.put("openId",  cid);
        	reqUrl = payUrl;
        }else
        	return "";

        return post(reqUrl.trim(), reqJson, "UTF-8");
	}
	
}
