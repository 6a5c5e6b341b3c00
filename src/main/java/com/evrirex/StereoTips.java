/*
 * Shows tips before a stereo scan and then starts CameraActivity with the stereo task key. When
 * the check box is ticked, showTipsBeforeStereo is set to false in the common settings before the
 * camera starts. Leaving it unticked changes nothing in the settings.
 */
package com.evrirex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;

import com.evrirex.common.SettingManager;

public class StereoTips extends AppCompatActivity {

    private CheckBox mShowStereoTips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stereo_tips);
        Toolbar toolbar = findViewById(R.id.stereotips_toolbar);
        toolbar.setLogo(R.drawable.ic_menu_launcher);
        setSupportActionBar(toolbar);

        mShowStereoTips = findViewById(R.id.show_scan_tips);
    }

    public void startStereo(View v) {
        startStereoImpl();
    }

    private void startStereoImpl() {
        // The common settings are read, changed and written back whole, so their other fields keep
        // their stored values.
        if(mShowStereoTips.isChecked()) {
            SettingManager.CommonSettings commonSettings = SettingManager.getInstance().getCommonSetting();
            commonSettings.showTipsBeforeStereo = false;
            SettingManager.getInstance().setCommonSettings(commonSettings);
        }

        Intent intent = new Intent(this, CameraActivity.class);
        // The extra tells CameraActivity which task to run, here the stereo task.
        intent.putExtra(CameraActivity.TASK_TYPE, CameraActivity.STEREO_TASK_KEY);
        startActivity(intent);
    }
}
