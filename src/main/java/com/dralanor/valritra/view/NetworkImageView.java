/*
 * Shows an image from a URL, loading it on a shared background pool and keeping the encoded bytes
 * in the application's image cache. setImageSource stamps the view with a fresh random tag; the
 * worker and the main-thread callback check it, so a result from an older request is discarded
 * once the view has been rebound. Decoding falls back to freeing cache memory and retrying when
 * memory runs out.
 */
package com.dralanor.valritra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dralanor.valritra.technical.concurrent.BlockingLifoQueue;
import com.dralanor.valritra.technical.concurrent.ThreadHelper;
import com.dralanor.valritra.technical.helper.Caches;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkImageView extends ImageView {
	/**
	 * Shared by every instance, so all image views draw their downloads from one pool of 5 to 10
	 * threads.
	 */
	private static ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 10, 60L, TimeUnit.SECONDS,
			new BlockingLifoQueue(), new ThreadFactoryBuilder().setNameFormat("NetworkImageViewLoader-%d").build());
	/**
	 * Created on the thread that builds the view; loaded bitmaps are posted through it so they are
	 * applied back on that thread.
	 */
	private Handler handler = new Handler();
	public static final String TAG = NetworkImageView.class.getSimpleName();
	
	public NetworkImageView(Context context) {
		super(context);
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		Drawable d = getDrawable();
		if (d != null && d instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
			if (bitmap != null) {
				// The bitmap is recycled when the view leaves the window; the encoded bytes can
				// stay in the cache, so the image can be decoded again later.
				bitmap.recycle();
			}
			setImageDrawable(null);
		}

		super.onDetachedFromWindow();
	}

	public void setImageSource(String url) {
		setImageSource(url, true);
	}

	public void setImageSource(final String url, boolean cacheFirst) {
		final String writebackProtection = UUID.randomUUID().toString();
		// The view's tag is replaced by this token, so each new call invalidates any load that is
		// still pending for an earlier URL.
		setTag(writebackProtection);
		setImageBitmap(null);
		if (url != null) {
			Bitmap bitmap = getFromCacheIfPresent(url);
			// A cached image is used only when cacheFirst is true; with false, or on a cache miss,
			// a non-empty URL is downloaded again, while a null or empty URL leaves the view
			// blank.
			if (bitmap != null && cacheFirst) {
				setImageBitmap(bitmap);
			} else if(url.length() > 0) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						// The short pause lets a quickly rebound view change its tag first, so the
						// check below can skip a download that is no longer wanted.
						ThreadHelper.sleepSilent(200);

						if (isStillValid(writebackProtection)) {
							final Bitmap bmp = loadImage(url);
							handler.post(new Runnable() {

								@Override
								public void run() {
									onPostExecute(bmp, url, writebackProtection);
								}
							});
						}
					}
				});
			}
		}
	}

	protected void onPostExecute(Bitmap bitmap, String url, String writebackProtection) {
		try {
			// The token is checked again on the main thread, and a null window token means the
			// view is detached, so no image is set.
			if (isStillValid(writebackProtection) && getWindowToken() != null) {
				Caches.getImageCache().cleanUp();
				setImageBitmap(bitmap);
			}
		} catch (Exception e) {
			Log.i("VALRITRA", e.toString());
		}
	}

	private boolean isStillValid(String writebackProtection) {
		return writebackProtection.equals(getTag());
	}

	private Bitmap loadImage(String url) {
		InputStream in = null;
		OutputStream out = null;
		Bitmap bitmap = null;

		final int IO_BUFFER_SIZE = 256;

		try {
			in = new BufferedInputStream(new URL(url).openStream(), IO_BUFFER_SIZE);
		} catch (IOException e) {
			Log.e(TAG, "Could not load Bitmap from: " + url);
			return bitmap;
		}
		final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

		out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
		try {
			ByteStreams.copy(in, out);
			out.flush();

			final byte[] data = dataStream.toByteArray();
			// The raw encoded bytes, not the decoded bitmap, are cached under the URL; each cache
			// hit decodes them again.
			Caches.getImageCache().put(url, data);
			bitmap = decodeByteArray(data);
			try{
			// If decoding returned null, building this message throws, and that exception is
			// caught below so the null bitmap is still returned.
			Log.d(TAG,String.format("Converted image to bitmap [url=>%s , original size=>%d kb, bitmap size = >%d kb]" ,url , data.length/1024 , (bitmap.getRowBytes() * bitmap.getHeight())/1024));
			}catch(NullPointerException npe){
				npe.printStackTrace();
			}


		} catch (final IOException e) {
			Log.e(TAG, "Could not load Bitmap from: " + url);
		} finally {
			Closeables.closeQuietly(in);
			Closeables.closeQuietly(out);
		}
		return bitmap;
	}

	private Bitmap decodeByteArray(byte[] data) {
		return decodeByteArrayWithRetry(data, 0);
	}

	private Bitmap decodeByteArrayWithRetry(byte[] data, int currentRetry) {
		Bitmap bitmap = null;
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel and has no alpha, which is half the memory of the
			// default ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (OutOfMemoryError outOfMemoryError) {
			Caches.releaseMemory();

			// Retries are counted 0 to 3, so up to four decode attempts are made, each after
			// freeing cache memory, before the error propagates.
			if (currentRetry >= 3) {
				throw outOfMemoryError;
			} else {
				bitmap = decodeByteArrayWithRetry(data, currentRetry + 1);
			}
		}

		return bitmap;
	}

	private Bitmap getFromCacheIfPresent(String url) {
		final byte[] data = Caches.getImageCache().getIfPresent(url);

		Bitmap bitmap = null;
		if (data != null) {
			bitmap = decodeByteArray(data);
		}

		return bitmap;
	}
}
