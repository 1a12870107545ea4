package com.renvolia.framework.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image and decodes it scaled down toward width x height: by a power of two that keeps
 * it at least that size, then, when allowed to scale, exactly to fit within it. The result (null on
 * failure) goes to onPostExecute, which callers override.
 */
public class FetchBitmapTask extends AsyncTask<Uri, Void, Bitmap> {

	private final int width;
	private final int height;
	private final boolean allowedToScale;

	public FetchBitmapTask(final int width, final int height, final boolean allowedToScale) {
		this.width = width;
		this.height = height;
		this.allowedToScale = allowedToScale;
	}

	@Override
	protected Bitmap doInBackground(final Uri... uris) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = new URL(uris[0].toString()).openStream();
			try {
				byte[] buffer = new byte[8192];
				// Cancelling stops the download, and what was read so far is still decoded.
				for (int read = in.read(buffer); read != -1 && !isCancelled(); read = in.read(buffer)) {
					bytes.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}
			byte[] data = bytes.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions and allocates no pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sampleSize = 1;
			// Doubles while the halved image still covers the target: 1000x800 toward 200x200
			// gives 4, which decodes at 250x200.
			while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
				sampleSize *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			if (bitmap != null && allowedToScale && (bitmap.getWidth() > width || bitmap.getHeight() > height)) {
				// Keeps the aspect ratio. For example, 250x200 into 200x200 scales by 0.8 to
				// 200x160.
				float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
				// Each side is at least 1 pixel, because createScaledBitmap rejects a zero size.
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
						Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			}
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}
}
