/*
 * Shows the progress of the image-processing task held by the shared ImageProcessManager, then
 * stores its result. onResume attaches a state callback, fills in the first progress value, labels
 * the Next button by task type and starts the task with process(); with no task it returns to
 * MainActivity. Each state change maps the task state to a description and a percentage. On DONE
 * the callback detaches, calls finishTask and copies the output into SettingManager for
 * calibration or ModelsManager for stereo before enabling Next. onPause also detaches and calls
 * finishTask, and next() picks the following screen from the task type saved in onResume.
 */
package com.evrirex;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrirex.common.SettingManager;
import com.evrirex.imgproc.ImageProcessManager;
import com.evrirex.imgproc.ImageProcessTaskExecutor;
import com.evrirex.model.Model;
import com.evrirex.model.ModelsManager;

import java.util.Random;

public class ProcessActivity extends AppCompatActivity {

    private ImageProcessManager         mImgProcessManag;
    private ProgressBar                 mProgressBar;
    private TextView                    mProgressDesc;
    private TextView                    mTipText;
    private Button                      mNextBtn;
    /**
     * Set in onResume and read by next(), so the button's destination matches the task that was
     * shown, even after the manager's task is finished.
     */
    private ImageProcessManager.TaskType mCurTaskType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process);
        Toolbar toolbar = findViewById(R.id.process_toolbar);
        toolbar.setLogo(R.drawable.ic_menu_launcher);
        setSupportActionBar(toolbar);

        mImgProcessManag = ImageProcessManager.getInstance();
        mProgressDesc = findViewById(R.id.progress_desc);
        mProgressBar  = findViewById(R.id.progress_bar);
        mTipText      = findViewById(R.id.process_tip);
        mNextBtn      = findViewById(R.id.process_next_btn);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mTipText.setText(getRandomTip());
        // Next starts disabled on every resume; only the DONE branch of onImgProcessStateChange
        // turns it back on, after the results are stored.
        mNextBtn.setEnabled(false);

        if(mImgProcessManag.getTask() != null) {
            // The callback is attached before process() is called below, so state changes from
            // then on reach onImgProcessStateChange.
            mImgProcessManag.getTask().setStateChangedCb(new Runnable() {
                @Override
                public void run() {
                    onImgProcessStateChange();
                }
            });

            /* Show process progress */
            String desc  = null;
            // Only the PREPROCESSING state is seeded here; any other state leaves the description
            // null and the bar at 0 until the first callback.
            int   progress = 0;

            if(mImgProcessManag.getTask().getState() == ImageProcessTaskExecutor.State.PREPROCESSING) {
                desc     = getString(R.string.progress_preproc_desc);
                int allImgN  = mImgProcessManag.getTask().getAddedImageN();
                // The float cast keeps the fraction: with 3 of 8 images preprocessed, 100 * (3 /
                // 8) = 37.5, truncated to 37, whereas integer division would give 0.
                progress = (int)(100.0f*((float)mImgProcessManag.getTask().getPreProcessedImageN() / allImgN));
            }

            mProgressDesc.setText(desc);
            mProgressBar.setProgress(progress);
            mCurTaskType = mImgProcessManag.getTaskType();
            if(mCurTaskType == ImageProcessManager.TaskType.CALIB) {
                mNextBtn.setText(R.string.process_next_done_btn);
            }
            else if(mCurTaskType == ImageProcessManager.TaskType.STEREO) {
                mNextBtn.setText(R.string.process_next_to_model_btn);
            }
            mImgProcessManag.getTask().process();
        }
        else {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP removes activities stacked above an existing MainActivity instead of
            // adding a new one on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(mImgProcessManag.getTask() != null) {
            // The callback is cleared before finishTask so this paused activity no longer receives
            // updates.
            mImgProcessManag.getTask().setStateChangedCb(null);
            mImgProcessManag.finishTask();
        }
    }

    private void onImgProcessStateChange() {
        ImageProcessTaskExecutor task = mImgProcessManag.getTask();

        if(task != null) {
            String desc  = null;
            int   progress = 0;

            if (task.getState() == ImageProcessTaskExecutor.State.PREPROCESSING) {
                desc = getString(R.string.progress_preproc_desc);
                int allImgN = task.getAddedImageN();
                progress = (int) (100.0f * ((float) task.getPreProcessedImageN() / allImgN));
            } else if (task.getState() == ImageProcessTaskExecutor.State.PROCESSING) {
                desc = getString(R.string.progress_proc_desc);
                int allStepN = task.getAllTaskStepN();
                // Processing progress is steps done over all steps, e.g. 5 of 20 steps gives 25.
                progress = (int) (100.0f * ((float) task.getDoneTaskStepN() / allStepN));
            } else if (task.getState() == ImageProcessTaskExecutor.State.DONE) {
                desc = getString(R.string.progress_done_desc);
                progress = 100;
            } else if (task.getState() == ImageProcessTaskExecutor.State.FAILED) {
                desc = getString(R.string.progress_faild_desc);
                // FAILED fills the bar like DONE but stores nothing and leaves Next disabled.
                progress = 100;
            }

            mProgressDesc.setText(desc);
            mProgressBar.setProgress(progress);

            if (task.getState() == ImageProcessTaskExecutor.State.DONE) {
                // The task type is saved before finishTask, and both branches below use this saved
                // value.
                ImageProcessManager.TaskType taskType = mImgProcessManag.getTaskType();
                mImgProcessManag.getTask().setStateChangedCb(null);
                mImgProcessManag.finishTask();

                if (taskType == ImageProcessManager.TaskType.CALIB) {
                    SettingManager settingsManag = SettingManager.getInstance();
                    // The cast assumes the manager's output matches the saved task type; the
                    // stereo branch does the same with StereoOutputData.
                    ImageProcessManager.CalibOutputData outputData = (ImageProcessManager.CalibOutputData) mImgProcessManag.getOutputData();

                    // Each settings object is read, changed and written back through its setter,
                    // so the other fields it holds keep their values.
                    SettingManager.StereoSettings stereoSettings = settingsManag.getStereoSettings();
                    stereoSettings.imgHeight = outputData.imgHeight;
                    stereoSettings.imgWidth = outputData.imgWidth;
                    stereoSettings.K = outputData.K;
                    stereoSettings.distCoeff = outputData.distCoeff;
                    settingsManag.setStereoSettings(stereoSettings);

                    SettingManager.CommonSettings commonSettings = settingsManag.getCommonSetting();
                    commonSettings.isCameraCalibrated = true;
                    settingsManag.setCommonSettings(commonSettings);

                    mNextBtn.setEnabled(true);
                } else if (taskType == ImageProcessManager.TaskType.STEREO) {
                    ModelsManager modelManag = ModelsManager.getInstance();
                    ImageProcessManager.StereoOutputData outputData = (ImageProcessManager.StereoOutputData) mImgProcessManag.getOutputData();
                    // A new Model is built from the stereo output's geometry, triangle and texture
                    // fields and handed to ModelsManager as the model that next() later opens.
                    Model model = new Model();
                    model.boundBox = outputData.boundBox;
                    model.vertexData = outputData.vertexData;
                    model.vertexN = outputData.vertexN;
                    model.trlData = outputData.trlData;
                    model.trlN = outputData.trlN;
                    model.texData = outputData.texData;
                    model.texHeight = outputData.texHeight;
                    model.texWidth = outputData.texWidth;
                    modelManag.setModel(model);

                    mNextBtn.setEnabled(true);
                }
            }
        }
    }

    public void nextTip(View v) {
        mTipText.setText(getRandomTip());
    }

    public void next(View v) {
        if(mCurTaskType == ImageProcessManager.TaskType.STEREO) {
            Intent intent = new Intent(this, ModelViewerActivity.class);
            intent.putExtra(ModelViewerActivity.MODEL_TYPE, ModelViewerActivity.CURRENT_MODEL);
            startActivity(intent);
        }
        else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Picks one entry from the common_tips string array by uniform index; an empty array would
     * make nextInt throw IllegalArgumentException.
     */
    String getRandomTip() {
        Resources res    = getResources();
        Random rand      = new Random();
        String[] tips    = res.getStringArray(R.array.common_tips);
        return tips[rand.nextInt(tips.length)];
    }
}
