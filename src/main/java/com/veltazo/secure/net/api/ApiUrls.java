package com.veltazo.secure.net.api;

import android.content.Context;

import com.veltazo.lib.utils.net.HttpClients;
import com.veltazo.secure.R;

/**
 * The API's addresses: a base address from the api_base_url setting plus one path per endpoint,
 * and the control of the requests in flight.
 */
public class ApiUrls {

    public enum ApiEndpoint {
        Activate("api/activate"),
        Updates("api/updates"),
        Feedback("api/feedback"),
        Invite("api/invite"),
        ServerList("api/servers"),
        IspInfo("api/isp");

        private final String path;

        ApiEndpoint(String path) {
            this.path = path;
        }
    }

    private static Context appContext;
    private static volatile String baseUrl = "";

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        readBaseUrl();
    }

    public static String getUrl(ApiEndpoint endpoint) {
        return baseUrl + endpoint.path;
    }

    public static boolean hasPendingRequest() {
        return HttpClients.getInstance().hasPendingRequest();
    }

    public static void cancelRequest() {
        HttpClients.getInstance().cancelRequest();
    }

    /**
     * Drops what is still in flight and reads the base address again, so the next request uses
     * the current setting.
     */
    public static void onRequestFailed() {
        cancelRequest();
        readBaseUrl();
    }

    private static void readBaseUrl() {
        if (appContext == null) {
            return;
        }
        String url = appContext.getString(R.string.api_base_url).trim();
        baseUrl = url.endsWith("/") ? url : url + "/";
    }
}
