/*
 * Runs the VPN lifecycle from one shared instance. connect() checks a chain of guards, picks a
 * server by connect mode, builds a VpnConfig and starts the service through SignalHelper. After
 * launch, success is decided either by a short delayed ConnectedRunnable when a ping test applies
 * or by a NetworkMonitor check. When the monitor reports a failure, the manager moves to a server
 * not yet tried this attempt (tracked by IP in triedServers), then disconnects and relaunches.
 * Every disconnect goes through syncDisconnVpn, whose DisconnectTask result is handed to a
 * follow-up listener. Listener notifications other than notifyPrepared are posted to the handler
 * as Runnables, which fan out to registered VpnStateListeners.
 */
package com.veltazo.secure.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.selbelix.lib.stat.event.BaseStat;
import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.model.VpnConfig;
import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.BaseTask;
import com.veltazo.lib.utils.Log;
import com.veltazo.lib.utils.NetUtil;
import com.veltazo.secure.R;
import com.veltazo.secure.app.AppContext;
import com.veltazo.secure.app.AppEventTracker;
import com.veltazo.secure.app.AppInfoCache;
import com.veltazo.secure.app.task.AdPrefetchTask;
import com.veltazo.secure.app.task.DisconnectTask;
import com.veltazo.secure.app.task.NetworkMonitor;
import com.veltazo.secure.app.task.PreconnectTask;
import com.veltazo.secure.net.api.ApiUrls;
import com.veltazo.secure.net.response.RegisterDeviceResponse;
import com.veltazo.secure.net.response.ServiceListResponse;
import com.veltazo.secure.service.SecureService;
import com.veltazo.secure.storage.AppPrefs;
import com.veltazo.secure.vpn.listener.VpnStateListener;
import com.veltazo.secure.vpn.model.Server;
import com.veltazo.secure.vpn.model.VpnServer;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class VpnManager {

    /**
     * Created by getInstance; peekInstance returns it without creating one, so it is null until
     * the first getInstance call.
     */
    private static VpnManager sInstance;
    Context context;
    /**
     * Static, so it is shared by any instance; the constructor resets it to IDLE.
     */
    private static VpnState state = VpnState.IDLE;

    /**
     * Values compared against connectMode; prepareConfig and findAvailableServer branch on them.
     */
    public static int MODE_AUTO = 0, MODE_MANUAL = 1;
    private int connectMode = MODE_AUTO;//Server选择模式, 0 ==AUTO, 1 == MANUAL,
    private List<VpnServer> servers; //Server List
    private VpnServer currentServer;
    private ServiceListResponse serviceList;
    /**
     * Keyed by serverKey (the server IP as text). connect() clears it and setCurrentServer fills
     * it, so failover skips every IP already used in the current attempt.
     */
    private HashMap<String, VpnServer> triedServers; //Tried Server List

    private NetworkMonitor networkMonitor;

    private List<VpnStateListener> listeners;
    /**
     * Decided in connect() and read by launchVpn to choose between the quick ping path and the
     * NetworkMonitor check.
     */
    private boolean pingEnabled = false;

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that built the
     * manager; all notifiers run there.
     */
    Handler handler;
    private boolean prepared = false;
    /**
     * Grows only while prepared is true; setPrepared(false) sets it back to zero.
     */
    private int pendingCount = 0;

    /**
     * Counts NetworkMonitor failures since the last connect(), which resets it.
     */
    private int connectAttempts = 0;
    private long connectStartTime = 0l;
    /**
     * Holds Integer.MAX_VALUE until a success measures the elapsed milliseconds; for example, a
     * start at 10,000 and a success at 12,500 give 2,500.
     */
    private long connectDuration = Integer.MAX_VALUE;
    /**
     * Device-wide byte counters captured by ConnectedRunnable; getTrafficTotal subtracts them from
     * the current counters.
     */
    private long rxBytesBase = 0L, txBytesBase = 0L;

    public VpnManager(Context context) {
        this.context = context;
        // The no-argument Handler needs a Looper on the constructing thread; building the manager
        // on a thread without one throws.
        handler = new Handler();

        connectMode = MODE_AUTO;
        currentServer = null;
        state = VpnState.IDLE;
        servers = new ArrayList<>();
        listeners = new ArrayList<>();
        triedServers = new HashMap<>();

        ApiUrls.init(context);
    }

    /**
     * Lazy creation under a class lock. Only the context of the first call is kept; contexts
     * passed by later calls are ignored.
     */
    public static VpnManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (VpnManager.class) {
                if (sInstance == null) {
                    sInstance = new VpnManager(context);
                }
            }
        }
        return sInstance;
    }

    public static VpnManager peekInstance() {
        return sInstance;
    }

    public void startPrecheck() {
        new PreconnectTask(context).start();
    }

    //有可用Server？
    public boolean hasServers() {
        return servers != null && servers.size() > 0;
    }

    //开始连接VPN
    public void connect() {
        //检查VPN权限
        try {
            // connect() runs its guards in order, and each one posts a single notifier and
            // returns; only when all pass does it reset counters, choose a server and launch. A
            // non-null Intent from VpnService.prepare means user consent is still needed, so
            // listeners get onRequestPermission.
            Intent intent = prepareVpnIntent();
            if (intent != null) {
                handler.post(new SetupNotifier());
                return;
            }
        } catch (NullPointerException e) {
            handler.post(new ErrorNotifier());
            setState(VpnState.ERROR);
            return;
        }

        //当前正在连接
        if (isConnecting()) {
            // The service is up and still CONNECTING, so a second tap asks listeners for a cancel
            // dialog instead of reconnecting.
            handler.post(new CancelDialogNotifier());
            return;
        }

        //已经连同，不再重复连接
        if (isConnectedOrIdle()) {
            // The service is up in CONNECTED or IDLE, so the tap becomes a disconnect prompt.
            handler.post(new DisconnectClickNotifier());
            return;
        }

        //当前无网络
        if (!NetUtil.isNetConnected(context)) {
            // With no network there is only a toast; the state is not changed.
            Toast.makeText(context, R.string.tip_no_network_desc, Toast.LENGTH_SHORT).show();
            return;
        }

        //登录失效
        if (isLoginExpired()) {
            // The login counts as expired when the stored activation code is HTTP 400 and no
            // registration is saved. Listeners get onVpnPrepared and no connection starts.
            handler.post(new PrepareNotifier());
            return;
        }

        //预加载广告
        prefetchAds();

        //没有可用Server
        if (!hasServers()) {
            handler.post(new ErrorNotifier());
            setState(VpnState.ERROR);
            return;
        }

        // Logs the event name under which FailedNotifier later reports a fail result.
        BaseStat.logEvent("vpn_0_connect_succ_time", null);

        //启动VPN
        connectStartTime = System.currentTimeMillis();

        // Resets the duration to its unmeasured value and clears the saved start time before a new
        // attempt.
        connectDuration = Integer.MAX_VALUE;
        AppPrefs.setConnectStartTime(context, 0L);

        // Clearing the tried servers and the attempt count lets failover start fresh for this
        // connect.
        if (triedServers != null) {
            triedServers.clear();
        }
        resetAttempts(); //重置尝试计数
        // getRegisterResponse never returns null; it falls back to a placeholder when nothing is
        // stored.
        RegisterDeviceResponse registerResponse = getRegisterResponse();
        // prepareConfig also sets the current server, marking it tried and posting
        // ServerChangedNotifier. It returns null when the service list or its config is missing or
        // no server could be chosen.
        VpnConfig vpnConfig = prepareConfig(registerResponse);
        if (vpnConfig == null) {
            handler.post(new ErrorNotifier());
            setState(VpnState.ERROR);
            return;
        }

        //低版本系统, 需要提示用户
        if (AppUtil.getSdkInt() < Build.VERSION_CODES.LOLLIPOP && !getCurrentServer().server.is_bt() && AppPrefs.isOldSystemTipEnabled(context)) {
            // prepareConfig returned a config, so the current server and its Server entry are
            // non-null here. On older systems a non-bt server with the tip enabled shows a warning
            // and returns to IDLE without launching.
            handler.post(new P2pWarningNotifier());
            setState(VpnState.IDLE);
            return;
        }

        //Launch VPN
        pingEnabled = isPingTestNeeded();
        // Must be set before launchVpn, which reads it to choose the success path.
        handler.post(new ConnectStartNotifier());
        // The handler runs posts in order, so onStartConnect reaches listeners before the
        // state-change notification.
        setState(VpnState.CONNECTING);
        launchVpn(vpnConfig);
    }

    //重新选Server开始连接
    public void selectServer(VpnServer next, BaseTask.OnTaskListener listener) {
        // Sets the field directly, without marking the server tried or posting
        // ServerChangedNotifier. The restart in ConnectAfterSyncListener uses createConfig, so
        // mode-based picking does not apply.
        currentServer = next;
        syncDisconnVpn(new ConnectAfterSyncListener(this, listener));
    }

    //VPN连接失败，断开并通知
    public void onConnectFailed() {
        // The FailedNotifier is posted right away, while the FAIL state may only be applied after
        // the disconnect task succeeds.
        disconnect(VpnState.FAIL);
        handler.post(new FailedNotifier());
    }

    //立即断开VPN，并设置状态
    public void disconnect(VpnState state) {
        // Cancelling the monitor first stops a pending failover from relaunching. With the service
        // up, the state is applied only after the disconnect succeeds; otherwise it is set at
        // once.
        setMonitorCancelled(true);

        if (isServiceConnected()) {
            syncDisconnVpn(new SetStateAfterSyncListener(this, state));
        } else {
            setState(state);
        }
    }

    //立即断开VPN
    public void stopVpn() {
        setState(VpnState.DISCONNECT);
        syncDisconnVpn(new ResetAfterSyncListener(this));
    }

    public boolean isConnecting() {
        return isServiceConnected() && getState() == VpnState.CONNECTING;
    }

    public boolean isServiceConnected() {
        return SecureService.isConnected();
    }

    public boolean isConnectedOrIdle() {
        return isServiceConnected() && (getState() == VpnState.CONNECTED || getState() == VpnState.IDLE);
    }

    public boolean isLoginExpired() {
        // Both conditions must hold: the stored activation code equals HTTP 400 and no
        // registration response is stored.
        return AppPrefs.getActivateCode(context) == HttpURLConnection.HTTP_BAD_REQUEST && AppPrefs.getRegisterResponse(context) == null;
    }

    public boolean isBtServer() {
        return getCurrentServer() != null && getCurrentServer().server != null
                && getCurrentServer().server.is_bt();
    }

    public boolean isPingTestNeeded() {
        // All four must hold: an earlier ping success time is recorded, ping tests are not
        // disabled, a current server exists, and its ping delay is positive.
        return AppPrefs.getPingSuccessTime(context) > 0 && !AppPrefs.isPingTestDisabled(context)
                && getCurrentServer() != null && getCurrentServer().server != null
                && getCurrentServer().server.getPingDelay() > 0;
    }

    //断开VPN，完成后通知
    public void disconnectNow() {
        // Cancels the network monitor, so a pending failover does not relaunch the VPN.
        setMonitorCancelled(true);
        // The state is set before the task runs so the UI shows the disconnect at once.
        // DisconnectNotifier then clears the saved connect time and reports onDisconnected.
        setState(VpnState.DISCONNECT);
        syncDisconnVpn(new DisconnectAfterSyncListener(this));
    }

    /**
     * Starts the service only when a server is chosen and the service is not running; the return
     * value is always true.
     */
    public synchronized boolean startVpnService() {
        //已经有要连接Server
        if (getCurrentServer() != null && getCurrentServer().server != null) {
            //没有开启VPN
            if (!isServiceConnected() && context != null) {
                //开始连接
                VpnConfig vpnConfig = buildConfig(getRegisterResponse());
                SignalHelper.getInstance().startVpn(context, vpnConfig, SecureService.class);
            }
        }
        return true;
    }

    //传给网络检测
    public void setMonitorCancelled(boolean cancelled) {
        // Does nothing until NetworkMonitorStarter has first created the monitor.
        if (networkMonitor != null) {
            networkMonitor.setCancelled(cancelled);
        }
    }

    //启动VPN
    private void launchVpn(VpnConfig vpnConfig) {
        // Any Throwable from starting the service sets ERROR and shows a toast; the monitor and
        // the listeners are left untouched.
        try {
            SignalHelper.getInstance().startVpn(context, vpnConfig, SecureService.class);
        } catch (Throwable e) {
            setState(VpnState.ERROR);
            Toast.makeText(context, R.string.no_vpn_support_system, Toast.LENGTH_LONG).show();
            return;
        }

        // Clears the cancelled flag, which a disconnect may have set, so failover can act on this
        // launch.
        setMonitorCancelled(false);
        // On the ping path the network check is skipped and success is assumed after 160 ms. The
        // duration is measured now; for example, a start at 1,000 and now at 1,300 give 300.
        if (pingEnabled) {
            notifyPrepared(true);
            connectDuration = System.currentTimeMillis() - connectStartTime;
            handler.postDelayed(new ConnectedRunnable(), 160);
        } else {
            // Otherwise the NetworkMonitor check starts after 800 ms and its callbacks decide
            // success or failover.
            notifyPrepared(false);
            handler.postDelayed(new NetworkMonitorStarter(), 800);
        }
    }

    //立即断开VPN，等待结果返回之后处理后续步骤
    public void syncDisconnVpn(final BaseTask.OnTaskListener listener) {
        // Wraps the caller's listener. Buttons are disabled at prepare and enabled again on
        // success or error, and each event is posted before it is forwarded. A null listener is
        // allowed.
        DisconnectTask disconnectTask = new DisconnectTask();
        disconnectTask.setListener(new BaseTask.OnTaskListener() {
            @Override
            public void onPrepare() {
                handler.post(new ButtonEnabledNotifier(false));
                if (listener != null) {
                    listener.onPrepare();
                }
            }

            @Override
            public void onSuccess(Object o) {
                handler.post(new ButtonEnabledNotifier(true));
                if (listener != null) {
                    listener.onSuccess(o);
                }
            }

            @Override
            public void onError() {
                handler.post(new ButtonEnabledNotifier(true));
                if (listener != null) {
                    listener.onError();
                }
            }
        });
        disconnectTask.execute();
    }

    public long getTrafficTotal() {
        try {
            // ConnectedRunnable may store -1 (TrafficStats.UNSUPPORTED), and then the total is
            // reported as 0.
            if (rxBytesBase == -1 || txBytesBase == -1) {
                return 0L;
            }

            long current = TrafficStats.getTotalRxBytes();
            // Before any connection the bases are 0, so the result is the device total since boot.
            // With bases rx 5,000 and tx 1,000 and current counts 8,000 and 1,500, the result is
            // 3,500.
            long rxBytes = current - rxBytesBase;

            current = TrafficStats.getTotalTxBytes() - txBytesBase;
            return rxBytes + current;
        } catch (Exception e) {
            return 0L;
        }
    }

    //根据连接模式选择Server并生成配置
    private VpnConfig prepareConfig(RegisterDeviceResponse registerResponse) {
        // Returns null when there is no service list or no config section.
        ServiceListResponse serviceList = getServiceList();
        if (serviceList == null || serviceList.getConfig() == null) {
            return null;
        }
        VpnServer server = getCurrentServer();
        // Auto mode ignores the current server and takes the best one from the list.
        if (getConnectMode() == MODE_AUTO) {
            server = ServerListUtils.pickBestServer(serviceList);
        } else if (getConnectMode() == MODE_MANUAL) {
            // Manual mode keeps the current server if the list still holds it. Otherwise it swaps
            // in a same-area Server on the existing VpnServer object, or falls back to the best
            // server.
            if (server != null && server.server != null) {
                if (!ServerListUtils.containsServer(server, serviceList)) {
                    if (ServerListUtils.hasSameArea(server, serviceList)) {
                        server.server = ServerListUtils.findSameAreaServer(server.server, serviceList);
                    } else {
                        server = ServerListUtils.pickBestServer(serviceList);
                    }
                }
            }
        }

        if (server == null || server.server == null) {
            return null;
        }

        // Marking the server tried before launch means failover will not pick it again in this
        // attempt.
        setCurrentServer(server);
        return createConfig(registerResponse);
    }

    private VpnConfig buildConfig(@NonNull RegisterDeviceResponse registerResponse) {
        return createConfig(registerResponse);
    }

    /**
     * Needs a current server and a service list with a config. It returns null only when the
     * current server has no Server entry.
     */
    VpnConfig createConfig(@NonNull RegisterDeviceResponse registerResponse) {
        VpnServer vpnServer = getCurrentServer();
        if (vpnServer.server == null) {
            return null;
        }

        ServiceListResponse serviceList = getServiceList();
        VpnConfig vpnConfig = new VpnConfig();
        vpnConfig.sessionName = context.getString(R.string.app_name);
        vpnConfig.configIntent = null;
        vpnConfig.dnsServers.addAll(serviceList.getConfig().getDns_server());
        vpnConfig.host = vpnServer.server.getIp();
        vpnConfig.key = vpnServer.server.getObs_key();
        vpnConfig.udpPorts = ServerListUtils.getUdpPorts(serviceList);
        vpnConfig.tcpPorts = ServerListUtils.getTcpPorts(serviceList);
        vpnConfig.mtu = serviceList.getConfig().getTun_mtu();
        vpnConfig.userId = registerResponse.getDev_id();
        vpnConfig.userToken = registerResponse.getDev_token();

        // May be null; see getBlackList.
        vpnConfig.blackList = getBlackList();
        return vpnConfig;
    }

    /**
     * Uses the stored response, or else a placeholder with device id 0 and the stored device
     * token; the result is never null.
     */
    final RegisterDeviceResponse getRegisterResponse() {
        RegisterDeviceResponse registerResponse = AppPrefs.getRegisterResponse(context);
        if (registerResponse == null) {
            registerResponse = new RegisterDeviceResponse();
            registerResponse.setDev_id(0);
            registerResponse.setDev_token(AppPrefs.getDeviceToken(context));
        }

        return registerResponse;
    }

    private void prefetchAds() {
        JSONArray prefetchAdIds = AdConfigManager.getInstance().getPrefetchAdIds();
        // Starts the prefetch task only when at least one prefetch ad id is configured.
        if (prefetchAdIds != null && prefetchAdIds.length() > 0) {
            new AdPrefetchTask().start();
        }
    }

    //同意使用VPN
    public Intent prepareVpnIntent() {
        // A null result means VPN permission has already been granted.
        return VpnService.prepare(context);
    }

    //从ServerList生成Server列表
    private void applyServerList() {
        // setServers ignores a null or empty result, so the previous server list stays in place.
        setServers(ServerListUtils.getVpnServers(serviceList));
    }

    //添加状态监听器
    public void addListener(VpnStateListener listener) {
        // Duplicates are detected by identity, so the same object is never added twice.
        if (indexOfListener(listener) == -1) {
            listeners.add(listener);
        }
    }

    //移除监听器
    public void removeListener(VpnStateListener listener) {
        int index = indexOfListener(listener);
        if (index >= 0) {
            listeners.remove(index);
        }
    }

    private int indexOfListener(VpnStateListener listener) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i) == listener) {
                return i;
            }
        }
        return -1;
    }

    //根据当前Server列表，和已经尝试连接的Server列表，选择一个可用Server
    private VpnServer findAvailableServer() {
        List<VpnServer> vpnServers = getServers();
        // Requires a current server. Its Server entry must be non-null, or the method returns
        // null.
        if (vpnServers == null || getCurrentServer().server == null) {
            return null;
        }

        // Auto mode returns the first server in list order whose IP has not been tried.
        if (getConnectMode() == MODE_AUTO) {
            for (VpnServer server : vpnServers) {
                if (triedServers.get(serverKey(server)) == null) {
                    return server;
                }
            }
        } else {
            //Manual模式 Country && Area完全匹配
            for (VpnServer server : vpnServers) {
                // With no area on the current server only the country must match. For example, a
                // current server in country X with an empty area matches every untried X server,
                // whatever its area.
                if (TextUtils.isEmpty(getCurrentServer().server.getArea())) {
                    //没有area信息时只匹配Country
                    if (!TextUtils.equals(server.server.getCountry(), getCurrentServer().server.getCountry())) {
                        continue;
                    }
                } else {
                    if (!TextUtils.equals(server.server.getCountry(), getCurrentServer().server.getCountry())
                            || !TextUtils.equals(server.server.getArea(), getCurrentServer().server.getArea())) {
                        continue;
                    }
                }

                if (triedServers.get(serverKey(server)) == null) {
                    return server;
                }
            }
        }

        // A null result tells onConnectFailure that failover is exhausted.
        return null;
    }

    private String serverKey(VpnServer server) {
        // Concatenating with "" turns a null IP into the key "null" instead of throwing.
        return "" + server.server.getIp();
    }

    //通知监听器VPN已启动
    private void notifyPrepared(boolean preparing) {
        // Called directly on the calling thread, not posted to the handler.
        for (VpnStateListener listener : listeners) {
            listener.onProgressSpeedChanged(preparing);
        }
    }

    public int getConnectMode() {
        return connectMode;
    }

    public void setConnectMode(int connectMode) {
        this.connectMode = connectMode;
    }

    public long getConnectDuration() {
        return connectDuration;
    }

    public VpnServer getCurrentServer() {
        return currentServer;
    }

    public void setCurrentServer(VpnServer currentServer) {
        this.currentServer = currentServer;
        // markServerTried ignores null, so setting no server only posts the change notification.
        markServerTried(currentServer);
        handler.post(new ServerChangedNotifier());
    }

    public List<VpnServer> getServers() {
        return servers;
    }

    private void setServers(List<VpnServer> servers) {
        // A null or empty list leaves the current servers as they are. Copying into the existing
        // list keeps references from getServers valid.
        if (servers != null && servers.size() > 0) {
            this.servers.clear();
            this.servers.addAll(servers);
        }
    }

    public ServiceListResponse getServiceList() {
        return serviceList;
    }

    //设置新的ServerList，并保存在本地
    public synchronized void setServiceList(ServiceListResponse serviceList, boolean persist) {
        this.serviceList = serviceList;
        applyServerList();
        if (context != null && serviceList != null && persist) {
            // Persists the list's toString form only when asked to and when both the context and
            // the list are present.
            AppPrefs.saveServerListJson(context, serviceList.toString());
        }
    }

    public VpnState getState() {
        return state;
    }

    //设置VPN状态
    public synchronized void setState(VpnState state) {
        // Writes the shared static field and posts StateChangeNotifier. A status broadcast is sent
        // only when the app is not in the foreground, and any exception from sending it is logged.
        VpnManager.state = state;
        //处理主线程UI通知
        handler.post(new VpnManager.StateChangeNotifier());
        //发送状态变化广播
        try {
            if (!AppContext.isForeground() && context != null) {
                context.sendBroadcast(new Intent("com.veltazo.secure.vpn_status_change"));
            }
        } catch (Exception e) {
            Log.printException(e);
        }
    }

    public boolean isPingEnabled() {
        return pingEnabled;
    }

    //记录已尝试的Server
    private void markServerTried(VpnServer server) {
        if (triedServers == null) {
            triedServers = new HashMap<>();
        }

        if (server != null) {
            String key = serverKey(server);
            // The first server stored under a key is kept; later servers with the same IP do not
            // replace it.
            if (!triedServers.containsKey(key)) {
                triedServers.put(key, server);
            }
        }
    }

    //生成VPN黑名单
    private List<String> getBlackList() {
        // Returns null only for a bt server with no stored domain list. Otherwise it returns the
        // domain list plus, for non-bt servers, the ad blacklist.
        List<String> blackList = null;
        Set<String> domainBlackList = AppPrefs.getDomainBlackList(context);
        if (domainBlackList != null) {
            blackList = new ArrayList<>();
            for (String string : domainBlackList) {
                blackList.add(string);
            }
        }

        if (!isBtServer()) {
            if (blackList == null) {
                blackList = new ArrayList<>();
            }
            JSONArray jsonArray = AdConfigManager.getInstance().getAdBlackList();
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        // An entry that cannot be read as a string is skipped.
                        blackList.add(jsonArray.getString(i));
                    } catch (JSONException e) {
                    }
                }
            }
        }

        return blackList;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
        // Turning prepared off also resets the pending count.
        if (!this.prepared) {
            resetPending();
        }
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public void incrementPending() {
        if (isPrepared()) {
            // Ignored while not prepared.
            pendingCount += 1;
        }
    }

    private void resetPending() {
        pendingCount = 0;
    }

    public int getConnectAttempts() {
        return connectAttempts;
    }

    private void incrementAttempts() {
        connectAttempts += 1;
    }

    private void resetAttempts() {
        connectAttempts = 0;
    }

    //获取当前Server的Ping值
    public int getCurrentPingDelay() {
        return pingDelayOf(getCurrentServer());
    }

    //根据IP获取当前Server的Ping值
    private int pingDelayOf(VpnServer server) {
        // Prefers the ping delay from the service-list entry with the same IP, then the server's
        // own value. It returns -1 when the server or its entry is null, because the
        // NullPointerException is caught.
        try {
            if (serviceList != null && serviceList.getServer() != null) {
                for (Server srv : serviceList.getServer()) {
                    if (TextUtils.equals(server.server.getIp(), srv.getIp())) {
                        return srv.getPingDelay();
                    }
                }
            }
            return server.server.getPingDelay();
        } catch (NullPointerException e) {
        }
        return -1;
    }

    private void saveConnectTime(long connectedTime) {
        AppPrefs.setConnectStartTime(context, connectedTime);
    }

    private class PrepareNotifier implements Runnable {
        @Override
        public void run() {
            Iterator<VpnStateListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                VpnStateListener listener = iterator.next();
                listener.onVpnPrepared();
            }
        }
    }

    private class DisconnectClickNotifier implements Runnable {
        @Override
        public void run() {
            Iterator<VpnStateListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                VpnStateListener listener = iterator.next();
                listener.onDisconnectClick();
            }
        }
    }

    private class CancelDialogNotifier implements Runnable {
        @Override
        public void run() {
            Iterator<VpnStateListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                VpnStateListener listener = iterator.next();
                listener.onShowCancelDialog();
            }
        }
    }

    private class P2pWarningNotifier implements Runnable {
        @Override
        public void run() {
            Iterator<VpnStateListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                VpnStateListener listener = iterator.next();
                listener.onP2pWarning();
            }
        }
    }

    private class SetupNotifier implements Runnable {
        @Override
        public void run() {
            Iterator<VpnStateListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                VpnStateListener listener = iterator.next();
                listener.onRequestPermission();
            }
        }
    }

    private class ErrorNotifier implements Runnable {
        @Override
        public void run() {
            Iterator<VpnStateListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                VpnStateListener listener = iterator.next();
                listener.onServicesInvalid();
            }
        }
    }

    /**
     * Package-visible so DisconnectAfterSyncListener can create it. Saving -1 clears the recorded
     * connect start time.
     */
    class DisconnectNotifier implements Runnable {
        @Override
        public void run() {
            saveConnectTime(-1);
            Iterator<VpnStateListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                VpnStateListener next = iterator.next();
                next.onDisconnected(getCurrentServer());
            }
        }
    }

    /**
     * Package-visible for ResetAfterSyncListener; like DisconnectNotifier, it clears the saved
     * connect time first.
     */
    class ResetNotifier implements Runnable {
        @Override
        public void run() {
            saveConnectTime(-1);
            Iterator<VpnStateListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                VpnStateListener next = iterator.next();
                next.onVpnStopped();
            }
        }
    }

    private class ButtonEnabledNotifier implements Runnable {
        private boolean enabled = true;

        public ButtonEnabledNotifier(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void run() {
            Iterator<VpnStateListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                VpnStateListener next = iterator.next();
                next.onButtonEnabled(enabled);
            }
        }
    }

    private class ConnectStartNotifier implements Runnable {
        @Override
        public void run() {
            Iterator<VpnStateListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                VpnStateListener listener = iterator.next();
                listener.onStartConnect();
            }
        }
    }

    private class StateChangeNotifier implements Runnable {
        @Override
        public void run() {
            Iterator<VpnStateListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                VpnStateListener listener = iterator.next();
                // Reads the shared state when it runs, not when it was posted, so listeners see
                // the latest value.
                listener.onStateChanged(state);
            }
        }
    }

    //开始Server可用性检测
    private class NetworkMonitorStarter implements NetworkMonitor.NetworkStatusListener, Runnable {
        @Override
        public void run() {
            // One monitor is created and reused; reset and the listener are applied again before
            // each check.
            if (networkMonitor == null) {
                networkMonitor = new NetworkMonitor(context);
            }

            networkMonitor.reset();
            networkMonitor.setNetworkStatusListener(this);
            networkMonitor.startCheck();
        }

        @Override
        public void onConnectSuccess() {
            // Measures the time from connect() to the monitor's success.
            connectDuration = System.currentTimeMillis() - connectStartTime;
            handler.post(new ConnectedRunnable());
        }

        @Override
        public void onConnectFailure(String msg, int errorCode, String subMsg) {
            // Counts the failure and looks for the next untried server. Any exception during that
            // search is logged and treated as no server.
            incrementAttempts();
            VpnServer server = null;
            try {
                server = findAvailableServer();
            } catch (Exception e) {
                Log.printException(e);
            }

            if (server == null) {
                setState(VpnState.FAIL);
                handler.post(new FailedNotifier());
                // A "conn_cancel" failure is not reported as a connect result.
                if (!TextUtils.equals(msg, "conn_cancel")) {
                    AppEventTracker.reportConnectResult(context, false);
                }
                return;
            }

            // Marking the server tried means repeated failures walk through the list and end once
            // no server is left.
            setCurrentServer(server);

            handler.post(new ServerSelectedNotifier());

            syncDisconnVpn(new EmptyTaskListener() {
                @Override
                public void onSuccess(Object o) {
                    AppInfoCache cache = AppInfoCache.peekInstance();
                    // Skips the relaunch when the app info cache is loaded or when the monitor was
                    // cancelled, for example by disconnectNow.
                    if (cache.isLoaded() || networkMonitor.isCancelled()) {
                        return;
                    }
                    VpnConfig vpnConfig = buildConfig(getRegisterResponse());
                    // launchVpn clears the cancelled flag and starts a new check, so the same
                    // failover loop continues with this server.
                    launchVpn(vpnConfig);
                }
            });
        }
    }

    /**
     * A no-op base listener. It is an inner class, so subclasses outside VpnManager call
     * manager.super() to bind it.
     */
    class EmptyTaskListener implements BaseTask.OnTaskListener {
        @Override
        public void onPrepare() {
        }

        @Override
        public void onSuccess(Object obj) {
        }

        @Override
        public void onError() {
        }
    }

    private class ConnectedRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // Captures the byte counters that getTrafficTotal measures against.
                rxBytesBase = TrafficStats.getTotalRxBytes();
                txBytesBase = TrafficStats.getTotalTxBytes();
            } catch (Exception e) {
            }
            saveConnectTime(System.currentTimeMillis());
            AppPrefs.saveConnectedServer(context, getCurrentServer(), System.currentTimeMillis(), true);
            Iterator<VpnStateListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                VpnStateListener next = iterator.next();
                // Listeners receive onConnected before the state becomes CONNECTED.
                next.onConnected();
            }
            setState(VpnState.CONNECTED);

            BaseStat.logEvent("vpn_3_connect_end_time", null);
            BaseStat.logEvent("vpn_3_connect_end_data_1", null);
        }
    }

    private class FailedNotifier implements Runnable {
        @Override
        public void run() {
            // Records the failure against the current server before listeners reset their
            // progress.
            AppPrefs.saveConnectFailed(context, getCurrentServer());
            Iterator<VpnStateListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                VpnStateListener listener = iterator.next();
                listener.onResetProgress();
            }

            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("conn", "fail");
            BaseStat.logEventResult("vpn_0_connect_succ_time", dataMap);
        }
    }

    private class ServerChangedNotifier implements Runnable {
        @Override
        public void run() {
            Iterator<VpnStateListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                VpnStateListener listener = iterator.next();
                // Passes the current server as read when the Runnable runs, which may differ from
                // the server at posting time.
                listener.onServerChanged(getCurrentServer());
            }
        }
    }

    private class ServerSelectedNotifier implements Runnable {
        @Override
        public void run() {
            Iterator<VpnStateListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                VpnStateListener listener = iterator.next();
                // Used in failover to report the newly chosen server before its relaunch.
                listener.onServerTested(getCurrentServer());
            }
        }
    }
}
