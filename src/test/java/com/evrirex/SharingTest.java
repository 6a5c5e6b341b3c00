package com.evrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrirex.common.SettingManager;
import com.evrirex.model.ModelsManager;
import com.evrirex.model.ModelsSharing;
import com.evrirex.stubs.SketchfabStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
	private static final String TOKEN = "stand-in-token";
	/**
	 * Static, so one server serves every test of the class and is never stopped; uploads from
	 * earlier tests stay in its uids().
	 */
	private static SketchfabStandIn sSketchfab;

	@Before
	public void startSketchfab() throws IOException {
		// Only the first @Before creates the server and sets the API property; later tests reuse
		// both.
		if (sSketchfab == null) {
			// Port 0 lets the system choose a free port, which modelsUrl then reads back from the
			// server.
			sSketchfab = new SketchfabStandIn(0, TOKEN);
			System.setProperty(SketchfabStandIn.API_PROPERTY, sSketchfab.modelsUrl());
		}
	}

	@After
	public void leaveTheApp() {
		// JUnit runs this after each test, including one that failed.
		AppDriver.leave();
	}

	/** Saves the token in the settings and a model in the gallery, and opens the gallery. */
	private static GalleryActivity openGallery(String token) {
		MainActivity main = AppDriver.start();
		AppDriver.click(main, R.id.main_settings_btn);
		SettingsActivity settings = AppDriver.next(main, SettingsActivity.class);
		((EditText) settings.findViewById(R.id.settings_sketchfab_token)).setText(token);
		AppDriver.click(settings, R.id.settings_save_btn);
		// The model comes from GalleryTest's helper, so the gallery opened next has at least one
		// page to share.
		GalleryTest.saveCube();
		AppDriver.click(main, R.id.main_gallery_btn);
		return AppDriver.next(main, GalleryActivity.class);
	}

	/** Share, name, description, Upload; then back in the gallery while the upload runs. */
	private static void startSharing(GalleryActivity gallery) {
		assertTrue(shadowOf(gallery).clickMenuItem(R.id.action_gallery_share));
		SharingActivity sharing = AppDriver.next(gallery, SharingActivity.class);
		// Clicking Upload before the button is enabled would do nothing, so the helper waits until
		// the model is ready to share.
		AppDriver.waitUntil("the model is ready to share",
				() -> sharing.findViewById(R.id.sharing_upload_btn).isEnabled());
		((EditText) sharing.findViewById(R.id.sharing_model_name)).setText("Cube");
		((EditText) sharing.findViewById(R.id.sharing_model_desc)).setText("A scanned cube");
		AppDriver.click(sharing, R.id.sharing_upload_btn);
		// Upload closes the sharing screen while the upload goes on, so the test returns to the
		// gallery to see its state.
		assertTrue(sharing.isFinishing());
		AppDriver.back(gallery);

		// Checked right after returning, while the sharing state is still PROCESSING, so the
		// gallery shows the processing icon.
		ImageButton icon = gallery.findViewById(R.id.gallery_sketchfab_icon);
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertEquals(R.drawable.ic_menu_sketchfab_processing, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	/** Waits until the upload of the first model has ended, and returns how it ended. */
	private static ModelsSharing.SharingInfo endOfUpload() {
		// Index 0 is the first model; the loop ends once its state is no longer PROCESSING.
		AppDriver.waitUntil("the upload has ended", () -> ModelsManager.getInstance()
				.getSketchfabSharingInfo(0).shInfo.state != ModelsSharing.SharingInfo.State.PROCESSING);
		return ModelsManager.getInstance().getSketchfabSharingInfo(0).shInfo;
	}

	/** Shares the selected model, which ends as the first, and waits until the upload has ended. */
	private static ModelsSharing.SharingInfo share(GalleryActivity gallery) {
		startSharing(gallery);
		return endOfUpload();
	}

	@Test
	public void anUploadedModelEndsOnSketchfabAndItsIconOpensIt() {
		GalleryActivity gallery = openGallery(TOKEN);
		Set<String> earlier = new HashSet<>(sSketchfab.uids());
		ModelsSharing.SharingInfo info = share(gallery);
		assertEquals(ModelsSharing.SharingInfo.State.SUCCESSED, info.state);
		Set<String> uids = new HashSet<>(sSketchfab.uids());
		uids.removeAll(earlier);
		assertEquals(1, uids.size());
		String uri = "https://sketchfab.com/models/" + uids.iterator().next();
		assertEquals(uri, info.uri);

		ImageButton icon = gallery.findViewById(R.id.gallery_sketchfab_icon);
		assertEquals(R.drawable.ic_menu_sketchfab, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertTrue(icon.performClick());
		assertEquals(gallery.getString(R.string.gallery_sharing_success), ShadowToast.getTextOfLatestToast());
		Intent visit = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, visit.getAction());
		assertEquals(uri, visit.getDataString());
	}

	@Test
	public void anUploadKeepsItsResultWhenAnEarlierModelIsDeletedMeanwhile() throws IOException {
		openGallery(TOKEN);
		File storage = SettingManager.getInstance().getStorageDirectory();
		// Every stored file gets a copy whose leading digits are swapped for a fixed number,
		// giving a second model on disk.
		for (File file : storage.listFiles()) {
			Files.copy(file.toPath(), new File(storage, file.getName().replaceFirst("^\\d+", "99991231235959")).toPath());
		}
		// The gallery is opened afresh after the copy, so it is built with both models.
		MainActivity main = AppDriver.start();
		AppDriver.click(main, R.id.main_gallery_btn);
		GalleryActivity gallery = AppDriver.next(main, GalleryActivity.class);
		startSharing(gallery);
		((ViewPager) gallery.findViewById(R.id.gallery_pager)).setCurrentItem(0);
		assertTrue(shadowOf(gallery).clickMenuItem(R.id.action_gallery_delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The test goes on only once the delete has left a single model.
		AppDriver.waitUntil("the earlier model is deleted", () -> ModelsManager.getInstance().getModelsN() == 1);
		// After the delete the uploaded model is the first, which endOfUpload reads, and it must
		// still end SUCCESSED.
		assertEquals(ModelsSharing.SharingInfo.State.SUCCESSED, endOfUpload().state);
	}

	@Test
	public void aWrongTokenOrAModelThatCannotBePreparedEndsFailed() throws IOException {
		GalleryActivity gallery = openGallery("wrong-token");
		assertEquals(ModelsSharing.SharingInfo.State.FAILED, share(gallery).state);
		ImageButton icon = gallery.findViewById(R.id.gallery_sketchfab_icon);
		assertEquals(R.drawable.ic_menu_sketchfab_failed, shadowOf(icon.getDrawable()).getCreatedFromResId());

		File storage = SettingManager.getInstance().getStorageDirectory();
		// The base name of the first .ply file in storage, e.g. cube.ply gives cube.
		String name = storage.list((dir, file) -> file.endsWith(".ply"))[0].replace(".ply", "");
		File modelDir = new File(new File(SettingManager.getInstance().getTempDirectory(), "ModelsSharingTemp"), name);
		modelDir.getParentFile().mkdirs();
		// A plain file now sits at the path of this model's folder under ModelsSharingTemp; the
		// assert makes sure nothing was there before.
		assertTrue(modelDir.createNewFile());
		assertEquals(ModelsSharing.SharingInfo.State.FAILED, share(gallery).state);
	}

	@Test
	public void sharingWithoutATokenAsksForTheSettings() {
		// With an empty token, Share starts no activity and shows a toast asking for the settings.
		GalleryActivity gallery = openGallery("");
		assertTrue(shadowOf(gallery).clickMenuItem(R.id.action_gallery_share));
		assertNull(shadowOf(gallery).getNextStartedActivity());
		assertEquals(gallery.getString(R.string.gallery_sketchfab_need_settings), ShadowToast.getTextOfLatestToast());
	}
}
