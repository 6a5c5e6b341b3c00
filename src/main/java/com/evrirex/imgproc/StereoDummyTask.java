/*
 * Answers the stereo task contract with fixed behaviour: each call logs itself and most of them
 * sleep, and getOutputData builds a fixed mesh, triangle list and striped texture in direct
 * native-order buffers. init keeps nothing, so getOutputData needs no earlier call. getInstance
 * hands out one shared instance.
 */
package com.evrirex.imgproc;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

public class StereoDummyTask implements ImageProcessTask {

    private static final String TAG = "StereoDummyTask";

    @Override
    public void init(Object initParams) {
        Log.d(TAG, "Called init");
    }

    @Override
    public int saveImage(byte[] data) {
        Log.d(TAG, "Called saveImage");
        try {
            TimeUnit.MILLISECONDS.sleep(40);
        }
        catch(InterruptedException ex) {}
        return 0;
    }

    @Override
    public boolean preProcessImage(int imgId) {
        Log.d(TAG, "Called preProcessImage");
        try {
            TimeUnit.SECONDS.sleep(1);
        }
        catch(InterruptedException ex) {}
        return true;
    }

    @Override
    public int getTaskStepNumber() {
        Log.d(TAG, "Called getTaskStepNumber");
        return 10;
    }

    @Override
    public boolean doTaskStep() {
        Log.d(TAG, "Called doTaskStep");
        try {
            TimeUnit.SECONDS.sleep(1);
        }
        catch(InterruptedException ex) {}
        return true;
    }

    @Override
    public void stop() {
        Log.d(TAG, "Called stop");
        try {
            TimeUnit.SECONDS.sleep(1);
        }
        catch(InterruptedException ex) {}
    }

    @Override
    public Object getOutputData() {
        Log.d(TAG, "Called getOutputData");
        ImageProcessManager.StereoOutputData res = new ImageProcessManager.StereoOutputData();
        // Five floats per vertex, matching vertexN = 40 / 5 = 8; the first three values are 0 or
        // 1, and the last two lie in 0..1 and include 1/3 and 2/3, which fall on the band edges at
        // columns 10 and 20 of the 30-wide texture.
        float[] vertexDataArr = new float[] { 0.0f, 0.0f, 0.0f, 1.0f / 3.0f, 0.0f,
                                            1.0f, 0.0f, 0.0f, 2.0f / 3.0f, 0.0f,
                                            0.0f, 0.0f, 1.0f, 1.0f / 3.0f, 1.0f,
                                            1.0f, 0.0f, 1.0f, 2.0f / 3.0f, 1.0f,
                                            0.0f, 1.0f, 0.0f, 0.0f, 0.0f,
                                            1.0f, 1.0f, 0.0f, 1.0f, 0.0f,
                                            0.0f, 1.0f, 1.0f, 0.0f, 1.0f,
                                            1.0f, 1.0f, 1.0f, 1.0f, 1.0f };
        // Eighteen indices into the 8 vertices, three per triangle, so trlN = 18 / 3 = 6.
        int[] trlDataArr = new int[] { 4, 2, 0, 6, 2, 4,
                                    1, 3, 7, 7, 5, 1,
                                    0, 2, 1, 2, 3, 1 };
        int texWidth = 30;
        int texHeight = 10;
        // Three bytes per pixel, stored row after row: 3 * 30 * 10 = 900 bytes.
        byte[] texDataArr = new byte[3 * texWidth * texHeight];
        // k advances by 3 per pixel, so pixel (i, j) starts at (i * 30 + j) * 3; for example, i =
        // 0, j = 25 gives 75, and bytes 75 to 77 become 0, 127, 0.
        for(int i = 0, k = 0, val = 255; i < texHeight; ++i) {
            for(int j = 0; j < texWidth; ++j, k += 3) {
                // Rows 0 to 4 get 127 and rows 5 to 9 get 255, and the column band picks which
                // byte carries it: the first for columns 0-9, the third for 10-19 and the second
                // for 20-29.
                val = 255;
                if (i < 5) {
                    val = 127;
                }
                if (j < 10) {
                    texDataArr[k] = convToUByte(val);
                    texDataArr[k + 1] = 0;
                    texDataArr[k + 2] = 0;
                }
                else if (j < 20) {
                    texDataArr[k] = 0;
                    texDataArr[k + 1] = 0;
                    texDataArr[k + 2] = convToUByte(val);
                }
                else {
                    texDataArr[k] = 0;
                    texDataArr[k + 1] = convToUByte(val);
                    texDataArr[k + 2] = 0;
                }
            }
        }
        // Six values, three zeros then three ones, the same 0 to 1 range as the first three values
        // of each vertex.
        res.boundBox = new float[6];
        res.boundBox[0] = 0;
        res.boundBox[1] = 0;
        res.boundBox[2] = 0;
        res.boundBox[3] = 1;
        res.boundBox[4] = 1;
        res.boundBox[5] = 1;
        res.vertexData = ByteBuffer.allocateDirect(vertexDataArr.length * 4);
        res.vertexData.order(ByteOrder.nativeOrder());
        res.vertexData.asFloatBuffer().put(vertexDataArr);
        // The float and int views write through their own positions, so the parent buffer stays at
        // 0; texData.put below does advance its position, so its position(0) is what rewinds it
        // for readers.
        res.vertexData.position(0);
        res.vertexN = vertexDataArr.length / 5;
        res.trlData = ByteBuffer.allocateDirect(trlDataArr.length * 4);
        res.trlData.order(ByteOrder.nativeOrder());
        res.trlData.asIntBuffer().put(trlDataArr);
        res.trlData.position(0);
        res.trlN = trlDataArr.length / 3;
        res.texData = ByteBuffer.allocateDirect(texDataArr.length);
        res.texData.order(ByteOrder.nativeOrder());
        res.texData.put(texDataArr);
        res.texData.position(0);
        res.texWidth = texWidth;
        res.texHeight = texHeight;
        return res;
    }


    private static byte convToUByte(int val) {
        // Masks to the low 8 bits before the cast, so 255 is stored as byte -1 and reads back as
        // 255 when treated as unsigned.
        return (byte) (val & 0xff);
    }


    public static StereoDummyTask getInstance() {
        if (mInstance == null) {
            mInstance = new StereoDummyTask();
        }
        return mInstance;
    }


    private StereoDummyTask() {
    }

    private static StereoDummyTask mInstance;


}
