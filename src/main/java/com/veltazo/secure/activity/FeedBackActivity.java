/*
 * Builds the feedback form, sends what the user entered through FeedbackTask, and then closes.
 * Every opening first starts FeedbackResendThread. The reasons come from a string array and are
 * wrapped for the adapter. The adapter's check callback keeps checkedReasons in step with the
 * ticked rows.
 */
package com.veltazo.secure.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.veltazo.lib.utils.Log;
import com.veltazo.secure.R;
import com.veltazo.secure.adapter.FeedBackAdapter;
import com.veltazo.secure.app.base.BaseActivity;
import com.veltazo.secure.net.task.FeedbackResendThread;
import com.veltazo.secure.net.task.FeedbackTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The feedback screen: tick reasons, write a message, send. Sends as
 * {"reasons": [...], "content": "..."}; a body kept from an earlier failed send goes out again
 * when the screen opens.
 */
public class FeedBackActivity extends BaseActivity {
    /**
     * A LinkedHashSet keeps reasons in the order they were ticked and ignores a second tick of the
     * same text.
     */
    private final Set<String> checkedReasons = new LinkedHashSet<>();
    private EditText contentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        new FeedbackResendThread(getApplicationContext()).start();

        JSONArray reasons = new JSONArray();
        try {
            for (String reason : getResources().getStringArray(R.array.feedback_reasons)) {
                // Each reason is wrapped as an object under the key "fb", the form FeedBackAdapter
                // is given.
                reasons.put(new JSONObject().put("fb", reason));
            }
        } catch (JSONException e) {
            Log.printException(e);
        }
        FeedBackAdapter adapter = new FeedBackAdapter(context, null, reasons);
        adapter.setOnCheckedChangeListener(new FeedBackAdapter.OnFeedBackCheckedListener() {
            @Override
            public void onFeedBackChecked(boolean isChecked, int position, String desc) {
                if (isChecked) {
                    checkedReasons.add(desc);
                } else {
                    checkedReasons.remove(desc);
                }
            }
        });
        RecyclerView recyclerView = findViewById(R.id.fb_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        contentText = findViewById(R.id.fb_content);
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String content = contentText.getText().toString().trim();
        // Either part is enough to send; content is trimmed first, so a message of only spaces
        // counts as empty.
        if (TextUtils.isEmpty(content) && checkedReasons.isEmpty()) {
            showMessage(R.string.tip_feedback_empty, false);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            // For example, ticking one reason and typing nothing sends
            // {"reasons":["<reason>"],"content":""}.
            body.put("reasons", new JSONArray(checkedReasons));
            body.put("content", content);
        } catch (JSONException e) {
            Log.printException(e);
        }
        // Given the application context, which outlives this screen, since finish() closes the
        // screen right after.
        new FeedbackTask(getApplicationContext(), body).execute();
        showMessage(R.string.tip_feedback_thanks, false);
        finish();
    }
}
