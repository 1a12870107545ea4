package com.renvolia.framework.model.okhttp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renvolia.framework.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.CertificatePinner;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedSettingsManagerTest {

	private static String date(String pattern, long time) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.UK);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	private static String pin(String domain, String hash) {
		String expires = date("yyyyMMdd'T'HHmmss'Z'", System.currentTimeMillis() + 24 * 3600 * 1000);
		return "{domain:'" + domain + "',pinningMode:publicKeyHash,publicKeyHashes:[{data:'" + hash + "',expirationDate:'" + expires + "'}]}";
	}

	@Test
	public void servedSettingsGiveValuesCredentialsAndTheFirstMatchingPinner() throws Exception {
		String one = ByteString.encodeUtf8("one").sha256().base64();
		String two = ByteString.encodeUtf8("two").sha256().base64();
		MockWebServer server = new MockWebServer();
		// the server's clock is ten minutes behind the device's
		server.enqueue(new MockResponse().addHeader("Date", date("EEE, d MMM yyyy HH:mm:ss 'GMT'", System.currentTimeMillis() - 600000))
				.setBody("{configUserName:cfg,configPassword:pw,aimAnalyticsAccessKey:ak,pinningConfig:["
						+ "{domain:'cert.example.org',pinningMode:certificate}," + pin("*.example.org", one) + ","
						+ pin("api.example.org", two) + "," + pin("feeds.test", two) + "]}"));
		SharedSettingsManager settings = SharedSettingsManager.getInstance();
		settings.load(RuntimeEnvironment.getApplication(), server.url("/shared.json").toString(), R.raw.shared_settings_android_enc, true);
		server.shutdown();

		assertEquals("cfg", settings.getConfigUsername());
		assertEquals("pw", settings.getConfigPassword());
		assertEquals("ak", settings.getValue("aimAnalyticsAccessKey"));
		assertNull(settings.getValue("absent"));

		CertificatePinner wildcard = new CertificatePinner.Builder().add("*.example.org", "sha256/" + one).build();
		assertEquals(wildcard, settings.getCertificatePinner("https://api.example.org/feed"));
		assertEquals(wildcard, settings.getCertificatePinner("https://cert.example.org/"));
		assertEquals(new CertificatePinner.Builder().add("feeds.test", "sha256/" + two).build(), settings.getCertificatePinner("http://feeds.test/x"));
		assertNull(settings.getCertificatePinner("https://example.org/"));
		assertNull(settings.getCertificatePinner("not a url"));
	}
}
