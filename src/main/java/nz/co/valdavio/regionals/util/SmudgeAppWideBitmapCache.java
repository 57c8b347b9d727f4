package nz.co.valdavio.regionals.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.client.HttpClient;

/**
 * A class for providing deferred (i.e. asynchronous) bitmap access
 * so that you don't potentially clog up your app on the main thread.
 */

public class SmudgeAppWideBitmapCache {
	
	// -------------------------- CLASSES -------------------------- //
	public static interface ImageLoadListener {
		/**
		 * url is null when the bitmap came from the disk cache through
		 * loadImageLocallyAsynchronous.
		 */
		public void loaded(Bitmap bitmap, String url, String fileName);
	}
	
	private static class DateFile {
		public long date;
		public String name;
		
		public DateFile(String name, Long date) {
			this.date = date;
			this.name = name;
		}
	}
	
	// -------------------------- FIELDS -------------------------- //
	// The HTTP Client to use to download images
	private static HttpClient client;
	// The maximum size of the in-memory cache in kilobytes
	private static int maxMemoryCacheSize;
	// In-memory cache map
	private static HashMap<String, Bitmap> inMemoryBitmapCache;
	// The key order in which the in-memory cache keys were added so it can remove the earliest added bitmap to cache
	private static ArrayList<String> keyOrders;
	// The disk cache directory provided
	private static String cacheDir;
	// The number of times to retry the 'bad' connections for image downloads
	private static int numberOfRetries;
	// The name of the shared preferences file to store and retrieve the last-modified values in
	private static final String LAST_MODIFIED_PREFS = "smudgeappwideimagecachelastmodifiedprefs";
	// Our constant to prefix the URL with when storing the lastmodified value for that image
	private static final String LAST_MODIFIED_PREF = "lastmodifiedprefs";
	// The amount of time to wait until the next connection retry
	private static final int RETRY_TIME_MILLIS = 25;
	
	// The maximum size of the disk cache in kilobytes
	private static int maxDiskCacheSize;
	
	private static Handler handler;
	/**
	 * handler runs on this thread; setup assigns it once the thread's looper is prepared.
	 */
	private static HandlerThread thread;
	
	// -------------------------- SETUP & CLEANUP -------------------------- //
	
	/**
	 * Sets up the shared bitmap cache.
	 * @param cacheDir The absolute path to the directory where
	 * you want your cache to be.
	 * @param maxMemoryCacheSizeKb The maximum size in kilobytes of the
	 * in-memory cache. Infinite size if -1 is provided.
	 * @param maxSizeOfDiskCacheKb The maximum size in kilobytes of the
	 * disk storage cache on disk. Infinite size if -1 is provided.
	 * @param numberOfRetries The number of times to retry 'bad' downloads.
	 * @param packageName The name of your app's package.
	 */
	public static void setup(String cacheDir, int maxMemoryCacheSizeKb, int maxSizeOfDiskCacheKb, int numberOfRetries, String packageName) {
		// setup() must run before any other method, since every field starts out null or zero.
		client = HttpClients.createHttpClient(packageName, "1.0");
		maxMemoryCacheSize = maxMemoryCacheSizeKb;
		SmudgeAppWideBitmapCache.cacheDir = cacheDir;
		inMemoryBitmapCache = new HashMap<String, Bitmap>();
		keyOrders = new ArrayList<String>();
		SmudgeAppWideBitmapCache.numberOfRetries = numberOfRetries;
		// -1 disables a size limit; any other value is in kilobytes.
		maxDiskCacheSize = maxSizeOfDiskCacheKb;
		
		File f = new File(cacheDir);
		if (!f.exists())
			SmudgeAndroidHelper.createPathIfNotExist(cacheDir);
		
		// Create the handler. getLooper waits until the thread's looper is prepared, so the handler
		// exists when setup returns. Every asynchronous download is posted here and runs one at a
		// time, in post order.
		thread = new HandlerThread("SmudgeAppWideBitmapCache");
		thread.start();
		handler = new Handler(thread.getLooper());
	}
	
	// Clear the in-memory cache
	public static synchronized void clearCache() {
		// Only the memory cache is cleared; files on disk stay.
		inMemoryBitmapCache.clear();
		keyOrders.clear();
	}
	
