/*
 * Shows an update offer built from a CheckUpdateResponse. setResponse fills the title with the
 * version name and the text with the description, and onClick handles both buttons and then
 * dismisses. setResponse must be called before a tap on Update, because onClick reads the stored
 * response.
 */
package com.veltazo.secure.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.veltazo.lib.utils.Log;
import com.veltazo.secure.R;
import com.veltazo.secure.net.response.CheckUpdateResponse;
import com.veltazo.secure.storage.AppPrefs;

/**
 * Offers a newer version: "Update" opens the answer's URL (the store page when it has none),
 * "Don't ask again" turns the update check off for good.
 */
public class UpdateDialog extends Dialog implements View.OnClickListener {
    private TextView titleView;
    private TextView descView;
    private CheckUpdateResponse response;

    /**
     * type says where the prompt comes from (1: the update check); it changes nothing here.
     */
    public UpdateDialog(@NonNull Context context, int type) {
        // The type argument is neither stored nor read.
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update);
        titleView = findViewById(R.id.update_title);
        descView = findViewById(R.id.update_desc);
        findViewById(R.id.btn_update).setOnClickListener(this);
        findViewById(R.id.btn_close_update).setOnClickListener(this);
    }

    public void setResponse(CheckUpdateResponse response) {
        this.response = response;
        // The version name fills the placeholder in the label_update_title string.
        titleView.setText(getContext().getString(R.string.label_update_title, response.getApp_ver_name()));
        descView.setText(response.getDesc());
    }

    public void showDialog() {
        show();
    }

    public void dismissDialog() {
        dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_update) {
            String url = response.getUrl();
            if (TextUtils.isEmpty(url)) {
                url = "market://details?id=" + getContext().getPackageName();
            }
            try {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                Log.printException(e);
            }
        } else {
            // Any other click, which here can only be the close button, stores the closed flag in
            // AppPrefs.
            AppPrefs.setUpdateClosed(getContext(), true);
        }
        // Both buttons end here, so every tap closes the dialog.
        dismiss();
    }
}
