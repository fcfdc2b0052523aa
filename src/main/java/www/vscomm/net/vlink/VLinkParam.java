/*
 * Passes objects between Android components through a static map keyed by the target Intent's
 * component, plus helpers that wrap a string or JSON text in a new Bundle.
 */
package www.vscomm.net.vlink;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

import org.json.JSONObject;

public class VLinkParam {

    static HashMap<Object,Object> map = new HashMap<Object,Object>();

    /**
     * A later push for the same component replaces the earlier object.
     */
    public static void pushParam(Intent intent,Object param){
        map.put(intent.getComponent(), param);
    }
    /**
     * One-shot: returns null when nothing was pushed and removes the entry.
     */
    public static Object popParam(Intent intent){
        Object object = map.get(intent.getComponent());
        map.remove(intent.getComponent());
        return object;
    }
    public static Bundle bundleJsonString(String key,JSONObject object){
        Bundle bundle=new Bundle();
        bundle.putString (key, object.toString());
        return bundle;
    }
    public static Bundle bundleString(String key,String string){
        Bundle bundle=new Bundle();
        bundle.putString (key, string);
        return bundle;
    }
}
