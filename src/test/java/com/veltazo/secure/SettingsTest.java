/*
 * Checks two screens reached from the MainActivity menu: the setting that turns off the update
 * check, and the FAQ page listing each question with its answer. The update test starts only
 * ApiServer, with update data that would otherwise bring up a dialog, and stops it in its own
 * finally block.
 */
package com.veltazo.secure;

import android.content.Context;

import com.google.gson.JsonParser;
import com.veltazo.secure.activity.FaqActivity;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.net.task.DeviceRegisterThread;
import com.veltazo.secure.storage.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.ApiServer;
import host.Phone;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Phone.exit();
    }

    @Test
    public void updateCheckSwitchedOffStartsNoCheck() throws Exception {
        ApiServer api = ApiServer.start(app.getString(R.string.api_base_url));
        try {
            // An app_ver_min of 2 shows UpdateDialog in RegistrationTest, so the missing dialog
            // below shows the check was skipped.
            api.setUpdates(JsonParser.parseString("{app_ver_min: 2}").getAsJsonObject());
            Phone phone = Phone.boot(MainActivity.class);
            phone.tap("menu_setting");
            phone.settle(500);
            phone.tap("switch_update");
            // onBackPressed is called on the top activity to leave settings and return to the
            // consent view.
            phone.top().onBackPressed();
            phone.settle(500);
            phone.tap("btn_accept");
            phone.settle(2000);
            // The same wait as RegistrationTest.boot: up to about 10 s for the registration
            // thread, then more settling.
            for (int i = 0; i < 200 && DeviceRegisterThread.isRunning(); i++) Thread.sleep(50);
            phone.settle(13000);
            // Registration still happened; only the update check was left out.
            assertNotNull(AppPrefs.getRegisterResponse(app));
            assertFalse(AppPrefs.isUpdateChecked(app));
            assertNull(phone.dialog());
        } finally {
            api.stop();
        }
    }

    @Test
    public void faqShowsItsQuestionsAndAnswers() {
        Phone phone = Phone.boot(MainActivity.class);
        phone.tap("menu_faq");
        phone.settle(500);
        assertTrue(phone.top() instanceof FaqActivity);
        String shown = phone.describe();
        String[] questions = app.getResources().getStringArray(R.array.faq_questions);
        String[] answers = app.getResources().getStringArray(R.array.faq_answers);
        // answers[i] is read for each question index, so the answers array must be at least as
        // long as the questions array.
        for (int i = 0; i < questions.length; i++) {
            assertTrue(shown.contains(questions[i]) && shown.contains(answers[i]));
        }
    }
}
