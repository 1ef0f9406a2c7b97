/*
 * Custom FrameLayout that shows the VPN connection status: a dashed progress ring, an elapsed-time
 * clock, the ping delay, a server area label, a connect button and two arrow hints. updateStatus
 * reads the state from VpnManager, picks one show* method, and then updateButton refreshes the
 * button and detail views. A java.util.Timer fires once a second on its own thread and posts to
 * tickHandler, so the clock text is rebuilt on that handler's thread from a start time kept in
 * AppPrefs. When the connect animation ends, ConnectResultTask picks a guide, an invite or an ad,
 * and finishConnectFlow may post a rating prompt. The context is cast to MainActivity for clicks,
 * guides and dialogs, so the view must be inflated inside that activity.
 */
package com.veltazo.secure.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbelix.library.ad.base.BaseAd;
import com.selbelix.library.ad.base.AdEventListener;
import com.selbelix.library.ad.base.BaseNativeAd;
import com.selbelix.library.ad.listener.AdLifecycleListener;
import com.veltazo.lib.utils.Log;
import com.veltazo.lib.utils.SignalAnimUtil;
import com.veltazo.lib.utils.ViewUtil;
import com.veltazo.libprogress.DashedCircularProgress;
import com.veltazo.secure.R;
import com.veltazo.secure.anim.AnimatorEndListener;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.ad.AdHelper;
import com.veltazo.secure.app.AppEventTracker;
import com.veltazo.secure.storage.AppPrefs;
import com.veltazo.secure.helper.ConnectAdLimiter;
import com.veltazo.secure.helper.InterstitialPolicy;
import com.veltazo.secure.model.ConnectInfo;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.VpnState;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click listener for the button and the circle background and tells them apart by
 * reference in onClick.
 */
public class VpnStatusView extends FrameLayout implements View.OnClickListener {
    private static final String TAG = "VpnStatusView";

    /**
     * Kept from the constructor and used for AppPrefs, AdHelper and every cast to MainActivity.
     */
    private Context context;

    // UI views
    private DashedCircularProgress dashProgress;
    private RelativeLayout bgCircleLayout;
    private TextView timeText;
    private TextView statusText;
    private LinearLayout pingLayout;
    private TextView pingValueText;
    private TextView pingUnitText;
    private Button connectButton;
    private TextView areaLabel;
    private View retryArrow;
    private View refreshArrow;

    // 动画
    private ObjectAnimator retryArrowAnimator;
    /**
     * Both arrow animators are built lazily on first start and then reused, so every stop or
     * resume checks them for null.
     */
    private ObjectAnimator refreshArrowAnimator;
    /**
     * Created on first use by getAdHelper.
     */
    private AdHelper adHelper;
    /**
     * Created on first use by showConnectSuccessAd.
     */
    private ConnectAdLimiter adLimiter;
    /**
     * Non-null only between startClock and cancelTimer.
     */
    private Timer timer;
    /**
     * Taken once in initViews, and every state query in this view goes through it.
     */
    private VpnManager vpnManager;

    /**
     * False after cancelTimer, so startClock replaces a leftover timer instead of keeping it.
     */
    private boolean timerActive = false;

    /**
     * Delegates with null attributes, so the layout is inflated the same way in both constructors.
     */
    public VpnStatusView(@NonNull Context context) {
        this(context, null);
    }

    public VpnStatusView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    /**
     * The connect button hides both arrow hints and clears the ring's view animation before asking
     * the activity to reconnect. The circle background forwards to the activity's country icon
     * handler.
     */
    @Override
    public void onClick(View v) {
        if (v == connectButton) {
            stopArrows();
            dashProgress.clearAnimation();
            ((MainActivity) context).reconnectVpn();
        } else if (v == bgCircleLayout) {
            ((MainActivity) context).onCountryIconClick();
        }
    }

    // ==================== 第一部分：初始化 ====================

