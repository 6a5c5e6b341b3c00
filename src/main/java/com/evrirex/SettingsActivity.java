/*
 * Edits the user settings held by SettingManager: two flags for showing tips before calibration
 * and before stereo, and a Sketchfab token. onCreate copies the stored values into the check boxes
 * and text field, and saveSettings copies the widget values back and writes both settings objects.
 * visitSketchfab opens the Sketchfab address from a string resource with an ACTION_VIEW intent.
 */
package com.evrirex;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evrirex.common.SettingManager;

public class SettingsActivity extends AppCompatActivity {

    private CheckBox mShowCalibTips;
    private CheckBox mShowStereoTips;
    private EditText mSketchfabToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        toolbar.setLogo(R.drawable.ic_menu_launcher);
        setSupportActionBar(toolbar);

        mShowCalibTips   = findViewById(R.id.settings_show_calib_tips);
        mShowStereoTips  = findViewById(R.id.settings_show_stereo_tips);
        mSketchfabToken  = findViewById(R.id.settings_sketchfab_token);

        SettingManager.CommonSettings commonSettings  = SettingManager.getInstance().getCommonSetting();
        SettingManager.SketchfabSettings sketchfabSettings  = SettingManager.getInstance().getSketchfabSettings();

        mShowCalibTips.setChecked(commonSettings.showTipsBeforeCalibration);
        mShowStereoTips.setChecked(commonSettings.showTipsBeforeStereo);
        mSketchfabToken.setText(sketchfabSettings.sketchfabToken);
    }

    /**
     * The settings are fetched again here instead of reused from onCreate, so fields this screen
     * does not edit keep their latest stored values.
     */
    public void saveSettings(View v) {
        SettingManager.CommonSettings commonSettings  = SettingManager.getInstance().getCommonSetting();
        SettingManager.SketchfabSettings sketchfabSettings = SettingManager.getInstance().getSketchfabSettings();

        commonSettings.showTipsBeforeCalibration = mShowCalibTips.isChecked();
        commonSettings.showTipsBeforeStereo      = mShowStereoTips.isChecked();
        sketchfabSettings.sketchfabToken         = mSketchfabToken.getText().toString();
        // Only the fact of the update is logged; the token text itself is not written to the log.
        Log.d("SettingsActivity", "Sketchfab token updated");

        SettingManager.getInstance().setCommonSettings(commonSettings);
        SettingManager.getInstance().setSketchfabSettings(sketchfabSettings);
    }

    public void visitSketchfab(View v) {
        Resources res = getResources();
        // ACTION_VIEW on a parsed URI lets the system choose an app, usually a browser, to show
        // the address.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(res.getString(R.string.sketchfab_uri)));
        startActivity(browserIntent);
    }
}
