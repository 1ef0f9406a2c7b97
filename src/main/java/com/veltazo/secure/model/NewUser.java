/*
 * Stores an app version code and install time, serialized as a two-key JSON object that toModel
 * reads back.
 */
package com.veltazo.secure.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NewUser {

    public int versionCode = 0;

    public long installTime = 0;

    @Override
    public String toString() {
        String json = "";
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("versionCode", versionCode);
            jsonObj.put("installTime", installTime);
            json = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static NewUser toModel(String json) {
        NewUser newUser = null;
        try {
            JSONObject obj = new JSONObject(json);

            newUser = new NewUser();
            // getInt and getLong throw when a key is missing or not numeric, so any absent field
            // makes toModel return null instead of a partly filled object.
            newUser.versionCode = obj.getInt("versionCode");
            newUser.installTime = obj.getLong("installTime");

        } catch (JSONException e) {
            e.printStackTrace();
            newUser = null;
        }
        return newUser;
    }

}
