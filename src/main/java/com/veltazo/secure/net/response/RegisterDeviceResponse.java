package com.veltazo.secure.net.response;

import com.veltazo.lib.utils.GsonUtil;

/**
 * The activation answer: the number and token the API issued to this device.
 * toString gives the JSON that is stored and read back.
 */
public class RegisterDeviceResponse {
    private long dev_id;
    private String dev_token;

    public long getDev_id() {
        return dev_id;
    }

    public void setDev_id(long dev_id) {
        this.dev_id = dev_id;
    }

    public String getDev_token() {
        return dev_token;
    }

    public void setDev_token(String dev_token) {
        this.dev_token = dev_token;
    }

    @Override
    public String toString() {
        return GsonUtil.toJson(this);
    }
}
