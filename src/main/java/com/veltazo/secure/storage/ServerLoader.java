package com.veltazo.secure.storage;

import android.content.Context;
import android.text.TextUtils;

import com.veltazo.lib.utils.GsonUtil;
import com.veltazo.lib.utils.Log;
import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.lib.utils.net.HttpClients;
import com.veltazo.secure.net.api.ApiUrls;
import com.veltazo.secure.net.api.ApiUrls.ApiEndpoint;
import com.veltazo.secure.net.response.ServiceListResponse;

/**
 * Fetches what DeviceRegisterThread needs from the API: the ISP look-up and the server list.
 */
public class ServerLoader {
    private static final String TAG = "ServerLoader";

    /**
     * Looks up this network's address, country and ISP; when save, keeps the answer in the
     * isp_info file that AppPrefs.getCountry reads.
     */
    public static void loadIspInfo(Context context, boolean save) {
        try {
            String json = HttpClients.getInstance().get(ApiUrls.getUrl(ApiEndpoint.IspInfo),
                    AppPrefs.getHeaders(context));
            if (save && !TextUtils.isEmpty(json)) {
                SignalUtil.writeFile(AppPrefs.getFilePath(context, "isp_info"), json);
            }
        } catch (Exception e) {
            Log.printException(e);
        }
    }

    /**
     * The list the API gives this device, or null when the request or its answer fails.
     */
    public static ServiceListResponse fetchServerList(Context context, boolean userInitiated) {
        ServiceListResponse response = null;
        try {
            String json = HttpClients.getInstance().get(ApiUrls.getUrl(ApiEndpoint.ServerList),
                    AppPrefs.getHeaders(context));
            response = (ServiceListResponse) GsonUtil.toModel(json, ServiceListResponse.class);
        } catch (Exception e) {
            Log.w(TAG, "server list (" + (userInitiated ? "user" : "auto") + "): " + e.getMessage());
        }
        return response;
    }
}
