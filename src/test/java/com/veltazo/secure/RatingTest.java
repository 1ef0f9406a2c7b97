/*
 * Checks what follows successful connects: the server guide after the first, the menu guide after
 * the second, the ad path offering the invite after a quick third, the ConnectAdLimiter rule that
 * sends quick connects to the rating dialog, and the rule that a star counts as rated only after
 * the user stays away long enough. It relies on AdsTest for its static app field, for connected()
 * and for stopServers(), so tearDown stops the servers those helpers start.
 */
package com.veltazo.secure;

import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.helper.ConnectAdLimiter;
import com.veltazo.secure.model.RateInfo;
import com.veltazo.secure.storage.AppPrefs;
import com.veltazo.secure.view.dialog.RateDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Phone;

import static com.veltazo.secure.AdsTest.app;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    @Before
    public void setUp() {
        // app is AdsTest's static field and is reassigned before each test, so AdsTest's helpers
        // work on this test's application.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Phone.exit();
        AdsTest.stopServers();
    }

    /**
     * Each reconnect taps connect while connected, confirms the disconnect dialog, waits, then
     * connects again, adding one successful connect; the first test's initial connect plus two
     * reconnects gives the conn_succ_time of 3 it asserts.
     */
    private static void reconnect(Phone phone) {
        phone.tap("vpn_connect");
        phone.settle(500);
        phone.tap("btn_confirm");
        phone.settle(3000);
        phone.tap("vpn_connect");
        phone.settle(6000);
    }

    @Test
    public void firstConnectsShowTheServerGuideThenTheMenuGuideThenTheAdPath() throws Exception {
        Phone phone = AdsTest.connected();
        // After the first connect the server guide text is on screen and material_intro holds no
        // menu guide key yet.
        assertTrue(phone.describe().contains(app.getString(R.string.tip_guide_server)));
        assertFalse(app.getSharedPreferences("material_intro", 0).contains("setting_guide_view"));
        reconnect(phone);
        assertTrue(app.getSharedPreferences("material_intro", 0).contains("setting_guide_view"));
        assertEquals(0, AppPrefs.getInviteShownTime(app));
        reconnect(phone); // a quick third connect takes the ad path, which offers the invite
        assertTrue(AppPrefs.getInviteShownTime(app) > 0);
        assertEquals(3, AppPrefs.getConnectInfo(app).conn_succ_time);
    }

    @Test
    public void quickConnectsReachTheLimitAndRedirectToRating() throws Exception {
        ConnectAdLimiter limiter = new ConnectAdLimiter(app);
        // With no rate info saved, neither 3 nor 11 reaches the limit; with had_rate true, 3 still
        // does not; with an empty RateInfo, 3 does.
        limiter.requestRating(2);
        assertFalse(limiter.isLimitReached(3));
        assertFalse(limiter.isLimitReached(11));
        RateInfo rated = new RateInfo();
        rated.had_rate = true;
        limiter.saveRateInfo(rated);
        assertFalse(limiter.isLimitReached(3));
        limiter.saveRateInfo(new RateInfo());
        assertTrue(limiter.isLimitReached(3));

        limiter.requestRating(1);
        AppPrefs.setServerListVisited(app, true);
        AppPrefs.setAppListVisited(app, true);
        // With the limit now reachable and both guides marked as seen, a connect shows the connect
        // ad and then the rating dialog, and stores the time the limit was reached.
        Phone phone = AdsTest.connected();
        phone.settle(2000); // the connect ad closes, then the rating dialog comes
        assertTrue(phone.dialog() instanceof RateDialog);
        assertTrue(AppPrefs.getLimitReachedTime(app) > 0);
        limiter.requestRating(1);
        assertFalse(limiter.isLimitReached(3)); // recorded less than 24 h ago
    }

    @Test
    public void aStarCountsAsRatedOnlyAfterMoreThanTenSecondsAway() {
        Phone phone = Phone.boot(MainActivity.class);
        phone.tap("menu_rate");
        phone.settle(0);
        assertTrue(phone.dialog() instanceof RateDialog);
        phone.tap("star_5");
        phone.settle(0);
        // Tapping five stars sends the user out to the store details page through a market: URI.
        assertTrue(phone.outside.get(0).getDataString().startsWith("market://details?id="));
        // Leaving for one second closes the dialog but does not set had_rate; the second try stays
        // away 12 s and does set it.
        phone.away(1000);
        assertNull(phone.dialog());
        assertFalse(new ConnectAdLimiter(app).getRateInfo().had_rate);
        phone.tap("menu_rate");
        phone.tap("star_5");
        phone.away(12000); // whole seconds: more than 10 means 11 or more
        assertTrue(new ConnectAdLimiter(app).getRateInfo().had_rate);
    }
}
