/*
 * Runs the launch splash. On first run a GDPR consent panel comes first; after that a timed chain
 * of status tips plays while the "start_app" ad gets repeated chances to show. It ends with an
 * animation that shrinks the view toward MainActivity's icon position and then hides the splash.
 * Step messages on one Handler drive the chain: each step queues the next, and a STEP_TIMEOUT
 * message competes with them. The flags adShown, timedOut and adClosed are shared by the handler,
 * the ad callbacks and the ad's close listener, and they decide when the splash skips. With no
 * network, a countdown replaces the chain, and its end skips.
 */
package com.veltazo.secure.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbelix.library.ad.AdJsonHelper;
import com.selbelix.library.ad.base.AdEventListener;
import com.selbelix.library.ad.base.BaseNativeAd;
import com.selbelix.library.ad.base.BaseAd;
import com.selbelix.library.ad.listener.AdLifecycleListener;
import com.veltazo.lib.textview.base.AnimationListener;
import com.veltazo.lib.textview.evaporate.EvaporateTextView;
import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.NetUtil;
import com.veltazo.lib.utils.SignalAnimUtil;
import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.lib.utils.ViewUtil;
import com.veltazo.secure.R;
import com.veltazo.secure.anim.AnimatorEndListener;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.app.task.SpeedTestTask;
import com.veltazo.secure.common.AppHelper;
import com.veltazo.secure.storage.AppPrefs;
import com.veltazo.secure.common.CountDownTimer;
import com.veltazo.secure.net.task.DeviceRegisterThread;

import java.util.Locale;

