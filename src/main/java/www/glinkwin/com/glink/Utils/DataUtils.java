/*
 * Keeps per-key lists of camera records in the "Cam_Info" shared preferences, each list stored as
 * a JSON array of flat objects. getAll_CamInfo parses a list into maps of string values and keeps
 * only records whose "strcid" is 16 characters long. add_CamInfo appends to that list or replaces
 * it, then writes the whole array back, and update_CamInfo is built from these two. get_CamInfo
 * and remove_CamInfo index the stored array directly. Writes use commit, so they finish before the
 * call returns.
 */
package www.glinkwin.com.glink.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils {

	private String getFileSize(int size) {
		int index = 0;
		while(size/1024 != 0) {
			size /= 1024;
			index++;
		}
		switch (index) {
			case 0:
				return size+"B";
			case 1:
				return size+"K";
			case 2:
				return size+"M";
			case 3:
				return size+"G";
			case 4:
				return size+"T";
		}
		return null;
	}



	public static Map<String, Object> get_CamInfo(Context context,String key,int position) {
        Map<String, Object> map = null;
		SharedPreferences sharedPreferences = context.getSharedPreferences("Cam_Info", Context.MODE_PRIVATE);
        // An absent key yields an empty string, which JSONArray rejects, and the method then
        // returns null. A position out of range also returns null.
        String list = sharedPreferences.getString(key, "");
        try {
            JSONArray jsonArray = new JSONArray(list);
            JSONObject mapObj = jsonArray.getJSONObject(position);
            map = new HashMap<String, Object>();
            JSONArray nameArray = mapObj.names();
            if (nameArray != null) {
            for (int j = 0; j < nameArray.length(); j++) {
                String name = nameArray.getString(j);
                // Every value is kept in its string form, so numbers and booleans come back as
                // strings.
                String value = mapObj.getString(name);
                map.put(name, value);
            }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

		return map;
	}

    public static void remove_CamInfo(Context context,String key, int position) {
		//实例化SharedPreferences对象，参数1是存储文件的名称，参数2是文件的打开方式
        SharedPreferences sharedPreferences = context.getSharedPreferences("Cam_Info", Context.MODE_PRIVATE);

        String data = sharedPreferences.getString(key, "");
        JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(data);
			// Removing an entry shifts the later records down one place. If the stored list is
			// missing or cannot be parsed, preferences are left untouched.
			jsonArray.remove(position);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

        //实例化编辑器
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key,jsonArray.toString());

        //提交
        editor.commit();
    }

    public static List<Map<String, Object>> getAll_CamInfo(Context context,String key) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        //实例化SharedPreferences对象，参数1是存储文件的名称，参数2是文件的打开方式
        SharedPreferences sharedPreferences = context.getSharedPreferences("Cam_Info", Context.MODE_PRIVATE);

        // Positions in the returned list count only the records that pass the "strcid" check
        // below.
        String data = sharedPreferences.getString(key, "");
        try {
            JSONArray jsonArray = new JSONArray(data);
            JSONObject mapObj;
            for (int i = 0; i < jsonArray.length(); i++) {
                mapObj = jsonArray.getJSONObject(i);
                Map<String, Object> map = new HashMap<String, Object>();
                JSONArray nameArray = mapObj.names();
                if (nameArray != null) {
                for (int j = 0; j < nameArray.length(); j++) {
                    String name = nameArray.getString(j);
                    String value = mapObj.getString(name);
                    map.put(name, value);
                }
                }
                // A parse error ends the loop, and the records gathered so far are returned.
                if (map.get("strcid").toString().length() == 16){
                    list.add(map);
                }

            }
        } catch (JSONException e) {
        }
        return list;
    }

    public static void update_CamInfo(Context context,String key,int position,Map<String, Object> map) {
		// Reads the filtered list, replaces the map at position and rewrites the whole key.
		// Records dropped by the "strcid" filter are therefore removed from storage too.
		List<Map<String, Object>> list = getAll_CamInfo(context, key);
		list.remove(position);
        list.add(position,map);
        add_CamInfo(context, key, list, null, true);
	}

    /**
     * Uses Java serialisation. A non-serialisable object raises an IOException subclass, so the
     * result is null.
     */
    public static byte[] toByteArray (Object obj) {
        byte[] bytes = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
        ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
        oos.flush();
        bytes = bos.toByteArray ();
        oos.close();
        bos.close();
        } catch (IOException ex) {
        ex.printStackTrace();
        }
        return bytes;
    }

    public static void add_CamInfo(Context context,String key,List<Map<String, Object>> mArray,Map<String,Object> map,boolean isArray) {
        List<Map<String, Object>> list;
        // With isArray false, map is appended to the current filtered list. With it true, mArray
        // replaces the stored list and map is ignored.
        if (!isArray) {
            list = getAll_CamInfo(context, key);
            list.add(map);
        } else {
            list = mArray;
        }

        //实例化SharedPreferences对象，参数1是存储文件的名称，参数2是文件的打开方式
        SharedPreferences sharedPreferences = context.getSharedPreferences("Cam_Info", Context.MODE_PRIVATE);

        JSONArray mJsonArray = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            Iterator iter = list.get(i).entrySet().iterator();
            JSONObject obj = new JSONObject();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                try {
                    // Values are put in as they are. An entry JSONObject rejects, such as a
                    // non-finite number, is left out without notice.
                    obj.put(entry.getKey().toString(), entry.getValue());
                } catch (JSONException ignored) {
                }
            }
            mJsonArray.put(obj);
        }
        //实例化编辑器
        SharedPreferences.Editor editor = sharedPreferences.edit();


        editor.putString(key, mJsonArray.toString());

        //提交
        editor.commit();
    }
}
