package com.veltazo.secure.app.task;

import android.content.Context;

import com.veltazo.secure.net.task.DeviceRegisterThread;

/**
 * Background refresh that the app runs while it is away and connected: registers the device if it
 * is not yet and fetches the server list again.
 */
public class AppStartupTask extends Thread {
    private Context context;

    public AppStartupTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        new DeviceRegisterThread(context, false, true).start();
    }
}
