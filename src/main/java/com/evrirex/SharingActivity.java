/*
 * Uploads a saved model to Sketchfab. The caller passes the model's index in the MODEL_INDEX
 * extra; onResume closes the screen when the extra is missing or ModelsManager reports that
 * sharing is not possible, and otherwise asks ModelsManager to load that model. The load callback
 * shows the result and enables the upload button only on success, and shareModel sends the entered
 * name and description through ModelsManager and closes the screen.
 */
package com.evrirex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrirex.model.ModelsManager;

public class SharingActivity extends AppCompatActivity {

    public static final String MODEL_INDEX   = "com.evrirex.SharingActivity.ModelType";
    /**
     * Default for getIntExtra, so an intent without MODEL_INDEX is recognised and the screen
     * finishes.
     */
    public static final int    UNDEF_MODEL   = -1;

    private TextView mSharingState;
    private EditText mModelName;
    private EditText mModelDescription;
    private Button   mUploadBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharing);
        Toolbar toolbar = findViewById(R.id.sharing_toolbar);
        toolbar.setLogo(R.drawable.ic_menu_sketchfab);
        setSupportActionBar(toolbar);

        mSharingState = findViewById(R.id.sharing_state);
        mModelName    = findViewById(R.id.sharing_model_name);
        mModelDescription    = findViewById(R.id.sharing_model_desc);
        mUploadBtn    = findViewById(R.id.sharing_upload_btn);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Upload stays disabled on each resume until the load callback reports success, so
        // shareModel cannot run before a model is loaded.
        mUploadBtn.setEnabled(false);

        int modelIndex = getIntent().getIntExtra(MODEL_INDEX, UNDEF_MODEL);
        if(modelIndex == UNDEF_MODEL
                || !ModelsManager.getInstance().canShareToSketchfab()) {
            // The return stops the load below from starting on a screen that is already finishing.
            finish();
            return;
        }

        ModelsManager.getInstance().loadModel(modelIndex, new ModelsManager.MMLoadModelCallback() {
            @Override
            public void onLoadedModel(boolean result) {
                if(result) {
                    mSharingState.setText(R.string.sharing_state_done_desc);
                    mUploadBtn.setEnabled(true);
                }
                else {
                    mSharingState.setText(R.string.sharing_state_failed_desc);
                }
            }
        });
    }

    public void shareModel(View v) {
        // The third argument is passed as a new empty string, and the screen finishes right after
        // the call without waiting for an upload result.
        ModelsManager.getInstance().shareToSketchfab(mModelName.getText().toString(),
                                                     mModelDescription.getText().toString(),
                                                     new String());
        finish();
    }
}
