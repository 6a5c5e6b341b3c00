/*
 * Steps a processing task offers: init, image saving and preprocessing, numbered work steps, stop,
 * output.
 */
package com.evrirex.imgproc;

public interface ImageProcessTask {

    void init(Object initParams);

    int saveImage(byte[] data);

    boolean preProcessImage(int imgId);

    int getTaskStepNumber();

    boolean doTaskStep();

    void stop();

    Object getOutputData();

}
