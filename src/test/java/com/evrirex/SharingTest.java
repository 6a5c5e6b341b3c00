package com.evrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrirex.model.ModelsManager;
import com.evrirex.model.ModelsSharing;
import com.evrirex.stubs.SketchfabStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
	private static final String TOKEN = "stand-in-token";
	private static SketchfabStandIn sSketchfab;

	@Before
	public void startSketchfab() throws IOException {
		if (sSketchfab == null) {
			sSketchfab = new SketchfabStandIn(0, TOKEN);
			System.setProperty(SketchfabStandIn.API_PROPERTY, sSketchfab.modelsUrl());
		}
	}

	@After
	public void leaveTheApp() {
		AppDriver.leave();
	}

	/** Saves the token in the settings and a model in the gallery, and opens the gallery. */
	private static GalleryActivity openGallery(String token) {
		MainActivity main = AppDriver.start();
		AppDriver.click(main, R.id.main_settings_btn);
		SettingsActivity settings = AppDriver.next(main, SettingsActivity.class);
		((EditText) settings.findViewById(R.id.settings_sketchfab_token)).setText(token);
		AppDriver.click(settings, R.id.settings_save_btn);
		GalleryTest.saveCube();
		AppDriver.click(main, R.id.main_gallery_btn);
		return AppDriver.next(main, GalleryActivity.class);
	}

	/** Share, name, description, Upload; then back in the gallery until the upload has ended. */
	private static ModelsSharing.SharingInfo share(GalleryActivity gallery) {
		assertTrue(shadowOf(gallery).clickMenuItem(R.id.action_gallery_share));
		SharingActivity sharing = AppDriver.next(gallery, SharingActivity.class);
		AppDriver.waitUntil("the model is ready to share",
				() -> sharing.findViewById(R.id.sharing_upload_btn).isEnabled());
		((EditText) sharing.findViewById(R.id.sharing_model_name)).setText("Cube");
		((EditText) sharing.findViewById(R.id.sharing_model_desc)).setText("A scanned cube");
		AppDriver.click(sharing, R.id.sharing_upload_btn);
		assertTrue(sharing.isFinishing());
		AppDriver.back(gallery);

		ImageButton icon = gallery.findViewById(R.id.gallery_sketchfab_icon);
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertEquals(R.drawable.ic_menu_sketchfab_processing, shadowOf(icon.getDrawable()).getCreatedFromResId());
		AppDriver.waitUntil("the upload has ended", () -> ModelsManager.getInstance()
				.getSketchfabSharingInfo(0).shInfo.state != ModelsSharing.SharingInfo.State.PROCESSING);
		return ModelsManager.getInstance().getSketchfabSharingInfo(0).shInfo;
	}

	@Test
	public void anUploadedModelEndsOnSketchfabAndItsIconOpensIt() {
		GalleryActivity gallery = openGallery(TOKEN);
		ModelsSharing.SharingInfo info = share(gallery);
		assertEquals(ModelsSharing.SharingInfo.State.SUCCESSED, info.state);
		assertEquals(1, sSketchfab.uids().size());
		String uri = "https://sketchfab.com/models/" + sSketchfab.uids().iterator().next();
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
	public void aWrongTokenEndsFailed() {
		GalleryActivity gallery = openGallery("wrong-token");
		assertEquals(ModelsSharing.SharingInfo.State.FAILED, share(gallery).state);
		ImageButton icon = gallery.findViewById(R.id.gallery_sketchfab_icon);
		assertEquals(R.drawable.ic_menu_sketchfab_failed, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void sharingWithoutATokenAsksForTheSettings() {
		GalleryActivity gallery = openGallery("");
		assertTrue(shadowOf(gallery).clickMenuItem(R.id.action_gallery_share));
		assertNull(shadowOf(gallery).getNextStartedActivity());
		assertEquals(gallery.getString(R.string.gallery_sketchfab_need_settings), ShadowToast.getTextOfLatestToast());
	}
}
