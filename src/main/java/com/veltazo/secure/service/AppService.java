/*
 * onCreate sets the static instance and, on Android 8 and later, creates a low-importance channel.
 * It also registers the status receiver, which only senders holding AppContext's broadcast
 * permission can reach. Each broadcast calls showStatus, which reads VpnManager's state and either
 * posts or cancels a single notification under a fixed id. onDestroy unregisters the receiver,
 * removes the notification and clears the instance. START_STICKY asks the system to recreate the
 * service after it is killed.
 */
package com.veltazo.secure.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.veltazo.secure.R;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.app.AppContext;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.VpnState;

/**
 * The app's background service: hears the VPN status broadcast that VpnManager sends while the app
 * is away and keeps the state shown in an ongoing notification.
 */
public class AppService extends Service {
    private static final String ACTION_VPN_STATUS = "com.veltazo.secure.vpn_status_change";
    private static final String CHANNEL_ID = "vpn_status";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Cleared in onDestroy only when it still points to this object, so an older service's destroy
     * cannot wipe a newer instance.
     */
    private static AppService instance;
    private boolean running = false;

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showStatus();
        }
    };

    public static AppService getInstance() {
        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        running = true;

        // Notification channels exist only from API 26, and builders on older systems ignore the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            getNotificationManager().createNotificationChannel(channel);
        }
        // Passing a null handler runs onReceive on the main thread.
        registerReceiver(statusReceiver, new IntentFilter(ACTION_VPN_STATUS),
                AppContext.BROADCAST_PERMISSION, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the system recreates the service, the intent may be null, and it is not read here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The receiver registered in onCreate has to be released here, or Android reports it as
        // leaked.
        unregisterReceiver(statusReceiver);
        // Cancelled so that the ongoing notification does not outlive the service.
        getNotificationManager().cancel(NOTIFICATION_ID);
        running = false;
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Connected and connecting are shown; any other state removes the notification.
     */
    private void showStatus() {
        VpnManager vpnManager = VpnManager.peekInstance();
        // Without a manager there is no state to show, and any notification already posted stays
        // as it is.
        if (vpnManager == null) {
            return;
        }

        int textRes;
        // Connected-or-idle is tested first, so it wins over CONNECTING.
        if (vpnManager.isConnectedOrIdle()) {
            textRes = R.string.op_connected;
        } else if (vpnManager.getState() == VpnState.CONNECTING) {
            textRes = R.string.op_connecting;
        } else {
            getNotificationManager().cancel(NOTIFICATION_ID);
            return;
        }

        // FLAG_UPDATE_CURRENT keeps a single pending intent for request code 0, refreshed on each
        // post.
        PendingIntent openApp = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_fast_servers)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(textRes))
                .setContentIntent(openApp)
                .setOngoing(true)
                .build();
        // Reusing the same id replaces the previous notification instead of adding another.
        getNotificationManager().notify(NOTIFICATION_ID, notification);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
