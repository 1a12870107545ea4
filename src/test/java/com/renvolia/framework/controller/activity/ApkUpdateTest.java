package com.renvolia.framework.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import com.zensario.predictor.AppHost;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {

	public static class HostActivity extends FrameworkActivity {
	}

	@Test
	public void downloadsTheApkShowingProgressThenOpensTheInstaller() throws Exception {
		MockWebServer server = new MockWebServer();
		server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[40000])));
		server.start();
		final HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		activity.downloadUpdatedApk(new JSONObject().put("DownloadUrl", server.url("/ota/app-2.apk").toString()).put("Notes", "Fixes"));
		assertTrue(AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10));
		server.shutdown();

		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Downloaded 39Kb", shadowOf(dialog).getMessage().toString());
		assertTrue(!dialog.isShowing() && activity.isFinishing());
		Intent install = shadowOf(activity).getNextStartedActivity();
		File apk = new File(activity.getFilesDir(), "app-2.apk");
		assertEquals(40000, apk.length());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}
