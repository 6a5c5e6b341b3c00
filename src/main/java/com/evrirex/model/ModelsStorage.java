/*
 * Keeps a sorted list of the model names found in one directory and saves, loads and deletes those
 * models. A name counts as a model only when its .ply mesh, its preview .jpg and its _texture.jpg
 * all exist. Saving, loading and file deletion run as tasks handed to a TaskExecutor, and mesh and
 * texture data move through native methods. The list is built by scanning the directory at
 * construction and after each successful save, while delete edits it directly, so an index is only
 * meaningful until the list next changes.
 */
package com.evrirex.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrirex.common.TaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ModelsStorage {

    /**
     * Returned by getModelIndex when no listed name matches; it can never be a list position
     * because positions start at 0.
     */
    public static final int UNDEF_INDEX = -1;

    private TaskExecutor   mTaskExecutor;

    private File           mStorageDir;

    private ArrayList<String> mModelFilesList;

    /**
     * Receives the loaded Model, or null when the name is not listed, in which case loadModel
     * calls it before returning.
     */
    public interface LoadModelCallback {
        public void onLoadedModel(Model model);
    }

    public ModelsStorage(File storageDir) {
        if (storageDir == null) {
            throw new IllegalArgumentException("storage directory was not specified");
        }

        mStorageDir = storageDir;
        mModelFilesList = new ArrayList<String>();
        mTaskExecutor = new TaskExecutor();

        // Scanning here lets getModelsN and the index getters reflect the directory as soon as the
        // object exists.
        updateStorageList();
    }

    public int getModelsN() {
        return mModelFilesList.size();
    }

    public String getModelName(int ind) {
        // Any out-of-range index, including UNDEF_INDEX, yields an empty string instead of
        // throwing.
        return ((ind >= 0) && (ind < mModelFilesList.size())) ? mModelFilesList.get(ind) : new String();
    }

    /**
     * Linear scan with equals, so matching is exact and case-sensitive; the sorted list holds each
     * name once, so the first hit is the only one.
     */
    public int getModelIndex(String name) {
        int k;
        for (k = 0; k < mModelFilesList.size(); k ++) {
            if (mModelFilesList.get(k).equals(name)) {
                return k;
            }
        }
        return UNDEF_INDEX;
    }

    /**
     * Writes the preview first and calls saveMesh only if that succeeded; the list is rescanned
     * only when both steps succeed, so a half-saved model stays unlisted.
     */
    public void saveModel(final String name, final Bitmap previewImg, final Model model) {
        mTaskExecutor.execute(new TaskExecutor.Task() {

            @Override
            public TaskExecutor.Result doStep() {

                TaskExecutor.Result result = new TaskExecutor.Result();
                // Starting at false keeps the Boolean cast in the callback valid on every failure
                // path and skips the rescan.
                result.value = false;

                boolean previewImgRes = false;
                File previewImgFile = getPreviewImgFile(name);
                FileOutputStream fileOut = null;
                try {
                    fileOut = new FileOutputStream(previewImgFile);
                    // JPEG quality 95 on the 0 to 100 scale; a false return and a thrown
                    // exception, for example from a null bitmap, both leave previewImgRes false.
                    previewImgRes = previewImg.compress(Bitmap.CompressFormat.JPEG, 95, fileOut);
                } catch (Exception e) {
                    e.printStackTrace();
                    previewImgRes = false;
                } finally {
                    try {
                        fileOut.close();
                    } catch (Throwable t) {
                    }
                }

                if (previewImgRes) {
                    File modelDataFile = getModelDataFile(name);
                    File texFile = getTexFile(name);

                    // saveMesh gets the absolute paths of name.ply and name_texture.jpg together
                    // with the Model's buffers and counts as they are.
                    if (saveMesh(modelDataFile.getAbsolutePath(),
                                 texFile.getAbsolutePath(),
                                 model.boundBox,
                                 model.vertexData,
                                 model.vertexN,
                                 model.trlData,
                                 model.trlN,
                                 model.texData,
                                 model.texWidth,
                                 model.texHeight)) {
                        result.value = true;
                    }
                }

                return result;
            }

        }, new TaskExecutor.TaskCallback() {
            @Override
            public void onTaskStep(TaskExecutor.Result result) {
                // A full rescan, rather than adding the name, keeps the list sorted and drops
                // names whose files are incomplete.
                if ((Boolean) result.value) {
                    updateStorageList();
                }
            }
        });
    }

    /**
     * Decodes in the calling code rather than through the executor; BitmapFactory.decodeFile
     * returns null when the file cannot be decoded.
     */
    public Bitmap loadPreviewImage(String name) {
        if (getModelIndex(name) == UNDEF_INDEX) {
            return null;
        } else {
            File previewImgFile = new File(mStorageDir, name + ".jpg");
            return BitmapFactory.decodeFile(previewImgFile.getAbsolutePath());
        }
    }

    public void loadModel(final String name, final LoadModelCallback cb) {
        if (getModelIndex(name) == UNDEF_INDEX) {
            cb.onLoadedModel(null);
        } else {
            mTaskExecutor.execute(new TaskExecutor.Task() {

                @Override
                public TaskExecutor.Result doStep() {

                    TaskExecutor.Result result = new TaskExecutor.Result();

                    File modelDataFile = getModelDataFile(name);
                    File texFile = getTexFile(name);

                    // As read below, stat holds vertex count, vertex bytes, triangle count,
                    // triangle bytes, texture width, texture height and texture bytes, in that
                    // order; boundBox takes six floats.
                    int[] stat = new int[7];
                    float[] boundBox = new float[6];
                    boolean fillMeshStatRes = fillMeshStat(modelDataFile.getAbsolutePath(),
                                                           texFile.getAbsolutePath(),
                                                           boundBox,
                                                           stat);
                    if (fillMeshStatRes) {
                        Model model = new Model();
                        model.boundBox = boundBox;
                        model.vertexN = stat[0];
                        // Direct buffers in native byte order give the native fillMesh memory it
                        // can write and that Java reads back in the platform's order.
                        model.vertexData = ByteBuffer.allocateDirect(stat[1]);
                        model.vertexData.order(ByteOrder.nativeOrder());

                        model.trlN = stat[2];
                        model.trlData = ByteBuffer.allocateDirect(stat[3]);
                        model.trlData.order(ByteOrder.nativeOrder());

                        model.texWidth = stat[4];
                        model.texHeight = stat[5];
                        model.texData = ByteBuffer.allocateDirect(stat[6]);
                        model.texData.order(ByteOrder.nativeOrder());

                        // Must come after the three allocations, because it writes into buffers
                        // sized from stat; the positions are then reset to 0 so readers start at
                        // the first byte, and the Buffer cast binds the call to Buffer.position.
                        fillMesh(model.vertexData, model.trlData, model.texData);

                        ((Buffer) model.vertexData).position(0);
                        ((Buffer) model.trlData).position(0);
                        ((Buffer) model.texData).position(0);

                        result.value = model;
                    }

                    // When fillMeshStat fails this code sets no value, so the callback passes on
                    // whatever the Result holds by default.
                    return result;
                }

            }, new TaskExecutor.TaskCallback() {
                @Override
                public void onTaskStep(TaskExecutor.Result result) {
                    Model model = (Model) result.value;
                    cb.onLoadedModel(model);
                }
            });
        }
    }

    public void deleteModel(final String name) {
        int ind = getModelIndex(name);
        if (ind != UNDEF_INDEX) {
            // Removing the name at once makes lookups stop finding it before its files are gone;
            // removal keeps the remaining names in order.
            mModelFilesList.remove(ind);
            Collections.sort(mModelFilesList);

            mTaskExecutor.execute(new TaskExecutor.Task() {

                @Override
                public TaskExecutor.Result doStep() {

                    TaskExecutor.Result result = new TaskExecutor.Result();

                    File modelDataFile = getModelDataFile(name);
                    File texFile = getTexFile(name);
                    File previewImgFile = getPreviewImgFile(name);

                    // Each delete result is ignored, and the callback is null, so nothing is
                    // reported and no rescan follows.
                    modelDataFile.delete();
                    previewImgFile.delete();
                    texFile.delete();

                    return result;
                }

            }, null);
        }
    }

    /**
     * The three files of a model named cup are cup.ply, cup_texture.jpg and cup.jpg;
     * updateStorageList relies on these same suffixes.
     */
    private File getModelDataFile(String name) {
        return new File(mStorageDir, name + ".ply");
    }

    private File getTexFile(String name) {
        return new File(mStorageDir, name + "_texture.jpg");
    }

    private File getPreviewImgFile(String name) {
        return new File(mStorageDir, name + ".jpg");
    }

    /**
     * A name is listed only when all three of its files exist. For example "cup_texture.jpg" gives
     * "cup_texture", then the "_texture" ending is cut to give "cup" as the texture entry;
     * "cup.jpg" and "cup.ply" fill the other two slots.
     */
    private void updateStorageList() {
        Map<String, Boolean[]> modelFilesMap = new HashMap<String, Boolean[]>();

        int pInd;
        int dataInd;
        for (File file: mStorageDir.listFiles()) {
            if (!file.isDirectory()) {
                String fileName = file.getName();
                pInd = fileName.lastIndexOf('.');
                // The dot may be neither first nor last, so ".jpg" and "cup." are skipped; "a.ply"
                // has length 5 and pInd 1 and passes.
                if ((fileName.length() > 2)
                        && (pInd > 0)
                        && (pInd < (fileName.length() - 1))) {
                    String filePureName = fileName.substring(0, pInd);
                    String fileExt = fileName.substring(pInd + 1, fileName.length());

                    dataInd = -1;

                    // Any .jpg whose base name does not end in "_texture" counts as a preview.
                    if (fileExt.equals("jpg")) {
                        if (!filePureName.endsWith("_texture")) {
                            dataInd = 0; //preview image
                        } else {
                            // Only .jpg names lose "_texture", so "x_texture.ply" is recorded as
                            // the model data of "x_texture"; the extension test is case-sensitive,
                            // so "cup.JPG" is ignored.
                            filePureName = filePureName.substring(0, filePureName.length() - "_texture".length());
                            dataInd = 2; //texture
                        }
                    } else if (fileExt.equals("ply")) {
                        dataInd = 1; //model data
                    }

                    if (dataInd >= 0) {
                        Boolean[] modelFiles;
                        if (modelFilesMap.containsKey(filePureName)) {
                            // The cloned array replaces the old entry through put, so each name
                            // ends up with one array holding every flag seen for it.
                            modelFiles = modelFilesMap.get(filePureName).clone();
                        } else {
                            modelFiles = new Boolean[] {false, false, false};
                        }

                        modelFiles[dataInd] = true;
                        modelFilesMap.put(filePureName, modelFiles);
                    }
                }
            }
        }

        mModelFilesList = new ArrayList<String>();

        for(Map.Entry<String, Boolean[]> entry : modelFilesMap.entrySet()) {
            Boolean[] val = entry.getValue();

            boolean hasAllFiles = true;
            for (int k = 0; k < val.length; k ++) {
                // Unboxes each flag, and one missing file of the three is enough to leave the name
                // unlisted.
                if (val[k] == false) {
                    hasAllFiles = false;
                    break;
                }
            }

            if (hasAllFiles) {
                mModelFilesList.add(entry.getKey());
            }
        }

        // HashMap iteration order is unspecified, so sorting gives alphabetical indices that do
        // not depend on the scan.
        Collections.sort(mModelFilesList);
    }

    /**
     * Implemented in native code; its boolean result alone decides whether saveModel reports
     * success.
     */
    private native boolean saveMesh(String dataFilePath,
                                    String textureFilePath,
                                    float[] boundBox,
                                    ByteBuffer verticesData, int verticesN,
                                    ByteBuffer facesData, int facesN,
                                    ByteBuffer texData, int texWidth, int texHeight);

    /**
     * Fills boundBox and stat in place, giving the sizes loadModel allocates before it calls
     * fillMesh.
     */
    private native boolean fillMeshStat(String dataFilePath, String textureFilePath,
                                        float[] boundBox,
                                        int[] stat);

    private native void fillMesh(ByteBuffer vertData, ByteBuffer faceData, ByteBuffer texData);

}
