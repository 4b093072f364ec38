package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.torletro.wonton.PipeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** DataReceiverExp started with a pipe's id: its page reads that pipe through HUFPIPEMANAGER. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScript.Web.class)
public class DataReceiverExpTest {
	@Test
	public void pageReadsThePipeItWasStartedWith() throws Exception {
		// The sender writes before it starts the receiver; the data waits in the pipe.
		new PipeManager(null).write("7", "first");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataReceiverExp.class).putExtra("pipeId", "7");
		ActivityController<DataReceiverExp> activity = Robolectric.buildActivity(DataReceiverExp.class, intent).setup();
		DataReceiverExp page = activity.get();
		HufHost.HufBridge bridge = (HufHost.HufBridge) shadowOf((WebView) page.mWebRuntime).getJavascriptInterface(HufHost.BRIDGE_NAME);
		HostScript script = new HostScript(page, bridge, "DataReceiverExp.html");
		try {
			assertEquals("[pipe 7: first]", script.log.toString());
			// Later writes, from any page's HUFPIPEMANAGER, reach the reader as they come.
			bridge.callNative("HUFPIPEMANAGER", "write", "[\"7\",\"second\"]");
			new PipeManager(null).write("8", "other pipe");
			script.settle();
			assertEquals("first,second", script.run("received.join()"));
		} finally {
			script.close();
			activity.pause().stop().destroy();
		}
	}
}
