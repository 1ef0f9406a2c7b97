package com.veltazo.secure.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The view holder the app's RecyclerView adapters extend.
 */
public class BaseRecyclerHolder extends RecyclerView.ViewHolder {
    public BaseRecyclerHolder(View itemView) {
        super(itemView);
    }
}
