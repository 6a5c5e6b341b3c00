package com.evrirex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.evrirex.common.SettingManager;
import com.evrirex.model.ModelsManager;

import java.io.File;

/**
 * The launcher. Sets up the settings and the models subsystems that every other screen reads, and
 * offers calibration, scanning, the gallery and the settings.
 */
public class MainActivity extends AppCompatActivity {

	static {
		// Every native method of the image processing and model classes resolves from this library.
		System.loadLibrary("evrirex");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SettingManager settingManager = SettingManager.getInstance();
		settingManager.setAppContext(getApplicationContext());
		// A subsystem whose directory is missing is not created; ModelsManager then falls back to
		// its defaults.
		File storageDir = settingManager.getStorageDirectory();
		if (storageDir != null) {
			ModelsManager.getInstance().createModelsStorage(storageDir);
		}
		File tempDir = settingManager.getTempDirectory();
		if (tempDir != null) {
			ModelsManager.getInstance().createModelsSharing(getApplicationContext(), tempDir);
		}

		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.main_toolbar);
		toolbar.setLogo(R.drawable.ic_menu_launcher);
		setSupportActionBar(toolbar);
	}

	public void calibrate(View v) {
		Class<?> next = SettingManager.getInstance().getCommonSetting().showTipsBeforeCalibration
				? CalibrationTips.class : CalibrationParams.class;
		startActivity(new Intent(this, next));
	}

	public void scan(View v) {
		SettingManager.CommonSettings commonSettings = SettingManager.getInstance().getCommonSetting();
		if (!commonSettings.isCameraCalibrated) {
			Toast.makeText(getApplicationContext(), R.string.main_need_calibration, Toast.LENGTH_SHORT).show();
		} else if (commonSettings.showTipsBeforeStereo) {
			startActivity(new Intent(this, StereoTips.class));
		} else {
			Intent intent = new Intent(this, CameraActivity.class);
			intent.putExtra(CameraActivity.TASK_TYPE, CameraActivity.STEREO_TASK_KEY);
			startActivity(intent);
		}
	}

	public void openGallery(View v) {
		startActivity(new Intent(this, GalleryActivity.class));
	}

	public void openSettings(View v) {
		startActivity(new Intent(this, SettingsActivity.class));
	}
}
