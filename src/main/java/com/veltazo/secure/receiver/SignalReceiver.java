package com.veltazo.secure.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.veltazo.lib.utils.Log;
import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.secure.net.task.InviteThread;
import com.veltazo.secure.storage.AppPrefs;

/**
 * Install-referrer receiver: keeps the referrer in the "referrer" file until the device is
 * registered, when parseReferrer reports the inviter.
 */
public class SignalReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (TextUtils.isEmpty(referrer)) return;
        try {
            SignalUtil.writeFile(AppPrefs.getFilePath(context, "referrer"), referrer);
        } catch (Exception e) {
            Log.printException(e);
        }
    }

    /**
     * Reads inviter=&lt;id&gt;&amp;action=&lt;a&gt;&amp;utm_source=&lt;s&gt; (URL-encoded or not) and
     * starts the invite report when the inviter is a number.
     */
    public static void parseReferrer(Context context, String content) {
        Uri query = Uri.parse("?" + Uri.decode(content.trim()));
        long inviter;
        try {
            inviter = Long.parseLong(query.getQueryParameter("inviter"));
        } catch (NumberFormatException e) {
            Log.w("SignalReceiver", "no inviter in " + content);
            return;
        }
        new InviteThread(context, inviter, query.getQueryParameter("action"),
                query.getQueryParameter("utm_source")).start();
    }
}
