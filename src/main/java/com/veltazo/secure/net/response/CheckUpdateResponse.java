package com.veltazo.secure.net.response;

import com.veltazo.lib.utils.GsonUtil;

/**
 * The update check answer: the lowest version code still wanted, the new version's name, what it
 * brings and where to get it. toString gives the JSON that is broadcast and parsed back.
 */
public class CheckUpdateResponse {
    private int app_ver_min;
    private String app_ver_name;
    private String desc;
    private String url;

    public int getApp_ver_min() {
        return app_ver_min;
    }

    public String getApp_ver_name() {
        return app_ver_name;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return GsonUtil.toJson(this);
    }
}
