package com.evrirex.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Lazily created singleton that holds the current model and fronts storage and Sketchfab sharing.
 * Each query falls back to a default when its subsystem was not created.
 */
public class ModelsManager
{
  //---------------------------------------------------------------------------
  //--------------------------------Constructors-------------------------------
  //---------------------------------------------------------------------------

  private ModelsManager()
  {
  }

  //---------------------------------------------------------------------------
  //--------------------------------Public Methods-----------------------------
  //---------------------------------------------------------------------------

  /*
   * Create models storage. \param storageDir is directory that will be contain
   * saved models.
   */
  public void createModelsStorage(File storageDir)
  {
    mModelStorage = new ModelsStorage(storageDir);
  }

  /*
   * Create models sharing subsystem so it will be possible to share models.
   * \param tempDir is directory for temporary files.
   */
  public void createModelsSharing(Context appContext, File tempDir)
  {
    mModelSharing = new ModelsSharing(appContext, tempDir);
  }

  /*
   * Set current model. Note that the models storage contains models only but
   * not current one.
   */
  public void setModel(Model model)
  {
    mModel = model;
    // Marks the model as unsaved. Sharing needs a stored index and name, so a model set here
    // cannot be shared.
    mInd = ModelsStorage.UNDEF_INDEX;
    mName = null;
  }

  /*
   * Get current model.
   */
  public Model getModel()
  {
    return mModel;
  }

  /*
   * Get number of models saved in the storage.
   */
  public int getModelsN()
  {
    int cnt = 0;

    // Returns 0 when no storage was created.
    if(mModelStorage != null)
      cnt = mModelStorage.getModelsN();

    return cnt;
  }

  /*
   * Load preview image for saved model by it's index \param ind.
   */
  public Bitmap loadPreviewImage(int ind)
  {
    Bitmap previewImg = null;

    if(mModelStorage != null)
    {
      String name = mModelStorage.getModelName(ind);
      previewImg = mModelStorage.loadPreviewImage(name);
    }

    return previewImg;
  }

  /*
   * Save current model. \param previewImg is image for preview of this model.
   */
  public void saveModel(Bitmap previewImg)
  {
    if(mModel != null && previewImg != null && mModelStorage != null)
    {
      // Locale.US keeps the digits ASCII on every device. Two saves within one second produce the
      // same name.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
      String name = sdf.format(new Date());

      mModelStorage.saveModel(name, previewImg, mModel);
    }
  }

  /*
   * Callback that receives load confirmation from ModelsManager class.
   */
  public interface MMLoadModelCallback
  {
    /*
     * Notifies callback that the model was loaded. \param result true if
     * loading was successful.
     */
    void onLoadedModel(boolean result);
  }

  /*
   * Load saved model by it's index \param ind. Set \param cb for receiving
   * confirmation after loading of this model.
   */
  public void loadModel(final int ind, final MMLoadModelCallback cb)
  {
    // Without a storage the callback is never invoked.
    if(mModelStorage != null)
    {
      // Captured before the asynchronous load so the callback records the entry that was
      // requested.
      final String name = mModelStorage.getModelName(ind);

      mModelStorage.loadModel(name, new ModelsStorage.LoadModelCallback()
      {
        @Override
        public void onLoadedModel(Model model)
        {
          // On failure the current model, index and name stay unchanged.
          if(model != null)
          {
            mInd = ind;
            mName = name;
            mModel = model;
            if(cb != null)
              cb.onLoadedModel(true);
          }
          else
          {
            if(cb != null)
              cb.onLoadedModel(false);
          }
        }
      });
    }
  }

  /*
   * Delete saved model by it's index \param ind.
   */
  public void deleteModel(int ind)
  {
    if(mModelStorage != null)
    {
      if(mModelSharing != null)
      {
        // Removed while the index still resolves to this name. The listener therefore receives
        // UNDEFINED state for this index.
        mModelSharing.removeSketchfabSharingInfo(mModelStorage.getModelName(ind));
        if(mSkfCb != null)
          mSkfCb.onChange(getSketchfabSharingInfo(ind));
      }

      mModelStorage.deleteModel(mModelStorage.getModelName(ind));
    }
  }

  /*
   * Callback that receives Sketchfab sharing status information from
   * ModelsManager.
   */
  public interface MMSharingInfoCallback
  {
    /*
     * Notifies callback that sharing status was changed. \param shInfo is new
     * status of sharing.
     */
    void onChange(MMSharingInfo shInfo);
  }

