package com.evrirex.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evrirex.common.Compress;
import com.evrirex.common.SettingManager;
import com.evrirex.common.TaskExecutor;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *  Represents set of functions that share models with services/addictions (e.g.
 * sketchfab).
 */
public class ModelsSharing
{
  //---------------------------------------------------------------------------
  //--------------------------------Constructors-------------------------------
  //---------------------------------------------------------------------------

  /*
   * Constructs ModelsSharing object. \param tempDir is directory for temporary files.
   */
  public ModelsSharing(Context appContext, File tempDir)
  {
    // Throws IllegalArgumentException when tempDir is null.
    if(tempDir == null)
      throw new IllegalArgumentException("temporary directory was not specified");

    mAppContext = appContext;
    // All temporary model files go into this subdirectory.
    mTempDir = new File(tempDir, "ModelsSharingTemp");
    mTaskExecutor = new TaskExecutor();
    mHttpClient = new DefaultHttpClient();
  }

  //---------------------------------------------------------------------------
  //--------------------------------Public Methods-----------------------------
  //---------------------------------------------------------------------------

  /*
   * Returns true if sharing is possible (Sketchfab token is present).
   */
  public boolean canShareToSketchfab()
  {
    SettingManager.SketchfabSettings skfSettings = SettingManager.getInstance().getSketchfabSettings();
    // Null and empty tokens both count as absent.
    return (skfSettings.sketchfabToken != null && !skfSettings.sketchfabToken.isEmpty());
  }

  /*
   * Class SharingInfo contains information about sharing of one model for one service/addiction.
   */
  public static class SharingInfo
  {
    /*
     * Sharing state of the model.
     */
    public enum State
    {
      //undefined state (no such model or not shared)
      UNDEFINED(-1),
      //sharing is processing
      PROCESSING(0),
      //sharing successed
      SUCCESSED(1),
      //sharing failed
      FAILED(2);

      /**
       * Codes are persisted in SharedPreferences, so changing them makes stored states read back
       * as different states.
       */
      private int code;
      @SuppressLint("UseSparseArrays")
      private static Map<Integer, State> map = new HashMap<Integer, State>();

      static
      {
        for(State state : State.values())
        {
          map.put(state.code, state);
        }
      }

      State(int code)
      {
        this.code = code;
      }

      public int getCode()
      {
        return code;
      }

      /**
       * Overloads the enum's valueOf(String) and returns null for a code that has no state.
       */
      public static State valueOf(int code)
      {
        return map.get(code);
      }
    }

    public State state = State.UNDEFINED;
    public String uri = null;

    SharingInfo()
    {
    }
  }

  /*
   * Returns Sketchfab sharing status of the model by it's indentificator \param
   * name.
   */
  public SharingInfo getSketchfabSharingInfo(String name)
  {
    SharedPreferences pref = mAppContext.getSharedPreferences(SKETCHFAB_MODELS_DATABASE, Context.MODE_PRIVATE);
    SharingInfo shInfo = new SharingInfo();

    // Keys are the model name plus ".State" or ".URI", e.g. "abc.State". A missing key yields code
    // -1, which maps to UNDEFINED; an unknown stored code yields a null state.
    shInfo.state = SharingInfo.State.valueOf(pref.getInt(name + ".State", shInfo.state.getCode()));
    if(shInfo.state != SharingInfo.State.UNDEFINED)
    {
      shInfo.uri = pref.getString(name + ".URI", shInfo.uri);
    }

    return shInfo;
  }