    private void initViews(Context ctx, AttributeSet attrs) {
        // With a null context nothing is inflated or bound, and every view field stays null.
        if (ctx == null) return;
        vpnManager = VpnManager.peekInstance();
        this.context = ctx;

        // Passing this as the root attaches the layout's children straight to this FrameLayout.
        LayoutInflater.from(ctx).inflate(R.layout.view_vpn_status, this);

        dashProgress = findViewById(R.id.vpn_dash_progress);
        timeText = findViewById(R.id.vpn_connect_time);
        statusText = findViewById(R.id.vpn_descrpte);
        pingLayout = findViewById(R.id.vpn_pingdelay_layout);
        pingValueText = findViewById(R.id.vpn_pingdelay);
        pingUnitText = findViewById(R.id.vpn_pingdelay_unit);
        connectButton = findViewById(R.id.vpn_connect);
        areaLabel = findViewById(R.id.vpn_area_name);
        bgCircleLayout = findViewById(R.id.bg_circle_layout);
        retryArrow = findViewById(R.id.retry_arrow);
        refreshArrow = findViewById(R.id.refresh_arrow);

        // Both listeners are this view, and onClick compares the clicked view to each field.
        connectButton.setOnClickListener(this);
        bgCircleLayout.setOnClickListener(this);
    }

    // ==================== 第二部分：公开API ====================

    public void resumeClock() {
        // Goes through startClock's guards, so it does nothing unless the VPN is connected or idle
        // and no timer is active.
        startClock();
    }

    public void stopAnimations() {
        // Only cancels the animators. Unlike stopArrows, it leaves the arrows visible.
        stopArrowAnimations();
    }

    public void stopArrowAnimations() {
        if (retryArrowAnimator != null) retryArrowAnimator.cancel();
        if (refreshArrowAnimator != null) refreshArrowAnimator.cancel();
    }

    public void stopClock() {
        cancelTimer();
    }

    // --- 状态切换 ---

    public void resetToIdle() {
        // Clears the ring and the ping and time text, then stops the clock, so no later tick
        // rewrites the zeroed time.
        resetDashProgress();
        resetPingAndTime();
        cancelTimer();
    }

    /**
     * A no-arg Handler binds to the Looper of the thread that builds the view. handleMessage adds
     * nothing, because the handler is used only for post, postDelayed and the full clear in
     * updateStatus.
     */
    @SuppressLint("HandlerLeak")
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public void showConnecting() {
        // Queues timeoutTask for 30000 ms. The only removal is removeCallbacksAndMessages in
        // updateStatus, so the next state change cancels it.
        mainHandler.postDelayed(timeoutTask, 30 * 1000);
        dashProgress.setStatusWithInvalidate(DashedCircularProgress.DashStatus.PROGRESS);
        // The status is set before the value, so the value 100 is drawn in PROGRESS mode.
        dashProgress.setValue(100);
    }

    public void showConnectedState(final boolean isSkipAds) {
        // The ring animation lasts 520 ms when ping is enabled and 400 ms otherwise.
        int animDuration = vpnManager.isPingEnabled() ? 520 : 400;

        // ConnectResultTask is posted only after the ring animation ends. Because it goes through
        // mainHandler, an updateStatus call before it runs removes it.
        dashProgress.forceRestartAnimaInMillisSecond(animDuration, new AnimatorEndListener() {
            @Override
            public void onEnd(Animator animation) {
                if (!isSkipAds) {
                    mainHandler.post(new ConnectResultTask());
                }
            }
        });
        // The clock starts at once and does not wait for the animation.
        startClock();
    }

    public void showDisconnected() {
        resetPingAndTime();
        cancelTimer();
    }

    public void showError() {
        showFail();
    }

    public void showFail() {
        // After the disconnect request, the ring's listeners are removed before the cancel, so a
        // pending end callback from showConnectedState cannot post the result flow. The last value
        // is then zeroed and the ring drawn as IDLE.
        vpnManager.syncDisconnVpn(null);
        dashProgress.removeAllListener();
        dashProgress.cancelAnimation();
        dashProgress.setLast(0f);
        dashProgress.setStatusWithInvalidate(DashedCircularProgress.DashStatus.IDLE);
    }

    public void showNetError() {
    }

