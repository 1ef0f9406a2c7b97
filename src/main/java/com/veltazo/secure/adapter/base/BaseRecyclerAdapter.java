package com.veltazo.secure.adapter.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * RecyclerView adapter that hands creating, binding and counting to createHolder, bindHolder and
 * getDataCount, and keeps an inflater and an optional item click listener for its subclasses.
 */
public abstract class BaseRecyclerAdapter<H extends BaseRecyclerHolder> extends RecyclerView.Adapter<H> {
    protected LayoutInflater layoutInflater;
    protected RecyclerItemListener itemListener;

    public BaseRecyclerAdapter(Context context, RecyclerItemListener listener) {
        layoutInflater = LayoutInflater.from(context);
        itemListener = listener;
    }

    public abstract H createHolder(ViewGroup parent, int viewType);

    public abstract void bindHolder(H holder, int position);

    public abstract int getDataCount();

    @Override
    public H onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(H holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return getDataCount();
    }

    public interface RecyclerItemListener {
        void onItemClick(View view, int position);
    }
}
