/*
 * Zips a list of paths into one archive. zip() opens the output once, copies each file in 8 KB
 * chunks into an entry named after the file, and logs an I/O failure instead of throwing it.
 */
package com.evrirex.common;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive that holds each of the given files under its own file name.
 */
public class Compress {
    private static final int BUFFER_SIZE = 8192;

    private String[] mFiles;
    private String mZipFilePath;

    public Compress(String[] files, String zipFilePath) {
        mFiles = files;
        mZipFilePath = zipFilePath;
    }

    public void zip() {
        byte[] buffer = new byte[BUFFER_SIZE];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(mZipFilePath))) {
            for (String path : mFiles) {
                File file = new File(path);
                // Only the file name is kept, so two paths ending in the same name give a
                // duplicate entry. ZipOutputStream rejects that with a ZipException, an
                // IOException, which the catch below logs.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            Log.e("Compress", "Unable to write " + mZipFilePath, e);
        }
    }
}
