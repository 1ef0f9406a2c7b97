/*
 * Shows apps as rows with an icon, a name and a switch image, backed by a package-name set
 * supplied by the caller. setData copies the app list but keeps a reference to the caller's set.
 * Each switch tap adds or removes the row's package in that same set, reports the new state and
 * redraws every row. A package in the set is drawn with img_notification_switch_off, and one
 * absent from it with img_notification_switch_on.
 */
package com.veltazo.secure.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltazo.lib.utils.model.AppInfo;
import com.veltazo.secure.R;
import com.veltazo.secure.adapter.base.BaseRecyclerAdapter;
import com.veltazo.secure.adapter.base.BaseRecyclerHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AppListAdapter extends BaseRecyclerAdapter<AppListAdapter.AppHolder>
{
    private List<AppInfo> appList = new ArrayList<>();
    /**
     * Points at the caller's set, not a copy, so toggles made here change the caller's data as
     * well; it stays null until setData is called.
     */
    private Set<String> selectedPackages;
    private OnItemStatusChangeListener statusListener;

    public AppListAdapter(@NonNull Context context, @Nullable RecyclerItemListener listener) {
        super(context, listener);
    }

    /**
     * A null list keeps the rows already held, yet the set is still replaced and the view
     * refreshed.
     */
    public void setData(List<AppInfo> appList, Set<String> selectedPackages){
        this.selectedPackages = selectedPackages;
        if (appList != null) {
            this.appList.clear();
            this.appList.addAll(appList);
        }
        notifyDataSetChanged();
    }

    public void setOnItemStatusChangeListener(OnItemStatusChangeListener listener){
        statusListener = listener;
    }

    /**
     * true empties the set, so every row then shows the on image; false adds every listed package,
     * so every row shows the off image.
     */
    public void setAllSelected(boolean allSelected){
        if (allSelected) {
            if (selectedPackages != null) selectedPackages.clear();
        } else {
            for (AppInfo info : appList){
                selectedPackages.add(info.getPackageName());
            }
        }
        notifyDataSetChanged();
    }

    public List<AppInfo> getAppList(){
        return appList;
    }

    @Override
    public AppHolder createHolder(ViewGroup parent, int viewType) {
        return new AppHolder(layoutInflater.inflate(R.layout.view_app_list_item, parent, false));
    }

    @Override
    public void bindHolder(AppHolder holder, int position) {
        final AppInfo appInfo = (AppInfo) getItem(position);
        holder.iconView.setImageDrawable(appInfo.getIcon());
        holder.nameView.setText(appInfo.getAppName());

        holder.layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position given at bind time; each change made through this class
                // refreshes all rows, which binds the listener again with the current position.
                if (itemListener != null) itemListener.onItemClick(v, position);
            }
        });

        // 1 when the row's package is in the set, else 0; a null set counts as empty.
        final int initialState = selectedPackages != null && selectedPackages.contains(appInfo.getPackageName()) ? 1 : 0;
        holder.switchView.setImageResource(initialState == 0 ? R.drawable.img_notification_switch_on : R.drawable.img_notification_switch_off);
        holder.switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the state captured at bind time. For example, a package absent from the
                // set (0) becomes 1, is added, and the listener receives 1. The full refresh that
                // follows binds every row again, so each row's initialState is read fresh from the
                // set.
                int newState = initialState == 0 ? 1 : 0;
                if (newState == 0){
                    selectedPackages.remove(appInfo.getPackageName());
                } else {
                    selectedPackages.add(appInfo.getPackageName());
                }
                if (statusListener != null) statusListener.onStatusChanged(newState);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getDataCount() {
        return appList == null ? 0 : appList.size();
    }

    public Object getItem(int position) {
        return appList == null ? null : appList.get(position);
    }

    public interface OnItemStatusChangeListener
    {
        public void onStatusChanged(int status);
    }

    /**
     * Keeps the four view lookups made once per inflated row, so binding does not repeat
     * findViewById.
     */
    public class AppHolder extends BaseRecyclerHolder
    {
        private RelativeLayout layoutView;
        private ImageView iconView;
        private TextView nameView;
        private ImageView switchView;

        public AppHolder(View itemView) {
            super(itemView);
            layoutView = itemView.findViewById(R.id.app_view_layout);
            iconView = itemView.findViewById(R.id.app_icon);
            nameView = itemView.findViewById(R.id.app_name);
            switchView = itemView.findViewById(R.id.app_switch);
        }
    }
}
