package com.veltazo.secure.app.task;

import com.veltazo.lib.utils.BaseTask;
import com.veltazo.secure.service.SecureService;

/**
 * Stops the running tunnel off the main thread; the listener hears onSuccess once it is closed.
 */
public class DisconnectTask extends BaseTask {
    @Override
    public Object doingBackground() {
        SecureService.stopTunnel();
        return Boolean.TRUE;
    }
}
