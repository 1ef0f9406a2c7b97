/*
 * Lists the launchable apps with a switch each and keeps the set of package names switched off.
 * storedApps holds the set as loaded from AppPrefs, and excludedApps is a working copy handed to
 * the adapter. finish compares the two and writes and signals only when they differ. The app list
 * is read from the package manager once and kept in the shared AppInfoCache for later openings.
 */
package com.veltazo.secure.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.veltazo.lib.utils.model.AppInfo;
import com.veltazo.secure.R;
import com.veltazo.secure.adapter.AppListAdapter;
import com.veltazo.secure.adapter.base.BaseRecyclerAdapter;
import com.veltazo.secure.app.AppInfoCache;
import com.veltazo.secure.app.base.BaseActivity;
import com.veltazo.secure.storage.AppPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The per-app VPN screen: the installed launchable apps, each switched on (through the VPN) or
 * off (bypassing it). The apps switched off are stored when the screen closes, with RESULT_OK
 * when they changed.
 */
public class AppListActivity extends BaseActivity {
    private Set<String> excludedApps;
    private Set<String> storedApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);

        storedApps = AppPrefs.getExcludedApps(context);
        // A separate copy, so storedApps stays as loaded and the equals check in finish can tell
        // whether anything changed.
        excludedApps = new HashSet<>(storedApps);

        AppInfoCache cache = AppInfoCache.getInstance(getApplicationContext());
        // The list is loaded only while the cache is empty, so later openings reuse it without
        // querying the package manager.
        if (cache.getApps().isEmpty()) {
            cache.setApps(loadLaunchableApps());
        }

        final AppListAdapter adapter = new AppListAdapter(context, new BaseRecyclerAdapter.RecyclerItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                // a tap on the row flips its switch
                view.findViewById(R.id.app_switch).performClick();
            }
        });
        adapter.setData(cache.getApps(), excludedApps);

        RecyclerView recyclerView = findViewById(R.id.app_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btn_toggle_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // all on while any app is off, else all off
                adapter.setAllSelected(!excludedApps.isEmpty());
            }
        });
    }

    @Override
    public void finish() {
        // Sets compare by contents, so switching an app off and back on again leaves nothing to
        // save and sets no result.
        if (!excludedApps.equals(storedApps)) {
            AppPrefs.setExcludedApps(context, excludedApps);
            setResult(RESULT_OK);
        }
        super.finish();
    }

    private List<AppInfo> loadLaunchableApps() {
        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Set<String> seen = new HashSet<>();
        List<AppInfo> apps = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String packageName = info.activityInfo.packageName;
            // One package can have several launcher activities; add returns false for a repeat, so
            // only the first activity's label and icon are used.
            if (seen.add(packageName)) {
                apps.add(new AppInfo(packageName, info.loadLabel(pm), info.loadIcon(pm)));
            }
        }
        // Case-insensitive by label, so "camera" sorts next to "Calendar" rather than after all
        // the capitalized names.
        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                return a.getAppName().toString().compareToIgnoreCase(b.getAppName().toString());
            }
        });
        return apps;
    }
}