  /**
   * Pairs a model index with its sharing info. ind stays UNDEF_INDEX and shInfo null unless filled
   * in by ModelsManager.
   */
  public static class MMSharingInfo
  {
    public int ind = ModelsStorage.UNDEF_INDEX;
    public ModelsSharing.SharingInfo shInfo = null;

    MMSharingInfo()
    {
    }
  }

  /*
   * Set \param cb for receiving information about sketchfab status change of
   * any model from ModelsManager class.
   */
  public void setSketchfabCallback(MMSharingInfoCallback cb)
  {
    mSkfCb = cb;
  }

  /*
   * Returns true if sharing is possible (Sketchfab token is present).
   */
  public boolean canShareToSketchfab()
  {
    boolean can = false;
    if(mModelSharing != null)
      can = mModelSharing.canShareToSketchfab();

    return can;
  }

  /*
   * Returns Sketchfab sharing status of the model by it's index \param ind.
   */
  public MMSharingInfo getSketchfabSharingInfo(int ind)
  {
    MMSharingInfo info;

    // Returns null when either subsystem is missing; callers must check.
    if(mModelStorage != null && mModelSharing != null)
    {
      String name = mModelStorage.getModelName(ind);
      ModelsSharing.SharingInfo shInfo = mModelSharing.getSketchfabSharingInfo(name);

      info = new MMSharingInfo();
      info.ind = ind;
      info.shInfo = shInfo;
    }
    else
      info = null;

    return info;
  }

  /*
   * Removes Sketchfab sharing status of the model by it's index \param ind.
   */
  public void removeSketchfabSharingInfo(int ind)
  {
    if(mModelStorage != null && mModelSharing != null)
    {
      mModelSharing.removeSketchfabSharingInfo(mModelStorage.getModelName(ind));
    }
  }

  /*
   * Sends current model to Sketchfab for sharing. \param modelName is a name
   * of this model, \param modelDescription is description of this model,
   * \param modelTags is a space separated tags that describe this model.
   */
  public void shareToSketchfab(String modelName, String modelDescription, String modelTags)
  {
    // Only a model loaded from storage can be shared, since setModel clears the index and name.
    if(mModelStorage != null && mModelSharing != null && mInd != ModelsStorage.UNDEF_INDEX && mName != null && !mName.isEmpty())
    {
      // Snapshot so later setModel or loadModel calls do not change what is uploaded or reported.
      final String name = mName;
      final Model model = mModel;

      mModelSharing.shareToSketchfab(name, model, modelName, modelDescription, modelTags, new ModelsSharing.SharingInfoCallback()
      {
        @Override
        public void onChange(ModelsSharing.SharingInfo shInfo)
        {
          // The index is looked up again because it may have changed while the upload ran. A
          // model no longer in storage has its sharing record dropped instead of reported. This
          // also runs synchronously for the initial PROCESSING notification.
          int curInd = mModelStorage.getModelIndex(name);
          if(curInd != ModelsStorage.UNDEF_INDEX)
          {
            MMSharingInfo mmShInfo = new MMSharingInfo();
            mmShInfo.ind = curInd;
            mmShInfo.shInfo = shInfo;

            if(mSkfCb != null)
              mSkfCb.onChange(mmShInfo);

            Log.d("ModelManager", "SharingData state=" + shInfo.state);
            if(shInfo.uri != null)
              Log.d("ModelManager", "SharingData uri=" + shInfo.uri);
          }
          else
          {
            //removes sharing info for unsaved model
            mModelSharing.removeSketchfabSharingInfo(name);
          }
        }
      });
    }
  }

  //---------------------------------------------------------------------------
  //--------------------------------Private Data-------------------------------
  //---------------------------------------------------------------------------

  //member variables
  private int mInd = ModelsStorage.UNDEF_INDEX;
  private String mName;
  private Model mModel = null;
  private ModelsStorage mModelStorage = null;
  private ModelsSharing mModelSharing = null;
  private MMSharingInfoCallback mSkfCb = null;

  //static/global variables
  private static ModelsManager mInstance;

  //---------------------------------------------------------------------------
  //--------------------------------Singleton----------------------------------
  //---------------------------------------------------------------------------

  public static ModelsManager getInstance()
  {
    if(mInstance == null)
      mInstance = new ModelsManager();

    return mInstance;
  }

}
