/*
 * Stand-in for the phone's system side, on Robolectric: it starts the app as a fresh process, runs
 * the activities and services the app starts, answers the VPN consent screen, hands results back,
 * and lets the app's looper and threads run. Used by the start harness (AppHost) and the tests.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    private static final String PACKAGE = "com.veltazo.secure";

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents the phone would hand to other apps (browser, store, share sheet), newest last. */
    public final List<Intent> outside = new ArrayList<>();

    /** Starts the launcher activity the way a tap on the app icon does. */
    public static <T extends Activity> Phone boot(Class<T> launcher) {
        // Frames come as the clock advances: an idle() call does not run a running animation to
        // its end (a 30 s one would jump the clock past the app's 30 s connect timeout).
        ShadowChoreographer.setPaused(true);
        ShadowVpnService.setPrepareResult(new Intent().setComponent(
                new ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")));
        Phone phone = new Phone();
        phone.open(launcher, new Intent(RuntimeEnvironment.getApplication(), launcher), -1);
        phone.settle(2000);
        return phone;
    }

    /**
     * The app's process ends: its tunnel closes and its static state is gone, as the next start of
     * a fresh process finds it.
     */
    public static void exit() {
        com.veltazo.secure.service.SecureService.stopTunnel();
        String[][] fields = {
                {"com.selbelix.library.ad.AdConfigManager", "instance"},
                {"com.selbelix.library.ad.AdJsonHelper", "placements"},
                {"com.veltazo.secure.net.task.InviteThread", "isRunning"},
                {"com.veltazo.secure.net.task.FeedbackResendThread", "isRunning"},
                {"com.veltazo.secure.net.task.DeviceRegisterThread", "running"},
                {"com.veltazo.secure.net.task.DeviceRegisterThread", "refreshing"},
                {"com.veltazo.secure.net.task.DeviceRegisterThread", "refreshRequested"},
                {"com.veltazo.secure.net.task.CheckUpdateThread", "isRunning"},
                {"com.veltazo.secure.vpn.VpnManager", "sInstance"},
                {"com.veltazo.secure.app.AppInfoCache", "loaded"},
                {"com.veltazo.secure.app.task.SpeedTestTask", "running"},
                {"com.veltazo.secure.app.BaseApplication", "defaultHandler"},
                {"com.veltazo.secure.helper.StatsTracker", "instance"},
                {"com.veltazo.secure.service.AppService", "instance"},
                {"com.veltazo.lib.SignalHelper", "instance"},
                {"com.veltazo.lib.utils.net.HttpClients", "instance"},
        };
        for (String[] field : fields) {
            try {
                java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
                f.setAccessible(true);
                Class<?> type = f.getType();
                f.set(null, type == boolean.class ? Boolean.FALSE : null);
            } catch (Exception e) {
                throw new IllegalStateException(field[0] + "." + field[1], e);
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Lets the app run for the given time on its looper while its own threads work for real. */
    public void settle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            handleStarts();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        handleStarts();
    }

    /**
     * The person goes to the home screen and comes back to the app after at least the given time,
     * on the looper and on the wall clock.
     */
    public void away(long millis) {
        long end = System.currentTimeMillis() + millis;
        home();
        settle(millis);
        while (System.currentTimeMillis() < end) settle(100);
        reopen();
        settle(0);
    }

    /** Taps the view named by its id (a showing dialog is searched first); "name#n" takes the n-th. */
    public void tap(String name) {
        View view = find(name);
        if (view == null && openDrawer(window())) {
            settle(500);
            view = find(name);
        }
        if (view == null) throw new IllegalStateException("no view " + name + " on " + describe());
        ViewGroup parent = view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null;
        View row = view;
        while (parent != null && !(parent instanceof AdapterView)) {
            row = parent;
            parent = parent.getParent() instanceof ViewGroup ? (ViewGroup) parent.getParent() : null;
        }
        if (parent != null && !view.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    public View find(String name) {
        String idName = name.contains("#") ? name.substring(0, name.indexOf('#')) : name;
        int nth = name.contains("#") ? Integer.parseInt(name.substring(name.indexOf('#') + 1)) : 0;
        String pkg = idName.startsWith("android:") ? "android" : PACKAGE;
        int id = top().getResources().getIdentifier(idName.replace("android:", ""), "id", pkg);
        List<View> found = new ArrayList<>();
        collect(window(), id, found);
        return nth < found.size() ? found.get(nth) : null;
    }

    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** The root of what is on top: the showing dialog, else the top activity. */
    public View window() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** One line of what the screen shows: the screen's name and its visible texts. */
    public String describe() {
        List<String> texts = new ArrayList<>();
        texts(window(), texts);
        Dialog dialog = dialog();
        String where = top().getClass().getSimpleName() + (dialog != null ? " + " + dialog.getClass().getSimpleName() : "");
        return where + ": " + String.join(" | ", texts);
    }

    public void screenshot(File file) throws Exception {
        View root = window();
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The person leaves the app for the home screen: the top activity pauses and stops. */
    public void home() {
        stack.get(stack.size() - 1).pause().stop();
    }

    /** The person comes back to the app. */
    public void reopen() {
        stack.get(stack.size() - 1).restart().resume();
    }

    public Service service(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : controller.get();
    }

    /**
     * The person presses back. Robolectric's Activity.onBackPressed finishes past the screen's own
     * finish(), which the platform's back calls for a screen above another, so that is replayed.
     */
    public void back() {
        Activity top = top();
        top.onBackPressed();
        if (stack.size() > 1 && top.isFinishing()) {
            shadowOf(top).resetIsFinishing();
            top.finish();
        }
    }

    private void open(Class<? extends Activity> cls, Intent intent, int requestCode) {
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        if (!stack.isEmpty()) stack.get(stack.size() - 1).stop();
        stack.add(controller);
        requestCodes.add(requestCode);
    }

    @SuppressWarnings("unchecked")
    private void handleStarts() {
        Activity top = top();
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(top).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals("com.android.vpndialogs")) {
                // The person grants the VPN consent.
                ShadowVpnService.setPrepareResult(null);
                shadowOf(top).callOnActivityResult(started.requestCode, Activity.RESULT_OK, null);
            } else if (component != null && component.getClassName().startsWith(PACKAGE)) {
                try {
                    open((Class<? extends Activity>) Class.forName(component.getClassName()), intent, started.requestCode);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                outside.add(intent);
            }
            top = top();
        }
        while (shadowOf(top).getNextStartedActivity() != null) {
            // already handled above through the for-result queue
        }
        if (stack.size() > 1 && top.isFinishing()) {
            ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
            int requestCode = requestCodes.remove(requestCodes.size() - 1);
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            finished.pause();
            below.restart();
            if (requestCode >= 0) {
                shadowOf(below.get()).callOnActivityResult(requestCode,
                        shadowOf(finished.get()).getResultCode(), shadowOf(finished.get()).getResultIntent());
            }
            below.resume();
            finished.stop().destroy();
        }
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            startService(service);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** The person opens a closed side drawer (its menu button); true when there was one to open. */
    private static boolean openDrawer(View view) {
        if (view instanceof DrawerLayout && !((DrawerLayout) view).isDrawerOpen(Gravity.START)) {
            ((DrawerLayout) view).openDrawer(Gravity.START, false);
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (openDrawer(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), id, found);
        }
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }
}
