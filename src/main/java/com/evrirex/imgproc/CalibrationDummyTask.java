/*
 * Implements the calibration task contract without real work: each call logs itself, sleeps for a
 * fixed time and returns fixed results, so the executor's threading and progress reporting can run
 * end to end. init keeps the input parameters, and getOutputData later echoes their image size
 * together with an identity matrix and zero coefficients, so init must come first. getInstance
 * hands out one shared instance.
 */
package com.evrirex.imgproc;

import android.util.Log;

import java.util.concurrent.TimeUnit;

public class CalibrationDummyTask implements ImageProcessTask {

    private static final String TAG = "CalibrationDummyTask";

    @Override
    public void init(Object initParams) {
        Log.d(TAG, "Called init");
        // Throws ClassCastException for anything other than CalibInputParams; the kept reference
        // is read again by getOutputData.
        mParams = (ImageProcessManager.CalibInputParams) initParams;
        try {
            TimeUnit.SECONDS.sleep(1);
        }
        catch(InterruptedException ex) {}
    }

    @Override
    public int saveImage(byte[] data) {
        Log.d(TAG, "Called saveImage");
        // An interrupt, such as the executor's shutdownNow on its saver thread, only ends this
        // sleep early; the exception is swallowed and the method still returns 0.
        try {
            TimeUnit.MILLISECONDS.sleep(40);
        }
        catch(InterruptedException ex) {}
        // Every saved image gets id 0, so the ids queued for preprocessing carry no order.
        return 0;
    }

    @Override
    public boolean preProcessImage(int imgId) {
        Log.d(TAG, "Called preProcessImage");
        try {
            TimeUnit.SECONDS.sleep(1);
        }
        catch(InterruptedException ex) {}
        return true;
    }

    @Override
    public int getTaskStepNumber() {
        Log.d(TAG, "Called getTaskStepNumber");
        // Ten steps of one second each give about ten seconds of processing.
        return 10;
    }

    @Override
    public boolean doTaskStep() {
        Log.d(TAG, "Called doTaskStep");
        try {
            TimeUnit.SECONDS.sleep(1);
        }
        catch(InterruptedException ex) {}
        return true;
    }

    @Override
    public void stop() {
        Log.d(TAG, "Called stop");
        try {
            TimeUnit.SECONDS.sleep(1);
        }
        catch(InterruptedException ex) {}
    }

    @Override
    public Object getOutputData() {
        Log.d(TAG, "Called getOutputData");
        ImageProcessManager.CalibOutputData res = new ImageProcessManager.CalibOutputData();
        res.imgHeight = mParams.imgHeight;
        res.imgWidth = mParams.imgWidth;
        res.K = new float[9];
        for(int i = 0; i < 3; ++i) {
            for(int j = 0; j < 3; ++j) {
                if (i == j) {
                    // Only i == j writes 1, so flat indices 0, 4 and 8 hold ones; for example i =
                    // 1, j = 1 gives 1 * 3 + 1 = 4.
                    res.K[i * 3 + j] = 1.0f;
                } else {
                    res.K[i * 3 + j] = 0.0f;
                }
            }
        }
        res.distCoeff = new float[5];
        for(int k = 0; k < 5; ++k) {
            res.distCoeff[k] = 0.0f;
        }
        return res;
    }


    public static CalibrationDummyTask getInstance() {
        if (mInstance == null) {
            mInstance = new CalibrationDummyTask();
        }
        return mInstance;
    }

    private ImageProcessManager.CalibInputParams mParams;


    private CalibrationDummyTask() {
    }

    private static CalibrationDummyTask mInstance;

}
