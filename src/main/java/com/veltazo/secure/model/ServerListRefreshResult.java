/*
 * Records whether a server-list refresh succeeded and when, as a two-key JSON string. Parsing is
 * strict: both keys must be present, or toModel yields null.
 */
package com.veltazo.secure.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerListRefreshResult {

    private boolean isSuccessed;

    private long refreshTime;

    public boolean isSuccessed() {
        return isSuccessed;
    }

    public void setSuccessed(boolean successed) {
        isSuccessed = successed;
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(long refreshTime) {
        this.refreshTime = refreshTime;
    }

    @Override
    public String toString() {
        // Stays empty if building the JSON throws.
        String json = "";
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("isSuccessed", isSuccessed);
            jsonObj.put("refreshTime", refreshTime);
            json = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static ServerListRefreshResult toModel(String json) {
        ServerListRefreshResult result = null;
        try {
            JSONObject obj = new JSONObject(json);

            result = new ServerListRefreshResult();
            // A missing or mistyped key throws here, and the catch discards the half-built result.
            result.setSuccessed(obj.getBoolean("isSuccessed"));
            result.setRefreshTime(obj.getLong("refreshTime"));

        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
