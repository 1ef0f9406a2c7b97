/*
 * Shows the server list from VpnManager and lets the user choose how to connect. A row tap picks
 * manual mode with that server, and a tap on the auto row picks automatic mode. The refresh button
 * stays disabled until the broadcast named after DeviceRegisterThread arrives, which reloads the
 * list. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.veltazo.secure.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veltazo.lib.utils.ViewUtil;
import com.veltazo.secure.R;
import com.veltazo.secure.adapter.ServerListAdapter;
import com.veltazo.secure.app.AppContext;
import com.veltazo.secure.app.base.BaseActivity;
import com.veltazo.secure.net.task.DeviceRegisterThread;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.model.Server;
import com.veltazo.secure.vpn.model.VpnServer;

/**
 * The server list: picking a server (or the automatic choice) sets the connect mode and server
 * and returns RESULT_OK; the refresh control fetches the list again.
 */
public class ServicesActivity extends BaseActivity implements View.OnClickListener {
    private VpnManager vpnManager;
    private ServerListAdapter adapter;
    private View autoLayout;
    private View refreshButton;

    /**
     * Reads the adapter, which onCreate builds before registering this receiver, so the adapter is
     * never null when a broadcast arrives.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.updateServers(vpnManager.getServiceList());
            ViewUtil.enableView(refreshButton);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services);
        vpnManager = VpnManager.peekInstance();

        autoLayout = findViewById(R.id.auto_layout);
        refreshButton = findViewById(R.id.btn_refresh);
        setListeners(this, autoLayout, refreshButton);
        // The auto row is highlighted only when auto mode is the current choice.
        autoLayout.setBackgroundResource(vpnManager.getConnectMode() == VpnManager.MODE_AUTO
                ? R.color.color_default_service_bg : R.color.color_white);

        adapter = new ServerListAdapter(context);
        ListView listView = findViewById(R.id.list_services);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                vpnManager.setConnectMode(VpnManager.MODE_MANUAL);
                // The server at the tapped position is wrapped in a new VpnServer before it
                // becomes the current server.
                vpnManager.setCurrentServer(new VpnServer((Server) adapter.getItem(position)));
                setResult(RESULT_OK);
                finish();
            }
        });
        adapter.updateServers(vpnManager.getServiceList());

        // The action is the thread class's full name, and AppContext.BROADCAST_PERMISSION limits
        // which senders this receiver accepts.
        registerReceiver(refreshReceiver, new IntentFilter(DeviceRegisterThread.class.getName()),
                AppContext.BROADCAST_PERMISSION, null);
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate; without it the receiver would leak along with
        // this activity.
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == autoLayout) {
            vpnManager.setConnectMode(VpnManager.MODE_AUTO);
            setResult(RESULT_OK);
            finish();
        } else if (v == refreshButton) {
            // Stays disabled until refreshReceiver gets the broadcast, so further taps cannot
            // start a second run.
            ViewUtil.disableView(refreshButton);
            // a run already going broadcasts at its end when asked; otherwise this one does
            if (DeviceRegisterThread.isRunning()) {
                DeviceRegisterThread.requestRefresh();
            } else {
                new DeviceRegisterThread(getApplicationContext(), true).start();
            }
        }
    }
}
