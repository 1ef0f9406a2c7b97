/*
 * Reports an invite event, made of an inviter id, an action and a source, to the Invite endpoint.
 * When the reply parses, the stored "referrer" file is deleted. A static flag lets only one
 * instance run at a time.
 */
package com.veltazo.secure.net.task;

import android.content.Context;

import com.veltazo.lib.utils.FileUtil;
import com.veltazo.lib.utils.GsonUtil;
import com.veltazo.lib.utils.net.HttpClients;
import com.veltazo.secure.net.api.ApiUrls;
import com.veltazo.secure.net.api.ApiUrls.ApiEndpoint;
import com.veltazo.secure.net.response.InviteResponse;
import com.veltazo.secure.storage.AppPrefs;

import org.json.JSONObject;

public class InviteThread extends Thread {

    private long inviter;

    private String action;

    private String source;

    private Context context;

    /**
     * Shared by all instances; a start while a post is in flight is ignored, and that thread's
     * parameters are never sent.
     */
    private static volatile boolean isRunning = false;

    public InviteThread(Context context, long inviter, String action, String source) {
        this.inviter = inviter;
        this.action = action;
        this.source = source;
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
            JSONObject params = new JSONObject();
            params.put("inviter", inviter);
            params.put("action", action);
            params.put("source", source);

            String result = HttpClients.getInstance().post(ApiUrls.getUrl(ApiEndpoint.Invite),
                    AppPrefs.getHeaders(context), params);
            InviteResponse data = (InviteResponse) GsonUtil.toModel(result, InviteResponse.class);
            // An exception or an unparsable reply leaves the referrer file in place.
            if (data != null) {
                //clear
                FileUtil.deleteFile(AppPrefs.getFilePath(context, "referrer"));
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Cleared after the catch, so a failed post still frees the flag for the next start.
        isRunning = false;
    }
}
