/*
 * The core's picture loader on Android: each URL is loaded once, on a background thread, into a
 * Bitmap that stays cached. "local://name.png" names a drawable
 * that the app ships (e.g. the favourites channel's icon).
 */
package com.valtevo.me.client_modules.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.IPictureController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AndroidPictureController implements IPictureController {

	private static final String LOCAL_PREFIX = "local://";

	private final Context context;
	/**
	 * Each requested URL maps to one picture. No shown code removes entries, so a URL is loaded at
	 * most once per controller, even when loading fails.
	 */
	private final HashMap<String, LoadedPicture> cache = new HashMap<String, LoadedPicture>();
	/**
	 * One worker thread, so pictures load one at a time, in request order.
	 */
	private final ExecutorService loader = Executors.newSingleThreadExecutor();

	public AndroidPictureController(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	public ILoadedPicture getPicture(String url) {
		return getPicture(url, null);
	}

	@Override
	public ILoadedPicture getPicture(String url, IPictureChangedListener listener) {
		LoadedPicture picture;
		boolean load = false;
		// The lookup and the insert share the lock, so callers asking for the same URL get the
		// same picture, and only the first one schedules a load.
		synchronized (cache) {
			picture = cache.get(url);
			if (picture == null) {
				picture = new LoadedPicture(url);
				cache.put(url, picture);
				load = true;
			}
		}
		// A listener added after loading has finished is never called, so callers should also
		// check hasFinishedLoading.
		if (listener != null) picture.addPictureChangedListener(listener);
		if (load) {
			final LoadedPicture toLoad = picture;
			loader.execute(new Runnable() {
				public void run() {
					// Runs on the worker thread, so listeners are called there and not on the UI
					// thread.
					toLoad.finished(load(toLoad.getUrl()));
				}
			});
		}
		return picture;
	}

	private Bitmap load(String url) {
		if (url == null) return null;
		try {
			if (url.startsWith(LOCAL_PREFIX)) {
				String name = url.substring(LOCAL_PREFIX.length());
				int dot = name.lastIndexOf('.');
				if (dot > 0) name = name.substring(0, dot);
				return BitmapFactory.decodeResource(context.getResources(),
						context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// The timeouts bound how long a stalled server holds the single worker before later
			// URLs get their turn.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			try {
				InputStream in = connection.getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			CoreLog.w("picture " + url + " not loaded: " + e);
			return null;
		}
	}

	private static class LoadedPicture implements ILoadedPicture {
		private final String url;
		private final Vector<IPictureChangedListener> listeners = new Vector<IPictureChangedListener>();
		/**
		 * These fields are volatile because the worker writes them and other threads read them.
		 * The bitmap is set before the finished flag, so a reader that sees finished also sees the
		 * bitmap.
		 */
		private volatile Bitmap bitmap;
		private volatile boolean finished;

		LoadedPicture(String url) {
			this.url = url;
		}

		void finished(Bitmap loaded) {
			bitmap = loaded;
			finished = true;
			// Iterates over a copy so that a listener can remove itself during its callback.
			for (Object l : listeners.toArray()) ((IPictureChangedListener) l).pictureChanged(this);
		}

		public boolean hasFinishedLoading() {
			return finished;
		}

		public Object picture() {
			return bitmap;
		}

		public String getUrl() {
			return url;
		}

		public void addPictureChangedListener(IPictureChangedListener listener) {
			if (!listeners.contains(listener)) listeners.addElement(listener);
		}

		public void removePictureChangedListener(IPictureChangedListener listener) {
			listeners.removeElement(listener);
		}
	}
}
