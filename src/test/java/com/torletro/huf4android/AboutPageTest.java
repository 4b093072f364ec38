package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.layout.ActivationDialog;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.wonton.ProductActivation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The About page (the first commit's AboutController on BasePage), opened by the page's script from Home. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScript.Web.class)
public class AboutPageTest {
	private PageScript script;

	@After
	public void close() {
		script.close();
	}

	private void openAbout() throws Exception {
		script = new PageScript();
		click(R.id.viewHome, R.id.imageButtonAbout);
		assertEquals(View.VISIBLE, visibility(R.id.viewAbout));
	}

	private void click(int page, int id) {
		script.page.findViewById(page).findViewById(id).performClick();
		script.settle();
	}

	private int visibility(int id) {
		return script.page.findViewById(id).getVisibility();
	}

	private String text(int id) {
		return ((TextView) script.page.findViewById(R.id.viewAbout).findViewById(id)).getText().toString();
	}

	private static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void clickDialogButton(Dialog dialog, int index) {
		((ViewGroup) dialog.findViewById(R.id.dialogButtons)).getChildAt(index).performClick();
	}

	@Test
	public void showsTheVersionOfThePackageAndTheButtonsOfThisBuild() throws Exception {
		openAbout();
		assertEquals(View.GONE, visibility(R.id.viewHome));
		assertEquals("1.0", text(R.id.AboutPageVersionNum));
		assertEquals("Torletro Media", text(R.id.AboutPagePDVDVersion));
		assertEquals(View.VISIBLE, visibility(R.id.AboutPageActivationButton));
		assertEquals(View.VISIBLE, visibility(R.id.AboutPageDMSSettingButton));
		assertEquals(View.VISIBLE, visibility(R.id.AboutPageRateButton));
		assertEquals(View.GONE, visibility(R.id.AboutPageCloudSettingButton));
	}

	@Test
	public void linksStartThePureWebView() throws Exception {
		openAbout();
		ShadowActivity activity = shadowOf(script.page);
		click(R.id.viewAbout, R.id.AboutPageOpenSourceButton);
		ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
		assertEquals(105, started.requestCode);
		assertEquals(105, started.intent.getIntExtra("openwebpage", 0));
		click(R.id.viewAbout, R.id.AboutPageUserGuideButton);
		started = activity.getNextStartedActivityForResult();
		assertEquals(103, started.requestCode);
		assertEquals(PureWebView.class.getName(), started.intent.getComponent().getClassName());

		PureWebView web = Robolectric.buildActivity(PureWebView.class, started.intent).setup().get();
		assertEquals("file:///android_asset/userguide.html",
				shadowOf((WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
	}

	@Test
	public void settingsButtonOpensTheSettingsPageOthersChangeNothing() throws Exception {
		openAbout();
		click(R.id.viewAbout, R.id.AboutPageVideoButton);
		click(R.id.viewAbout, R.id.AboutPageCloudSettingButton);
		assertEquals(View.VISIBLE, visibility(R.id.viewAbout));
		assertEquals(View.GONE, visibility(R.id.viewDMSSetting));

		click(R.id.viewAbout, R.id.AboutPageDMSSettingButton);
		assertEquals(View.VISIBLE, visibility(R.id.viewDMSSetting));
		assertEquals(View.GONE, visibility(R.id.viewAbout));
		// The page's glue gave the settings page its state when About opened.
		assertEquals("Torletro Media", ((TextView) script.page.findViewById(R.id.textViewDMSSettingPageFriendlyName)).getText().toString());
	}

	@Test
	public void fiveTapsShowTheBuildAndActivationIsRefused() throws Exception {
		openAbout();
		for (int i = 0; i < 4; i++)
			click(R.id.viewAbout, R.id.aboutPageAPVersion);
		assertEquals(null, ShadowDialog.getLatestDialog());
		click(R.id.viewAbout, R.id.aboutPageAPVersion);
		Dialog version = ShadowDialog.getLatestDialog();
		assertTrue(version.isShowing());
		assertEquals("Free version\n1.0.1", dialogText(version, R.id.message));
		clickDialogButton(version, 0);
		assertFalse(version.isShowing());

		click(R.id.viewAbout, R.id.AboutPageActivationButton);
		ActivationDialog activation = (ActivationDialog) ShadowDialog.getLatestDialog();
		assertEquals("Please enter your serial number.", dialogText(activation, R.id.message));
		ViewGroup fields = (ViewGroup) activation.findViewById(R.id.linearLayoutEditText);
		for (int i = 0; i < fields.getChildCount(); i++)
			((EditText) fields.getChildAt(i)).setText("1234");
		activation.findViewById(R.id.positiveButton).performClick();
		script.settle();
		assertTrue(activation.isShowing());
		assertEquals("The serial number was not accepted.", dialogText(activation, R.id.message));
		assertFalse(ProductActivation.isActivated());
		assertEquals(View.VISIBLE, visibility(R.id.AboutPageActivationButton));
	}

	@Test
	public void backLeavesThePage() throws Exception {
		openAbout();
		click(R.id.viewAbout, R.id.TopBackButton);
		assertEquals(View.VISIBLE, visibility(R.id.viewHome));
		assertEquals(View.GONE, visibility(R.id.viewAbout));
	}

	@Test
	public void networkInformationDialogOpensFromTheSettingsPage() throws Exception {
		openAbout();
		click(R.id.viewAbout, R.id.AboutPageDMSSettingButton);
		click(R.id.viewDMSSetting, R.id.NetworkInformationButton);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(dialog.findViewById(R.id.network_info_dialog_closeButton));
	}

	@Test
	public void aRotatedPageBindsItsNewViews() throws Exception {
		openAbout();
		View before = script.page.findViewById(R.id.AboutPageVersionNum);
		script.rotate();
		script.settle();
		assertFalse(before == script.page.findViewById(R.id.AboutPageVersionNum));
		assertEquals("1.0", text(R.id.AboutPageVersionNum));
		click(R.id.viewAbout, R.id.TopBackButton);
		assertEquals(View.VISIBLE, visibility(R.id.viewHome));
	}

	@Test
	public void noticesAreNewUntilTheNoticeButtonIsTapped() throws Exception {
		openAbout();
		ImageView icon = (ImageView) script.page.findViewById(R.id.AboutPageNoticeButtonIcon);
		assertEquals(R.drawable.ico_notice_new, shadowOf(icon.getDrawable()).getCreatedFromResId());
		click(R.id.viewAbout, R.id.AboutPageNoticeButton);
		assertEquals(R.drawable.ico_notice, shadowOf(icon.getDrawable()).getCreatedFromResId());
		click(R.id.viewAbout, R.id.TopBackButton);
		click(R.id.viewHome, R.id.imageButtonAbout);
		assertEquals(R.drawable.ico_notice, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}