  /*
   * Removes Sketchfab sharing status of the model by it's indentificator \param
   * name.
   */
  public void removeSketchfabSharingInfo(String name)
  {
    SharedPreferences pref = mAppContext.getSharedPreferences(SKETCHFAB_MODELS_DATABASE, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();

    editor.remove(name + ".State");
    editor.remove(name + ".URI");
    // commit writes synchronously before returning.
    editor.commit();
  }

  /*
   * Callback that receives Sketchfab sharing status information.
   */
  public interface SharingInfoCallback
  {
    /*
     * Notifies callback that sharing status was changed. \param shInfo is new
     * status of sharing.
     */
    void onChange(SharingInfo shInfo);
  }

  /*
   * Sends model \param model to Sketchfab for sharing. \param modelName is a
   * name of this model, \param modelDescription is description of this model,
   * \param modelTags is a space separated tags that describe this model.
   * \param name is indentificator of the model.
   */
  public void shareToSketchfab(final String name, final Model model, final String modelName,
      final String modelDescription, final String modelTags, final SharingInfoCallback cb)
  {
    //set status to PROCESSING and notify the caller
    final SharingInfo shInfo = getSketchfabSharingInfo(name);
    // Starts from the stored info, so a URI from an earlier share is kept through PROCESSING and
    // remains after FAILED.
    shInfo.state = SharingInfo.State.PROCESSING;
    setSketchfabSharingInfo(name, shInfo);
    // This first notification happens on the calling thread before any upload work.
    if(cb != null)
      cb.onChange(shInfo);

    final SettingManager.SketchfabSettings skfSettings = SettingManager.getInstance().getSketchfabSettings();

    //file and directory for preparation
    final File modelDir = new File(mTempDir, name);
    // Both paths are named after the model, so shares of different models do not collide.
    final File modelFile = new File(mTempDir, name + ".zip");

    //run sharing in separate task
    mTaskExecutor.execute(new TaskExecutor.Task()
    {
      @Override
      public TaskExecutor.Result doStep()
      {
        TaskExecutor.Result result = new TaskExecutor.Result();

        //prepare model files
        boolean prepRes = prepareObjModelFiles(modelDir, model);
        if(!prepRes)
        {
          Log.e(MODELSHARING_TAG, "Model preparation has failed.");
        }
        else
        {
          //create zip archive with model's files
          createZipArchive(modelDir, modelFile);

          //post model to sketchfab
          String uid = postModelToSketchfab(modelFile, skfSettings, modelName, modelDescription, modelTags);
          if(uid != null)
          {
            //if the model was submitted then poll its state
            int okCnt = 0, errCnt = 0;
            // okCnt counts every attempt and errCnt only polls that returned no state. The loop
            // stops at maxRetries attempts or maxErrors failed requests. Example: retryTimeout 5
            // and maxRetries 60 wait at most about 300 seconds plus request time.
            while(okCnt < skfSettings.maxRetries && errCnt < skfSettings.maxErrors)
            {
              ++okCnt;

              try
              {
                // The sleep comes before each poll, so the first status request is delayed after
                // the upload.
                Thread.sleep(skfSettings.retryTimeout * 1000);
              }
              catch(InterruptedException e)
              {
                Log.e(MODELSHARING_TAG, "Polling model state has been interrupted.");
                break;
              }

              String proc = pollSketchfabModelState(uid, skfSettings);
              // Any state other than SUCCEEDED or FAILED keeps polling.
              if(proc != null)
              {
                if(proc.equals("SUCCEEDED"))
                {
                  // result.value stays null on every other path, which onTaskStep turns into
                  // FAILED.
                  result.value = uid;
                  break;
                }
                if(proc.equals("FAILED"))
                {
                  Log.e(MODELSHARING_TAG, "Polling model state has failed. ");
                  break;
                }
              }
              else
                ++errCnt;
            }
          }
          else
          {
            Log.e(MODELSHARING_TAG, "Model posting has failed.");
          }
        }

        return result;
      }
    }, new TaskExecutor.TaskCallback()
    {
      @Override
      public void onTaskStep(TaskExecutor.Result result)
      {
        String uid = (String)result.value;
        if(uid != null)
        {
          shInfo.state = SharingInfo.State.SUCCESSED;
          // The stored URI is SKETCHFAB_MODEL_URL followed by the uid.
          shInfo.uri = SKETCHFAB_MODEL_URL + uid;
        }
        else
          shInfo.state = SharingInfo.State.FAILED;

        //cleaning; the directory is missing when preparation failed before making it
        File[] modelFiles = modelDir.listFiles();
        if(modelFiles != null)
          for(File f : modelFiles)
            f.delete();
        // Files go first because File.delete removes only empty directories.
        modelDir.delete();
        modelFile.delete();

        // Stored before the callback, so a listener reading preferences sees the final state.
        setSketchfabSharingInfo(name, shInfo);
        if(cb != null)
          cb.onChange(shInfo);
      }
    });
  }

  //---------------------------------------------------------------------------
  //--------------------------------Private Data-------------------------------
  //---------------------------------------------------------------------------

  //member variables
  private File mTempDir;
  private Context mAppContext;
  private TaskExecutor mTaskExecutor;
  /**
   * Shared by posting and polling, which run one after another inside the same task.
   */
  private HttpClient mHttpClient;

  //TAG for LogCat messages
  private static final String MODELSHARING_TAG = "ModelsSharing";
  //constants related to sketchfab; the system property evrirex.sketchfab.api points the API elsewhere
  private static final String SKETCHFAB_API_URL = System.getProperty("evrirex.sketchfab.api",
      "https://api.sketchfab.com/v2/models");
  //JSON keys for parsing responses from sketchfab
  private static final String SKETCHFAB_ERROR_KEY = "error";
  private static final String SKETCHFAB_DETAIL_KEY = "detail";
  private static final String SKETCHFAB_PROCESSING_KEY = "processing";
  private static final String SKETCHFAB_UID_KEY = "uid";
  //local database of shared models
  private static final String SKETCHFAB_MODELS_DATABASE = "SketchfabModelsDatabase";
  //links to the sketchfab domain
  private static final String SKETCHFAB_DOMAIN = "sketchfab.com";
  private static final String SKETCHFAB_MODEL_URL = "https://sketchfab.com/models/";

  //---------------------------------------------------------------------------
  //--------------------------------Private Methods----------------------------
  //---------------------------------------------------------------------------

  //create model files
  private native boolean prepareObjModelFilesNative(String modelDirPath, float[] boundBox, ByteBuffer vertexData,
      int vertexN, ByteBuffer trlData, int trlN, ByteBuffer texData, int texWidth, int texHeight);

  //save Sketchfab sharing information for one model
  private void setSketchfabSharingInfo(String name, SharingInfo shInfo)
  {
    // UNDEFINED is never written. A null uri leaves any stored URI in place.
    if(shInfo.state != SharingInfo.State.UNDEFINED)
    {
      SharedPreferences pref = mAppContext.getSharedPreferences(SKETCHFAB_MODELS_DATABASE, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();

      editor.putInt(name + ".State", shInfo.state.getCode());
      if(shInfo.uri != null)
        editor.putString(name + ".URI", shInfo.uri);

      editor.commit();
    }
  }

  //creates files of textured object model
  private boolean prepareObjModelFiles(File modelDir, Model model)
  {
    return prepareObjModelFilesNative(modelDir.getAbsolutePath(), model.boundBox, model.vertexData, model.vertexN,
        model.trlData, model.trlN, model.texData, model.texWidth, model.texHeight);
  }

  //create zip archive with model's files
  private void createZipArchive(File modelDir, File archiveFile)
  {
    // The archive contains the files present in modelDir at this moment, passed by absolute path.
    File[] fileList = modelDir.listFiles();

    String[] fileNameList = new String[fileList.length];
    for(int k = 0; k < fileList.length; ++k)
      fileNameList[k] = fileList[k].getAbsolutePath();

    Compress compr = new Compress(fileNameList, archiveFile.getAbsolutePath());
    compr.zip();
  }

  //posts model file to Sketchfab and returns model id on success or Null otherwise
  private String postModelToSketchfab(final File modelFile, SettingManager.SketchfabSettings skfSettings,
      String modelName, String modelDescription, String modelTags)
  {
    try
    {
      HttpPost httpPost = new HttpPost(SKETCHFAB_API_URL);

      MultipartEntity httpPostEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
      httpPostEntity.addPart("token", new StringBody(skfSettings.sketchfabToken));
      httpPostEntity.addPart("modelFile", new FileBody(modelFile));

      // Name and description are sent only when non-empty.
      if(modelName != null && !modelName.isEmpty())
        httpPostEntity.addPart("name", new StringBody(modelName));

      if(modelDescription != null && !modelDescription.isEmpty())
        httpPostEntity.addPart("description", new StringBody(modelDescription));

      // Default tags come first, then user tags after a space. E.g. defaults "scan" and user "cat
      // dog" give "scan cat dog", while empty defaults give " cat dog".
      String allModelTags = "";
      if(skfSettings.defaultTags != null && !skfSettings.defaultTags.isEmpty())
        allModelTags += skfSettings.defaultTags;

      if(modelTags != null && !modelTags.isEmpty())
        allModelTags += " " + modelTags;

      if(!allModelTags.isEmpty())
        httpPostEntity.addPart("tags", new StringBody(allModelTags));

      httpPost.setEntity(httpPostEntity);

      HttpResponse httpResp = mHttpClient.execute(httpPost);
      HttpEntity httpRespEntity = httpResp.getEntity();

      String respString = EntityUtils.toString(httpRespEntity);
      try
      {
        JSONObject jsonResp = new JSONObject(respString);
        // Any exception, or a response without uid, yields null. A detail message is logged when
        // present.
        if(jsonResp.has(SKETCHFAB_UID_KEY))
          return jsonResp.getString(SKETCHFAB_UID_KEY);

        else if(jsonResp.has(SKETCHFAB_DETAIL_KEY))
          Log.e(MODELSHARING_TAG, jsonResp.getString(SKETCHFAB_DETAIL_KEY));

      }
      catch(JSONException e)
      {
        Log.e(MODELSHARING_TAG, e.getLocalizedMessage(), e);
      }
    }
    catch(Exception e)
    {
      Log.e(MODELSHARING_TAG, e.getLocalizedMessage(), e);
    }

    return null;
  }

  //polls processing state of model by it's id \param uid on Sketchfab and returns the state string or Null (request error);
  private String pollSketchfabModelState(String uid, SettingManager.SketchfabSettings skfSettings)
  {
    // The token travels as a query parameter of the status URL.
    String pollingUrl = SKETCHFAB_API_URL + "/" + uid + "/status?token=" + skfSettings.sketchfabToken;

    try
    {
      HttpGet httpGet = new HttpGet(pollingUrl);

      HttpResponse httpResp = mHttpClient.execute(httpGet);
      HttpEntity httpRespEntity = httpResp.getEntity();

      String respString = EntityUtils.toString(httpRespEntity);
      try
      {
        JSONObject jsonResp = new JSONObject(respString);
        // Returns the processing value unchanged. Null means the request or parsing failed, which
        // the caller counts as an error.
        if(jsonResp.has(SKETCHFAB_PROCESSING_KEY))
          return jsonResp.getString(SKETCHFAB_PROCESSING_KEY);

        else if(jsonResp.has(SKETCHFAB_ERROR_KEY))
          Log.e(MODELSHARING_TAG, jsonResp.getString(SKETCHFAB_ERROR_KEY));
      }
      catch(JSONException e)
      {
        Log.e(MODELSHARING_TAG, e.getLocalizedMessage(), e);
      }
    }
    catch(Exception e)
    {
      Log.e(MODELSHARING_TAG, e.getLocalizedMessage(), e);
    }

    return null;
  }
}
