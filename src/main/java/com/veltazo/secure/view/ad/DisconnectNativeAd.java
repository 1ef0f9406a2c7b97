/*
 * Builds the disconnect prompt as a FrameLayout from one layout. The constructor inflates it and
 * wires the confirm and cancel buttons; showDefault hides the ad block, and setBundle fills the ad
 * block and reveals it. Every click goes through onClick, which passes the two buttons to the
 * OnBtnClickListener and sends any other clicked view to clickUrl. The ad block and its action
 * only become clickable when setBundle finds a non-empty ad_click, so setBundle must run before a
 * tap on the ad can open a link.
 */
package com.veltazo.secure.view.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veltazo.lib.utils.Log;
import com.veltazo.lib.utils.ViewUtil;
import com.veltazo.secure.R;

/**
 * The "Disconnect?" prompt with confirm and cancel buttons, optionally showing a native ad
 * (title, text, icon, image, action) above the buttons.
 */
public class DisconnectNativeAd extends FrameLayout implements View.OnClickListener {
    private View contentLayout;
    private TextView titleView;
    private TextView descView;
    private TextView actionView;
    private TextView sourceView;
    private ImageView iconView;
    private ImageView imageView;
    /**
     * Set only by setBundle and read by onClick for any view other than the two buttons.
     */
    private String clickUrl;
    private OnBtnClickListener btnClickListener;

    public DisconnectNativeAd(@NonNull Context context) {
        // Passing null attributes reuses the two-argument constructor, so both paths inflate and
        // bind the same views.
        this(context, null);
    }

    public DisconnectNativeAd(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this as the root attaches the layout's views to this FrameLayout, so the
        // findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.view_disconnect_native_ad, this);
        contentLayout = findViewById(R.id.ad_content_layout);
        titleView = findViewById(R.id.ad_title);
        descView = findViewById(R.id.ad_des);
        actionView = findViewById(R.id.ad_action);
        sourceView = findViewById(R.id.ad_source);
        iconView = findViewById(R.id.ad_icon);
        imageView = findViewById(R.id.ad_img);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    /**
     * The plain prompt, without an ad.
     */
    public void showDefault() {
        ViewUtil.hideView(contentLayout);
    }

    public void setOnBtnClickListener(OnBtnClickListener listener) {
        btnClickListener = listener;
    }

    /**
     * Shows the ad held in the bundle (keys ad_title, ad_desc, action, ad_icon_url, ad_img_url, and
     * ad_click for ads that open their own link).
     */
    public void setBundle(Bundle bundle) {
        titleView.setText(bundle.getString("ad_title"));
        descView.setText(bundle.getString("ad_desc"));
        actionView.setText(bundle.getString("action"));
        showImage(iconView, bundle.getString("ad_icon_url"));
        showImage(imageView, bundle.getString("ad_img_url"));
        clickUrl = bundle.getString("ad_click");
        // With no click URL, no listener is put on the ad views, so a tap on them never reaches
        // onClick with a null URL.
        if (!TextUtils.isEmpty(clickUrl)) {
            contentLayout.setOnClickListener(this);
            actionView.setOnClickListener(this);
        }
        ViewUtil.showView(contentLayout);
    }

    /**
     * The ad network's name, shown small beside the ad.
     */
    public void setSource(String source) {
        sourceView.setText(source);
    }

    /**
     * A null or empty URL hides the view. Otherwise the view is shown and the download and display
     * are left to the Universal Image Loader singleton.
     */
    private void showImage(ImageView view, String url) {
        if (TextUtils.isEmpty(url)) {
            ViewUtil.hideView(view);
        } else {
            ViewUtil.showView(view);
            ImageLoader.getInstance().displayImage(url, view);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_confirm) {
            // With no listener set, both buttons do nothing.
            if (btnClickListener != null) btnClickListener.onConfirm();
        } else if (id == R.id.btn_cancel) {
            if (btnClickListener != null) btnClickListener.onCancel();
        } else {
            try {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
            } catch (Exception e) {
                Log.printException(e);
            }
        }
    }

    public interface OnBtnClickListener {
        void onConfirm();

        void onCancel();
    }
}
