/*
 * Keeps a process-wide cache that maps image URLs to files in the app's private files directory,
 * and serializes the map to a file so it survives restarts. Callers can ask for a path or bitmap
 * directly, downloading on the calling thread when they request it, or they can queue the URL.
 * Queued URLs are drained by a single background thread started on demand. For each URL it
 * downloads the file, stores it under a digest-based name, records the entry, tells the waiting
 * delegates and rewrites the map file. Every entry point first calls initialize with a Context,
 * because all static state starts null.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.util.ByteArrayBuffer;

public class ImageCaching {
	static File persistentCacheFile;
	/**
	 * Maps a URL to a bare file name inside downloadsPath, not to a full path.
	 */
	static Hashtable<String, String> downloadedUrls;
	/**
	 * Per-URL lists of callbacks waiting for a queued download; a list is removed once its URL
	 * succeeds or fails.
	 */
	static Hashtable<String, ArrayList<Delegate>> downloadingDelegates;
	/**
	 * FIFO queue of pending URLs; cacheURL checks only the downloaded map, so the same URL can
	 * appear more than once.
	 */
	static ArrayList<String> urlsToCache;
	static File downloadsPath;
	/**
	 * Stays null until the first URL is queued; after that, the one thread runs for the life of
	 * the process.
	 */
	static Thread backgroundThread;
	
	/**
	 * Does nothing when the URL already has a file. Otherwise it queues the URL, wakes the worker,
	 * registers the optional delegate and makes sure the worker exists.
	 */
	static synchronized void cacheURL(Context context, String url, Delegate delegate) {
		initialize(context);
		if (downloadedUrls.get(url) == null) {
			urlsToCache.add(url);
			try {
				// notify must be called while holding the queue's own monitor, which the worker
				// waits on; any failure here is swallowed.
				synchronized (urlsToCache) {
					urlsToCache.notify();
				}
			} catch (Exception e) {}
			if (delegate != null) {
				ArrayList<Delegate> delegates = downloadingDelegates.get(url);
				if (delegates == null) {
					delegates = new ArrayList<Delegate>();
					downloadingDelegates.put(url, delegates);
				}
				delegates.add(delegate);
			}
			fireBackgroundThread();
		}
	}
	
	static synchronized void fireBackgroundThread() {
		if (backgroundThread == null) {
			backgroundThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The loop never exits: it drains the queue, then sleeps until new work
					// arrives.
					while (true) {
						downloadQueuedImages();
						// The emptiness check is repeated after every wake-up, so a spurious
						// wake-up just waits again. It holds the monitor that cacheURL notifies
						// on, so a URL queued between the check and the wait is not missed.
						synchronized (urlsToCache) {
							while (urlsToCache.isEmpty()) {
								try {
									urlsToCache.wait();
								} catch (Exception e) {}
							}
						}
					}
				}
			});
			backgroundThread.start();
		}
	}
	
	/**
	 * Takes from the head, so URLs are downloaded in the order they were queued; null on an empty
	 * queue ends downloadQueuedImages.
	 */
	static synchronized String dequeueURL() {
		String url = null;
		if (urlsToCache.size() > 0) {
			url = urlsToCache.get(0);
			urlsToCache.remove(0);
		}
		return url;
	}
		
	/**
	 * Builds a hex string from the MD5 digest of the string's bytes; returns null if any step
	 * throws.
	 */
	static String computeMD5(String src) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(src.getBytes());
			byte[] result = md5.digest();
			StringBuffer hexString = new StringBuffer(md5.getDigestLength() * 2);
			for (int i=0;i<md5.getDigestLength();i++) {
				hexString.append(Integer.toHexString(result[i]));
			}
			return hexString.toString();
		} catch (Exception e) {
			return null;
		}
	}
	
	static void downloadQueuedImages() {
		while (true) {
			String url = dequeueURL();
			if (url == null)
				return;
			downloadImage(url);
		}
	}

	/**
	 * Runs on the worker and also on a caller's thread when a direct download is requested; the
	 * network and file I/O happen outside the class lock. On failure, the waiting delegates are
	 * dropped without being told.
	 */
	static String downloadImage(String url) {
		try {
			String name = url.substring(url.lastIndexOf("/") + 1);
			String extension = name.substring(name.lastIndexOf(".") + 1);
			byte[] contents = downloadURL(url);
			if (contents != null) {
				File localFile = new File(downloadsPath, computeMD5(url) + "." + extension);
				localFile.createNewFile();
				OutputStream fileStream = new FileOutputStream(localFile);
				fileStream.write(contents);
				fileStream.close();
				addFileToCache(url, localFile.getName());
				notifyDelegatesOfURL(url);
				// The whole map is rewritten after each successful download.
				writeToDisk();
				return localFile.getName();
			} else {
				removeDelegatesOfURL(url);
			}
		} catch (Exception e) {
			removeDelegatesOfURL(url);
		}
		return null;
	}
	
	static synchronized void addFileToCache(String url, String file) {
		downloadedUrls.put(url, file);
	}
	
	/**
	 * Callbacks run on the downloading thread while the class lock is held.
	 */
	static synchronized void notifyDelegatesOfURL(String url) {
		ArrayList<Delegate> delegates = downloadingDelegates.get(url);
		if (delegates != null) {
			for (Delegate d : delegates) {
				d.imageCached(url);
			}
			downloadingDelegates.remove(url);
		}
	}
	
	static synchronized void removeDelegatesOfURL(String url) {
		
			downloadingDelegates.remove(url);
		
	}
	
	/**
	 * Lets a caller that is going away stop being notified; emptied lists stay in the map until
	 * their URL finishes.
	 */
	static synchronized void removeDelegate(Delegate delegate) {
			// remove this delegate from the waiting list of every URL
			for (ArrayList<Delegate> delegates : downloadingDelegates.values()) {
				delegates.remove(delegate);
			}
	}
	
	static synchronized String fileFromCache(String url) {
			return downloadedUrls.get(url);
	}
	
	/**
	 * Null or empty URLs give null. With download false, a cache miss queues the URL and returns
	 * null at once; with download true, the download happens on this thread. Decoding can also
	 * return null.
	 */
	static Bitmap imageForURL(Context context, String url, boolean download) {
		Bitmap bitmap = null;
		if (url != null && url.length() != 0) {
			initialize(context);
			String downloadedFile = fileFromCache(url);
			if (downloadedFile == null) {
				if (!download) {
					cacheURL(context, url, null);
					return null;
				} else {
					downloadedFile = downloadImage(url);
					if (downloadedFile == null)
						return null;
				}
			}
			File file = new File(downloadsPath, downloadedFile);
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		return bitmap;
	}
	
	/**
	 * Same cache-or-download flow as imageForURL, but it returns an absolute path instead of
	 * decoding, and has no empty-URL check.
	 */
	static String localPathForURL(Context context, String url, boolean download) {
		initialize(context);
		String downloadedFile = fileFromCache(url);
		if (downloadedFile == null) {
			if (!download) {
				cacheURL(context, url, null);
				return null;
			} else {
				downloadedFile = downloadImage(url);
				if (downloadedFile == null)
					return null;
			}
		}
		File file = new File(downloadsPath, downloadedFile);
		return file.getAbsolutePath();
	}
	
	/**
	 * Reads the whole response into memory in 1024-byte chunks; any exception yields null.
	 */
	private static byte[] downloadURL(String url) {
		try {
			URL u = new URL(url);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			c.connect();

			ByteArrayBuffer bb = new ByteArrayBuffer(1024);
			
			final int len1 = 1024;
			InputStream in = c.getInputStream();
			byte[] buffer = new byte[len1];
			int len;
			while ((len = in.read(buffer)) > 0) {
				for (int i = 0; i < len; i++) {
					bb.append((char) buffer[i]);
				}
			}
			in.close();
			c.disconnect();
			return bb.toByteArray();
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * The first call fixes the paths from the given context. The map is loaded from its file when
	 * the file exists and can be read; otherwise it starts empty.
	 */
	static synchronized void initialize(Context context) {
		if (downloadsPath == null) {
			downloadsPath = context.getFilesDir();
			persistentCacheFile = context.getFileStreamPath("ImageCache.obj");
			downloadingDelegates = new Hashtable<String, ArrayList<Delegate>>();
		}
		if (urlsToCache == null) {
			urlsToCache = new ArrayList<String>();
		}
		if (downloadedUrls == null) {
			File file = persistentCacheFile;
			try {
				InputStream fileStream = new FileInputStream(file);
				ObjectInputStream in = new ObjectInputStream(fileStream);
				Object obj = in.readObject();
				if (obj instanceof Hashtable)
					downloadedUrls = (Hashtable<String, String>)obj;
				in.close();
				fileStream.close();
			} catch (Exception e) {
				downloadedUrls = new Hashtable<String, String>();
			}
		}
	}
	
	/**
	 * Write failures are ignored; the in-memory map remains the one that lookups use.
	 */
	static synchronized void writeToDisk() {
		try {
			OutputStream fileStream = new FileOutputStream(persistentCacheFile);
			ObjectOutputStream out = new ObjectOutputStream(fileStream);
			out.writeObject(downloadedUrls);
			out.close();
			fileStream.close();
		} catch (Exception e) {}
	}
	
	/**
	 * Called from whichever thread performed the download, which need not be the UI thread.
	 */
	interface Delegate {
		void imageCached(String url);
	}
}