	// Add the bitmap to the in-memory cache
	private synchronized static void addToInMemoryCache(String name, Bitmap b) {
		// Add the bitmap to the map and remove the current key order if it exists
		inMemoryBitmapCache.put(name, b);
		// name is a String, so this calls remove(Object) and removes by value, not by index.
		// Re-adding a key moves it to the end, making it the last to be evicted.
		if (keyOrders.contains(name))
			keyOrders.remove(name);
		
		// Add the key to the key order
		keyOrders.add(name);
		
		// Ensure the cache isn't now too large
		if (maxMemoryCacheSize != -1) {
			// Check the total size
			long totalSize = calcTotalSize();
			// Evicts the oldest entries until the total fits. With a 4096 KB limit, two 3906 KB
			// bitmaps do not fit, so the older one goes. A bitmap larger than the limit on its own
			// evicts everything, itself included.
			while (totalSize > maxMemoryCacheSize) {
				// Removes the earliest key
				String keyToRemove = keyOrders.get(0);
				keyOrders.remove(0);
				
				inMemoryBitmapCache.remove(keyToRemove);
				
				// Recalculate total size
				totalSize = calcTotalSize();
			}
		}
	}
	
	private static long calcTotalSize() {
		long totalSize = 0;
		for (String key : keyOrders) {
			Bitmap bitmap = inMemoryBitmapCache.get(key);
			long size = bitmap.getRowBytes() * bitmap.getHeight();
			totalSize += size;
		}
		
		// Integer division truncates to whole kilobytes. For example, 4000 row bytes times height
		// 1000 is 4,000,000 bytes, counted as 3906 KB.
		return (totalSize / 1024);
	}
	
	// Download the image from the URL
	private static Bitmap downloadImageFromUrl(final Context context, final String url, boolean useIfModified) {
		// Convert our url to a URI object
		final URI uri = URI.create(url);
		
		// Prepare the headers
		final HashMap<String, String> headers = new HashMap<String, String>();
		if (useIfModified) {
			// The stored value is null when no Last-Modified was saved for this URL.
			headers.put("If-Modified-Since", retrieveLastModifiedForImage(url, context));
		}
		
		// Download the bitmap
		Bitmap bitmap = new SmudgeRetryObject<Bitmap>(numberOfRetries, RETRY_TIME_MILLIS) {
			@Override
			public Bitmap Retry() {
				SmudgeConnectionHelper.BitmapResultObject result = SmudgeConnectionHelper.doGetBitmapSynchronous(client, uri, headers, null);
				
				// Should we retry or not?
				failed = result.statusCode != 200 && result.statusCode != 304;
				
				// Give caller the bitmap on success
				Bitmap image = null;
				if (failed == false) {
					// Last-Modified is saved only from a full response; a 304 keeps the earlier
					// value.
					if (result.statusCode != 304) {
						// Try and get the last-modified for that image
						Header header = SmudgeAndroidHelper.headerForName("Last-Modified", result.headers);
						if (header != null) {
							String lastModified = header.getValue();
							
							// Save the modified date
							saveLastModifiedForImage(uri.toString(), lastModified, context);
						}
					}
					
					image = result.image;
				}
				
				return image;
			}
		}.doRetry();
		
		return bitmap;
	}
	
