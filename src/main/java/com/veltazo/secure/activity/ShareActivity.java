/*
 * Offers a share button that opens the system chooser with a text holding the app's store page
 * link.
 */
package com.veltazo.secure.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.veltazo.secure.R;
import com.veltazo.secure.app.base.BaseActivity;
import com.veltazo.secure.net.response.RegisterDeviceResponse;
import com.veltazo.secure.storage.AppPrefs;

/**
 * The share page: one button that shares the app's store link, with this device as the inviter.
 * An int extra "title" (a string resource) replaces the page title.
 */
public class ShareActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // Resource ids are never 0, so 0 is the default and means no title was passed.
        int title = getIntent().getIntExtra("title", 0);
        if (title != 0) {
            ((Toolbar) findViewById(R.id.toolbar)).setTitle(title);
        }

        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // label_share_text takes the link as its format argument.
                Intent send = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, getString(R.string.label_share_text, getStoreLink()));
                startActivity(Intent.createChooser(send, getString(R.string.op_share_to_friend)));
            }
        });
    }

    /**
     * Builds the link from the package name. With a saved register response it appends a referrer
     * whose URL-encoded value reads inviter=<dev_id>; without one the link has no referrer.
     */
    private String getStoreLink() {
        String link = "https://play.google.com/store/apps/details?id=" + getPackageName();
        RegisterDeviceResponse registered = AppPrefs.getRegisterResponse(context);
        if (registered != null) {
            link += "&referrer=inviter%3D" + registered.getDev_id();
        }
        return link;
    }
}
