/*
 * Runs one refresh cycle. It cancels any outstanding API request, reloads ISP info when no VPN is
 * up, and registers the device if no registration is cached. It then fetches the server list when
 * forced or stale, pings the fresh or a cached list and hands it to VpnManager, and finally may
 * broadcast. Three static flags expose progress to other code: running spans the whole run,
 * refreshing spans the part up to fetching, and refreshRequested asks for the closing broadcast.
 * Only one instance runs at a time.
 */
package com.veltazo.secure.net.task;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.model.Ping;
import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.DateUtil;
import com.veltazo.lib.utils.GsonUtil;
import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.lib.utils.net.HttpClients;
import com.veltazo.secure.app.AppEventTracker;
import com.veltazo.secure.net.api.ApiUrls;
import com.veltazo.secure.net.api.ApiUrls.ApiEndpoint;
import com.veltazo.secure.net.exception.ResponseException;
import com.veltazo.secure.net.response.RegisterDeviceResponse;
import com.veltazo.secure.net.response.ServiceListResponse;
import com.veltazo.secure.storage.AppPrefs;
import com.veltazo.secure.storage.ServerLoader;
import com.veltazo.secure.vpn.ServerListUtils;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.model.Server;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DeviceRegisterThread extends Thread {
    /**
     * Set in start and cleared just after the ping step, before the broadcast decision.
     */
    private static volatile boolean running = false;
    /**
     * Cleared before pinging begins, so isRefreshing turns false while isRunning is still true.
     */
    private static volatile boolean refreshing = false;
    private static volatile boolean refreshRequested = false;

    private Context context;
    /**
     * Forces ISP reload and list fetch, and also forces the closing broadcast.
     */
    private boolean userInitiated = false;
    /**
     * Forces ISP reload and list fetch like userInitiated, but does not by itself cause a
     * broadcast.
     */
    private boolean background = false;

    public DeviceRegisterThread(Context context, boolean userInitiated, boolean background) {
        this.context = context;
        this.userInitiated = userInitiated;
        this.background = background;
    }

    /**
     * A refresh with background off.
     */
    public DeviceRegisterThread(Context context, boolean userInitiated) {
        this(context, userInitiated, false);
    }

    @Override
    public synchronized void start() {
        // A second start while a run is active is ignored; that thread is never started.
        if (!running) {
            running = true;
            super.start();
        }
    }

    @Override
    public void run() {
        // 标识 服务器列表刷新中
        refreshing = true;

        // 取消了上一次的请求时 稍等片刻
        // After cancelling an outstanding request, waits 500 ms before issuing new ones.
        if (cancelPendingRequest()) {
            try {Thread.sleep(500);} catch (InterruptedException e) {e.printStackTrace();}
        }

        // 获取本地缓存
        RegisterDeviceResponse cacheResponse = AppPrefs.getRegisterResponse(context);

        boolean isVpnConnected = SignalUtil.hasVpnConnected();
        // Read once, before registration and fetching, from the fetch time stored by an earlier
        // run.
        boolean isNeedRefresh = needsRefresh();

        // When no VPN is connected, ISP info reloads if forced. Otherwise, an unregistered device
        // reloads it only when the isp_info file is missing, and a registered one only when the
        // list is stale. With a VPN up it is never reloaded.
        if (!isVpnConnected) {
            if (background || userInitiated) {
                ServerLoader.loadIspInfo(context, true);

            } else if (cacheResponse == null) {
                // 尚未激活 且没有ISP信息
                if (!hasIspInfo()) {
                    ServerLoader.loadIspInfo(context, true);
                }

            } else if (isNeedRefresh) {
                ServerLoader.loadIspInfo(context, true);
            }
        }

        // 尚未激活时 激活设备
        if (cacheResponse == null) {
            // May return null; the run still goes on to fetch and ping.
            cacheResponse = registerDevice();
        }

        // Stays null when neither forced nor stale, so the ping step falls back to a cached list.
        ServiceListResponse responseWrapper = null;
        if (background || userInitiated) {
            responseWrapper = ServerLoader.fetchServerList(context, userInitiated);

        } else if (isNeedRefresh) {
            responseWrapper = ServerLoader.fetchServerList(context, userInitiated);
        }

        // 刷新已结束
        refreshing = false;

        // 加载PING地址 刷新缓存中的服务器列表
        pingAndCacheServers(responseWrapper);

        // 设置为未运行
        running = false;

        // 发送刷新广播
        synchronized (DeviceRegisterThread.class) {
            if (userInitiated || refreshRequested) {
                sendRefreshBroadcast();
            }

            // 清除刷新状态
            refreshRequested = false;
        }
    }

    /**
     * 取消上一次的请求
     */
    private boolean cancelPendingRequest() {
        // True only when a pending request existed and cancel was issued; this triggers the 500 ms
        // wait in run.
        boolean hasCanceled = false;
        if (ApiUrls.hasPendingRequest()) {
            ApiUrls.cancelRequest();
            hasCanceled = true;
        }
        return hasCanceled;
    }

    /**
     * 设备激活
     */
    private RegisterDeviceResponse registerDevice() {
        // Posts device and app details as JSON to the Activate endpoint and saves the parsed reply
        // on success.
        RegisterDeviceResponse data = null;
        AppEventTracker.trackActivateStart(context);
        try {
            JSONObject params = new JSONObject();
            params.put("dev_id", AppPrefs.getDeviceId(context));
            params.put("dev_model", AppUtil.getPhoneModel());
            params.put("dev_manufacturer", AppUtil.getManufacturer());
            params.put("dev_lang", AppUtil.getLocalLanguage());
            params.put("dev_os", AppUtil.getSdkVersionName());
            params.put("dev_country", AppPrefs.getCountry(context));
            params.put("app_package", context.getPackageName());
            params.put("app_ver_name", AppUtil.getVersionName(context));
            params.put("app_ver_code", AppUtil.getIntVersionCode(context));

            String result = HttpClients.getInstance().post(ApiUrls.getUrl(ApiEndpoint.Activate), AppPrefs.getHeaders(context), params);
            data = AppPrefs.parseRegisterResponse(result);
            // An unparsable reply logs a failure and a reason event carrying the raw body, or
            // "return null" when the body was empty.
            if (data == null) {
                AppEventTracker.trackActivateFail(context, -1, AppEventTracker.describeError(new ResponseException("return error data！")));

                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("reason", TextUtils.isEmpty(result) ? "return null" : result);
                AppEventTracker.logEvent(context, "app_1_activie_fail_reason", paramsMap);
            } else {
                AppEventTracker.trackActivateSuccess(context);
                AppPrefs.saveRegisterResponse(context, data.toString());
            }
            // Set to 200 whenever the post returned, whether or not the reply parsed.
            AppPrefs.setActivateCode(context, HttpURLConnection.HTTP_OK);

        } catch (Exception e) {
            // Only an exception whose message is exactly "400" records HTTP 400; any other
            // exception records 200.
            if (TextUtils.equals(e.getMessage(), "400")) {
                AppPrefs.setActivateCode(context, HttpURLConnection.HTTP_BAD_REQUEST);
            } else {
                AppPrefs.setActivateCode(context, HttpURLConnection.HTTP_OK);
            }

            AppEventTracker.trackActivateFail(context, -1, AppEventTracker.describeError(e));
        }

        // Both an unparsable reply and an exception end here with null and notify ApiUrls.
        if (data == null) {
            ApiUrls.onRequestFailed();
        }
        return data;
    }


    /**
     * 服务器列表
     *
     * @param responseWrapper 动态获取到的服务器列表
     */
    private boolean pingAndCacheServers(ServiceListResponse responseWrapper) {
        // Returns true whenever pinging ran to the end without an exception, even if no server
        // answered. It returns false when no list, config, servers or ping indexes are available.
        boolean successed = false;
        boolean isFallbackList = false;
        // 动态获取服务器列表失败 尝试获取缓存的服务器列表
        ServiceListResponse serviceList = responseWrapper;
        if (serviceList == null) {
            // Fallback order is the fresh response, then "cache_server_0", then the JSON stored in
            // prefs. Any fallback sets isFallbackList, so a successful ping does not mark the list
            // updated.
            serviceList = ServerListUtils.loadServerList(context, "cache_server_0");
            if (serviceList == null) {
                String cached = AppPrefs.getServerListJson(context);
                if (TextUtils.isEmpty(cached)) {
                    return successed;
                }
                serviceList = (ServiceListResponse) GsonUtil.toModel(cached, ServiceListResponse.class);
                if (serviceList != null) {
                    // The same JSON is stored back only when it parsed into a list.
                    AppPrefs.saveServerListJson(context, cached);
                }
            }
            isFallbackList = true;
        }

        // A list without config or servers is rejected before any ping.
        if (serviceList == null || serviceList.getConfig() == null || serviceList.getServer() == null) {
            return successed;
        }
        try {
            int[] pickedIndexes = ServerListUtils.getPingIndexes(serviceList);
            if (pickedIndexes == null || pickedIndexes.length == 0) {
                return successed;
            }
            AppEventTracker.trackPingStart(context);

            // 获取服务器列表
            List<Server> servers = serviceList.getServer();
            List<Ping> pings = ServerListUtils.toPingList(serviceList);
            // The loop below reads the measured delays from this same pings list.
            SignalHelper.getInstance().testPing(pings, pickedIndexes, 3);

            // 为每个服务器标记延迟
            for (Ping ping : pings) {
                // Servers are matched by IP, and the break stops at the first match. A later
                // server with the same IP keeps its old values, as does any server with no
                // matching ping.
                for (Server server : servers) {
                    if (TextUtils.equals(ping.ip, server.getIp())) {
                        // 增加随机数
                        int randomPing = ping.pingDelay < 0 ? ping.pingDelay :
                                (int) (ping.pingDelay + Math.random() * Math.max(10, ping.pingDelay / 10));

                        // The raw delay is kept next to a jittered one. A negative delay is copied
                        // unchanged; otherwise up to max(10, delay/10) is added, truncated. For
                        // 200 ms that is a bound of 20, giving 200 to 219; for 50 ms the bound is
                        // 10, giving 50 to 59.
                        server.setPingDelay(ping.pingDelay);
                        server.setRandomPing(randomPing);
                        break;
                    }
                }
            }

            // The list is installed even when every ping failed.
            VpnManager.peekInstance().setServiceList(serviceList, true);

            // 缓存数据
            if (ServerListUtils.hasSuccessfulPing(pings)) {
                // At least one answering server clears the expired flag and stores the ping time.
                AppEventTracker.trackPingSuccess(context);
                AppPrefs.savePingSuccessTime(context, System.currentTimeMillis());
                AppPrefs.setServerListExpired(context, false);

                // 标记服务器列表更新成功
                if (!isFallbackList) {
                    AppPrefs.markServerListUpdated(context);
                }
            } else {
                AppEventTracker.trackPingFail(context);

                // 备用列表测速失败时额外上报
                if (isFallbackList) {
                    AppEventTracker.trackFallbackPingFail(context);
                }
            }

            // Reported on both the success and failure paths.
            reportPingProgress(pings);
            successed = true;
        } catch (Exception e) {
            successed = false;
            AppEventTracker.trackPingFail(context);
        }
        return successed;
    }


    private void reportPingProgress(List<Ping> pings) {
        // 上报ping成功率
        if (pings != null && pings.size() > 0) {
            int successedCount = 0, total = pings.size();
            for (Ping node : pings) {
                if (isPingOk(node)) {
                    successedCount++;
                }
            }

            // Truncates, e.g. 7 of 9 gives 77.7, reported as 77.
            int successRate = (int) (successedCount * 1.0f / (total * 1.0f) * 100);
            AppEventTracker.trackPingRate(context, successRate);
        }
    }

    private boolean isPingOk(Ping node) {
        // A delay of zero counts as a failure, like a negative one.
        return node.pingDelay > 0;
    }


    private boolean hasIspInfo() {
        // Only the file's existence is checked, not its contents.
        return new File(AppPrefs.getFilePath(context, "isp_info")).exists();
    }

    /**
     * 是否需要 刷新服务器列表
     */
    private boolean needsRefresh() {
        long fetchTime = AppPrefs.getServerFetchTime(context);
        // A stored time of 0 means the list was never fetched, so a refresh is needed.
        if (fetchTime == 0) {
            return true;
        } else {
            // Otherwise the decision is left to DateUtil, given the fetch time and the arguments
            // 12 and 30.
            return DateUtil.lastTimeIsBeforeNow(fetchTime, 12, 30);
        }
    }

    /**
     * 发送刷新广播
     */
    private void sendRefreshBroadcast() {
        try {
            // The action is the class name; exceptions are swallowed so the end of run still
            // clears the request flag.
            context.sendBroadcast(new Intent(DeviceRegisterThread.class.getName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isRunning() {
        // True for the whole run, including pinging.
        return running;
    }


    public static boolean isRefreshing() {
        // True only until fetching ends; pinging may still be under way.
        return refreshing;
    }

    /**
     * Only sets a flag and starts nothing. The broadcast is sent when a run reaches its end; a
     * request made while a run sends or clears it waits, and is kept for the next run.
     */
    public static synchronized void requestRefresh() {
        refreshRequested = true;
    }
}
