/*
 * Keeps one VLinkClient per CID string in a map and exposes add, remove, list, enable and send
 * operations to JavaScript through JavaScriptMethod's JSON-call registry. onNotifyInit must run
 * before any of the six handlers can be reached; each handler reads its inputs from the "Param"
 * object of the incoming JSON and acts on clientHashMap. Sends go through a short-lived
 * VLinkClientRender that is created, used for one send and destroyed, so its interface id is
 * released straight away. addClient and removeClient change the map inside synchronized(this),
 * while the handlers and getClient read it without that lock.
 */
package www.vscomm.net.vlink;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.vscomm.net.webview.JavaScriptMethod;

public class VLinkClientGroup {

    public static VLinkClientGroup instance;

    /**
     * Expects Param.Device with CID, Pwd and uuid, plus a Param.UUID object. The reply is always
     * Errno 0, even when a JSONException is caught.
     */
    JavaScriptMethod.jsonCallFunction jsAddClient = new JavaScriptMethod.jsonCallFunction() {
        @Override
        public String function(JSONObject params) {
            try {
                JSONObject json_dev = params.getJSONObject("Param").getJSONObject("Device");

                VLinkClient client = clientHashMap.get(json_dev.getString("CID"));
                // A known CID keeps its existing client, so calling addClient twice neither builds
                // a second connection nor destroys the first.
                if (client == null) {
                    // Copies the device uuid into the caller's Param.UUID object as "devuuid", so
                    // the object handed to the new client carries it.
                    params.getJSONObject("Param").getJSONObject("UUID").put("devuuid", json_dev.getString("uuid"));
                    client = addClient(json_dev.getString("CID"), json_dev.getString("Pwd"), params.getJSONObject("Param").getJSONObject("UUID"));
                }
                if (client != null) {
                    // Re-reports the current link status for new and existing clients alike, so
                    // the JavaScript side learns the state either way.
                    client.onNotify(client.linkSts);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "{\"Errno\":0}";
        }
    };

    /**
     * Unknown CIDs are ignored by removeClient, and the reply is Errno 0 in every case.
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
            return "{\"Errno\":0}";
        }
    };

    /**
     * Wraps Param.Member in a "SharedDevice" request and sends it once to the client named by
     * Param.Device.CID; nothing happens if that CID is not in the map.
     */
    JavaScriptMethod.jsonCallFunction jsSyncSharedDevice = new JavaScriptMethod.jsonCallFunction() {
        @Override
        public String function(JSONObject params) {
            try {

                VLinkClient client = clientHashMap.get(params.getJSONObject("Param").getJSONObject("Device").getString("CID"));
                if (client != null) {
                    VLinkClientRender render = new VLinkClientRender(client, null);
                    JSONObject json = VLinkCommand.syncSharedDevice(params.getJSONObject("Param").getJSONArray("Member"));
                    render.sendJson(json);
                    render.destroy();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "{\"Errno\":0}";
        }
    };

    JavaScriptMethod.jsonCallFunction jsSendJson = new JavaScriptMethod.jsonCallFunction() {
        @Override
        public String function(JSONObject params) {
            // Stays 0 when the CID is unknown, the client is not connected or the JSON is
            // malformed. Otherwise it holds sendJson's return value unchanged, so a return of 120
            // gives {"Errno":120}.
            int err = 0;

            try {
                VLinkClient client = clientHashMap.get(params.getJSONObject("Param").getString("CID"));
                if (client != null) {
                    if (client.isConnected()) {
                        VLinkClientRender render = new VLinkClientRender(client, null);
                        err = render.sendJson(params.getJSONObject("Param").getJSONObject("Transmit"));
                        render.destroy();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "{\"Errno\":" + err + "}";
        }
    };

    /**
     * Param.Enable is passed as an int to connectEnable. Malformed input gives Errno -1024 instead
     * of the 0 returned for an unknown CID.
     */
    JavaScriptMethod.jsonCallFunction jsConnectEnable = new JavaScriptMethod.jsonCallFunction() {
        @Override
        public String function(JSONObject params) {
            try {
                VLinkClient client = clientHashMap.get(params.getJSONObject("Param").getJSONObject("Device").getString("CID"));
                if (client != null) {
                    client.connectEnable(params.getJSONObject("Param").getInt("Enable"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "{\"Errno\":" + -1024 + "}";
            }

            return "{\"Errno\":0}";
        }
    };

    /**
     * Builds
     * {"Func":"VLinkClientGroup.getClients","Param":{"Device":[{"CID":..,"p2ppwd":..}]},"Errno":0}
     * with one entry per client. The entries follow HashMap iteration order, not insertion order.
     */
    JavaScriptMethod.jsonCallFunction jsGetClients = new JavaScriptMethod.jsonCallFunction() {
        @Override
        public String function(JSONObject json) {
            try {
                JSONArray array = new JSONArray();

                Iterator<String> iter = clientHashMap.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    VLinkClient client = clientHashMap.get(key);
                    JSONObject device = new JSONObject();
                    device.put("CID", client.str_cid);
                    device.put("p2ppwd", client.str_pwd);
                    array.put(device);
                }

                JSONObject out = new JSONObject();
                out.put("Device", array);

                JSONObject reply = new JSONObject();
                reply.put("Func", "VLinkClientGroup.getClients");
                reply.put("Param", out);
                reply.put("Errno", 0);

                return reply.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return "{\"Errno\":" + -1024 + "}";
            }
        }
    };

    public VLinkClientGroup() {
        clientHashMap = new HashMap<String, VLinkClient>();
    }

    /**
     * Created on first call. Because the constructor is public, other instances can exist apart
     * from this shared one.
     */
    public static VLinkClientGroup getInstance() {
        if (instance == null) {
            instance = new VLinkClientGroup();
        }
        return instance;
    }

    /**
     * The registered names match the "Func" value that getClients puts in its reply, e.g.
     * "VLinkClientGroup.getClients".
     */
    public void onNotifyInit() {

        JavaScriptMethod jsm = JavaScriptMethod.getInstance();
        jsm.registerJsonCallFunc("VLinkClientGroup.addClient", jsAddClient);
        jsm.registerJsonCallFunc("VLinkClientGroup.removeClient", jsRemoveClient);
        jsm.registerJsonCallFunc("VLinkClientGroup.getClients", jsGetClients);
        jsm.registerJsonCallFunc("VLinkClientGroup.connectEnable", jsConnectEnable);
        jsm.registerJsonCallFunc("VLinkClientGroup.sendJson", jsSendJson);
        jsm.registerJsonCallFunc("VLinkClientGroup.syncSharedDevice", jsSyncSharedDevice);
    }

    /**
     * Keyed by CID, so only one client is held per CID.
     */
    HashMap<String, VLinkClient> clientHashMap;


    /**
     * This method does not check for an existing CID; put overwrites the map entry, and the
     * earlier client is not destroyed here.
     */
    public VLinkClient addClient(String cid, String pwd, JSONObject uuid) {

        synchronized (this) {
            VLinkClient client = new VLinkClient(cid, pwd, uuid);
            clientHashMap.put(cid, client);
            return client;
        }
    }

    public VLinkClient getClient(String cid) {

        return clientHashMap.get(cid);
    }

    /**
     * Returns true only when the CID was present. The entry leaves the map before destroy runs, so
     * lookups stop finding the client before it is torn down.
     */
    public boolean removeClient(String cid) {

        synchronized (this) {
            if (clientHashMap.get(cid) != null) {
                VLinkClient client = clientHashMap.get(cid);

                clientHashMap.remove(cid);
                client.destroy();

                return true;
            }
        }

        return false;
    }

    public int size() {
        return clientHashMap.size();
    }
}
