/*
 * Stand-in for the device's camera, which can't be had here: a Robolectric shadow of
 * android.hardware.Camera whose takePicture hands the JPEG callback the next photo of the folder
 * named by the system property evrirex.camera.photos, in name order, wrapping around. As on a
 * device, one client holds the camera at a time: open fails until the holder releases it.
 * Everything else is Robolectric's own ShadowCamera. Registered in
 * src/test/resources/robolectric.properties.
 */
package com.evrirex.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;

@Implements(Camera.class)
public class PhotoFolderCamera extends ShadowCamera {
    public static final String PHOTOS_PROPERTY = "evrirex.camera.photos";

    private static String sFolder;
    private static int sNext;
    private static Camera sHolder;

    @RealObject
    private Camera mRealCamera;

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static synchronized Camera open(int cameraId) {
        if (sHolder != null) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        sHolder = ShadowCamera.open(cameraId);
        return sHolder;
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        synchronized (PhotoFolderCamera.class) {
            if (sHolder == mRealCamera) {
                sHolder = null;
            }
        }
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            raw.onPictureTaken(null, mRealCamera);
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(nextPhoto(), mRealCamera);
        }
    }

    /** The next JPEG of the folder; an empty picture when the folder names none. */
    private static synchronized byte[] nextPhoto() {
        String folder = System.getProperty(PHOTOS_PROPERTY);
        File[] photos = folder == null ? null
                : new File(folder).listFiles((dir, name) -> name.toLowerCase().matches(".*\\.jpe?g"));
        if (photos == null || photos.length == 0) {
            return new byte[0];
        }
        if (!folder.equals(sFolder)) {
            sFolder = folder;
            sNext = 0;
        }
        Arrays.sort(photos);
        try {
            return Files.readAllBytes(photos[sNext++ % photos.length].toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
