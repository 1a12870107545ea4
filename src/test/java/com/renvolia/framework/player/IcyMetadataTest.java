/*
 * Checks that both ICY data sources, one on OkHttp and one without it, strip the in-band metadata
 * blocks from the audio and hand each stream title to the callback. Both must send the
 * Icy-MetaData, User-Agent and extra headers. A response without icy-metaint must pass through
 * byte for byte.
 */
package com.renvolia.framework.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IcyMetadataTest {

	/**
	 * 32 bytes of audio, so with a metadata interval of 8 there are four audio chunks.
	 */
	static final byte[] AUDIO = "0123456789abcdefghijklmnopqrstuv".getBytes();

	/** AUDIO with a metadata block after every 8 bytes: a title, an empty block, another title. */
	static MockResponse icyResponse() throws Exception {
		Buffer body = new Buffer();
		// The first title contains an apostrophe, so it must end only at the quote before the
		// semicolon; the empty block reports nothing, and the third also carries a StreamUrl.
		String[] blocks = { "StreamTitle='Guns N' Roses - Patience';", "", "StreamTitle='Two';StreamUrl='';" };
		// A block follows each of the first three 8-byte chunks; the fourth chunk ends the body.
		for (int i = 0; i < AUDIO.length; i += 8) {
			body.write(AUDIO, i, 8);
			if (i / 8 < blocks.length) {
				byte[] text = blocks[i / 8].getBytes("UTF-8");
				// A block is one length byte in 16-byte units, then the text padded with zeros to
				// that size. The first block's 39 bytes give (39+15)/16 = 3, so 48 bytes with 9 of
				// padding; the empty block is a single zero byte.
				int length = (text.length + 15) / 16;
				body.writeByte(length).write(text).write(new byte[length * 16 - text.length]);
			}
		}
		// icy-metaint tells the source how many audio bytes come between blocks.
		return new MockResponse().setHeader("icy-metaint", "8").setHeader("Content-Type", "audio/mpeg").setBody(body);
	}

	static final List<String> TITLES = Arrays.asList("Guns N' Roses - Patience", "Two");

	private final MockWebServer server = new MockWebServer();
	private final List<String> titles = Collections.synchronizedList(new ArrayList<String>());
	private final IcyMetadataCallback callback = new IcyMetadataCallback() {
		@Override
		public void playerMetadata(String songTitle) {
			titles.add(songTitle);
		}
	};

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private byte[] readAll(DataSource.Factory factory) throws Exception {
		DataSource source = factory.createDataSource();
		source.open(new DataSpec(Uri.parse(server.url("/live").toString())));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 5-byte buffer does not line up with the 8-byte interval, so reads cross block
		// boundaries and the stripping must keep its place across calls.
		byte[] buffer = new byte[5];
		for (int read; (read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT;) {
			out.write(buffer, 0, read);
		}
		source.close();
		return out.toByteArray();
	}

	@Test
	public void icyDataSourcesPassTheAudioAndReportEachTitle() throws Exception {
		// Both factories get the same user agent, callback and extra header, so one set of checks
		// covers each.
		DataSource.Factory[] factories = {
				new IcyOkHttpDataSource.Factory("PredictorTest", null, true, callback,
						Collections.singletonMap("X-Station", "one"), null),
				new IcyDataSource.Factory("PredictorTest", null, callback, Collections.singletonMap("X-Station", "one")) };
		for (DataSource.Factory factory : factories) {
			titles.clear();
			server.enqueue(icyResponse());
			assertArrayEquals(AUDIO, readAll(factory));
			assertEquals(TITLES, titles);
			RecordedRequest request = server.takeRequest();
			// The sources ask for in-band metadata with Icy-MetaData set to 1.
			assertEquals("1", request.getHeader("Icy-MetaData"));
			assertEquals("one", request.getHeader("X-Station"));
			assertEquals("PredictorTest", request.getHeader("User-Agent"));
		}
	}

	@Test
	public void aStreamWithoutMetaintPassesUnchanged() throws Exception {
		// The same interleaved body, sent without an icy-metaint header.
		Buffer body = icyResponse().getBody();
		// The clone keeps the buffer whole for the response, since reading a Buffer consumes it.
		byte[] raw = body.clone().readByteArray();
		server.enqueue(new MockResponse().setBody(body));
		// With a null user agent, null headers and a null last argument the source still works;
		// nothing is stripped and no title is reported.
		assertArrayEquals(raw, readAll(new IcyOkHttpDataSource.Factory(null, null, true, callback, null, null)));
		assertEquals(0, titles.size());
	}
}
