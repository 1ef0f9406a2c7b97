/*
 * toString writes both fields into a JSONObject. toModel reads them back with false and 0 as the
 * defaults for missing keys, so "{}" gives an object that is not rated.
 */
package com.veltazo.secure.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether the person rated the app and when, stored as JSON through toString and read back with
 * toModel.
 */
public class RateInfo {

    public boolean had_rate;

    public long rate_date;

    @Override
    public String toString() {
        String json = "";
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("had_rate", had_rate);
            jsonObj.put("rate_date", rate_date);
            json = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On a JSONException the result is an empty string.
        return json;
    }

    public static RateInfo toModel(String json) {
        RateInfo rateInfo = null;
        try {
            JSONObject jsonObj = new JSONObject(json);

            rateInfo = new RateInfo();
            rateInfo.had_rate = jsonObj.optBoolean("had_rate", false);
            rateInfo.rate_date = jsonObj.optLong("rate_date", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Null when the text is not a JSON object, for example an empty string, so callers must
        // handle null.
        return rateInfo;
    }
}
