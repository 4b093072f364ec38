package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.torletro.powerdvd.PDA111031_02.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The page's own script run against MainPage: its glue joins the native pages and plug-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScript.Web.class)
public class PageGlueTest {
	private PageScript script;

	@After
	public void close() {
		script.close();
	}

	@Test
	public void pageShowsHomeOnLoadAndItsButtonsOpenThePages() throws Exception {
		script = new PageScript();
		assertEquals(View.VISIBLE, script.page.findViewById(R.id.viewHome).getVisibility());
		script.page.findViewById(R.id.buttonPhoto).performClick();
		script.settle();
		assertEquals(View.VISIBLE, script.page.findViewById(R.id.viewPhotoBrowser).getVisibility());
		assertEquals(View.GONE, script.page.findViewById(R.id.viewHome).getVisibility());
	}
}
