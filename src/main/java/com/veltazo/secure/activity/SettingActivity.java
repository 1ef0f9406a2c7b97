/*
 * Binds three switches to AppPrefs flags, reading each flag at creation and writing each change at
 * once.
 */
package com.veltazo.secure.activity;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.veltazo.secure.R;
import com.veltazo.secure.app.base.BaseActivity;
import com.veltazo.secure.storage.AppPrefs;

/**
 * Settings: switches for the update check, the speed test before connecting and the usage
 * statistics. Each is on when its "closed"/"disabled" preference is off.
 */
public class SettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        initSwitch(R.id.switch_update, !AppPrefs.isUpdateClosed(context));
        initSwitch(R.id.switch_ping, !AppPrefs.isPingTestDisabled(context));
        initSwitch(R.id.switch_stats, !AppPrefs.isStatsDisabled(context));
    }

    /**
     * The state is set before the listener is attached, so filling in the saved value does not
     * write it back.
     */
    private void initSwitch(int id, boolean checked) {
        CompoundButton view = findViewById(id);
        view.setChecked(checked);
        view.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        int id = view.getId();
        if (id == R.id.switch_update) {
            AppPrefs.setUpdateClosed(context, !isChecked);
        } else if (id == R.id.switch_ping) {
            AppPrefs.setPingTestDisabled(context, !isChecked);
        } else {
            AppPrefs.setStatsDisabled(context, !isChecked);
        }
    }
}
