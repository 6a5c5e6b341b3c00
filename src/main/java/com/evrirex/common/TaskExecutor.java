/*
 * Runs tasks step by step on one background thread and delivers each step's Result to a callback
 * on the thread whose Looper the Handler was bound to. execute registers a TaskDescription under a
 * new id in mTasksMap. The worker appends each non-null Result to that description's list under
 * mSyncObj and posts a step message; the handler drains the list into the callback, and a final
 * done message removes the entry. Because the executor has one thread, tasks run one after another
 * in submission order.
 */
package com.evrirex.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    private static final int ON_DONESTEP_KEY = 0;
    private static final int ON_DONETASK_KEY = 1;

    /**
     * Runs on the Handler's thread. The worker can add results faster than messages are handled,
     * so one step message may drain several results and a later one may find the list empty. Any
     * other message code returns false, so the Handler falls through to its own handleMessage.
     */
    private Handler.Callback mCallerHandlerCb = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean done = false;
            if(msg.what == ON_DONESTEP_KEY) {
                Bundle data = msg.getData();
                Integer taskId = data.getInt("TaskId");

                synchronized (mSyncObj) {
                    TaskDescription taskDesc = mTasksMap.get(taskId);
                    // With a null callback, results are still cleared and simply discarded.
                    if(taskDesc.cb != null) {
                        for(int k = 0; k < taskDesc.resultList.size(); ++k) {
                            taskDesc.cb.onTaskStep(taskDesc.resultList.get(k));
                        }
                    }
                    taskDesc.resultList.clear();
                }
                done = true;
            } else if(msg.what == ON_DONETASK_KEY) {
                Bundle data = msg.getData();
                Integer taskId = data.getInt("TaskId");
                synchronized (mSyncObj) {
                    // The Handler processes messages in order, so this removal follows every step
                    // message of the task and each step message's lookup still finds the entry.
                    mTasksMap.remove(taskId);
                }
                done = true;
            }
            return done;
        }
    };

    private Object mSyncObj = new Object();
    /**
     * Handler(Callback) binds to the Looper of the constructing thread, so the executor must be
     * built on a thread that has one, or construction throws.
     */
    private Handler mCallerHandler = new Handler(mCallerHandlerCb);
    private TreeMap<Integer, TaskDescription> mTasksMap = new TreeMap<Integer, TaskDescription>();
    /**
     * One worker thread: a long-running task delays every task submitted after it.
     */
    private ExecutorService mExecService = Executors.newSingleThreadExecutor();
    /**
     * The next id to hand out; each execute takes the current value and then increments it.
     */
    private int mCurId = 0;

    /**
     * isDone defaults to true, so a new Result ends the task after that step unless isDone is
     * cleared.
     */
    public static class Result {
        public Object value = null;
        public boolean isDone = true;
    }

    public interface Task {
        // Return null, or a result with isDone set, to stop
        public Result doStep();
    }

    public interface TaskCallback {
        public void onTaskStep(Result result);
    }

    private static class TaskDescription {
        TaskCallback cb;
        ArrayList<Result> resultList;

        TaskDescription(TaskCallback cb) {
            this.cb = cb;
            this.resultList = new ArrayList<Result>();
        }
    }

    /**
     * A null task is ignored and no callback fires. The map entry is stored before the runnable is
     * submitted, so the worker's lookup finds it.
     */
    public void execute(final Task task, TaskCallback cb) {
        if(task != null) {
            final Integer taskId = mCurId;
            synchronized (mSyncObj) {
                mTasksMap.put(taskId, new TaskDescription(cb));
            }
            ++mCurId;

            mExecService.execute(new Runnable() {
                @Override
                public void run() {
                    boolean isDone = false;
                    // Loops until a step returns null or a result marked done. A null result posts
                    // no step message.
                    do {
                        Result result = task.doStep();
                        if(result != null) {
                            synchronized (mSyncObj) {
                                TaskDescription taskDesc = mTasksMap.get(taskId);
                                taskDesc.resultList.add(result);
                            }
                            Message doneStepMsg = mCallerHandler.obtainMessage(ON_DONESTEP_KEY);
                            Bundle doneStepData = new Bundle();
                            doneStepData.putInt("TaskId", taskId);
                            doneStepMsg.setData(doneStepData);
                            mCallerHandler.sendMessage(doneStepMsg);

                            isDone = result.isDone;
                        } else {
                            isDone = true;
                        }
                    } while(!isDone);

                    // Sent even when the first step returns null, so every registered entry is
                    // eventually removed.
                    Message doneTaskMsg = mCallerHandler.obtainMessage(ON_DONETASK_KEY);
                    Bundle doneTaskData = new Bundle();
                    doneTaskData.putInt("TaskId", taskId);
                    doneTaskMsg.setData(doneTaskData);
                    mCallerHandler.sendMessage(doneTaskMsg);
                }
            });
        }
    }
}