public class SplashFragment extends DialogFragment implements View.OnClickListener,
        AdLifecycleListener, CountDownTimer.CountDownListener {
    /**
     * Set by a successful show in handleStep or by a load callback. While it is true and no close
     * has arrived, a timeout does not skip.
     */
    private boolean adShown = false;
    /**
     * Set in startSplashFlow from the "splash_start" first-time preference. It selects the longer
     * chain with DNS and server steps and an 11 s timeout.
     */
    private boolean firstUse = false;
    /**
     * Set by STEP_TIMEOUT so that a later ad close knows it must do the skip itself.
     */
    private boolean timedOut = false;
    private boolean adClosed = false;

    private Context context;

    private CountDownTimer countDownTimer;

    private View rootView;
    private TextView versionText;
    private TextView skipButton;
    private FrameLayout adContainer;
    private EvaporateTextView tipText;
    private FrameLayout splashView;

    private RelativeLayout gdprView;
    private TextView acceptButton;
    private TextView rejectButton;
    private TextView proxyDescText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the host activity; skipSplash and acceptGdpr call MainActivity methods on it.
        context = getActivity();
    }

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                      Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        skipButton = view.findViewById(R.id.btn_skip);
        versionText = view.findViewById(R.id.version);
        adContainer = view.findViewById(R.id.ad_container);
        tipText = view.findViewById(R.id.tip_text);
        splashView = view.findViewById(R.id.splash_view);

        gdprView = view.findViewById(R.id.gdpr_view);
        acceptButton = view.findViewById(R.id.btn_accept);
        rejectButton = view.findViewById(R.id.btn_reject);
        proxyDescText = view.findViewById(R.id.text_proxy_desc);

        skipButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);
        proxyDescText.setOnClickListener(this);

        if (context != null) {
            // Locale.US keeps the "v " plus version-name text independent of the device locale.
            versionText.setText(String.format(Locale.US, "v %s",
                    AppUtil.getVersionName(context.getApplicationContext())));
        }

        // Until consent is stored, only the panel is visible: no ad is preloaded here, and the
        // timeline waits for acceptGdpr.
        if (!AppPrefs.isGdprAccepted(context)) {
            gdprView.setVisibility(View.VISIBLE);
            splashView.setVisibility(View.GONE);

            try {
                // The Html.fromHtml form with a mode flag exists from API level N; older releases
                // use the one-argument form.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    proxyDescText.setText(Html.fromHtml(getString(R.string.label_gdpr_desc2),
                            Html.FROM_HTML_MODE_LEGACY));
                } else {
                    proxyDescText.setText(Html.fromHtml(getString(R.string.label_gdpr_desc2)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Preloads the same tag that handleStep later tries to show.
            AdJsonHelper.loadAd(getActivity(), "start_app");
            gdprView.setVisibility(View.GONE);
            splashView.setVisibility(View.VISIBLE);
            startSplashFlow();
        }

        // Consuming every touch keeps taps from reaching views behind the splash.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Pending steps, skips and the countdown end with the fragment, so none of them reaches a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (countDownTimer != null) {
            countDownTimer.cancelCountDown();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view == skipButton) {
            skipSplash();
        } else if (view == acceptButton) {
            acceptGdpr();
        } else if (view == rejectButton) {
            // Reject ends the whole process; the description text opens the terms page in an
            // external viewer, and a failure such as a missing handler is caught and printed.
            try {
                System.exit(0);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } else if (view == proxyDescText) {
            try {
                Intent it = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://vpn-app.example/Terms%20of%20Service.html"));
                startActivity(it);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTick(int leftTime) {
        try {
            // leftTime fills the label_skip format string. The guards and the catch cover ticks
            // that arrive after the view or the activity is gone.
            if (skipButton != null && context != null && isAdded()) {
                skipButton.setText(String.format(Locale.US,
                        context.getString(R.string.label_skip), leftTime));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onFinish() {
        // The offline countdown ends the same way the skip button does.
        skipSplash();
    }

    /**
     * A load counts only when the loaded ad shows, as a step's show does; its close then ends the
     * splash. An ad that does not show leaves the timeout to skip.
     */
    @Override
    public void onAdLoaded(BaseAd baseAd) {
        if (!adShown) adShown = baseAd.show();
    }

    @Override
    public void onNativeAdLoaded(BaseNativeAd ad) {
        if (!adShown) adShown = ad.show();
    }

    private void startSplashFlow() {
        // Drops any queued steps so that two timelines never run at once.
        handler.removeCallbacksAndMessages(null);

        // With no context, the network is assumed to be up and the timed path runs.
        boolean isNetworkConnected = true;
        if (context != null) {
            isNetworkConnected = NetUtil.isNetConnected(context);
        }
        if (isNetworkConnected) {
            if (context != null) {
                // Registration runs on its own thread; handleStep checks its isRunning and
                // isRefreshing state at each step.
                new DeviceRegisterThread(context.getApplicationContext(), false, true).start();
            }
            // The first-time check picks between the 11 s and the 7 s timeout path.
            firstUse = AppPrefs.isFirstTime(context, "splash_start");
            if (firstUse) {
                startLongDelayedEntry();
            } else {
                startDelayedEntry();
            }
        } else {
            startOfflineCountdown();
        }
    }

    /**
     * Each step tries again to show the "start_app" ad until one shows. adShown is also set by
     * the load callbacks.
     */
    private void handleStep(int step) {
        if (!adShown) {
            adShown = AdJsonHelper.showAd("start_app",
                    null, new AdEventListener() {
                        @Override
                        public void onAdShown() {

                        }

                        @Override
                        public void onAdClosed() {
                            // A close after the timeout triggers a skip 400 ms later; a close
                            // before it leaves the timeline running until the timeout skips.
                            adClosed = true;
                            if (timedOut) {
                                handler.removeCallbacksAndMessages(null);
                                skipAfterDelay(400);
                            }
                        }

                        @Override
                        public void onAdClicked() {

                        }

                        @Override
                        public void onAdFailed() {

                        }
                    });
        }
        // Once registration has stopped, the remaining steps are dropped and the splash times out
        // 1 s later.
        if (!DeviceRegisterThread.isRunning()) {
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(Step.STEP_TIMEOUT, 1000);
            return;
        }

        // While registration is refreshing and no speed test is running, a test starts and the
        // timeline is replaced. For returning users, STEP_DETECT_SIGNAL queues the speed step at 2
        // s and a timeout at 3.5 s. For first use, STEP_CHECK_DNS queues the server-signal step at
        // 2 s and a timeout at 5 s.
        if (!firstUse) {
            if (step == Step.STEP_DETECT_SIGNAL && DeviceRegisterThread.isRefreshing()
                && !SpeedTestTask.isRunning() && context != null) {
                new SpeedTestTask(context.getApplicationContext()).start();

                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessageDelayed(Step.STEP_TIMEOUT, 3500);
                handler.sendEmptyMessageDelayed(Step.STEP_DETECT_SPEED, 2000);
            }
        } else {
            if (step == Step.STEP_CHECK_DNS && DeviceRegisterThread.isRefreshing()
                && !SpeedTestTask.isRunning() && context != null) {
                new SpeedTestTask(context.getApplicationContext()).start();

                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessageDelayed(Step.STEP_TIMEOUT, 5000);
                handler.sendEmptyMessageDelayed(Step.STEP_DETECT_SERVER_SIGNAL, 2000);
            }
        }
    }

    private void startOfflineCountdown() {
        ViewUtil.showView(skipButton);

        // Ticks write the time left onto the now visible skip button, and the finish calls
        // skipSplash.
        countDownTimer = new CountDownTimer(3, 1);
        countDownTimer.setCountDownListener(this);
        countDownTimer.startCountDown();
    }

    private void startDelayedEntry() {
        ViewUtil.hideView(skipButton);
        // Returning users: network at 1 s, prepare at 3 s, signal at 5 s, speed at 6 s, then the
        // timeout at 7 s, unless handleStep reschedules it.
        handler.sendEmptyMessageDelayed(Step.STEP_TIMEOUT, 7 * 1000);
        handler.sendEmptyMessageDelayed(Step.STEP_DETECT_NETWORK, 1000);
    }

    private void startLongDelayedEntry() {
        ViewUtil.hideView(skipButton);
        // First use: network at 1 s, prepare at 3 s, speed/DNS tip at 5 s, DNS at 6 s, server
        // signal at 7 s, server speed at 8 s, final at 9 s, then the timeout at 11 s.
        handler.sendEmptyMessageDelayed(Step.STEP_TIMEOUT, 11 * 1000);
        handler.sendEmptyMessageDelayed(Step.STEP_DETECT_NETWORK, 1000);
    }

    public void skipSplash() {
        // Stops the offline countdown so its finish cannot start a second exit animation.
        if (countDownTimer != null) {
            countDownTimer.cancelCountDown();
        }

        float cx = 0;
        float cy = 0;

        if (context != null) {
            cx = ((MainActivity) context).getIconCenterX();
            cy = ((MainActivity) context).getIconCenterY();

            // If the activity reports (0, 0), a fallback near the top right is used: x = screen
            // width − dp2px(72)/2 and y = dp2px(56)/2. For example, with a 1080 px width and
            // dp2px(72) = 216, x = 972.
            if (cx == 0 && cy == 0) {
                try {
                    if (isAdded()) {
                        cx = getResources().getDisplayMetrics().widthPixels
                                - SignalUtil.dp2px(context, 72) / 2f;
                        cy = SignalUtil.dp2px(context, 56) / 2f;
                    }
                } catch (Exception e) {
                }
            }
        }

        if (rootView != null) {
            ObjectAnimator scaleX = SignalAnimUtil.obtainScalexAnimator(rootView, 400, 1f, .0f);
            ObjectAnimator scaleY = SignalAnimUtil.obtainScaleyAnimator(rootView, 400, 1f, .0f);

            // Translation moves the view's center onto (cx, cy), so the target is the point minus
            // half the view size. The halving is integer division: a width of 1080 gives pivotX
            // 540, and cx 972 gives targetX 432.
            float pivotX = rootView.getWidth() / 2;
            float targetX = cx - pivotX;
            ObjectAnimator translateX = SignalAnimUtil.obtainTranslatexAnimator(rootView, 300, .0f,
                    targetX);

            float pivotY = rootView.getHeight() / 2;
            float targetY = cy - pivotY;
            ObjectAnimator translateY = SignalAnimUtil.obtainTranslateyAnimator(rootView, 300, .0f,
                    targetY);
            // The 100 ms delay plus 300 ms duration makes the move end together with the 400 ms
            // scale and fade.
            translateX.setStartDelay(100);
            translateY.setStartDelay(100);

            ObjectAnimator alpha = SignalAnimUtil.obtainAlphaAnimator(rootView, 400, 1f, .7f);

            AnimatorSet aset = new AnimatorSet();
            // The view is hidden and MainActivity.hideSplash runs only after all five animators
            // finish.
            aset.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        skipButton.setVisibility(View.INVISIBLE);
                        rootView.setVisibility(View.INVISIBLE);
                        if (context != null) {
                            ((MainActivity) context).hideSplash();
                        }
                    }
                }
            );
            aset.playTogether(scaleX, scaleY, alpha, translateX, translateY);
            aset.start();

            ((MainActivity) context).supportInvalidateOptionsMenu();
        }
    }

    public void resetState() {
        if (rootView != null) {

        }
    }

    /**
     * Removes earlier listeners first, so a new tip never fires a previous tip's callback; every
     * call in this class passes null.
     */
    private void showTip(@StringRes int resId, AnimationListener animationListener) {
        if (context != null && tipText != null) {
            tipText.removeAllAnimationListener();
            if (animationListener != null) {
                tipText.setAnimationListener(animationListener);
            }

            tipText.animateText(context.getString(resId));
        }
    }

    /**
     * Stores consent, then fades the panel out in two 600 ms halves. After the first half, the
     * app-level and activity consent hooks run. After the second, the splash view appears and the
     * timeline starts 50 ms later.
     */
    private void acceptGdpr() {
        AppPrefs.setGdprAccepted(context);

        final ObjectAnimator fadeOut1 =
                SignalAnimUtil.obtainAlphaAnimator(gdprView, 600, 1f, .5f);
        final ObjectAnimator fadeOut2 =
                SignalAnimUtil.obtainAlphaAnimator(gdprView, 600, .5f, .0f);
        fadeOut1.addListener(new AnimatorEndListener() {
            @Override
            public void onEnd(Animator animation) {
                AppHelper.onGdprAccepted(context.getApplicationContext());
                if (context instanceof MainActivity) {
                    ((MainActivity) context).onGdprAccepted();
                }

                fadeOut2.addListener(new AnimatorEndListener() {
                    @Override
                    public void onEnd(Animator animation) {
                        splashView.setVisibility(View.VISIBLE);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startSplashFlow();
                            }
                        }, 50);
                    }
                });
                fadeOut2.start();
            }
        });
        fadeOut1.start();

        // Disabled at once so that a second tap cannot start a second fade chain.
        acceptButton.setEnabled(false);
    }

    // Message codes that drive the splash progress
    interface Step {
        int STEP_DETECT_NETWORK = 1;
        int STEP_PREPARE = 3;
        int STEP_DETECT_SIGNAL = 4;
        int STEP_DETECT_SPEED = 5;
        int STEP_CHECK_DNS = 6;
        int STEP_DETECT_SERVER_SIGNAL = 7;
        int STEP_DETECT_SERVER_SPEED = 8;
        int STEP_FINAL = 9;
        /**
         * Negative, so it is apart from the positive step codes; it is the only message that can
         * lead to a skip.
         */
        int STEP_TIMEOUT = -1;
    }

    /**
     * Replaces everything queued with one delayed skip, so no later step or timeout runs after it.
     */
    private void skipAfterDelay(long delayMillis) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                skipSplash();
            }
        }, delayMillis);
    }

    /**
     * Each case queues its successor before doing its own work. A step that queues nothing ends
     * the chain and leaves the pending timeout to finish.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message that arrives while MainActivity is paused is dropped without queuing a
            // successor.
            if (context != null && context instanceof MainActivity
                && ((MainActivity) context).isPaused()) {
                return;
            }

            switch (msg.what) {
                case Step.STEP_TIMEOUT:
                    // The flag lets a later ad close trigger the skip; while an ad is showing, the
                    // splash waits for onAdClosed instead.
                    timedOut = true;
                    // With no ad shown, or after the ad has closed, the splash skips 200 ms later.
                    if (!adShown || adClosed) {
                        skipAfterDelay(200);
                    }
                    break;
                case Step.STEP_DETECT_NETWORK:
                    handler.sendEmptyMessageDelayed(Step.STEP_PREPARE, 2000);
                    showTip(R.string.label_check_net_setting, null);
                    break;
                case Step.STEP_PREPARE:
                    // Returning users go on to STEP_DETECT_SIGNAL. First-time users jump to
                    // STEP_DETECT_SPEED, which on first use leads into the DNS and server steps.
                    handler.sendEmptyMessageDelayed(firstUse ? Step.STEP_DETECT_SPEED : Step.STEP_DETECT_SIGNAL, 2000);
                    if (firstUse) {
                        showTip(R.string.label_prepare_for_first_use, null);
                    } else {
                        showTip(R.string.label_detect_server_signal, null);
                    }
                    break;
                case Step.STEP_DETECT_SIGNAL:
                    handler.sendEmptyMessageDelayed(Step.STEP_DETECT_SPEED, 1000);

                    // Only returning users reach this step, because the first-use chain passes
                    // over it.
                    if (!firstUse) {
                        handleStep(msg.what);
                    }
                    break;
                case Step.STEP_DETECT_SPEED:
                    // For returning users this is the last chained step, and only the timeout
                    // follows.
                    if (firstUse) {
                        handler.sendEmptyMessageDelayed(Step.STEP_CHECK_DNS, 1000);
                        showTip(R.string.label_check_dns, null);
                    } else {
                        showTip(R.string.label_detect_server_speed, null);
                        handleStep(msg.what);
                    }
                    break;
                case Step.STEP_CHECK_DNS:
                    handler.sendEmptyMessageDelayed(Step.STEP_DETECT_SERVER_SIGNAL, 1000);
                    handleStep(msg.what);
                    break;
                case Step.STEP_DETECT_SERVER_SIGNAL:
                    handler.sendEmptyMessageDelayed(Step.STEP_DETECT_SERVER_SPEED, 1000);
                    showTip(R.string.label_detect_server_signal, null);
                    handleStep(msg.what);
                    break;
                case Step.STEP_DETECT_SERVER_SPEED:
                    handler.sendEmptyMessageDelayed(Step.STEP_FINAL, 1000);
                    handleStep(msg.what);
                    break;
                case Step.STEP_FINAL:
                    // End of the first-use chain: nothing more is queued, so the timeout ends the
                    // splash.
                    showTip(R.string.label_detect_server_speed, null);
                    handleStep(msg.what);
                    break;
            }

        }
    };
}
