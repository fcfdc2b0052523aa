package www.vscomm.net.vlink;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.vscomm.net.webview.JavaScriptMethod;

/**
 * Registry of VLinkClient objects keyed by CID, plus the JSON handlers that act on them. Every
 * handler answers with a JSON string carrying "Errno".
 */
public class VLinkClientGroup {

    public static VLinkClientGroup instance;

    /**
     * Reuses the client already registered for the CID and creates one only when absent. Either
     * way it then reports the client's current link status. It answers Errno 0 even when the
     * request JSON lacks a field.
     */
    JavaScriptMethod.jsonCallFunction jsAddClient = new JavaScriptMethod.jsonCallFunction() {
        @Override
        public String function(JSONObject params) {
            try {
                JSONObject json_dev = params.getJSONObject("Param").getJSONObject("Device");

                VLinkClient c = clientHashMap.get(json_dev.getString("CID"));
                if (c == null) {
                    // Param.UUID is changed in place so addClient receives the device uuid inside
                    // it as "devuuid".
                    params.getJSONObject("Param").getJSONObject("UUID").put("devuuid", json_dev.getString("uuid"));
                    c = addClient(json_dev.getString("CID"), json_dev.getString("Pwd"), params.getJSONObject("Param").getJSONObject("UUID"));
                }
                if (c != null) {
                    c.onNotify(c.linkSts);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String out = "{\"Errno\":0}";
            return out;
        }
    };

    /**
     * An unknown CID is ignored, and the reply is still Errno 0.
     */
    JavaScriptMethod.jsonCallFunction jsRemoveClient = new JavaScriptMethod.jsonCallFunction() {
        @Override
        public String function(JSONObject params) {
            try {
                JSONObject json_dev = params.getJSONObject("Param").getJSONObject("Device");

                removeClient(json_dev.getString("CID"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String out = "{\"Errno\":0}";
            return out;
        }
    };

    /**
     * Opens a short-lived render only to get its own interface id. destroy releases the id and the
     * stream listener again. An unknown CID is skipped silently.
     */
    JavaScriptMethod.jsonCallFunction jsSyncSharedDevice = new JavaScriptMethod.jsonCallFunction() {
        @Override
        public String function(JSONObject params) {
            try {

                VLinkClient c = clientHashMap.get(params.getJSONObject("Param").getJSONObject("Device").getString("CID"));
                if (c != null) {
                    VLinkClientRender r = new VLinkClientRender(c, null);
                    JSONObject json = VLinkCommand.syncSharedDevice(params.getJSONObject("Param").getJSONArray("Member"));
                    r.sendJson(json);
                    r.destroy();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            String out = "{\"Errno\":0}";
            return out;
        }
    };

    /**
     * Errno carries the sendJson result. It stays 0 when the CID is unknown or the client is not
     * connected, so 0 alone does not prove anything was sent.
     */
    JavaScriptMethod.jsonCallFunction jsSendJson = new JavaScriptMethod.jsonCallFunction() {
        @Override
        public String function(JSONObject params) {
            int err = 0;

            try {
                VLinkClient c = clientHashMap.get(params.getJSONObject("Param").getString("CID"));
                if (c != null) {
                    if (c.isConnected()) {
                        VLinkClientRender r = new VLinkClientRender(c, null);
                        err = r.sendJson(params.getJSONObject("Param").getJSONObject("Transmit"));
                        r.destroy();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String out = "{\"Errno\":" + err + "}";
            return out;
        }
    };

    /**
     * Unlike add, remove and send, a missing field here yields Errno -1024 instead of 0.
     */
    JavaScriptMethod.jsonCallFunction jsConnectEnable = new JavaScriptMethod.jsonCallFunction() {
        @Override
        public String function(JSONObject params) {
            try {
                VLinkClient c = clientHashMap.get(params.getJSONObject("Param").getJSONObject("Device").getString("CID"));
                if (c != null) {
                    c.connectEnable(params.getJSONObject("Param").getInt("Enable"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                String out = "{\"Errno\":" + -1024 + "}";
                return out;
            }

            String out = "{\"Errno\":0}";
            return out;
        }
    };

    /**
     * Lists each client's CID with its password under "p2ppwd". The order follows HashMap
     * iteration, not the order clients were added.
     */
    JavaScriptMethod.jsonCallFunction jsGetClients = new JavaScriptMethod.jsonCallFunction() {
        @Override
        public String function(JSONObject json) {
            try {
                JSONArray array = new JSONArray();

                Iterator iter = clientHashMap.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    VLinkClient c = clientHashMap.get(key);
                    JSONObject device = new JSONObject();
                    device.put("CID", c.str_cid);
                    device.put("p2ppwd", c.str_pwd);
                    array.put(device);
                }

                JSONObject out = new JSONObject();
                out.put("Device", array);

                JSONObject err = new JSONObject();
                err.put("Func", "VLinkClientGroup.getClients");
                err.put("Param", out);
                err.put("Errno", 0);

                return err.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                String out = "{\"Errno\":" + -1024 + "}";
                return out;
            }
        }
    };

    public VLinkClientGroup() {
        clientHashMap = new HashMap<String, VLinkClient>();
    }

    /**
     * Created on the first call; later calls return the same object.
     */
    public static VLinkClientGroup getInstance() {
        if (instance == null) {
            instance = new VLinkClientGroup();
        }
        return instance;
    }

    public void onNotifyInit() {

        JavaScriptMethod jsm = JavaScriptMethod.getInstance();
        jsm.registerJsonCallFunc("VLinkClientGroup.addClient", jsAddClient);
        jsm.registerJsonCallFunc("VLinkClientGroup.removeClient", jsRemoveClient);
        jsm.registerJsonCallFunc("VLinkClientGroup.getClients", jsGetClients);
        jsm.registerJsonCallFunc("VLinkClientGroup.connectEnable", jsConnectEnable);
        jsm.registerJsonCallFunc("VLinkClientGroup.sendJson", jsSendJson);
        jsm.registerJsonCallFunc("VLinkClientGroup.syncSharedDevice", jsSyncSharedDevice);
    }

    HashMap<String, VLinkClient> clientHashMap;


    public VLinkClient addClient(String cid, String pwd, JSONObject uuid) {

        synchronized (this) {
            VLinkClient c = new VLinkClient(cid, pwd, uuid);
            clientHashMap.put(cid, c);
            return c;
        }
    }

    public VLinkClient getClient(String cid) {

        return clientHashMap.get(cid);
    }

    /**
     * The entry leaves the map before destroy runs, so later lookups by that CID return null.
     * Returns false when the CID is not registered.
     */
    public boolean removeClient(String cid) {

        synchronized (this) {
            if (clientHashMap.get(cid) != null) {
                VLinkClient c = clientHashMap.get(cid);

                clientHashMap.remove(cid);
                c.destroy();

                return true;
            }
        }

        return false;
    }

    public int size() {
        return clientHashMap.size();
    }
}
