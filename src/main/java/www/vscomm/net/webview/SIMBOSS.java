/*
 * Lets a web page ask the SIMBOSS service for the status of a SIM card through the JavaScript
 * bridge. Local_HttpGet reads ICCID, CID and CallBack from the call's "Param" object, replies
 * {"Errno":0} at once, and does the request on a new thread. That thread runs getStatus, which
 * builds the signed form through calcSign and sends it with post. It then parses the reply and
 * hands a result object to the page function named by CallBack. Local_Bind does no work and always
 * reports success.
 */
package www.vscomm.net.webview;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SIMBOSS {
		
	static final String personal_key_api	= "YOUR_PERSONAL_API_KEY";
	static final String enterprise_key_api	= "YOUR_ENTERPRISE_API_KEY"; 
	
	static final String appid = "YOUR_APP_ID";
	static final String appsecret = "YOUR_APP_SECRET";
	public static String detailUrl = "https://api.simboss.com/2.0/device/detail/batch";
	
	/**
	 * Always answers success and never reads its argument.
	 */
	public static JavaScriptMethod.jsonCallFunction Local_Bind = new JavaScriptMethod.jsonCallFunction(){
		public String function(JSONObject jO) throws JSONException {	
			return "{\"Errno\":0}";
		}
	};
	
	public static JavaScriptMethod.jsonCallFunction Local_HttpGet = new JavaScriptMethod.jsonCallFunction(){
		// The return value only says whether the request was started; the status itself reaches
		// the page later through the named callback.
		public String function(JSONObject jO) throws JSONException {
			
			try {
				// A missing "Param" object or key throws here, so the catch below returns
				// {"Errno":-1} and no thread is started.
				final String iccid = jO.getJSONObject("Param").getString("ICCID");
				final String cid = jO.getJSONObject("Param").getString("CID");
				final String callback = jO.getJSONObject("Param").getString("CallBack");
				
				// The request runs on its own thread, so the bridge call returns without waiting
				// for the network.
				new Thread(){
		            public void run() {
		            	try {
		            	
		            		String result = getStatus(iccid);
		            		// When post gives back an empty or unreadable reply, the parse throws
		            		// and the catch below sends ResponseCode "-1" instead.
		            		JSONObject rJson = new JSONObject(result);
            			
		            		JSONObject mJo = new JSONObject();
            			
		            		mJo.put("CID", cid);
		            		mJo.put("ICCID", iccid);
		            		mJo.put("ResponseCode", rJson.getString("code"));
		            		// "data" is attached only when code is "0". For any other code the
		            		// page gets the code alone.
		            		if( rJson.getString("code").equals("0") )
		            			mJo.put("Data", rJson.getJSONArray("data"));		            	
            
		            		Log.e("JSONObject","JSONObject=" + callback);
            			
		            		JavaScriptMethod.getInstance().invokeJsMethod(callback, mJo.toString());
			            	
		            	}catch(Exception e){
		            		// quote escapes cid and iccid, so this hand-built JSON stays valid
		            		// whatever characters they hold.
		            		JavaScriptMethod.getInstance().invokeJsMethod(callback, "{\"CID\":" + JSONObject.quote(cid) + ",\"ICCID\":" + JSONObject.quote(iccid) + ",\"ResponseCode\":\"-1\"}");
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
	 * Copies the map into a TreeMap so keys come out in natural String order, then joins them as
	 * key=value pairs with '&' and puts the secret straight after the last pair. The result is the
	 * SHA-256 of that string as 64 lowercase hex characters. For example, {b=2, a=1} with secret
	 * "s" hashes "a=1&b=2s".
	 */
	public static String calcSign(Map<String, String> properties, String appSecret) {
        Map<String, String> treeMap = new TreeMap<String, String>(properties);

        // sort by key
        StringBuilder signBuilder = new StringBuilder();
        int currentIndex = 0;
        int propLen = treeMap.size();
        for (Map.Entry<String, String> entry : treeMap.entrySet()) {
            signBuilder.append(entry.getKey() + "=" + entry.getValue());
            // The pre-increment puts '&' only between pairs, never after the last one. An empty
            // map hashes the secret alone.
            if (++currentIndex < propLen) {
                signBuilder.append("&");
            }
        }
        signBuilder.append(appSecret);

        byte[] sign = DigestUtils.sha256(signBuilder.toString());
        return new String(Hex.encodeHex(sign));
    }
	
	/**
	 * Sends the parameters as an application/x-www-form-urlencoded POST. It returns the decoded
	 * body on HTTP 200, and "" on a bad URL, no parameters, another status or an IOException.
	 */
	public static String post(String path, Map<String, String> httpParams, String charSet) throws Exception {
		URL realUrl = null;
		InputStream inputStream = null;
		String resultString = "";
		try {
			realUrl = new URL(path);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return resultString;
		}
		StringBuilder postContent = new StringBuilder();

		// With no parameters it never connects and returns "".
		if (httpParams == null || httpParams.isEmpty()) {
			return resultString;
		} else {
			Iterator<Map.Entry<String, String>> iterator = httpParams.entrySet()
					.iterator();

			while (iterator.hasNext()) {
				Map.Entry<String, String> p = iterator
						.next();

				try {
					// Only values are URL-encoded. Keys go in as they are.
					postContent.append(p.getKey()).append("=")
							.append(URLEncoder.encode(p.getValue(), charSet))
							.append("&");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		// Drops the '&' left after the last pair.
		postContent.deleteCharAt(postContent.length() - 1);
		try {
			HttpURLConnection httpURLConnection = (HttpURLConnection) realUrl.openConnection();
			httpURLConnection.setConnectTimeout(5000);
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			byte[] bytes = postContent.toString().getBytes();
			httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpURLConnection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
			OutputStream outputStream = httpURLConnection.getOutputStream();
			outputStream.write(bytes, 0, bytes.length);
			outputStream.close();

			// Any status other than 200 leaves resultString as "".
			int responseCode = httpURLConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				inputStream = httpURLConnection.getInputStream();
				resultString = changeInputStream(inputStream, charSet);
			}
		}catch (IOException e) {
			e.printStackTrace();
		}
		
		return resultString;
	}
	
	/*
	 * 将输入流转换成字符串
	 * @param inputStream
	 * 		从网络获取的输入流
	 * @param encode
	 * 		字符串编码格式
	 * @return a
	 * 		String
	 * */
	private static String changeInputStream(InputStream inputStream, String encode) {
		// Reads the stream in 1024-byte chunks until read returns -1, then decodes all the bytes
		// at once with the given charset. Returns null for a null stream or when reading fails.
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
	 * Builds appid, a millisecond timestamp and iccids, and signs those three. The sign goes into
	 * the map only after calcSign runs, so it is not part of its own input. The TreeMap also sends
	 * the form fields in sorted key order.
	 */
	private static String getStatus(String iccid) throws Exception
	{	
		Map<String, String> reqMap = new TreeMap<>();
        reqMap.put("appid", appid);
        reqMap.put("timestamp", System.currentTimeMillis()+"");
        reqMap.put("iccids", iccid);
        reqMap.put("sign", calcSign(reqMap, appsecret));
        
        return post(detailUrl.trim(), reqMap, "UTF-8");
	}
}