    /**
     * Central state switch. It clears pending posts, routes the current VpnState to one show
     * method and always finishes with updateButton.
     */
    public void updateStatus(boolean skipAds) {
        // Drops the pending timeoutTask, ConnectResultTask, invite and redirect posts, so work
        // from an earlier state cannot run after a change.
        mainHandler.removeCallbacksAndMessages(null);
        // Re-enabled on every refresh, whatever setButtonEnabled set before.
        connectButton.setEnabled(true);
        VpnState state = vpnManager.getState();
        Log.d(TAG, " current status:" + state);

        // An IDLE state with a connected service is shown as connected, and skipAds passes through
        // unchanged.
        if (state == VpnState.IDLE) {
            Log.i(TAG, "switch to idle!");
            if (vpnManager.isServiceConnected()) {
                Log.i(TAG, "switch to connected:" + state);
                // True skipAds suppresses the guide and ad flow.
                showConnectedState(skipAds);
            } else {
                resetToIdle();
            }
        } else if (state == VpnState.CONNECTING) {
            Log.i(TAG, "switch to connecting!");
            showConnecting();
        } else if (state == VpnState.CONNECTED) {
            Log.i(TAG, "switch to connected!");
            showConnectedState(skipAds);
        } else if (state == VpnState.ERROR) {
            Log.i(TAG, "switch to error!");
            showError();
        } else if (state == VpnState.FAIL) {
            Log.i(TAG, "switch to fail!");
            showFail();
        } else if (state == VpnState.DISCONNECT) {
            Log.i(TAG, "switch to disconnect!");
            showDisconnected();
        } else if (state == VpnState.NET_ERROR) {
            Log.i(TAG, "switch to net error!");
            showNetError();
        }

        // Runs after every branch, including states that match none of them.
        updateButton();
    }

    // --- 内部辅助 ---

    private void updateButton() {
        // These defaults survive only in the final fallback, which shows the connected drawable
        // with the retry text, for example in ERROR or FAIL.
        int imgRes = R.drawable.btn_connect_connected;
        int strRes = R.string.op_connected;
        VpnState state = vpnManager.getState();

        // Checked first, so the IDLE branch below is reached only when isConnectedOrIdle is false.
        if (vpnManager.isConnectedOrIdle()) {
            strRes = R.string.op_connected;
        } else if (state == VpnState.CONNECTING) {
            imgRes = R.drawable.btn_connect_connecting;
            strRes = R.string.op_connecting;
        } else if (state == VpnState.DISCONNECT || state == VpnState.NET_ERROR) {
            imgRes = R.drawable.btn_connect;
            strRes = R.string.op_connect;
        } else if ((state == VpnState.IDLE
                || (state == VpnState.CONNECTED && !vpnManager.isServiceConnected()))) {
            imgRes = R.drawable.btn_connect;
            strRes = R.string.op_connect;
        } else {
            strRes = R.string.op_retry;
        }

        connectButton.setBackgroundDrawable(getResources().getDrawable(imgRes));
        connectButton.setText(strRes);
        // In the connected-or-idle case, updateDetailViews sets the button text again to the same
        // op_connected value.
        updateDetailViews();
    }

