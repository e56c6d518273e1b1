/*
 * Loads images into ImageViews. A cached file is decoded at once on the calling thread. An
 * uncached http URL is downloaded on a shared pool of three threads into a .part file, renamed
 * into FileCache, and then decoded on the main thread. The shared REQUESTS map holds the last URL
 * each view asked for, so a download that finishes after the view was reused for another URL is
 * dropped. A name that is neither cached nor http is ignored.
 */
package tv.signet.eyesync.util.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows an image from FileCache, downloading an http URL into it first, off the main thread.
 */
public class ImageLoader {
	private static final int TIMEOUT = 5000;
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
	/**
	 * The image each view asks for last; rows are recycled, so a late download checks it.
	 */
	private static final Map<ImageView, String> REQUESTS = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final FileCache mFileCache;

	public ImageLoader(Context context) {
		mFileCache = new FileCache(context);
	}

	/**
	 * A failed load leaves the view as it was.
	 */
	public void displayImage(final String url, final ImageView imageView) {
		// Recorded before any work, so even a cache hit replaces an older pending URL for this
		// view, which then fails the check below.
		REQUESTS.put(imageView, url);
		final File file = mFileCache.getFile(url);
		if (file.exists()) {
			showFile(file, imageView);
		} else if (url.startsWith("http")) {
			EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					if (download(url, file)) {
						MAIN_HANDLER.post(new Runnable() {
							@Override
							public void run() {
								// Compares against the view's latest request on the main thread.
								// For example, a row that asked for a.png and then b.png ignores
								// a.png when it arrives. A view already collected from the weak
								// map yields null and is skipped.
								if (url.equals(REQUESTS.get(imageView))) {
									showFile(file, imageView);
								}
							}
						});
					}
				}
			});
		}
	}

	private void showFile(File file, ImageView imageView) {
		final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Writes to a part file first, so that a broken download never stands as the cached image.
	 */
	private boolean download(String url, File file) {
		final File part = new File(file.getPath() + ".part");
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(part);
			try {
				final byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
				in.close();
				connection.disconnect();
			}
			// The download counts only if the rename succeeds, so showFile is never posted for a
			// file that is not in place.
			return part.renameTo(file);
		} catch (Exception e) {
			part.delete();
			return false;
		}
	}
}
