package com.veltazo.secure.net.task;

import android.content.Context;

import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.lib.utils.net.HttpClients;
import com.veltazo.secure.net.api.ApiUrls;
import com.veltazo.secure.storage.AppPrefs;

import java.io.File;

import org.json.JSONObject;

public class FeedbackResendThread extends Thread {
    private Context context;
    /**
     * Static, so a second start() while a resend is running is ignored.
     */
    private static boolean isRunning = false;

    public FeedbackResendThread(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void start() {
        if (!isRunning) {
            isRunning = true;
            super.start();
        }
    }

    @Override
    public void run() {
        try {
            // FeedbackTask writes to this same file when a submission gets no parsed response.
            String location = context.getFilesDir().getAbsolutePath() + File.separator + "thunder_fb";

            String json = SignalUtil.readFile(location);
            JSONObject params = new JSONObject(json);

            String url = ApiUrls.getUrl(ApiUrls.ApiEndpoint.Feedback);
            String result = HttpClients.getInstance().post(url, AppPrefs.getHeaders(context), params);
            JSONObject resp = new JSONObject(result);
            // The saved feedback is deleted only when the reply carries feedback_id and the file
            // still holds what was sent. Any failure, including a missing file, leaves it for a
            // later resend.
            if (resp.has("feedback_id")) {
                synchronized (FeedbackTask.class) {
                    if (json.equals(SignalUtil.readFile(location))) new File(location).delete();
                }
            }
        } catch (Exception e) {

        }
        isRunning = false;
    }
}
