/*
 * Keeps one current image processing run and the result of the last finished one. The constructor
 * wraps the calibration and stereo singletons once, and createCalibrationTask or createStereoTask
 * then puts a new executor over one of them and records the task type. The caller drives that
 * executor through getTask, starting with its init, and ends the run with finishTask, which keeps
 * the output only when the run reached DONE. That output stays readable through getOutputData
 * after the executor is gone.
 */
package com.evrirex.imgproc;

import java.io.File;
import java.nio.ByteBuffer;

public class ImageProcessManager {

    public static enum TaskType {
        NONE, CALIB, STEREO;
    }

    public static class CalibInputParams {
        public int imgHeight;
        public int imgWidth;
        public int boardRows;
        public int boardCols;
        public File tempDir;
    }

    public static class CalibOutputData {
        public int imgHeight;
        public int imgWidth;
        public float[] K;  // 3x3
        public float[] distCoeff;  // 5x1
    }

    public static class StereoInputParams {
        public int imgHeight;
        public int imgWidth;
        public File tempDir;
        public float[] K;  // 3x3
        public float[] distCoeff;  // 5x1
    }

    public static class StereoOutputData {
        public ByteBuffer vertexData;
        public int vertexN;
        public ByteBuffer trlData;
        public int trlN;
        public ByteBuffer texData;
        public int texWidth;
        public int texHeight;
        public float[] boundBox;
    }


    public void createCalibrationTask() {
        mTask = new ImageProcessTaskExecutor(mCalibTask);
        mTaskType = TaskType.CALIB;
    }

    public void createStereoTask() {
        mTask = new ImageProcessTaskExecutor(mStereoTask);
        mTaskType = TaskType.STEREO;
    }

    public void finishTask() {
        // With no current task this does nothing, and the previous output is kept.
        if (mTask != null) {
            if (mTask.getState() == ImageProcessTaskExecutor.State.DONE) {
                // Any other state, such as FAILED or a run still in progress, clears the stored
                // result to null.
                mOutputData = mTask.getOutputData();
            }
            else {
                mOutputData = null;
            }
            // The executor's stop needs its init to have run, so finishTask should only follow
            // getTask().init.
            mTask.stop();
            mTask = null;
            mTaskType = TaskType.NONE;
        }
    }

    public TaskType getTaskType() {
        return mTaskType;
    }

    public ImageProcessTaskExecutor getTask() {
        return mTask;
    }

    public Object getOutputData() {
        return mOutputData;
    }


    public static ImageProcessManager getInstance() {
        if (mInstance == null) {
            mInstance = new ImageProcessManager();
        }
        return mInstance;
    }


    private ImageProcessManager() {
        mTaskType = TaskType.NONE;
        mCalibTask = new ThreadSafityTaskWrapper(CalibrationTask.getInstance());
        mStereoTask = new ThreadSafityTaskWrapper(StereoTask.getInstance());
    }

    private static ImageProcessManager mInstance;

    private ImageProcessTaskExecutor mTask;
    private Object mOutputData;
    private ImageProcessTask mCalibTask;
    private ImageProcessTask mStereoTask;
    private TaskType mTaskType;

}
