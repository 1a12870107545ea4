package com.renvolia.framework.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Observable;
import java.util.Set;

/**
 * Downloads a file (an updated APK) on its own thread into the app's files dir. Observers are told
 * the Integer bytes downloaded so far (when progress updates are on), then the String path of the
 * file when it is done, or the Exception that stopped it.
 */
public class APKDownloadManager extends Observable {

	private final Context context;
	private final String fileName;
	private boolean updateProgress = false;
	private boolean overwriteExisting = false;
	/**
	 * URLs asked to stop. Checked between reads, so a cancel applies to every running download of
	 * that URL.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * @param fileName the name to save under, or null for the last part of the URL's path
	 */
	public APKDownloadManager(Context context, String fileName) {
		this.context = context;
		this.fileName = fileName;
	}

	public void setUpdateProgress(boolean updateProgress) {
		this.updateProgress = updateProgress;
	}

	public void setOverwriteExisting(boolean overwriteExisting) {
		this.overwriteExisting = overwriteExisting;
	}

	public void cancelDownload(String url) {
		cancelled.add(url);
	}

	public void startDownload(final String url) {
		// Clears an earlier cancel so that this download is not stopped at once. A cancel sent
		// before start is therefore lost.
		cancelled.remove(url);
		new Thread(new Runnable() {
			public void run() {
				download(url);
			}
		}, "APKDownload").start();
	}

	private void download(String url) {
		File file = null;
		try {
			// Without a name, ".../app-2.apk?x=1" saves as "app-2.apk", since getPath drops the
			// query.
			String name = fileName != null ? fileName : new URL(url).getPath().replaceAll(".*/", "");
			file = new File(context.getFilesDir(), name);
			// An existing file is reported as done without downloading, unless overwriting is on.
			if (!file.exists() || overwriteExisting) {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int total = 0;
				int read;
				try {
					while ((read = in.read(buffer)) != -1) {
						// A cancelled download deletes the partial file and tells the observers
						// nothing.
						if (cancelled.contains(url)) {
							out.close();
							file.delete();
							return;
						}
						out.write(buffer, 0, read);
						total += read;
						if (updateProgress) {
							notify(total);
						}
					}
				} finally {
					out.close();
					in.close();
					connection.disconnect();
				}
			}
			notify(file.getAbsolutePath());
		} catch (Exception e) {
			// Any failure deletes the file, even one kept from before while it was being
			// overwritten.
			if (file != null) {
				file.delete();
			}
			notify(e);
		}
	}

	private void notify(Object data) {
		setChanged();
		notifyObservers(data);
	}
}
