/*
 * Maps any image name to a file under the app's cache directory, one file per distinct name. It
 * neither creates nor checks the file.
 */
package tv.signet.eyesync.util.imagecache;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Files of images in the app's cache folder, one per name; names may be URLs or "ip:port/file".
 */
public class FileCache {
	private final File mCacheDir;

	public FileCache(Context context) {
		mCacheDir = context.getCacheDir();
	}

	/**
	 * Encoding keeps ':' and '/' out of the file name and gives each name its own file.
	 */
	public File getFile(String name) {
		try {
			return new File(mCacheDir, URLEncoder.encode(name, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-8, so this branch is not expected to
			// run.
			throw new IllegalStateException(e);
		}
	}
}
