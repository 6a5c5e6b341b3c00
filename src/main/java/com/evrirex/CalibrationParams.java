/*
 * Lets the user choose the board's row and column counts, each limited to 2..30, and shows the
 * stored values each time the screen resumes. The start action writes the chosen counts back to
 * SettingManager and then opens CameraActivity with the calibration task type. The stored counts
 * are read in onResume rather than onCreate, so the pickers always show the current settings when
 * the screen returns.
 */
package com.evrirex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.NumberPicker;

import com.evrirex.common.SettingManager;

public class CalibrationParams extends AppCompatActivity {
	private NumberPicker mRowsPicker;
	private NumberPicker mColsPicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calibration_params);
		Toolbar toolbar = findViewById(R.id.calibparams_toolbar);
		toolbar.setLogo(R.drawable.ic_menu_launcher);
		setSupportActionBar(toolbar);

		mRowsPicker = findViewById(R.id.rows_picker);
		mColsPicker = findViewById(R.id.cols_picker);
		// The bounds are set here, before onResume calls setValue, so the stored counts are shown
		// within the 2..30 range.
		mRowsPicker.setMinValue(2);
		mRowsPicker.setMaxValue(30);
		mColsPicker.setMinValue(2);
		mColsPicker.setMaxValue(30);
	}

	@Override
	protected void onResume() {
		super.onResume();

		SettingManager.CalibSettings calibSettings = SettingManager.getInstance().getCalibSetting();
		mRowsPicker.setValue(calibSettings.boardRows);
		mColsPicker.setValue(calibSettings.boardCols);
	}

	/**
	 * Takes a View so it can act as a click handler.
	 */
	public void startCalibration(View v) {
		startCalibrationImpl();
	}

	private void startCalibrationImpl() {
		SettingManager.CalibSettings calibSettings = SettingManager.getInstance().getCalibSetting();
		calibSettings.boardRows = mRowsPicker.getValue();
		calibSettings.boardCols = mColsPicker.getValue();
		// Saved before the camera screen starts, because CameraActivity.onResume reads boardRows
		// and boardCols from SettingManager to set up the calibration task.
		SettingManager.getInstance().setCalibSettings(calibSettings);

		Intent intent = new Intent(this, CameraActivity.class);
		// Makes CameraActivity run calibration; a missing extra would also default to calibration.
		intent.putExtra(CameraActivity.TASK_TYPE, CameraActivity.CALIB_TASK_KEY);
		startActivity(intent);
	}
}
