/*
 * Tests the gallery round trip. saveCube puts the dummy stereo task's cube into ModelsManager and
 * saves it from the viewer. The gallery then shows its preview, and opening it loads an equal copy
 * from storage that the renderer can draw. Deleting it after confirmation empties both the model
 * list and the storage directory. A second test cuts the saved .ply file down to a header and
 * expects the viewer's load-failure toast.
 */
package com.evrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.evrirex.common.SettingManager;
import com.evrirex.imgproc.ImageProcessManager;
import com.evrirex.imgproc.StereoDummyTask;
import com.evrirex.model.Model;
import com.evrirex.model.ModelsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	@After
	public void leaveTheApp() {
		AppDriver.leave();
	}

	/** Saves the first commit's cube model from the viewer, as after a scan. */
	static Model saveCube() {
		// Each model field is copied from the dummy task's stereo output.
		ImageProcessManager.StereoOutputData cube =
				(ImageProcessManager.StereoOutputData) StereoDummyTask.getInstance().getOutputData();
		Model model = new Model();
		model.boundBox = cube.boundBox;
		model.vertexN = cube.vertexN;
		model.vertexData = cube.vertexData;
		model.trlN = cube.trlN;
		model.trlData = cube.trlData;
		model.texWidth = cube.texWidth;
		model.texHeight = cube.texHeight;
		model.texData = cube.texData;
		ModelsManager.getInstance().setModel(model);
		Intent intent = new Intent().putExtra(ModelViewerActivity.MODEL_TYPE, ModelViewerActivity.CURRENT_MODEL);
		// The viewer is launched directly instead of through a scan; the save item is visible
		// because the extra is CURRENT_MODEL.
		ModelViewerActivity viewer = AppDriver.launch(ModelViewerActivity.class, intent);
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.action_viewer_save));
		// The model count is polled until the save shows up.
		AppDriver.waitUntil("the model is saved", () -> ModelsManager.getInstance().getModelsN() == 1);
		return model;
	}

	@Test
	public void aSavedModelOpensAgainIsDrawnAndIsDeletedAfterConfirmation() {
		MainActivity main = AppDriver.start();
		Model saved = saveCube();
		AppDriver.click(main, R.id.main_gallery_btn);
		GalleryActivity gallery = AppDriver.next(main, GalleryActivity.class);
		// This runs pending main-thread work so the gallery can set its preview image.
		shadowOf(Looper.getMainLooper()).idle();
		ImageView preview = gallery.findViewById(R.id.preview_img);
		assertNotNull(preview.getDrawable());

		AppDriver.click(gallery, R.id.preview_img);
		ModelViewerActivity viewer = AppDriver.next(gallery, ModelViewerActivity.class);
		// Loading replaces ModelsManager's model with a new object, so a model that differs from
		// the saved one means the load has finished.
		AppDriver.waitUntil("the model is loaded", () -> ModelsManager.getInstance().getModel() != saved);
		Model loaded = ModelsManager.getInstance().getModel();
		// Different buffers with equal contents show the model was read back from storage rather
		// than reused.
		assertNotSame(saved.vertexData, loaded.vertexData);
		assertEquals(saved.vertexN, loaded.vertexN);
		assertEquals(saved.vertexData, loaded.vertexData);
		assertEquals(saved.trlN, loaded.trlN);
		assertEquals(saved.trlData, loaded.trlData);
		assertEquals(saved.texWidth, loaded.texWidth);
		assertEquals(saved.texHeight, loaded.texHeight);

		// The GL callbacks are called by hand with null arguments; the renderer uses only GLES20
		// statics and never reads gl or config.
		viewer.mRenderer.onSurfaceCreated(null, null);
		viewer.mRenderer.onSurfaceChanged(null, 640, 480);
		viewer.mRenderer.onDrawFrame(null);
		assertTrue(viewer.mRenderer.mProgramReady);
		assertTrue(viewer.mRenderer.mFrameDrawn);

		AppDriver.click(main, R.id.main_gallery_btn);
		GalleryActivity again = AppDriver.next(main, GalleryActivity.class);
		assertTrue(shadowOf(again).clickMenuItem(R.id.action_gallery_delete));
		// Deletion waits for the dialog: the count is still 1 until the positive button is
		// pressed.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, ModelsManager.getInstance().getModelsN());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File storage = SettingManager.getInstance().getStorageDirectory();
		// The directory is polled until every file of the model is gone; only then must the list
		// count and the empty hint agree.
		AppDriver.waitUntil("the model's files are deleted", () -> storage.list().length == 0);
		assertEquals(0, ModelsManager.getInstance().getModelsN());
		assertEquals(View.VISIBLE, again.findViewById(R.id.gallery_empty_desc).getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		// Once the looper runs, the preview image view is no longer in the layout.
		assertEquals(null, again.findViewById(R.id.preview_img));
	}

	@Test
	public void aBrokenModelFileIsReportedByTheViewer() throws IOException {
		AppDriver.start();
		saveCube();
		File storage = SettingManager.getInstance().getStorageDirectory();
		// This overwrites the first .ply in storage with a bare header that promises eight
		// vertices but holds no vertex data.
		try (FileWriter ply = new FileWriter(new File(storage, storage.list((dir, name) -> name.endsWith(".ply"))[0]))) {
			ply.write("ply\nformat binary_little_endian 1.0\nelement vertex 8\n");
		}
		// Index 0 is the only saved model.
		AppDriver.launch(ModelViewerActivity.class, new Intent().putExtra(ModelViewerActivity.MODEL_TYPE, 0));
		AppDriver.waitUntil("the load fails", () -> RuntimeEnvironment.getApplication()
				.getString(R.string.viewer_load_failed).equals(ShadowToast.getTextOfLatestToast()));
	}
}
