/*
 * Tests the feedback screen and FeedbackTask against a local API server. The cases are what a send
 * carries, keeping a failed send in the thunder_fb file and resending it when the screen starts,
 * the checkbox state on recycled rows, and refusing an empty form.
 */
package com.veltazo.secure;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.veltazo.secure.activity.FeedBackActivity;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.net.response.RegisterDeviceResponse;
import com.veltazo.secure.net.task.FeedbackTask;
import com.veltazo.secure.storage.AppPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import host.ApiServer;
import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file where a failed send is kept; its absence after a send shows that nothing is
     * waiting.
     */
    private final File kept = new File(app.getFilesDir(), "thunder_fb");
    private ApiServer api;

    @After
    public void tearDown() {
        Phone.exit();
        if (api != null) api.stop();
    }

    @Test
    public void sendsTheTickedReasonsAndTextWithTheDeviceHeaders() throws Exception {
        api = ApiServer.start(app.getString(R.string.api_base_url));
        AppPrefs.setGdprAccepted(app);
        Phone phone = Phone.boot(MainActivity.class);
        phone.settle(12000);
        phone.tap("menu_feed");
        phone.settle(500);
        // The #n suffix taps the checkbox in row n, here the first and third reasons.
        phone.tap("fb_check_sel#0");
        phone.tap("fb_check_sel#2");
        ((EditText) phone.find("fb_content")).setText("slow at night");
        phone.tap("btn_send");
        // The send runs off the main thread, so the test sleeps in real time, up to 10 s, until
        // the server holds a request.
        for (int i = 0; i < 100 && api.feedbacks().isEmpty(); i++) Thread.sleep(100);
        phone.settle(500);

        String[] reasons = app.getResources().getStringArray(R.array.feedback_reasons);
        JsonObject body = api.feedbacks().get(0).getAsJsonObject("body");
        // The reasons arrive as a JSON array of the ticked reason strings, in row order.
        assertEquals("[\"" + reasons[0] + "\",\"" + reasons[2] + "\"]", body.get("reasons").toString());
        assertEquals("slow at night", body.get("content").getAsString());
        JsonObject headers = api.feedbacks().get(0).getAsJsonObject("headers");
        RegisterDeviceResponse registered = AppPrefs.getRegisterResponse(app);
        assertEquals(AppPrefs.getDeviceId(app), headers.get("dev_id").getAsString());
        // The token header must be one that the server issued for the registered device id.
        assertTrue(api.isIssued(registered.getDev_id(), headers.get("dev_token").getAsString()));
        // After a successful send the feedback screen closes and MainActivity is on top again.
        assertTrue(phone.top() instanceof MainActivity);
        assertFalse(kept.exists());
    }

    @Test
    public void aFailedSendIsKeptAndTheScreensStartResendsIt() throws Exception {
        // With no API server running the send fails, and its body is written to the kept file.
        new FeedbackTask(app, new JSONObject().put("content", "kept")).execute();
        // Waits until the file has content, not merely until it exists.
        for (int i = 0; i < 100 && kept.length() == 0; i++) Thread.sleep(100);
        assertTrue(kept.exists());

        api = ApiServer.start(app.getString(R.string.api_base_url));
        // Booting the screen with the server up triggers the resend, and the file is deleted once
        // the resend succeeds.
        Phone.boot(FeedBackActivity.class);
        for (int i = 0; i < 100 && kept.exists(); i++) Thread.sleep(100);
        assertFalse(kept.exists());
        assertEquals("kept", api.feedbacks().get(0).getAsJsonObject("body").get("content").getAsString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRecycledRowShowsTheTickOfTheEntryItIsBoundTo() {
        Phone phone = Phone.boot(FeedBackActivity.class);
        phone.tap("fb_check_sel#0");
        RecyclerView list = (RecyclerView) phone.find("fb_list");
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        CheckBox box = (CheckBox) row.itemView.findViewById(R.id.fb_check_sel);
        // Binding row 0's holder to position 3 must clear the tick set at position 0, and binding
        // it back must restore the tick, so the tick follows the entry rather than the view.
        list.getAdapter().onBindViewHolder(row, 3);
        assertFalse(box.isChecked());
        list.getAdapter().onBindViewHolder(row, 0);
        assertTrue(box.isChecked());
    }

    @Test
    public void anEmptyFormIsRefusedAndATextAloneIsSent() {
        Phone phone = Phone.boot(FeedBackActivity.class);
        ((EditText) phone.find("fb_content")).setText("   ");
        phone.tap("btn_send");
        assertEquals(app.getString(R.string.tip_feedback_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(phone.top().isFinishing());

        ((EditText) phone.find("fb_content")).setText("hi");
        // Text with no reason ticked is enough to send and close the screen.
        phone.tap("btn_send");
        assertTrue(phone.top().isFinishing());
    }
}
