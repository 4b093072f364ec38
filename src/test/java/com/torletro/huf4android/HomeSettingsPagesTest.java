package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.layout.PageController;
import com.torletro.powerdvd.PDA111031_02.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HomeSettingsPagesTest {
	private final PageHost host = new PageHost();

	@After
	public void close() {
		host.close();
	}

	private ImageView image(int id) {
		return (ImageView) host.page.findViewById(id);
	}

	@Test
	public void homeShowsThumbnailsTakesIconsAndSendsClicks() throws Exception {
		PageController home = host.show("HUFHOMECONTROLLER", "HomeController", R.id.viewHome);
		for (int id : new int[] {R.id.ImageViewPhoto1, R.id.ImageViewMusic1, R.id.ImageViewVideo1, R.id.ImageViewWebcam})
			assertNotNull(image(id).getDrawable());

		File jpg = File.createTempFile("latest", ".jpg");
		try (FileOutputStream os = new FileOutputStream(jpg)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		assertEquals("", host.call("HUFHOMECONTROLLER", "setIcon", "[\"Webcam\", \"" + jpg + "\"]"));
		assertNull(image(R.id.ImageViewPhoto2).getDrawable());
		assertEquals("", host.call("HUFHOMECONTROLLER", "setIcon", "[\"Photo\", \"" + jpg + "\"]"));
		assertNotNull(image(R.id.ImageViewPhoto2).getDrawable());
		assertNull(image(R.id.ImageViewMusic2).getDrawable());
		assertNull(image(R.id.ImageViewVideo2).getDrawable());

		host.rotate();
		View photo = host.page.findViewById(R.id.buttonPhoto);
		assertSame(host.page.findViewById(R.id.layoutPhoto), photo.getParent());
		assertNotNull(image(R.id.ImageViewPhoto2).getDrawable());

		assertEquals("huf.HomeController.photoBtnClicked()", host.click(R.id.buttonPhoto));
		assertEquals("huf.HomeController.musicBtnClicked()", host.click(R.id.buttonMusic));
		assertEquals("huf.HomeController.videoBtnClicked()", host.click(R.id.buttonVideo));
		assertEquals("huf.HomeController.webcamBtnClicked()", host.click(R.id.buttonWebcam));
		assertEquals("huf.HomeController.aboutBtnClicked()", host.click(R.id.imageButtonAbout));
		assertEquals("huf.HomeController.logoBtnClicked()", host.click(R.id.imageButtonLifeStore));
	}

	@Test
	public void homeShownAgainOverItselfStaysShown() throws Exception {
		host.show("HUFHOMECONTROLLER", "HomeController", R.id.viewHome);
		host.show("HUFHOMECONTROLLER", "HomeController", R.id.viewHome);
		assertEquals(View.VISIBLE, host.page.findViewById(R.id.viewHome).getVisibility());
	}

	private String text(int id) {
		return ((TextView) host.page.findViewById(id)).getText().toString();
	}

	private boolean checked(int id) {
		return ((CheckBox) host.page.findViewById(id)).isChecked();
	}

	@Test
	public void settingsSendClicksAndFollowThePage() throws Exception {
		PageController settings = host.show("HUFDMSSETTINGCONTROLLER", "DMSSettingController", R.id.viewDMSSetting);
		String ctrl = "HUFDMSSETTINGCONTROLLER";
		assertEquals("huf.DMSSettingController.backBtnClicked()", host.click(R.id.TopBackButton));
		assertEquals("huf.DMSSettingController.setDMS()", host.click(R.id.DMSSettingPageEnableButton));
		assertEquals("huf.DMSSettingController.setDMS(\"" + R.id.checkBoxDMSSettingEnable + "\")",
				host.click(R.id.checkBoxDMSSettingEnable));
		assertEquals("huf.DMSSettingController.setDMR()", host.click(R.id.DMSSettingPageRendererButton));
		assertEquals("huf.DMSSettingController.setDMR(\"" + R.id.checkBoxDMSSettingRendererEnable + "\")",
				host.click(R.id.checkBoxDMSSettingRendererEnable));
		assertEquals("huf.DMSSettingController.onCleanAllowListClick()", host.click(R.id.DMSSettingPageClearListButton));
		assertEquals("huf.DMSSettingController.setFriendlyName()", host.click(R.id.DMSSettingPageFriendlyNameButton));
		assertEquals("huf.DMSSettingController.networkInformationClick()", host.click(R.id.NetworkInformationButton));

		// Sharing: the row flips the box, the box keeps its own new state; both show it at once.
		assertEquals("huf.DMSSettingController.setShareAudio()", host.click(R.id.DMSSettingPageMusicButton));
		assertTrue(checked(R.id.checkBoxDMSSettingMusicEnable));
		assertEquals("Enabled", text(R.id.textViewDMSSettingPageMusicResult));
		assertEquals("huf.DMSSettingController.setShareAudio()", host.click(R.id.checkBoxDMSSettingMusicEnable));
		assertFalse(checked(R.id.checkBoxDMSSettingMusicEnable));
		assertEquals("Disabled", text(R.id.textViewDMSSettingPageMusicResult));
		assertEquals("huf.DMSSettingController.setShareImage()", host.click(R.id.DMSSettingPagePhotoButton));
		assertEquals("Enabled", text(R.id.textViewDMSSettingPagePhotoResult));
		assertEquals("huf.DMSSettingController.setShareVideo()", host.click(R.id.checkBoxDMSSettingVideoEnable));
		assertEquals("Enabled", text(R.id.textViewDMSSettingPageVideoResult));

		// The page's calls.
		host.call(ctrl, "toggleDMSSettingEnable", "[false]");
		assertEquals("Disabled", text(R.id.textViewDMSSettingPageEnableResult));
		assertEquals(View.GONE, host.page.findViewById(R.id.layoutDMSSettingDetails).getVisibility());
		assertEquals(View.GONE, host.page.findViewById(R.id.DMSSettingPageClearListButton).getVisibility());
		host.call(ctrl, "toggleDMSSettingEnable", "[true]");
		assertEquals(View.VISIBLE, host.page.findViewById(R.id.layoutDMSSettingDetails).getVisibility());
		host.call(ctrl, "toggleRendererEnable", "[true]");
		assertTrue(checked(R.id.checkBoxDMSSettingRendererEnable));
		assertEquals("Enabled", text(R.id.textViewDMSSettingPageMediaRendererResult));
		host.call(ctrl, "clearCheckBox", "[" + R.id.checkBoxDMSSettingRendererEnable + "]");
		assertFalse(checked(R.id.checkBoxDMSSettingRendererEnable));
		host.call(ctrl, "setFriendlyNameUI", "[\"Living room\"]");
		assertEquals("Living room", text(R.id.textViewDMSSettingPageFriendlyName));
		host.call(ctrl, "setNetworkInformationTextViewUI", "[\"home-wifi\"]");
		host.call(ctrl, "toggleNetworkInformationEnable", "[]");
		assertEquals(View.VISIBLE, host.page.findViewById(R.id.NetworkInformationButton).getVisibility());

		// Rotation puts the saved texts, boxes and visibilities back on the views.
		((TextView) host.page.findViewById(R.id.textViewDMSSettingPageFriendlyName)).setText("");
		host.page.findViewById(R.id.layoutDMSSettingDetails).setVisibility(View.GONE);
		host.rotate();
		assertEquals("Living room", text(R.id.textViewDMSSettingPageFriendlyName));
		assertEquals(View.VISIBLE, host.page.findViewById(R.id.layoutDMSSettingDetails).getVisibility());
		assertTrue(checked(R.id.checkBoxDMSSettingRendererEnable));
	}

	@Test
	public void networkInformationDialogShowsTheConnectionAndCloses() {
		assertEquals("", host.call("HUFPALWIDGET", "showNetworkInformationDialog",
				"[\"home-wifi\", \"127.0.0.1\", \"02:00:00:00:00:00\", \"127.0.0.2\"]"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("home-wifi", ((TextView) dialog.findViewById(R.id.network_info_dialog_current_connection)).getText().toString());
		assertEquals("127.0.0.2", ((TextView) dialog.findViewById(R.id.network_info_dialog_gateway)).getText().toString());
		dialog.findViewById(R.id.network_info_dialog_closeButton).performClick();
		assertFalse(dialog.isShowing());
	}
}
