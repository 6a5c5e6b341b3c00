/*
 * Runs a scan end to end. startCalibrated stores the intrinsics of the pinhole camera that
 * rendered the test photos, and the camera stub serves a stereo pair. After two photos, the
 * process screen builds a model that the viewer shows and saves to the gallery. The model's
 * geometry is then checked: vertices textured from the rectangle that shifted more between the
 * photos must lie nearer.
 */
package com.evrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrirex.common.SettingManager;
import com.evrirex.model.Model;
import com.evrirex.model.ModelsManager;
import com.evrirex.stubs.PhotoFolderCamera;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@After
	public void leaveTheApp() {
		AppDriver.leave();
	}

	/** The app, with the camera calibrated as the pinhole camera that made the test photos. */
	private static MainActivity startCalibrated() {
		MainActivity main = AppDriver.start();
		SettingManager.StereoSettings stereo = SettingManager.getInstance().getStereoSettings();
		stereo.imgWidth = TestPhotos.WIDTH;
		stereo.imgHeight = TestPhotos.HEIGHT;
		// This is a row-major 3x3 intrinsic matrix, fx 0 cx, 0 fy cy, 0 0 1, with the same indices
		// CalibrationTest checks.
		stereo.K = new float[] {(float) TestPhotos.FOCAL, 0, (float) TestPhotos.CX,
				0, (float) TestPhotos.FOCAL, (float) TestPhotos.CY, 0, 0, 1};
		// The values are written back through the setters so the scan screens read them.
		SettingManager.getInstance().setStereoSettings(stereo);
		SettingManager.CommonSettings common = SettingManager.getInstance().getCommonSetting();
		common.isCameraCalibrated = true;
		SettingManager.getInstance().setCommonSettings(common);
		return main;
	}

	@Test
	public void twoPhotosBecomeAModelThatIsShownSavedAndListedNearerWhereItShiftedMore() throws Exception {
		System.setProperty(PhotoFolderCamera.PHOTOS_PROPERTY, TestPhotos.stereoPair(mFolder.newFolder()).getPath());
		MainActivity main = startCalibrated();
		AppDriver.click(main, R.id.main_scan_btn);
		StereoTips tips = AppDriver.next(main, StereoTips.class);
		AppDriver.click(tips, R.id.stereotips_start_btn);
		CameraActivity camera = AppDriver.next(tips, CameraActivity.class);
		// After the first photo, the tip must ask for the second view.
		AppDriver.takePhotos(camera, 1);
		assertEquals(camera.getString(R.string.stereo_second_interactive_tip),
				((TextView) camera.findViewById(R.id.interactive_tip)).getText().toString());
		AppDriver.takePhotos(camera, 1);

		// No click is needed here: the camera screen moves on to processing by itself after the
		// second photo.
		ProcessActivity process = AppDriver.next(camera, ProcessActivity.class);
		Button next = process.findViewById(R.id.process_next_btn);
		AppDriver.waitUntil("the model is made", next::isEnabled);
		assertEquals(process.getString(R.string.process_next_to_model_btn), next.getText().toString());
		AppDriver.click(process, R.id.process_next_btn);
		ModelViewerActivity viewer = AppDriver.next(process, ModelViewerActivity.class);
		Model model = ModelsManager.getInstance().getModel();
		// More than a thousand triangles shows a real reconstruction rather than a trivial mesh.
		assertTrue(model.trlN > 1000);

		assertTrue(shadowOf(viewer).clickMenuItem(R.id.action_viewer_save));
		assertEquals(viewer.getString(R.string.viewer_saved), ShadowToast.getTextOfLatestToast());
		AppDriver.waitUntil("the model is saved", () -> ModelsManager.getInstance().getModelsN() == 1);
		AppDriver.click(main, R.id.main_gallery_btn);
		GalleryActivity gallery = AppDriver.next(main, GalleryActivity.class);
		assertEquals(View.GONE, gallery.findViewById(R.id.gallery_empty_desc).getVisibility());

		// Depth of the vertices whose texture lies well inside the near rectangle, and well outside it.
		List<Float> near = new ArrayList<>(), far = new ArrayList<>();
		FloatBuffer vertices = model.vertexData.asFloatBuffer();
		for (int v = 0; v < model.vertexN; ++v) {
			// Floats 3 and 4 of each vertex are texture coordinates, scaled here to pixels of the
			// photo.
			float x = vertices.get(5 * v + 3) * TestPhotos.WIDTH, y = vertices.get(5 * v + 4) * TestPhotos.HEIGHT;
			// This gives the distance to the nearest edge of the near rectangle, positive inside
			// and negative outside. For example, x=150 in a rectangle spanning 100..300 gives
			// min(50, 150) = 50.
			float inside = Math.min(Math.min(x - TestPhotos.NEAR_LEFT, TestPhotos.NEAR_RIGHT - x),
					Math.min(y - TestPhotos.NEAR_TOP, TestPhotos.NEAR_BOTTOM - y));
			// A 20 px margin skips vertices close to the edge. Far vertices must also clear the
			// rectangle's shift, so neither group takes in texture from the other.
			if (inside > 20) {
				near.add(vertices.get(5 * v + 2));
			} else if (inside < -20 - TestPhotos.NEAR_SHIFT) {
				far.add(vertices.get(5 * v + 2));
			}
		}
		assertFalse(near.isEmpty() || far.isEmpty());
		// Depth is float 2. The near group's median must be below two thirds of the far group's
		// median.
		assertTrue(median(near) * 1.5 < median(far));
	}

	private static float median(List<Float> values) {
		Collections.sort(values);
		// After sorting, this takes the element at size/2, which for an even count is the upper
		// middle, e.g. index 2 of four values. The caller's list is left sorted.
		return values.get(values.size() / 2);
	}
}
