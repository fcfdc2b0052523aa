/*
 * Static builders for the JSON requests sent to a device through VLinkClient or VLinkClientRender.
 * Each call returns a new JSONObject whose "REQ" key names the request, followed by that request's
 * parameters. The class holds no state, and any of the builders may throw JSONException from put.
 */
package www.vscomm.net.vlink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VLinkCommand {

    public static JSONObject deviceMotorCtrl(String key,float steps,int speed) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("REQ", "MotorCtrl");
        json.put("Name",key);
        json.put("Steps", steps);
        json.put("Speed", speed);

        return json;
    }

    /**
     * Omits the "Speed" key entirely instead of sending a default speed.
     */
    public static JSONObject deviceMotorCtrl(String key,float steps) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("REQ", "MotorCtrl");
        json.put("Name",key);
        json.put("Steps",steps);

        return json;
    }

    /**
     * Both uuid overloads use the same "uuid" key: this one nests a JSON object, while the String
     * form sends a plain string.
     */
    public static JSONObject uuid(JSONObject uuid) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("REQ", "ConnectUUID");
        json.put("uuid", uuid);

        return json;
    }

    public static JSONObject uuid(String uuid) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("REQ", "ConnectUUID");
        json.put("uuid", uuid);

        return json;
    }

    public static JSONObject syncSharedDevice(JSONArray array) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("REQ", "SharedDevice");
        json.put("Member", array);

        return json;
    }

    /**
     * Omits "VideoChannel" and sends only "VideoEnable".
     * VLinkClientRender.startVideoStream(enable) does not use this builder and sends channel 0
     * instead.
     */
    public static JSONObject startRealVideo(int enable) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("REQ", "MediaStream");
        json.put("VideoEnable", enable);

        return json;
    }

    public static JSONObject startRealVideo(int channel, int enable) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("REQ", "MediaStream");
        json.put("VideoChannel", channel);
        json.put("VideoEnable", enable);

        return json;
    }

    public static JSONObject startRealAudio(int enable) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("REQ", "MediaStream");
        json.put("AudioEnable", enable);

        return json;
    }

    /**
     * The three RF builders share "SET":"RF" and a fixed "RFUID" of 304, and differ only in REQ
     * and their payload field.
     */
    public static JSONObject rfReadInfo() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("SET", "RF");
        json.put("RFUID", 304);
        json.put("REQ", "RFRead");
        return json;
    }

    public static JSONObject rfSaveInfo(JSONObject data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("SET", "RF");
        json.put("RFUID", 304);
        json.put("REQ", "RFAdd");
        json.put("data", data);
        return json;
    }

    public static JSONObject rfSend(int txCode) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("SET", "RF");
        json.put("RFUID", 304);
        json.put("txcode", txCode);
        json.put("REQ", "RFSend");
        return json;
    }


}
