/*
 * Fetches update information in the background and broadcasts the outcome. The request goes to the
 * Updates endpoint with OS, language and country as query parameters. The reply is parsed with
 * Gson into a CheckUpdateResponse, the check is recorded in AppPrefs, and success or failure is
 * tracked. The result's JSON is then broadcast with the class name as the intent action. A static
 * flag makes a start call on any instance do nothing while another run is in progress.
 */
package com.veltazo.secure.net.task;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.GsonUtil;
import com.veltazo.lib.utils.net.HttpClients;
import com.veltazo.secure.app.AppEventTracker;
import com.veltazo.secure.net.api.ApiUrls;
import com.veltazo.secure.net.api.ApiUrls.ApiEndpoint;
import com.veltazo.secure.net.response.CheckUpdateResponse;
import com.veltazo.secure.storage.AppPrefs;

public class CheckUpdateThread extends Thread {
    private Context context;
    /**
     * Static, so it is shared by every instance; it is set in start and cleared only when run
     * ends.
     */
    private static volatile boolean isRunning = false;

    public CheckUpdateThread(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void start() {
        // When a run is already active the call returns without starting this thread.
        if (!isRunning) {
            isRunning = true;
            super.start();
        }
    }

    @Override
    public void run() {
        broadcastResult(fetchUpdates());
        isRunning = false;
    }

    private void broadcastResult(CheckUpdateResponse data) {
        String resultJson = "";
        if (data != null) {
            // The "updates" extra holds the response text, or the empty string when the fetch
            // failed, so receivers can test for emptiness.
            resultJson = data.toString();
            AppEventTracker.trackCheckUpdate(context, true);
        } else {
            AppEventTracker.trackCheckUpdate(context, false);
        }

        Intent intent = new Intent(CheckUpdateThread.class.getName());
        // With a null context no broadcast is sent, though the tracking event above has already
        // fired.
        if (context != null) {
            intent.putExtra("updates", resultJson);
            context.sendBroadcast(intent);
        }
    }

    private CheckUpdateResponse fetchUpdates() {
        CheckUpdateResponse result = null;
        try{
            String url = ApiUrls.getUrl(ApiEndpoint.Updates);
            String localLang = AppUtil.getLocalLanguage();
            String countryCode = AppPrefs.getCountry(context);
            // Gives, for example, "<updates url>?os=Android&lang=en&country=US".
            url += "?os=Android&lang="+localLang+"&country="+countryCode;

            String json = HttpClients.getInstance().get(url,AppPrefs.getHeaders(context));
            if (!TextUtils.isEmpty(json)) {
                result = (CheckUpdateResponse) GsonUtil.toModel(json, CheckUpdateResponse.class);
            }
            // Reached even when the body was empty or unparsable; only an exception thrown earlier
            // skips this record.
            AppPrefs.onUpdateChecked(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
