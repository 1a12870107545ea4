package com.renvolia.framework.player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Local HTTP proxy on 127.0.0.1 for a player that cannot read Icecast metadata: a request for
 * "/" followed by a stream URL fetches that stream with "Icy-MetaData: 1", answers with its audio
 * only, and notifies the observers of each StreamTitle, as a String.
 */
public class StreamProxy extends Observable implements Runnable {

	/**
	 * A stream that sends nothing for 8 seconds fails its read, which ends that player's
	 * connection.
	 */
	private final OkHttpClient client = new OkHttpClient.Builder().readTimeout(8000, TimeUnit.MILLISECONDS).build();
	private static final List<String> HOP_HEADERS = Arrays.asList("host", "connection", "accept-encoding");

	private final List<Socket> clients = new ArrayList<Socket>();
	private ServerSocket serverSocket;
	private String userAgent;

	/** Opens the listening socket on a free port of 127.0.0.1. */
	public void init() throws IOException {
		// Port 0 takes any free port (see getPort). Binding to the loopback address keeps the
		// proxy off other devices.
		serverSocket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
	}

	/** The User-Agent sent upstream; null sends OkHttp's own. */
	public void setUserAgent(final String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Valid only after init().
	 */
	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Starts accepting connections, each served on a thread of its own. */
	public void start() {
		new Thread(this, "StreamProxy").start();
	}

	/** Stops accepting and ends the connections being served. */
	public void stop() {
		try {
			// Closing makes the blocked accept() throw, which ends run().
			serverSocket.close();
		} catch (IOException e) {
			// closing
		}
		// Closing each socket makes its blocked read or write fail, so its serve() ends.
		synchronized (clients) {
			for (Socket socket : clients) {
				close(socket);
			}
			clients.clear();
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				final Socket socket = serverSocket.accept();
				synchronized (clients) {
					clients.add(socket);
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				}, "StreamProxy client").start();
			}
		} catch (IOException e) {
			// the listening socket was closed by stop
		}
	}

	private void serve(final Socket socket) {
		Response response = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			Request.Builder request = new Request.Builder().url(reader.readLine().split(" ")[1].substring(1));
			for (String line = reader.readLine(); line != null && line.length() > 0; line = reader.readLine()) {
				// the player's headers (those given with its data source) go on to the stream, but for
				// those of the hop to this proxy
				int colon = line.indexOf(':');
				String name = colon > 0 ? line.substring(0, colon).trim() : "";
				if (colon > 0 && !HOP_HEADERS.contains(name.toLowerCase(Locale.US))) {
					request.header(name, line.substring(colon + 1).trim());
				}
			}
			// Set after the player's headers, so a header of the same name from the player is
			// replaced.
			request.header("Icy-MetaData", "1");
			if (userAgent != null) {
				request.header("User-Agent", userAgent);
			}
			response = client.newCall(request.build()).execute();
			OutputStream out = socket.getOutputStream();
			String contentType = response.header("Content-Type");
			// Only the status and Content-Type go back, as HTTP/1.0, so the player reads audio
			// until the connection closes. icy-metaint is never passed on.
			out.write(("HTTP/1.0 " + response.code() + " " + response.message() + "\r\n"
					+ (contentType != null ? "Content-Type: " + contentType + "\r\n" : "") + "\r\n").getBytes("ISO-8859-1"));
			InputStream in = response.body().byteStream();
			String metaint = response.header("icy-metaint");
			// A metaint that is not a number throws and ends the connection; a missing one leaves
			// -1.
			int period = metaint == null ? -1 : Integer.parseInt(metaint.trim());
			// Error bodies and streams without metadata are copied through as they are.
			if (response.isSuccessful() && period > 0) {
				in = new IcyInputStream(in, period, new IcyMetadataCallback() {
					@Override
					public void playerMetadata(final String songTitle) {
						notifyTitle(songTitle);
					}
				}, null);
			}
			byte[] buffer = new byte[8192];
			// Copies until the stream ends, the player closes, or stop() closes the socket.
			for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
				out.write(buffer, 0, read);
			}
		} catch (Exception e) {
			// the player or the stream went away, or the request was not one for a stream
		} finally {
			// Runs on every exit, so the upstream call is released and stop() no longer holds this
			// socket.
			if (response != null) {
				response.close();
			}
			synchronized (clients) {
				clients.remove(socket);
			}
			close(socket);
		}
	}

	private void notifyTitle(final String title) {
		// Without setChanged() notifyObservers does nothing. Observers run on this client's
		// thread.
		setChanged();
		notifyObservers(title);
	}

	private static void close(final Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// closing
		}
	}
}
