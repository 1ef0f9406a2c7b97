/*
 * Holds one connection record (when it happened, success and failure counts, status and server)
 * and turns it to and from a flat JSON object. The same five keys are used both ways, so the
 * output of toString can be passed back to toModel.
 */
package com.veltazo.secure.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectInfo {
    // 连接成功的状态
    public static final int STATUS_SUCC = 0;
    // 连接失败的状态
    public static final int STATUS_FAIL = 1;

    public long conn_date;

    public int conn_succ_time = 0;

    public int conn_fail_time = 0;

    public int conn_status;

    public String server;


    @Override
    public String toString() {
        // If a put throws, the empty string is returned rather than null.
        String json = "";
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("conn_date", conn_date);
            jsonObj.put("conn_succ_time", conn_succ_time);
            jsonObj.put("conn_fail_time", conn_fail_time);
            jsonObj.put("conn_status", conn_status);
            jsonObj.put("server", server);

            json = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }


    public static ConnectInfo toModel(String json) {
        ConnectInfo connectInfo = null;
        try {
            JSONObject jsonObj = new JSONObject(json);

            connectInfo = new ConnectInfo();
            // Missing keys fall back to defaults: conn_date to -1, both counts and conn_status to
            // 0, and server to the empty string.
            connectInfo.conn_date = jsonObj.optLong("conn_date", -1);
            connectInfo.conn_succ_time = jsonObj.optInt("conn_succ_time", 0);
            connectInfo.conn_fail_time = jsonObj.optInt("conn_fail_time", 0);
            connectInfo.conn_status = jsonObj.optInt("conn_status");
            connectInfo.server = jsonObj.optString("server");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Null only when the text cannot be parsed as JSON at all.
        return connectInfo;
    }
}
