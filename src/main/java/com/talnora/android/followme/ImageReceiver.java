/*
 * Fills an ImageView from a URL through ImageCaching. The constructor sets the bitmap at once when
 * the file is already cached; otherwise it registers itself as the download's delegate.
 * imageCached posts the view update to a Handler made on the constructing thread, so the ImageView
 * is updated on that thread's looper.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

/**
 * Puts a URL's image in an ImageView: at once when ImageCaching holds it, else when its download
 * calls back, on the UI thread.
 */
public class ImageReceiver implements ImageCaching.Delegate {
	private final Context context;
	private final ImageView view;
	/**
	 * The Handler is bound to the looper of the thread that builds the receiver.
	 */
	private final Handler handler = new Handler();

	public ImageReceiver(Context ctx, String url, ImageView imageView) {
		context = ctx;
		view = imageView;
		// A null or empty URL leaves the view as it is and starts no download.
		if (url == null || url.length() == 0)
			return;
		ImageCaching.initialize(ctx);
		if (ImageCaching.fileFromCache(url) != null)
			view.setImageBitmap(ImageCaching.imageForURL(ctx, url, false));
		else
			ImageCaching.cacheURL(ctx, url, this);
	}

	/**
	 * The bitmap is read back from the cache by URL, not passed in.
	 */
	public void imageCached(final String url) {
		handler.post(new Runnable() {
			public void run() {
				view.setImageBitmap(ImageCaching.imageForURL(context, url, false));
			}
		});
	}
}
