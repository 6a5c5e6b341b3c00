package com.evrirex.imgproc;

/*
 * The wrapper class protecting implementation class fom using in different threads.
 */
public class ThreadSafityTaskWrapper implements ImageProcessTask
{
  //---------------------------------------------------------------------------
  //--------------------------------Constructors-------------------------------
  //---------------------------------------------------------------------------

  /*
   * Construct wrapper for given image processing task.
   */
  public ThreadSafityTaskWrapper(ImageProcessTask impl)
  {
    mImpl = impl;
  }

  //---------------------------------------------------------------------------
  //--------------------------------Public Methods-----------------------------
  //---------------------------------------------------------------------------

  /*
   * Initilizes the task, \param in is implementation specified object.
   * 
   * If this method was called and stop() method was not then calling of this
   * method will be blocked.
   * 
   * See full comment of init() in ImageProcessTask.java.
   */
  @Override
  public void init(Object in)
  {
    // Blocks while an earlier init has not been matched by stop. The while loop rechecks the flag
    // after every wake-up.
    boolean interrupted = false;
    synchronized(mSyncObj)
    {
      while(mIsInited)
      {
        try
        {
          mSyncObj.wait();
        }
        catch(InterruptedException e)
        {
          // The wait goes on until stop, and the interrupt is set again once init is done.
          interrupted = true;
        }
      }

      mImpl.init(in);

      mIsInited = true;
    }
    if(interrupted)
      Thread.currentThread().interrupt();
  }

  /*
   * Saves image to temporary storage and returns its id.
   * 
   * See full comment of saveImage() in ImageProcessTask.java.
   */
  @Override
  public int saveImage(byte[] img)
  {
    synchronized(mSyncObj)
    {
      // Holds the same lock as init and stop, so saving never overlaps them.
      return mImpl.saveImage(img);
    }
  }

  /*
   * Preprocess saved image.
   * 
   * See full comment of preProcessImage() in ImageProcessTask.java.
   */
  @Override
  public boolean preProcessImage(int imgId)
  {
    return mImpl.preProcessImage(imgId);
  }

  /*
   * Returns the number of task steps.
   * 
   * See full comment of getTaskStepNumber() in ImageProcessTask.java.
   */
  @Override
  public int getTaskStepNumber()
  {
    return mImpl.getTaskStepNumber();
  }

  /*
   * Run next task step and returns true if there are no errors.
   * 
   * See full comment of doTaskStep() in ImageProcessTask.java.
   */
  @Override
  public boolean doTaskStep()
  {
    return mImpl.doTaskStep();
  }

  /*
   * Stops the task.
   * 
   * If method init() is blocked then this method will release it. This method
   * can be called not from main thread.
   * 
   * See full comment of stop() in ImageProcessTask.java.
   */
  @Override
  public void stop()
  {
    synchronized(mSyncObj)
    {
      mImpl.stop();

      mIsInited = false;

      // Wakes every thread waiting in init. Only one gets past the check before the flag is set
      // again.
      mSyncObj.notifyAll();
    }
  }

  /*
   * Returns output data.
   * 
   * See full comment of getOutputData() in ImageProcessTask.java.
   */
  @Override
  public Object getOutputData()
  {
    return mImpl.getOutputData();
  }

  //---------------------------------------------------------------------------
  //--------------------------------Private Data-------------------------------
  //---------------------------------------------------------------------------

  //member variables
  private ImageProcessTask mImpl;
  /**
   * Guards mIsInited and serializes init, saveImage and stop.
   */
  private Object mSyncObj = new Object();
  private boolean mIsInited;
}
