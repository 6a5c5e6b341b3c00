/*
 * Binds the calibration task contract to native methods, with each call passing straight through.
 * init unpacks CalibInputParams into plain arguments, and getOutputData collects results through
 * arrays that the native side fills. All task state lives on the native side, and getInstance
 * hands out one shared instance.
 */
package com.evrirex.imgproc;

public class CalibrationTask implements ImageProcessTask {

    @Override
    public void init(Object initParams) {
        ImageProcessManager.CalibInputParams params = (ImageProcessManager.CalibInputParams) initParams;
        // The native side receives the temporary directory as an absolute path string rather than
        // a File.
        String tempDirStr = params.tempDir.getAbsolutePath();
        initNative(params.imgHeight, params.imgWidth, params.boardRows, params.boardCols, tempDirStr);
    }

    @Override
    public int saveImage(byte[] data) {
        return saveImageNative(data);
    }

    @Override
    public boolean preProcessImage(int imgId) {
        return preProcessImageNative(imgId);
    }

    @Override
    public int getTaskStepNumber() {
        return getTaskStepNumberNative();
    }

    @Override
    public boolean doTaskStep() {
        return doTaskStepNative();
    }

    @Override
    public void stop() {
        stopNative();
    }

    @Override
    public Object getOutputData() {
        ImageProcessManager.CalibOutputData res = new ImageProcessManager.CalibOutputData();
        // The output arrays are sized here, 2 for the image size, 9 for K and 5 for the
        // coefficients, and the native call writes into them in place.
        int[] imgSize = new int[2];
        float[] K = new float[9];
        float[] distCoeff = new float[5];
        getOutputDataNative(imgSize, K, distCoeff);
        // Index 0 is read as the height and index 1 as the width.
        res.imgHeight = imgSize[0];
        res.imgWidth = imgSize[1];
        res.K = K;
        res.distCoeff = distCoeff;
        return res;
    }

    public static CalibrationTask getInstance() {
        if (mInstance == null) {
            mInstance = new CalibrationTask();
        }
        return mInstance;
    }


    private native void initNative(int imgHeight, int imgWidth, int boardRows, int boardCols, String tempDir);
    private native int saveImageNative(byte[] data);
    private native boolean preProcessImageNative(int imgId);
    private native int getTaskStepNumberNative();
    private native boolean doTaskStepNative();
    private native void stopNative();
    private native void getOutputDataNative(int[] imgSize, float[] K, float[] distCoeff);


    private CalibrationTask() {
    }

    private static CalibrationTask mInstance;

}
