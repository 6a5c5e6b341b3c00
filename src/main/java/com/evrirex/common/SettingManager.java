/*
 * Keeps one process-wide instance that loads and saves grouped settings in four private
 * SharedPreferences files, and resolves, creates and caches storage directories on external
 * storage. setAppContext must be called before any preference access or the temp and gallery
 * directory lookups, since these all read mAppContext. Each get method builds a fresh settings
 * object with constructor defaults, then overwrites the persisted fields with stored values where
 * they exist. Each set method writes those same keys and commits them. Fields that neither method
 * touches always come back as constructor defaults.
 */
package com.evrirex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class SettingManager {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static SettingManager mInstance = null;

    /**
     * Each settings group lives in its own preferences file, so a key in one group cannot clash
     * with the same key in another.
     */
    private static final String SKETCHFAB_PREFFILE_KEY = "SketchfabSettings";
    private static final String COMMON_PREFFILE_KEY = "CommonSettings";
    private static final String CALIB_PREFFILE_KEY = "CalibSettings";
    private static final String SCAN_PREFFILE_KEY = "ScanSettings";

    private Context mAppContext;
    /**
     * Each stays null until its directory has been resolved, then keeps that File for later calls.
     */
    private File mTempDir;
    private File mStoreDir;
    private File mExtPubPicStoreDir;

    // Sets the context used to access preferences and storage.
    public void setAppContext(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * Missing keys fall back to the constructor defaults, so a fresh install reads a 10-row,
     * 7-column board. maxImageSizeInMB is not stored, so it is always 3.2.
     */
    public CalibSettings getCalibSetting() {
        SharedPreferences pref = mAppContext.getSharedPreferences(CALIB_PREFFILE_KEY,
                Context.MODE_PRIVATE);

        CalibSettings calibSettings = new CalibSettings();
        calibSettings.boardRows = pref.getInt("BoardRows", calibSettings.boardRows);
        calibSettings.boardCols = pref.getInt("BoardCols", calibSettings.boardCols);
        return calibSettings;
    }
    /**
     * Writes only rows and columns; commit writes synchronously before returning.
     */
    public void setCalibSettings(CalibSettings calibSettings) {
        SharedPreferences pref = mAppContext.getSharedPreferences(CALIB_PREFFILE_KEY,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("BoardRows", calibSettings.boardRows);
        editor.putInt("BoardCols", calibSettings.boardCols);
        editor.commit();
    }
    static public class CalibSettings {
        public int boardRows;
        public int boardCols;
        public float maxImageSizeInMB;
        CalibSettings() {
            boardRows = 10;
            boardCols = 7;
            maxImageSizeInMB = 3.2f;
        }
    }

    /**
     * Reads the image size plus 9 K floats and 5 distortion floats from keys K_0..K_8 and
     * DistCoeff_0..DistCoeff_4, e.g. K[4] comes from "K_4". Unset entries keep the constructor
     * values, so before anything is saved this returns a 0x0 size and arrays of zeros.
     */
    public StereoSettings getStereoSettings() {
        SharedPreferences pref = mAppContext.getSharedPreferences(SCAN_PREFFILE_KEY,
                Context.MODE_PRIVATE);

        StereoSettings stereoSettings = new StereoSettings();
        stereoSettings.imgHeight = pref.getInt("ImgHeight", stereoSettings.imgHeight);
        stereoSettings.imgWidth = pref.getInt("ImgWidth", stereoSettings.imgWidth);
        for(int k = 0; k < 9; ++k) {
            String key = "K_" + Integer.toString(k);
            stereoSettings.K[k] = pref.getFloat(key, stereoSettings.K[k]);
        }
        for(int k = 0; k < 5; ++k) {
            String key = "DistCoeff_" + Integer.toString(k);
            stereoSettings.distCoeff[k] = pref.getFloat(key, stereoSettings.distCoeff[k]);
        }
        return stereoSettings;
    }

    /**
     * Uses the same key scheme as getStereoSettings, so the two must change together. K needs at
     * least 9 entries and distCoeff at least 5, or the loops throw ArrayIndexOutOfBoundsException.
     */
    public void setStereoSettings(StereoSettings stereoSettings) {
        SharedPreferences pref = mAppContext.getSharedPreferences(SCAN_PREFFILE_KEY,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("ImgHeight", stereoSettings.imgHeight);
        editor.putInt("ImgWidth", stereoSettings.imgWidth);
        for(int k = 0; k < 9; ++k) {
            String key = "K_" + Integer.toString(k);
            editor.putFloat(key, stereoSettings.K[k]);
        }
        for(int k = 0; k < 5; ++k) {
            String key = "DistCoeff_" + Integer.toString(k);
            editor.putFloat(key, stereoSettings.distCoeff[k]);
        }
        editor.commit();
    }

    static public class StereoSettings {
        public int imgHeight;
        public int imgWidth;
        public float[] K;
        public float[] distCoeff;

        StereoSettings() {
            imgHeight = 0;
            imgWidth = 0;
            K = new float[9];
            distCoeff = new float[5];
        }
    }

    /**
     * showTipsBeforeStereo is stored under the key "ShowTipsBeforeScanning", and the getter and
     * setter must keep that key identical. By default the app reads as not calibrated, with both
     * tips shown.
     */
    public CommonSettings getCommonSetting() {
        SharedPreferences pref = mAppContext.getSharedPreferences(COMMON_PREFFILE_KEY,
                Context.MODE_PRIVATE);

        CommonSettings commonSettings = new CommonSettings();
        commonSettings.isCameraCalibrated = pref.getBoolean("IsCameraCalibrated",
                commonSettings.isCameraCalibrated);
        commonSettings.showTipsBeforeStereo = pref.getBoolean("ShowTipsBeforeScanning",
                commonSettings.showTipsBeforeStereo);
        commonSettings.showTipsBeforeCalibration = pref.getBoolean("ShowTipsBeforeCalibration",
                commonSettings.showTipsBeforeCalibration);
        return commonSettings;
    }
    public void setCommonSettings(CommonSettings commonSettings) {
        SharedPreferences pref = mAppContext.getSharedPreferences(COMMON_PREFFILE_KEY,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("IsCameraCalibrated", commonSettings.isCameraCalibrated);
        editor.putBoolean("ShowTipsBeforeScanning", commonSettings.showTipsBeforeStereo);
        editor.putBoolean("ShowTipsBeforeCalibration", commonSettings.showTipsBeforeCalibration);
        editor.commit();
    }

    static public class CommonSettings {
        public boolean isCameraCalibrated;
        public boolean showTipsBeforeCalibration;
        public boolean showTipsBeforeStereo;

        CommonSettings() {
            isCameraCalibrated = false;
            showTipsBeforeCalibration = true;
            showTipsBeforeStereo = true;
        }
    }
    /**
     * Only the token is persisted; defaultTags, maxRetries, maxErrors and retryTimeout always come
     * back as the constructor defaults.
     */
    public SketchfabSettings getSketchfabSettings() {
        SharedPreferences pref = mAppContext.getSharedPreferences(SKETCHFAB_PREFFILE_KEY,
                Context.MODE_PRIVATE);

        SketchfabSettings sketchfabSettings = new SketchfabSettings();
        sketchfabSettings.sketchfabToken = pref.getString("SketchfabToken",
                sketchfabSettings.sketchfabToken);
        return sketchfabSettings;
    }
    public void setSketchfabSettings(SketchfabSettings sketchfabSettings) {
        SharedPreferences pref = mAppContext.getSharedPreferences(SKETCHFAB_PREFFILE_KEY,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("SketchfabToken", sketchfabSettings.sketchfabToken);
        editor.commit();
    }

    static public class SketchfabSettings {
        public String sketchfabToken;
        public String defaultTags;
        public int maxRetries;
        public int maxErrors;
        public int retryTimeout;

        SketchfabSettings() {
            sketchfabToken = new String();
            defaultTags = "3DScanner EvriRex";
            maxRetries = 50;
            maxErrors = 10;
            retryTimeout = 5;
        }
    }
    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Resolves the Temp folder under the app's external files directory once. mkdir is true when
     * it creates the folder, and isDirectory covers a folder that already exists. Returns null
     * while storage is not writable and nothing is cached; once cached, the same File is returned
     * even if storage is later unmounted.
     */
    public File getTempDirectory() {
        if(isExternalStorageWritable() && mTempDir == null) {
            File rootDir = mAppContext.getExternalFilesDir(null);
            File tmpDir = new File(rootDir, "Temp");
            if (tmpDir.mkdir() || tmpDir.isDirectory()) {
                mTempDir = tmpDir;
            }
        }
        return mTempDir;
    }
    /**
     * Same scheme as getTempDirectory, for a Gallery folder.
     */
    public File getStorageDirectory() {
        if(isExternalStorageWritable() && mStoreDir == null) {
            File rootDir = mAppContext.getExternalFilesDir(null);
            File storeDir = new File(rootDir, "Gallery");
            if (storeDir.mkdir() || storeDir.isDirectory()) {
                mStoreDir = storeDir;
            }
        }
        return mStoreDir;
    }

    /**
     * Uses the shared public Pictures directory rather than an app-specific one, so it does not
     * depend on mAppContext.
     */
    public File getExternalPublicPicturesStorageDirectory() {
        if(isExternalStorageWritable() && mExtPubPicStoreDir == null) {
            File extPubPicStoreDir = Environment.getExternalStoragePublicDirectory(Environment
                    .DIRECTORY_PICTURES);
            if (extPubPicStoreDir.mkdir() || extPubPicStoreDir.isDirectory()) {
                mExtPubPicStoreDir = extPubPicStoreDir;
            }
        }
        return mExtPubPicStoreDir;
    }

    /**
     * The private constructor makes this the only way to obtain an instance.
     */
    public static SettingManager getInstance() {
        if(mInstance == null) {
            mInstance = new SettingManager();
        }
        return mInstance;
    }

    private SettingManager() { }
}
