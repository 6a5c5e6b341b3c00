/*
 * Shows the calibration tips with a checkbox and two actions: one opens CalibBoardView, the other
 * opens CalibrationParams. Before opening CalibrationParams, it turns off
 * showTipsBeforeCalibration in the common settings when the box is checked.
 */
package com.evrirex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;

import com.evrirex.common.SettingManager;

public class CalibrationTips extends AppCompatActivity {
	private CheckBox mShowCalibTips;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calibration_tips);
		Toolbar toolbar = findViewById(R.id.calibtips_toolbar);
		toolbar.setLogo(R.drawable.ic_menu_launcher);
		setSupportActionBar(toolbar);

		mShowCalibTips = findViewById(R.id.show_calib_tips);
	}

	public void startCalibParams(View v) {
		startCalibParamsImpl();
	}

	public void startCalibBoard(View v) {
		Intent intent = new Intent(this, CalibBoardView.class);
		startActivity(intent);
	}

	private void startCalibParamsImpl() {
		// Only a checked box writes a setting; an unchecked box leaves the stored value as it was
		// instead of setting it back to true.
		if (mShowCalibTips.isChecked()) {
			SettingManager.CommonSettings commonSettings = SettingManager.getInstance().getCommonSetting();
			commonSettings.showTipsBeforeCalibration = false;
			SettingManager.getInstance().setCommonSettings(commonSettings);
		}

		Intent intent = new Intent(this, CalibrationParams.class);
		startActivity(intent);
	}
}
