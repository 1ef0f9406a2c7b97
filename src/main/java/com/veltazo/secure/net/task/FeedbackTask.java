/*
 * Posts a feedback JSON body to the Feedback endpoint. If no response can be parsed, it saves the
 * body to the "thunder_fb" file in the app's files directory so a separate resend thread can post
 * it later. Writes to that file hold the FeedbackTask class lock, which the resend thread also
 * takes before deleting.
 */
package com.veltazo.secure.net.task;

import android.content.Context;

import com.veltazo.lib.utils.BaseTask;
import com.veltazo.lib.utils.GsonUtil;
import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.lib.utils.net.HttpClients;
import com.veltazo.secure.net.api.ApiUrls;
import com.veltazo.secure.net.response.FeedBackResponse;
import com.veltazo.secure.storage.AppPrefs;

import java.io.File;

import org.json.JSONObject;

public class FeedbackTask extends BaseTask {
    private Context context;
    private JSONObject body;

    public FeedbackTask(Context context, JSONObject body) {
        this.context = context;
        this.body = body;
    }

    @Override
    public Object doingBackground() {
        FeedBackResponse response = null;
        try {
            String result = HttpClients.getInstance().post(ApiUrls.getUrl(ApiUrls.ApiEndpoint.Feedback),
                    AppPrefs.getHeaders(context), body);
            response = (FeedBackResponse) GsonUtil.toModel(result, FeedBackResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null covers both a network exception and an unparsable reply.
        if (response == null) {
            try {
                String location = context.getFilesDir().getAbsolutePath() + File.separator + "thunder_fb";
                // This same lock is held by the resend thread while it compares the file with what
                // it sent, so a new save cannot slip in between its check and its delete.
                synchronized (FeedbackTask.class) {
                    SignalUtil.writeFile(location, body.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Always true, so callers cannot tell whether the post or the save succeeded.
        return true;
    }
}
