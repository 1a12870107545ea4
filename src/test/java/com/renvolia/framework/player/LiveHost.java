package com.renvolia.framework.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.zensario.predictor.AppHost;
import com.zensario.predictor.controller.activity.TSPredictorIntroActivity;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The live player's surroundings in a test: a local server for the app's feeds and streams, the
 * device's MediaPlayer reading what it is given, and the app started on them.
 */
public class LiveHost {

	/**
	 * One server per host, started in the constructor.
	 */
	public final MockWebServer server = new MockWebServer();
	/** What the server answers, by path; anything else is a 404. */
	public final Map<String, MockResponse> responses = new ConcurrentHashMap<>();
	public final List<StreamingApplication.PlayerState> events = new CopyOnWriteArrayList<>();
	public final List<Object> observed = new CopyOnWriteArrayList<>();
	public StreamingService service;
	public MainApplication app;
	/** Whether the app is given its config location; without it the framework starts on its stations alone. */
	public boolean config = true;

	public LiveHost() throws Exception {
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				MockResponse response = responses.get(request.getPath());
				// Served as a clone, so the stored entry stays unchanged to answer the next
				// request.
				return response == null ? new MockResponse().setResponseCode(404) : response.clone();
			}
		});
		server.start();
		// s1 has a high and a low quality stream, s2 a single stream URL.
		responses.put("/stations.xml", new MockResponse().setBody("<stations>"
				+ "<station id=\"s1\" name=\"One\" description=\"Station one\" highQualityStreamUrl=\"" + url("/hq")
				+ "\" lowQualityStreamUrl=\"" + url("/lq") + "\"/><station id=\"s2\" name=\"Two\" streamUrl=\"" + url("/two")
				+ "\"/></stations>"));
		// The device's MediaPlayer reads the stream it is given; one it cannot open fails setDataSource.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				try {
					// The shadow's data source keeps its URL string in a private field.
					Field field = DataSource.class.getDeclaredField("dataSource");
					field.setAccessible(true);
					// Reading the whole stream makes the server record the request; a 404 throws
					// and gives null.
					InputStream in = new URL((String) field.get(dataSource)).openStream();
					while (in.read(new byte[4096]) != -1) {
					}
					in.close();
					// One hour long (3,600,000 ms), ready 300 ms after prepare.
					return new ShadowMediaPlayer.MediaInfo(3600000, 300);
				} catch (Exception e) {
					return null;
				}
			}
		});
	}

	public String url(String path) {
		return server.url(path).toString();
	}

	/** Audio bytes, 4 s at the player's nominal 128 kbit/s. */
	public static MockResponse audio() {
		// 64000 bytes = 512,000 bits, 4 s at 128,000 bit/s.
		return new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(new Buffer().write(new byte[64000]));
	}

	/** Binds the player services with the given live binder and starts the framework on the local server. */
	public MainApplication start(AudioService.AudioLibrary library) throws Exception {
		// A static choice, put back to NATIVE in shutdown.
		StreamingService.setAudioLibrary(library);
		service = AppHost.bind(StreamingService.class);
		AppHost.bind(OnDemandService.class);
		app = (MainApplication) RuntimeEnvironment.getApplication();
		app.setSharedSettingsLocation(url("/shared"), R.raw.shared_settings_android_enc);
		if (config) {
			app.setConfigLocation(url("/config"), R.raw.android_config_pred_1_1);
		}
		app.setStationsLocation(url("/stations.xml"), -1);
		// what the app's IntroActivity does before it starts the framework
		app.setIntroActivityClass(TSPredictorIntroActivity.class);
		initFramework();
		// The app gets its binder only once the bound service connects.
		assertTrue(AppHost.waitFor(() -> app.streamingServiceBinder != null, 5));
		app.addAudioEventListener(new AudioEventListener() {
			@Override
			public void audioEventReceived(AudioEvent event) {
				events.add(event.state);
			}
		});
		app.monitor.addObserver(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				observed.add(data);
			}
		});
		return app;
	}

	/** Runs the main looper and its clock while background threads work, until the condition holds. */
	public static void run(Callable<Boolean> condition) throws Exception {
		// At most 10 s of real time; each turn moves the looper clock 50 ms and sleeps 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	/** Starts the framework as the app's IntroActivity does and waits until it is initialised. */
	public void initFramework() throws Exception {
		final CountDownLatch initialised = new CountDownLatch(1);
		app.initFramework(new MainApplication.FrameworkInitialisedListener() {
			@Override
			public void onFrameworkInitialised(MainApplication.InitStatus status, Object data) {
				initialised.countDown();
			}
		});
		// Waits for both the callback and the app's own flag, for up to 30 s.
		assertTrue(AppHost.waitFor(() -> initialised.getCount() == 0 && app.frameworkInitialised, 30));
	}

	/** Waits for background threads, leaving the main looper alone. */
	public static void until(Callable<Boolean> condition) throws Exception {
		// At most 5 s of real time.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	public void shutdown() throws Exception {
		// Resets the static choice for the next test.
		StreamingService.setAudioLibrary(AudioService.AudioLibrary.NATIVE);
		if (app != null && app.monitor != null) {
			app.monitor.stopMonitor();
		}
		server.shutdown();
	}
}