	// Download the image from the URL asynchronously
	// Holds and caches the object
	public static void downloadImageFromUrlAsynchronous(final Context context, final String url, final String name, final boolean cacheToDisk, final boolean cacheToMemory, final int numberOfTimesToRetry, final boolean checkForChangesEverytime) {
		// Check for errors
		if (context == null || url == null)
			throw new NullPointerException();
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				downloadImageFromUrlSynchronous(context, url, name, cacheToDisk, cacheToMemory, checkForChangesEverytime, numberOfTimesToRetry);
			}
		});
	}
	
	public static void downloadImageFromUrlAsynchronous(final Context context, final String url, final String name, final boolean cacheToDisk, final boolean cacheToMemory, final int numberOfTimesToRetry, final boolean checkForChangesEverytime, final ImageLoadListener listener) {
		// Check for errors
		if (context == null || url == null || listener == null)
			throw new NullPointerException();
		
		// Created on the calling thread, so the listener runs on that thread. That thread must
		// have a Looper, or this Handler constructor throws.
		final Handler listenerHandler = new Handler();
		
		// Download the bitmap
		handler.post(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = downloadImageFromUrlSynchronous(context, url, name, cacheToDisk, cacheToMemory, checkForChangesEverytime, numberOfTimesToRetry);
				
				listenerHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.loaded(bitmap, url, name);
					}
				});
			}
		});
	}
	
	// Download the image from the URL asynchronously, setting the bitmap on the image view on the main thread
	// Holds and caches the object
	public static void downloadImageFromUrlAsynchronous(final Context context, final String url, final String name, final boolean cacheToDisk, final boolean cacheToMemory, final int numberOfTimesToRetry, final boolean checkForChangesEverytime, final Handler uIThreadHandler, final ImageView receivingImageView) {
		// Check for errors
		if (context == null || url == null || uIThreadHandler == null || receivingImageView == null)
			throw new NullPointerException();
		
		// Download the bitmap
		handler.post(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = downloadImageFromUrlSynchronous(context, url, name, cacheToDisk, cacheToMemory, checkForChangesEverytime, numberOfTimesToRetry);
				
				// Post on the main thread the image
				uIThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						// Set the image
						receivingImageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}
	
	// Download the image from the URL asynchronously, setting the bitmap as the view's background on the main thread
	// Holds and caches the object
	public static void downloadImageFromUrlAsynchronous(final Context context, final String url, final String name, final boolean cacheToDisk, final boolean cacheToMemory, final boolean checkForChangesEverytime, final Handler uIThreadHandler, final Resources resources, final View receivingView, final int numberOfTimesToRetry) {
		// Check for errors
		if (context == null || url == null || uIThreadHandler == null || resources == null || receivingView == null)
			throw new NullPointerException();
		
		// Download the bitmap
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Unlike the other overloads, checkForChangesEverytime comes before the handler
				// here and numberOfTimesToRetry comes last.
				final Bitmap bitmap = downloadImageFromUrlSynchronous(context, url, name, cacheToDisk, cacheToMemory, checkForChangesEverytime, numberOfTimesToRetry);
				
				// Post on the main thread the image
				uIThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						// Set the image
						BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
						receivingView.setBackgroundDrawable(bitmapDrawable);
					}
				});
			}
		});
	}
	
	// Download the image from the URL synchronously
	// Holds and caches the object
	public static Bitmap downloadImageFromUrlSynchronous(Context context, String url, String name, boolean cacheToDisk, boolean cacheToMemory, boolean checkForChangesEverytime, int numberOfTimesToRetry) {
		// Check for errors
		if (context == null || url == null)
			throw new NullPointerException();
		
		Bitmap bitmap = null;
		
		// The derived name is both the memory key and the disk file name, so different URLs with
		// the same file name share one entry.
		if (name == null)
			name = SmudgeAndroidHelper.getFilenameFromUrl(url);
		
		// Download fresh binary if required
		if (checkForChangesEverytime)
			bitmap = downloadImageFromUrl(context, url, true);
		
		// Check in-memory cache
		if (bitmap == null && inMemoryBitmapCache.containsKey(name)) {
			bitmap = inMemoryBitmapCache.get(name);
			// Avoiding re-caching if it's already cached in memory
			cacheToMemory = false;
		}
		
		// Check disk cache
		if (bitmap == null) {
			// Passing cacheToMemory lets the disk load put the bitmap into memory itself.
			bitmap = loadImageLocallySynchronous(name, cacheToMemory);
			
			if (bitmap != null) {
				// Avoid re-caching if it's a locally found bitmap
				cacheToDisk = false;
			}
		}
		
		// Still nothing, also when a change check found the image unchanged but it is no longer
		// cached
		if (bitmap == null) {
			bitmap = downloadImageFromUrl(context, url, false);
		}
		
		if (bitmap != null) {
			// Cache to memory (if not in memory already)
			if (cacheToMemory) {
				addToInMemoryCache(name, bitmap);
			}
			
			// Cache to disk (if not in disk storage already or just been accessed locally)
			if (cacheToDisk) {
				// Saving to disk first trims the disk cache via maintainCacheSize.
				saveImageLocallySynchronous(bitmap, name);
			}
		}
		
		return bitmap;
	}
	
	// Loads the bitmap file from the in-memory cache
	public synchronized static Bitmap loadImageFromMemoryCacheSynchronous(String name) {
		// Check for errors
		if (name == null)
			throw new NullPointerException();
		
		Bitmap bitmap = null;
		
		try {
			// Before setup() the map is null; the resulting exception is caught and null is
			// returned.
			bitmap = inMemoryBitmapCache.get(name);
		} catch (Exception ex) {
			bitmap = null;
		}
		
		return bitmap;
	}
	
	// Loads the local bitmap
	public static void loadImageLocallyAsynchronous(final String name, final boolean cacheInMemory, final ImageLoadListener listener) {
		// Check for errors
		if (name == null || listener == null)
			throw new NullPointerException();
		
		// doInBackground runs on a worker thread and onPostExecute on the main thread, so the
		// listener is called on the main thread.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap = loadImageLocallySynchronous(name, cacheInMemory);
				
				// Cache the bitmap if required (but only if it exists)
				if (cacheInMemory && bitmap != null) {
					addToInMemoryCache(name, bitmap);
				}
				
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// Callback to listener
				listener.loaded(result, null, name);
				
				super.onPostExecute(result);
			}
		}.execute(new Void [] { null });
	}
	
	// Loads the local bitmap synchronously
	public static Bitmap loadImageLocallySynchronous(String name, boolean cacheInMemory) {
		// Check for errors
		if (name == null)
			throw new NullPointerException();
		
		String filePath = cacheDir + "/" + name;
		Bitmap bitmap;
		
		try {
			// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
			// so a miss yields null rather than an exception.
			bitmap = BitmapFactory.decodeFile(filePath);
			
			// Cache the bitmap if required (but only if it exists)
			if (cacheInMemory && bitmap != null) {
				addToInMemoryCache(name, bitmap);
			}
		} catch (Exception ex) {
			bitmap = null;
		}
		
		return bitmap;
	}
	
	// Ensures that the disk cache size is maintained
	private static void maintainCacheSize() {
		if (maxDiskCacheSize != -1) {
			File f = new File(cacheDir);
			// Check the total size
			long sizeOfDirectory = FileUtils.sizeOfDirectory(f) / 1024;
			if (sizeOfDirectory > maxDiskCacheSize) {
				// What files?
				String[] list = f.list();
				if (list != null) {
					// Order by date
					ArrayList<DateFile> orderedDateFiles = new ArrayList<DateFile>();
					
					for (String name : list) {
						long date = new File(cacheDir, name).lastModified();
						orderedDateFiles.add(new DateFile(name, date));
					}
					
					// Sort ascending (oldest dates first)
					Collections.sort(orderedDateFiles, new Comparator<DateFile>() {
						@Override
						public int compare(DateFile lhs, DateFile rhs) {
							// Returns 1 when lhs is newer, giving ascending order so the oldest
							// files are deleted first.
							return lhs.date > rhs.date ? 1 : (lhs.date == rhs.date ) ? 0 : -1;
						}
					});
					
					// Delete loop
					while (sizeOfDirectory > maxDiskCacheSize && !orderedDateFiles.isEmpty()) {
						// Get first date
						DateFile dateFile = orderedDateFiles.get(0);
						// Remove first date
						orderedDateFiles.remove(0);
						
						File file = new File(cacheDir, dateFile.name);
						// Non-files such as subdirectories are dropped from the list without being
						// deleted.
						if (file.isFile()) {
							// A failed delete stops trimming, leaving the cache over its limit
							// rather than looping on an unchanged size.
							if (file.delete()) {
								// Recalculate size
								sizeOfDirectory = FileUtils.sizeOfDirectory(new File(cacheDir)) / 1024;
							} else {
								// We failed to delete it :(
								break;
							}
						}
					}
				}
			}
		}
	}
	
	// Remove the bitmap with the specified name from all caches
	public static void removeBitmapFromCaches(String name) {
		// Remove from in-memory cache
		removeFromInMemoryCache(name);
		
		// Remove the actual file from disk cache
		File f = new File(cacheDir, name);
		// The result is ignored, so a missing file is not an error.
		f.delete();
	}
	
	// Remove the bitmap with the specified name from in-memory cache(s)
	private synchronized static void removeFromInMemoryCache(String name) {
		// Remove the bitmap from in-memory cache and remove the key from the key order
		inMemoryBitmapCache.remove(name);
		if (keyOrders.contains(name))
			keyOrders.remove(name);
	}
	
	// Retrieve the last-modified date for the image url specified 
	private static String retrieveLastModifiedForImage(String imageUrl, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(LAST_MODIFIED_PREFS, Context.MODE_PRIVATE);
		// Keys are the prefix plus the full URL, so the same image under a different URL string
		// gets its own entry.
		String lastModified = prefs.getString(LAST_MODIFIED_PREF + imageUrl, null);
		
		return lastModified;
	}
	
	// Save that last-modified date for the image url specified
	private static void saveLastModifiedForImage(String imageUrl, String lastModified, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(LAST_MODIFIED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(LAST_MODIFIED_PREF + imageUrl, lastModified);
		// commit() writes to disk synchronously on the calling thread.
		edit.commit();
	}
	
	// Saves the bitmap file locally
	public static void saveImageLocallyAsynchronous(final Bitmap b, final String name) {
		// Check for errors
		if (name == null || b == null)
			throw new NullPointerException();
		
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				// The returned value is always null, so callers get neither a result nor an error
				// from this save.
				saveImageLocallySynchronous(b, name);
				return null;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
			}
		}.execute(new Void [] { null });
	}
	
	// Saves the bitmap file locally (as PNG) synchronously
	public static boolean saveImageLocallySynchronous(Bitmap b, String name) {
		// Check for errors
		if (name == null || b == null)
			throw new NullPointerException();
		
		// Check disk cache size
		maintainCacheSize();
		
		File file = new File(cacheDir, name);
		boolean success = true;
		
		try {
			// createNewFile does nothing if the file exists; the FileOutputStream then truncates
			// it, so a save overwrites the old image.
			file.createNewFile();
			OutputStream fileOutputStream = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality argument 0 is ignored.
				b.compress(Bitmap.CompressFormat.PNG, 0, fileOutputStream);
			} finally {
				fileOutputStream.close();
			}
		} catch (FileNotFoundException e) {
			success = false;
		} catch (IOException e) {
			success = false;
		}
		
		return success;
	}
}
