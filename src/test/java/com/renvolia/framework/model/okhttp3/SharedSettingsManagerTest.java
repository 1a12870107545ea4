/*
 * Checks SharedSettingsManager on served JSON. It reads values and config credentials, and picks a
 * certificate pinner for a URL from the pinningConfig list. Over real HTTPS, a ConfigFeed loads
 * only when the host's pin matches the served key. Pin entries are built with an expiry one day
 * ahead of the device's clock.
 */
package com.renvolia.framework.model.okhttp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renvolia.framework.R;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.CertificatePinner;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedSettingsManagerTest {

	/**
	 * The UK locale gives English day and month names, as an HTTP Date header needs, and UTC keeps
	 * the time free of the device's zone.
	 */
	private static String date(String pattern, long time) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.UK);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	private static String pin(String domain, String hash) {
		// Shorthand for a pin in publicKeyHash mode, listed under publicKeyHashes.
		return pin(domain, "publicKeyHash", "publicKeyHashes", hash);
	}

	private static String pin(String domain, String mode, String list, String data) {
		// The expiry is 24 hours after the device's current time, written in compact UTC form.
		String expires = date("yyyyMMdd'T'HHmmss'Z'", System.currentTimeMillis() + 24 * 3600 * 1000);
		// Loose JSON with unquoted keys and single-quoted strings, which the settings accept as
		// the first test shows.
		return "{domain:'" + domain + "',pinningMode:" + mode + "," + list + ":[{data:'" + data + "',expirationDate:'" + expires + "'}]}";
	}

	@Test
	public void servedSettingsGiveValuesCredentialsAndTheFirstMatchingPinner() throws Exception {
		// Two distinct base64 SHA-256 values, so the pinners built from them can be told apart.
		String one = ByteString.encodeUtf8("one").sha256().base64();
		String two = ByteString.encodeUtf8("two").sha256().base64();
		MockWebServer server = new MockWebServer();
		// the server's clock is two days behind the device's: by the server's time no pin expires for three days
		server.enqueue(new MockResponse().addHeader("Date", date("EEE, d MMM yyyy HH:mm:ss 'GMT'", System.currentTimeMillis() - 2 * 24 * 3600 * 1000))
				.setBody("{configUserName:cfg,configPassword:pw,aimAnalyticsAccessKey:ak,pinningConfig:["
						+ "{domain:'cert.example.org',pinningMode:certificate}," + pin("*.example.org", one) + ","
						+ pin("api.example.org", two) + "," + pin("feeds.test", two) + "]}"));
		// The shared manager instance, whose pins ConfigFeed uses in the next test.
		SharedSettingsManager settings = SharedSettingsManager.getInstance();
		settings.load(RuntimeEnvironment.getApplication(), server.url("/shared.json").toString(), R.raw.shared_settings_android_enc, true);
		// The server is shut down before the getters run, so every value below comes from what
		// load stored.
		server.shutdown();

		assertEquals("cfg", settings.getConfigUsername());
		assertEquals("pw", settings.getConfigPassword());
		assertEquals("ak", settings.getValue("aimAnalyticsAccessKey"));
		assertNull(settings.getValue("absent"));

		// The first entry whose domain matches wins: the wildcard comes before api.example.org, so
		// it is chosen for that host.
		CertificatePinner wildcard = new CertificatePinner.Builder().add("*.example.org", "sha256/" + one).build();
		assertEquals(wildcard, settings.getCertificatePinner("https://api.example.org/feed"));
		// The certificate-mode entry for cert.example.org comes first but has no key list; the
		// wildcard's pinner is returned, so that entry gives no pinner of its own.
		assertEquals(wildcard, settings.getCertificatePinner("https://cert.example.org/"));
		// A plain http URL still gets the pinner for its host.
		assertEquals(new CertificatePinner.Builder().add("feeds.test", "sha256/" + two).build(), settings.getCertificatePinner("http://feeds.test/x"));
		// *.example.org does not cover the bare domain, and no other entry matches it.
		assertNull(settings.getCertificatePinner("https://example.org/"));
		// A string that is not a URL yields null rather than an exception.
		assertNull(settings.getCertificatePinner("not a url"));
	}

	@Test
	public void feedsOverHttpsLoadOnlyWithTheirHostsPin() throws Exception {
		// the build's keystore, whose certificate the tests' JVM trusts, serves HTTPS for localhost and 127.0.0.1
		KeyStore keys = KeyStore.getInstance("PKCS12");
		// The same password opens the store and its private keys.
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		keys.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		MockWebServer server = new MockWebServer();
		// false: the server does not tunnel through a proxy.
		server.useHttps(tls.getSocketFactory(), false);
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// Each answer echoes the request path into urls/home, so a test can tell which
				// request a feed's data came from.
				return new MockResponse().setBody("<config><urls home=\"" + request.getPath() + "\"/></config>");
			}
		});
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		Context context = RuntimeEnvironment.getApplication();
		String byName = "https://localhost:" + server.getPort(), byAddress = "https://127.0.0.1:" + server.getPort();
		// No pins are loaded yet, so this unpinned request reaches the server; it is one of the
		// two the server counts at the end.
		assertTrue(new ConfigFeed().load(context, byAddress + "/unpinned", R.raw.shared_settings_android_enc, true));

		// localhost is pinned by its public key itself (base64 DER), 127.0.0.1 by another key's hash
		String key = ByteString.of(keys.getCertificate("localhost").getPublicKey().getEncoded()).base64();
		// A hash of other bytes, which the served key cannot match.
		String wrong = ByteString.encodeUtf8("another key").sha256().base64();
		MockWebServer settingsServer = new MockWebServer();
		settingsServer.enqueue(new MockResponse().setBody("{pinningConfig:[" + pin("localhost", "publicKey", "publicKeys", key) + "," + pin("127.0.0.1", wrong) + "]}"));
		// Once loaded into the shared manager, these pins apply to later ConfigFeed requests to
		// these hosts.
		SharedSettingsManager.getInstance().load(context, settingsServer.url("/pins.json").toString(), R.raw.shared_settings_android_enc, true);
		settingsServer.shutdown();

		ConfigFeed pinned = new ConfigFeed();
		assertTrue(pinned.load(context, byName + "/pinned", R.raw.shared_settings_android_enc, true));
		// The echoed path shows the data came from the server, not from the fallback resource.
		assertEquals("/pinned", pinned.getValue("urls", "home"));
		assertFalse(new ConfigFeed().load(context, byAddress + "/mispinned", R.raw.shared_settings_android_enc, true));
		// Two requests were recorded: the unpinned and the pinned one; the mispinned load never
		// got as far as a request.
		assertEquals(2, server.getRequestCount());
		server.shutdown();
	}
}
