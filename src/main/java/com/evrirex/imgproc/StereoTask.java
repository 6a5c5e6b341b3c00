package com.evrirex.imgproc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Lazily created singleton that runs the native stereo steps and adds one final Java-side step
 * that copies the resulting mesh into direct buffers.
 */
public class StereoTask implements ImageProcessTask
{
  //---------------------------------------------------------------------------
  //--------------------------------Constructors-------------------------------
  //---------------------------------------------------------------------------

  private StereoTask()
  {
  }

  //---------------------------------------------------------------------------
  //--------------------------------Public Methods-----------------------------
  //---------------------------------------------------------------------------

  /*
   * Initilizes the task, \param in is ImageProcessManager.StereoInputParams object.
   */
  @Override
  public void init(Object in)
  {
    // Reset so a reused instance starts from step zero with no stale output.
    mNativeTaskStepN = 0;
    mTaskStepInd = 0;
    mOutputData = null;

    // Throws ClassCastException unless the argument is a StereoInputParams.
    ImageProcessManager.StereoInputParams inputParams = (ImageProcessManager.StereoInputParams)in;
    String tempDirStr = inputParams.tempDir.getAbsolutePath();

    initNative(inputParams.imgHeight, inputParams.imgWidth, inputParams.K, inputParams.distCoeff, tempDirStr);
  }

  /*
   * Saves image to temporary storage and returns its id.
   */
  @Override
  public int saveImage(byte[] img)
  {
    return saveImageNative(img);
  }

  /*
   * Preprocess saved image.
   */
  @Override
  public boolean preProcessImage(int imgId)
  {
    return preProcessImageNative(imgId);
  }

  /*
   * Returns the number of task steps.
   */
  @Override
  public int getTaskStepNumber()
  {
    // doTaskStep uses this cached count to decide when the fill step runs. Call this after init
    // and before the first step, or the count stays zero and the first step fills output at once.
    mNativeTaskStepN = getTaskStepNumberNative();

    // Example: native reports 3 steps, this returns 4; steps 0-2 run natively and step 3 fills the
    // output.
    return mNativeTaskStepN + 1; //+1 for last step = fill of output data
  }

  /*
   * Run next task step and returns true if there are no errors.
   */
  @Override
  public boolean doTaskStep()
  {
    boolean res;

    if(mTaskStepInd < mNativeTaskStepN)
      res = doTaskStepNative();
    else //last step = fill of output data
    {
      //get memory size for output data
      int[] stat = new int[7];
      // Layout: vertex count, vertex bytes, triangle count, triangle bytes, texture width, texture
      // height, texture bytes.
      fillMeshStat(stat);

      //allocate memory and fill output data
      mOutputData = new ImageProcessManager.StereoOutputData();
      mOutputData.boundBox = new float[6];
      mOutputData.vertexN = stat[0];
      // Direct buffers give native code a fixed address to write into. Native byte order keeps
      // multi-byte values readable from Java.
      mOutputData.vertexData = ByteBuffer.allocateDirect(stat[1]);
      mOutputData.vertexData.order(ByteOrder.nativeOrder());
      mOutputData.trlN = stat[2];
      mOutputData.trlData = ByteBuffer.allocateDirect(stat[3]);
      mOutputData.trlData.order(ByteOrder.nativeOrder());
      mOutputData.texWidth = stat[4];
      mOutputData.texHeight = stat[5];
      mOutputData.texData = ByteBuffer.allocateDirect(stat[6]);
      mOutputData.texData.order(ByteOrder.nativeOrder());

      fillMesh(mOutputData.boundBox, mOutputData.vertexData, mOutputData.trlData, mOutputData.texData);

      // Rewound so consumers read each buffer from its first byte.
      mOutputData.vertexData.position(0);
      mOutputData.trlData.position(0);
      mOutputData.texData.position(0);

      res = true;
    }

    mTaskStepInd++;

    return res;
  }

  /*
   * Stops the task.
   */
  @Override
  public void stop()
  {
    // After this, getOutputData returns null until the fill step runs again.
    mNativeTaskStepN = 0;
    mTaskStepInd = 0;
    mOutputData = null;

    stopNative();
  }

  /*
   * Returns output data, it has type ImageProcessManager.StereoOutputData.
   */
  @Override
  public Object getOutputData()
  {
    return mOutputData;
  }

  public static StereoTask getInstance()
  {
    if(mInstance == null)
      mInstance = new StereoTask();

    return mInstance;
  }

  //---------------------------------------------------------------------------
  //--------------------------------Private Data-------------------------------
  //---------------------------------------------------------------------------

  //member variables
  private int mNativeTaskStepN = 0;
  private int mTaskStepInd = 0;
  private ImageProcessManager.StereoOutputData mOutputData = null;

  //static/global variables
  private static StereoTask mInstance;

  //---------------------------------------------------------------------------
  //--------------------------------Private Methods----------------------------
  //---------------------------------------------------------------------------

  //init native object of this task
  private native void initNative(int imgHeight, int imgWidth, float[] K, float[] distCoeff, String tempDir);
  //save image
  private native int saveImageNative(byte[] img);
  //preprocess image
  private native boolean preProcessImageNative(int imgId);
  //get number of task steps
  private native int getTaskStepNumberNative();
  //run next task step
  private native boolean doTaskStepNative();
  //stop and reset native task
  private native void stopNative();

  //get statistics for mesh generation
  private native void fillMeshStat(int[] stat);
  //get mesh
  private native void fillMesh(float bbox[], ByteBuffer vertexData, ByteBuffer trlData, ByteBuffer texData);

}
