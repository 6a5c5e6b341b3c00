/*
 * Runs one ImageProcessTask across two background threads and reports progress back on the thread
 * that called init. init starts the worker, which runs the task's init and then preprocesses saved
 * image ids taken from a shared queue, while preProcessImage saves frames on a separate saver
 * thread and feeds their ids into that queue. process tells the preprocessing loop to finish and
 * queues the numbered steps on the same worker, so the steps start only after that loop returns.
 * The background threads touch shared data only under mSyncObj and otherwise post messages, and
 * the Handler callback updates the state and counters and fires the state-change callback.
 */
package com.evrirex.imgproc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageProcessTaskExecutor {

    /**
     * Message codes posted by the background threads to mCallerHandler, one for each completed
     * phase.
     */
    private static final int ON_INIT_KEY = 0;
    private static final int ON_SAVEDIMAGE_KEY = 1;
    private static final int ON_PREPROCESSEDIMAGE_KEY = 2;
    private static final int ON_PROCESSINGSTART_KEY = 3;
    private static final int ON_DONETASKSTEP_KEY = 4;
    private static final int ON_STOP_KEY = 5;

    /**
     * Moves from STOPPED to PREPROCESSING on init, to PROCESSING once the steps begin, then to
     * DONE or FAILED; stop passes through STOPPING back to STOPPED.
     */
    public static enum State {
        STOPPED,
        PREPROCESSING,
        PROCESSING,
        STOPPING,
        FAILED,
        DONE;
    }

    public ImageProcessTaskExecutor(ImageProcessTask impl) {
        mImpl = impl;
        mState = State.STOPPED;
    }

    public void setStateChangedCb(Runnable cb) {
        mStateChangeCb = cb;
    }

    public void init(Object initParams) {
        // Only a stopped executor can start, so a second init while running is ignored.
        if (mState == State.STOPPED) {
            mSyncObj = new Object();
            // A Handler made without a Looper binds to the current thread's Looper, so init must
            // be called on a Looper thread, and every message is handled there.
            mCallerHandler = new Handler(mCallerHandlerCb);
            mWorkerExecutor = Executors.newSingleThreadExecutor();
            mSaverExecutor = Executors.newSingleThreadExecutor();
            mSavedImagesIdQueue = new LinkedList<Integer>();
            mIsPreProcFinishing = false;
            mIsPreProcInterrupted = false;
            mWorkerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mImpl.init(initParams);
                    Message msg = mCallerHandler.obtainMessage(ON_INIT_KEY);
                    mCallerHandler.sendMessage(msg);
                    while (true) {
                        Integer imgId;
                        synchronized (mSyncObj) {
                            // The condition reduces to waiting while not interrupted, not
                            // finishing and the queue is empty.
                            while (!mIsPreProcInterrupted && !(mIsPreProcFinishing && mSavedImagesIdQueue.isEmpty()) && mSavedImagesIdQueue.isEmpty()) {
                                try {
                                    mSyncObj.wait();
                                } catch (InterruptedException ex) {
                                    // An interrupted wait ends the loop the same way stop() does.
                                    mIsPreProcInterrupted = true;
                                }
                            }
                            // Returning frees the single worker thread for whatever runnable is
                            // queued next, such as the processing steps or the task's stop.
                            if (mIsPreProcInterrupted || (mIsPreProcFinishing && mSavedImagesIdQueue.isEmpty())) {
                                return;
                            }
                            imgId = mSavedImagesIdQueue.poll();
                        }
                        if (imgId != null) {
                            boolean res = mImpl.preProcessImage(imgId);
                            Message preProcessedMsg = mCallerHandler.obtainMessage(ON_PREPROCESSEDIMAGE_KEY);
                            Bundle preProcessedData = new Bundle();
                            preProcessedData.putBoolean("PreProcResult", res);
                            preProcessedMsg.setData(preProcessedData);
                            mCallerHandler.sendMessage(preProcessedMsg);
                        }
                    }
                }
            });
        }
    }

    public void preProcessImage(final byte[] data) {
        // Takes a frame only while preprocessing, before process, and when every added frame has
        // been saved, so at most one save runs at a time and frames arriving meanwhile are
        // dropped.
        if (mState == State.PREPROCESSING && !mNeedProcessing && mAddedImageN == mSavedImageN) {
            mSaverExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // This uses the byte array parameter; the Bundle named data is declared below
                    // and only shadows it from that point on.
                    int imgId = mImpl.saveImage(data);
                    Message msg = mCallerHandler.obtainMessage(ON_SAVEDIMAGE_KEY);
                    Bundle data = new Bundle();
                    data.putInt("ImgId", imgId);
                    msg.setData(data);
                    mCallerHandler.sendMessage(msg);
                }
            });
            // Counted on the caller thread right away, while mSavedImageN grows only when the save
            // message arrives; until then the two differ and further frames are refused.
            mAddedImageN++;
            callCb();
        }
    }

    public void process() {
        if (mState == State.PREPROCESSING && ! mNeedProcessing) {
            synchronized (mSyncObj) {
                // Lets the preprocessing loop drain the queue and return instead of waiting for
                // more ids.
                mIsPreProcFinishing = true;
                mSyncObj.notify();
            }
            mIsProcInterrupted = false;
            // This is the same single-thread executor as the preprocessing loop, so this runnable
            // waits for that loop to finish.
            mWorkerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    int taskStepN = mImpl.getTaskStepNumber();
                    Message msg = mCallerHandler.obtainMessage(ON_PROCESSINGSTART_KEY);
                    Bundle data = new Bundle();
                    data.putInt("TaskStepN", taskStepN);
                    msg.setData(data);
                    mCallerHandler.sendMessage(msg);
                    for (int taskStep = 0; taskStep < taskStepN; ++taskStep) {
                        synchronized (mSyncObj) {
                            // Checked before each step, so a stop takes effect only after the
                            // current step returns.
                            if (mIsProcInterrupted) {
                                return ;
                            }
                        }
                        boolean res = mImpl.doTaskStep();
                        Message doneStepMsg = mCallerHandler.obtainMessage(ON_DONETASKSTEP_KEY);
                        Bundle doneStepData = new Bundle();
                        doneStepData.putBoolean("TaskStepResult", res);
                        doneStepMsg.setData(doneStepData);
                        mCallerHandler.sendMessage(doneStepMsg);
                        // A failed step ends the loop; its failure message has already been sent.
                        if (!res) {
                            break;
                        }
                    }
                }
            });
            mNeedProcessing = true;
        }
    }

    public void stop() {
        // mSyncObj and the executors exist only after init, so stop must follow init. Once the
        // state has reached STOPPED the worker is shut down, and a further stop does nothing.
        if (mWorkerExecutor.isShutdown()) {
            return;
        }
        synchronized (mSyncObj) {
            mIsPreProcInterrupted = true;
            mIsProcInterrupted = true;
            mSyncObj.notify();
        }
        // shutdownNow discards queued saves and interrupts a running one, while the worker keeps
        // going so that it can run the task's stop after its current job.
        mSaverExecutor.shutdownNow();
        mWorkerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mImpl.stop();
                Message msg = mCallerHandler.obtainMessage(ON_STOP_KEY);
                mCallerHandler.sendMessage(msg);
            }
        });
        mState = State.STOPPING;
        callCb();
    }


    public State getState() {
        return mState;
    }

    public int getAddedImageN() {
        return mAddedImageN;
    }

    public int getSavedImageN() {
        return mSavedImageN;
    }

    public int getPreProcessedImageN() {
        return mPreProcessedImageN;
    }

    /**
     * Counts frames whose preprocessing returned true; a preprocessing call that returned false
     * counts only toward mPreProcessedImageN.
     */
    public int getAccountedImageN() {
        return mAccountedImageN;
    }

    public int getAllTaskStepN() {
        return mAllTaskStepN;
    }

    public int getDoneTaskStepN() {
        return mDoneTaskStepN;
    }

    public Object getOutputData() {
        return mOutputData;
    }


    private void callCb() {
        if (mStateChangeCb != null) {
            mStateChangeCb.run();
        }
    }


    /**
     * Runs on the thread that called init; the state and counters are written here and in the
     * public methods without locks, so those methods belong on the same thread.
     */
    private Handler.Callback mCallerHandlerCb = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == ON_INIT_KEY) {
                // The counters are reset here rather than in init, after the task's own init has
                // finished on the worker.
                mState = State.PREPROCESSING;
                mNeedProcessing = false;
                mAddedImageN = 0;
                mSavedImageN = 0;
                mPreProcessedImageN = 0;
                mAccountedImageN = 0;
                mAllTaskStepN = 0;
                mDoneTaskStepN = 0;
                mOutputData = null;
                callCb();
                return true;
            }
            if (msg.what == ON_SAVEDIMAGE_KEY) {
                int imgId = msg.getData().getInt("ImgId");
                synchronized (mSyncObj) {
                    // LinkedList.offer always succeeds, so the worker is notified for every saved
                    // id.
                    if (mSavedImagesIdQueue.offer(imgId)) {
                        mSyncObj.notify();
                    }
                }
                ++mSavedImageN;
                callCb();
                return true;
            }
            if (msg.what == ON_PREPROCESSEDIMAGE_KEY) {
                ++mPreProcessedImageN;
                boolean res = msg.getData().getBoolean("PreProcResult");
                if (res) {
                    ++mAccountedImageN;
                }
                callCb();
                return true;
            }
            if (msg.what == ON_PROCESSINGSTART_KEY) {
                mAllTaskStepN = msg.getData().getInt("TaskStepN");
                // A stop() made before this message arrived keeps STOPPING.
                if (mState != State.STOPPING) {
                    mState = State.PROCESSING;
                }
                callCb();
                return true;
            }
            if (msg.what == ON_DONETASKSTEP_KEY) {
                boolean res = msg.getData().getBoolean("TaskStepResult");
                if (res) {
                    ++mDoneTaskStepN;
                    // For example, with mAllTaskStepN of 10, the tenth successful step fetches the
                    // output from the task and sets DONE.
                    if (mDoneTaskStepN == mAllTaskStepN) {
                        mOutputData = mImpl.getOutputData();
                        mState = State.DONE;
                    }
                }
                else {
                    mState = State.FAILED;
                }
                callCb();
                return false;
            }
            if (msg.what == ON_STOP_KEY) {
                // The task's stop has already run on the worker by the time this message is
                // handled, so the worker is shut down only now.
                mWorkerExecutor.shutdownNow();
                mState = State.STOPPED;
                callCb();
                return false;
            }
            return false;
        }
    };

    private ImageProcessTask mImpl;
    private Runnable mStateChangeCb;
    private Handler mCallerHandler;
    private ExecutorService mWorkerExecutor;
    private ExecutorService mSaverExecutor;
    private Object mSyncObj;
    private Queue<Integer> mSavedImagesIdQueue;
    private boolean mIsPreProcFinishing;
    private boolean mIsPreProcInterrupted;
    private boolean mIsProcInterrupted;
    private State mState;
    private boolean mNeedProcessing;
    private int mAddedImageN;
    private int mSavedImageN;
    private int mPreProcessedImageN;
    private int mAccountedImageN;
    private int mAllTaskStepN;
    private int mDoneTaskStepN;
    private Object mOutputData;

}