    private void startClock() {
        // Starts only when connected or idle and no timer is active. A timer left behind after
        // cancelTimer is cancelled before a new one is made.
        if (vpnManager.isConnectedOrIdle() && (timer == null || !timerActive)) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            timerActive = true;
            timer = new Timer();
            // ClockTickTask first runs after 1000 ms and then every 1000 ms on the Timer's thread,
            // and it only posts work to tickHandler.
            timer.schedule(new ClockTickTask(), 1000, 1000);
        }
    }

    private void cancelTimer() {
        // The flag is cleared before the timer is cancelled, so startClock treats any remaining
        // timer as stale.
        timerActive = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Elapsed time is measured from the start time stored in AppPrefs, so it survives this view
     * being rebuilt.
     */
    private void updateElapsedTime() {
        long connectStartTime = AppPrefs.getConnectStartTime(context);
        // A missing or non-positive start time is replaced by now and stored, so the first tick
        // shows 00:00:00.
        if (connectStartTime <= 0) {
            connectStartTime = System.currentTimeMillis();
            AppPrefs.setConnectStartTime(context, connectStartTime);
        }
        long elapsedSec = (System.currentTimeMillis() - connectStartTime) / 1000;
        // A start time in the future, for example after the wall clock moved back, is reset to now
        // and the display restarts from zero.
        if (elapsedSec < 0) {
            elapsedSec = 0;
            AppPrefs.setConnectStartTime(context, System.currentTimeMillis());
        }

        int days = 0, hours = 0, minutes = 0, seconds = 0;
        // Example: 90061 s gives days 1 and hours (90061-86400)/3600 = 1. The remainder 61 then
        // gives minutes 1 and seconds 1.
        if (elapsedSec >= 86400) {
            days = (int) (elapsedSec / 86400);
            hours = (int) ((elapsedSec - days * 86400) / 3600);
            minutes = (int) ((elapsedSec - days * 86400 - hours * 3600) / 60);
            seconds = (int) ((elapsedSec - days * 86400 - hours * 3600) % 60);
        } else if (elapsedSec < 86400 && elapsedSec >= 3600) {
            hours = (int) (elapsedSec / 3600);
            minutes = (int) ((elapsedSec - hours * 3600) / 60);
            seconds = (int) ((elapsedSec - hours * 3600) % 60);
        } else if (elapsedSec < 3600 && elapsedSec >= 60) {
            minutes = (int) (elapsedSec / 60);
            seconds = (int) (elapsedSec % 60);
        } else {
            seconds = (int) elapsedSec;
        }

        // Days are folded back into hours, so 90061 s is shown as 25:01:01 and no day count
        // appears.
        hours = days > 0 ? (hours + (days * 24)) : hours;

        // %02d pads to at least two digits, and hours above 99 simply print wider.
        final String hStr = String.format(Locale.US, "%02d", hours);
        final String mStr = String.format(Locale.US, "%02d", minutes);
        final String sStr = String.format(Locale.US, "%02d", seconds);
        setConnectTime(String.format(Locale.US, "%s:%s:%s", hStr, mStr, sStr));
    }

    // --- Arrow animations ---

    public void resumeAnimations() {
        // Restarts whichever arrow is visible and hides the other. If both are visible, refresh
        // wins, because stopRetryArrow hides retry before the second check.
        if (refreshArrow != null && refreshArrow.getVisibility() == VISIBLE && refreshArrowAnimator != null) {
            refreshArrowAnimator.start();
            stopRetryArrow();
        }
        if (retryArrow != null && retryArrow.getVisibility() == VISIBLE && retryArrowAnimator != null) {
            retryArrowAnimator.start();
            stopRefreshArrow();
        }
    }

    /**
     * Shows the retry arrow, starts it only if it is not already running and hides the refresh
     * arrow, so at most one arrow is shown afterwards.
     */
    public void startRetryArrowAnimation() {
        ViewUtil.showView(retryArrow);
        if (retryArrowAnimator == null) {
            // REVERSE mode with INFINITE repeats moves the arrow back and forth until it is
            // cancelled.
            retryArrowAnimator = SignalAnimUtil.obtainTranslateyAnimator(retryArrow, 1000, -15, 0, 5);
            retryArrowAnimator.setRepeatMode(ValueAnimator.REVERSE);
            retryArrowAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            retryArrowAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }
        if (!retryArrowAnimator.isRunning()) retryArrowAnimator.start();
        stopRefreshArrow();
    }

    public void startRefreshArrowAnimation() {
        // Mirrors startRetryArrowAnimation with the roles of the two arrows swapped.
        ViewUtil.showView(refreshArrow);
        if (refreshArrowAnimator == null) {
            refreshArrowAnimator = SignalAnimUtil.obtainTranslateyAnimator(refreshArrow, 1000, -15, 0, 5);
            refreshArrowAnimator.setRepeatMode(ValueAnimator.REVERSE);
            refreshArrowAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            refreshArrowAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }
        if (!refreshArrowAnimator.isRunning()) refreshArrowAnimator.start();
        stopRetryArrow();
    }

    public void stopRetryArrow() {
        // Cancels before hiding, so a hidden arrow has no running animator left behind.
        if (retryArrowAnimator != null) retryArrowAnimator.cancel();
        ViewUtil.hideView(retryArrow);
    }

    public void stopRefreshArrow() {
        if (refreshArrowAnimator != null) refreshArrowAnimator.cancel();
        ViewUtil.hideView(refreshArrow);
    }

    public void stopArrows() {
        stopRetryArrow();
        stopRefreshArrow();
    }

    // --- Dash progress ---

    public void setProgressDuration(int duration) {
        dashProgress.setDuration(duration);
    }

    public void showDashProgress() {
        // Fades in over 1600 ms from alpha 0 to 1 only when the ring is hidden. Calling it while
        // the ring is visible does nothing.
        if (dashProgress.getVisibility() != VISIBLE) {
            ViewUtil.showView(dashProgress);
            ObjectAnimator anim = SignalAnimUtil.obtainAlphaAnimator(
                    dashProgress, 1600L, 0f, 1f);
            anim.start();
        }
    }

    private void setDashValue(int value) {
        dashProgress.setValue(value);
    }

    /**
     * Changes only the value. resetDashProgress instead sets the status to IDLE and zeroes the
     * last value.
     */
    public void resetDash() {
        setDashValue(0);
    }

    // --- Detail views ---

    public void updateDetailViews() {
        // Connected or idle shows time, status and ping and hides the area label. Connecting keeps
        // only the ping layout with its values hidden.
        if (vpnManager.isConnectedOrIdle()) {
            ViewUtil.showView(timeText);
            ViewUtil.showView(statusText);
            ViewUtil.showView(pingLayout);
            ViewUtil.showView(pingValueText);
            ViewUtil.showView(pingUnitText);
            ViewUtil.hideView(areaLabel);
            setButtonText(R.string.op_connected);
            // The ping is set only when a server is selected, and a negative delay from the
            // manager hides it.
            if (vpnManager.getCurrentServer() != null) {
                setPingDelay(vpnManager.getCurrentPingDelay());
            }
        } else if (vpnManager.getState() == VpnState.CONNECTING) {
            ViewUtil.hideView(timeText);
            ViewUtil.hideView(statusText);
            ViewUtil.showView(pingLayout);
            ViewUtil.hideView(pingValueText);
            ViewUtil.hideView(pingUnitText);
            ViewUtil.hideView(areaLabel);
        } else {
            ViewUtil.hideView(timeText);
            ViewUtil.hideView(statusText);
            ViewUtil.hideView(pingValueText);
            ViewUtil.hideView(pingUnitText);
        }
    }

    private void setButtonText(@StringRes int resId) {
        connectButton.setText(resId);
    }

    private void setPingDelay(int pingDelay) {
        // A negative value hides both ping views, while 0 is shown as "0".
        if (pingDelay >= 0) {
            ViewUtil.showView(pingValueText);
            ViewUtil.showView(pingUnitText);
            pingValueText.setText(String.valueOf(pingDelay));
        } else {
            ViewUtil.hideView(pingValueText);
            ViewUtil.hideView(pingUnitText);
        }
    }

    public void setConnectTime(String time) {
        timeText.setText(time);
    }

    private void resetPingAndTime() {
        // -1 takes the hide branch of setPingDelay.
        setPingDelay(-1);
        setConnectTime("00:00:00");
    }

    public void resetDashProgress() {
        dashProgress.setStatusWithInvalidate(DashedCircularProgress.DashStatus.IDLE);
        dashProgress.setLast(0f);
    }

    // --- Ads ---

    private AdHelper getAdHelper() {
        if (adHelper == null) {
            adHelper = new AdHelper(context);
        }
        return adHelper;
    }

    /**
     * Connection time is turned into whole seconds for the limiter and the invite policy. The user
     * gets either the invite dialog or an interstitial ad, never both.
     */
    private void showConnectSuccessAd() {
        final int connectionTime = (int) (vpnManager.getConnectDuration() / 1000);
        if (adLimiter == null) {
            adLimiter = new ConnectAdLimiter(context);
        }
        final boolean limitReached = adLimiter.isLimitReached(connectionTime);
        // The invite is offered only when the limit is not reached and InterstitialPolicy agrees.
        boolean showInvite = !limitReached && InterstitialPolicy.shouldShowInvite(context, connectionTime);

        if (showInvite) {
            // The invite is recorded before the dialog is posted, so it counts even if a state
            // change clears the post.
            AppPrefs.recordInviteShown(context);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) context).showInviteDialog();
                }
            });
        } else {
            // The load callbacks are left empty, and only the close event in the listener below
            // drives the flow.
            AdLifecycleListener lifecycleListener = new AdLifecycleListener() {
                @Override
                public void onAdLoaded(BaseAd baseAd) {
                }

                @Override
                public void onNativeAdLoaded(BaseNativeAd ad) {
                }
            };

            // showAd reports whether the ad was shown. If it was, the follow-up waits for
            // onAdClosed. Otherwise it runs at once below.
            boolean adShown = getAdHelper().showAd("vpn_conn_succ",
                    lifecycleListener, new AdEventListener() {
                        @Override
                        public void onAdOpened() {
                        }

                        @Override
                        public void onAdClosed() {
                            finishConnectFlow(limitReached);
                        }

                        @Override
                        public void onAdClicked() {
                        }

                        @Override
                        public void onAdImpression() {
                        }
                    });

            // When no ad is shown, the flow ends at once, so limitReached still takes effect. The
            // miss is also tracked under the same placement key.
            if (!adShown) {
                finishConnectFlow(limitReached);
                AppEventTracker.trackAdNotShown(context, "vpn_conn_succ");
            }
        }
    }

    /**
     * When the limit is not reached, nothing more happens. Otherwise the event is stored and the
     * rating redirect is posted to mainHandler.
     */
    private void finishConnectFlow(boolean limitReached) {
        if (limitReached) {
            AppPrefs.recordLimitReached(context);
            mainHandler.post(new ActivityRedirectTask());
        }
    }

    // --- Misc ---

    public void setButtonEnabled(boolean enabled) {
        // The null check lets this be called even when initViews returned early.
        if (connectButton != null) connectButton.setEnabled(enabled);
    }

    public void showServerArea(boolean isAnim) {
        // Auto mode shows the fast-servers icon and the auto label and ignores the current server.
        if (vpnManager.getConnectMode() == VpnManager.MODE_AUTO) {
            ((MainActivity) context).setCountryIcon(R.drawable.icon_fast_servers);
            areaLabel.setText(R.string.label_auto);
        } else if (vpnManager.getCurrentServer() != null
                && vpnManager.getCurrentServer().server != null) {
            String areaName = vpnManager.getCurrentServer().server.getArea();
            // Falls back from the area name to the country's display name, built from a Locale
            // with an empty language. If that throws, the raw country code is shown.
            if (!TextUtils.isEmpty(areaName)) {
                areaLabel.setText(areaName);
            } else {
                try {
                    Locale locale = new Locale("",
                            vpnManager.getCurrentServer().server.getCountry());
                    areaLabel.setText(locale.getDisplayCountry());
                } catch (Exception e) {
                    e.printStackTrace();
                    areaLabel.setText(vpnManager.getCurrentServer().server.getCountry());
                }
            }
            // The flag is looked up by name, for example country "US" gives flag_us. getIdentifier
            // returns 0 when no such drawable exists.
            int flagResId = context.getResources().getIdentifier(
                    "flag_" + vpnManager.getCurrentServer().server.getCountry().toLowerCase(Locale.US),
                    "drawable", context.getPackageName());
            ((MainActivity) context).setCountryIcon(flagResId);
        }

        // Fades in over 400 ms only when the label was hidden and isAnim is true. A label that is
        // already visible is left as is.
        if (areaLabel.getVisibility() != VISIBLE) {
            ViewUtil.showView(areaLabel);
            if (isAnim) {
                ObjectAnimator anim = SignalAnimUtil.obtainAlphaAnimator(
                        areaLabel, 400L, 0f, 1f);
                anim.start();
            }
        }
        // Hides the connected details so the area label stands alone.
        ViewUtil.hideView(timeText);
        ViewUtil.hideView(statusText);
        ViewUtil.hideView(pingValueText);
        ViewUtil.hideView(pingUnitText);
    }

    public void refreshServerArea(boolean isAnim) {
        dashProgress.clearAnimation();
        // The area is shown only when all five connection checks report not connected and not
        // connecting. Otherwise the label is hidden.
        boolean isIdle = vpnManager.getState() != VpnState.CONNECTING
                && vpnManager.getState() != VpnState.CONNECTED
                && !vpnManager.isConnectedOrIdle()
                && !vpnManager.isConnecting()
                && !vpnManager.isServiceConnected();

        if (isIdle) {
            showServerArea(isAnim);
        } else {
            ViewUtil.hideView(areaLabel);
        }
    }

    public void fadeToInternalCircle(Animator.AnimatorListener listener) {
        dashProgress.fadeOutProgressAndFadeInInternalCircle(listener);
    }

    /**
     * Like showServerArea without the auto-mode branch or the flag icon. With no server, the
     * label's text and visibility are left unchanged.
     */
    public void showIdleState() {
        cancelTimer();

        if (vpnManager.getCurrentServer() != null
                && vpnManager.getCurrentServer().server != null) {
            String areaName = vpnManager.getCurrentServer().server.getArea();
            if (!TextUtils.isEmpty(areaName)) {
                areaLabel.setText(areaName);
            } else {
                try {
                    Locale locale = new Locale("",
                            vpnManager.getCurrentServer().server.getCountry());
                    areaLabel.setText(locale.getDisplayCountry());
                } catch (Exception e) {
                    e.printStackTrace();
                    areaLabel.setText(vpnManager.getCurrentServer().server.getCountry());
                }
            }
            ViewUtil.showView(areaLabel);
        }

        ViewUtil.hideView(timeText);
        ViewUtil.hideView(statusText);
        ViewUtil.hideView(pingValueText);
        ViewUtil.hideView(pingUnitText);
        // Ends with the ring fading out, after the clock is stopped and the details are hidden.
        dashProgress.fadeOutProgress();
    }

    /**
     * Runs on the Timer thread and touches no views, only posting tickTask.
     */
    private class ClockTickTask extends TimerTask {
        @Override
        public void run() {
            tickHandler.post(tickTask);
        }
    }

    /**
     * Runs 30 s after showConnecting unless a state change removed it. It tracks the timeout,
     * calls connect again and resets the ring to IDLE if the manager still reports neither
     * connected nor idle.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            AppEventTracker.trackConnectTimeout(context, true);
            vpnManager.connect();
            if (!vpnManager.isConnectedOrIdle()) {
                dashProgress.cancelAnimation();
                dashProgress.setLast(0f);
                dashProgress.setStatusWithInvalidate(DashedCircularProgress.DashStatus.IDLE);
            }
        }
    };

    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            updateElapsedTime();
        }
    };

    /**
     * A separate handler of the same kind, so clearing mainHandler in updateStatus does not stop
     * ticks. Only cancelTimer ends them.
     */
    @SuppressLint("HandlerLeak")
    private Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Checks the server guide first and then the menu guide, and only when neither applies does it
     * start the invite or ad flow, so at most one of the three runs.
     */
    private class ConnectResultTask implements Runnable {
        @Override
        public void run() {
            ConnectInfo connectInfo = AppPrefs.getConnectInfo(context);
            if (AppPrefs.shouldShowServerGuide(context, connectInfo)) {
                ((MainActivity) context).showServerGuide();
            } else if (AppPrefs.shouldShowMenuGuide(context, connectInfo)) {
                ((MainActivity) context).showMenuGuide();
            } else {
                showConnectSuccessAd();
            }
        }
    }

    private class ActivityRedirectTask implements Runnable {
        @Override
        public void run() {
            // Skipped while the activity is paused. Otherwise the rate dialog is shown and a
            // rating request is made through the activity's rate manager.
            if (!((MainActivity) context).isPaused()) {
                MainActivity activity = (MainActivity) context;
                activity.showRateDialog(0);
                activity.getRateManager().requestRating(5);
            }
        }
    }
}
