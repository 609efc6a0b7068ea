/*
 * Downloads one URI per queued intent into a file or a directory on the IntentService worker
 * thread, and reports each stage as a local broadcast that carries the request's own extras.
 * onHandleIntent reads the extras and calls downloadFile, which holds a Wi-Fi lock while
 * Downloader.download pulls the data and calls back into a ProgressReporter. Cancel requests are
 * handled on the main thread in onStartCommand, which matches them against the running download's
 * URI and timestamp. It then sets flags that the worker thread and the reporter read, so these
 * shared fields are volatile; onDestroy sets the same flags.
 */
package com.mivorio.dev27966.app207444;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Written by onHandleIntent on the worker thread and read by onStartCommand on the main thread
	 * to decide whether a cancel request applies. A timestamp of 0 means none was given.
	 */
	private volatile String fromUri;
	private volatile long timestamp;

	private volatile boolean cancelled;
	// Set when onStartCommand has already told of the cancel.
	private volatile boolean cancelBroadcast;
	LocalBroadcastManager broadcastManager;

	/**
	 * Returns null for a missing URI or path, or after an IOException has been broadcast as ERROR.
	 * If the target exists and overwriting is off, the existing file is returned with no download
	 * and no DOWNLOADING broadcast. IllegalArgumentException is not caught here.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
	                          boolean overwriteIfExists, Intent intent) {
		File file = null;
		if (fromUri == null || toPath == null)
			return null;

		file = new File(toPath);
		// A directory target gets the file name from URLUtil.guessFileName on the URI, so the file
		// lands inside that directory.
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, filename);
		}

		if (overwriteIfExists || !file.exists()) {
			WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
						.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if (wifiLock != null) {
					// Not reference-counted, so the single release in finally frees the lock
					// whatever number of acquires happened.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					}
					catch (UnsupportedOperationException ex) {
						// A failed acquire is only logged; the download still goes ahead without
						// the lock.
						ex.printStackTrace();
					}
				}
				String path = file.getAbsolutePath();
				this.broadcastDownloading(fromUri, path, intent);
				// Kept in a field so that onDestroy and a cancel request can flag the reporter
				// while the download is running.
				progressReporter = new ProgressReporter(fromUri, new Intent(intent));
				Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressReporter);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				this.broadcastError(fromUri, ex.getMessage(), intent);
				return null;
			}
			finally {
				// Runs on success, on IOException and on any runtime exception, so the lock never
				// outlives this call.
				if (wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
			}
		}

		return file;
	}

	volatile ProgressReporter progressReporter;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressReporter != null)
			progressReporter.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request was handled in onStartCommand; it is no download.
		if ("com.mivorio.dev27966.app207444.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Overwrite defaults to true when the extra is missing.
		fromUri = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev27966.app207444.extra.TIMESTAMP", 0);
		final String toPath = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev27966.app207444.extra.UNACCEPTABLE_MIME_TYPES");
		final boolean overwriteIfExists = intent.getBooleanExtra("com.mivorio.dev27966.app207444.extra.OVERWRITE", true);
		if (fromUri == null || toPath == null) {
			// fromUri may be null in this ERROR broadcast.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteIfExists, intent);

		// Cancellation wins: no DOWNLOADED broadcast follows, even when a file was returned. A cancel
		// request has told of it already; one from onDestroy is told here.
		if (cancelled) {
			if (!cancelBroadcast)
				broadcastCancelled(fromUri, intent);
			return;
		}

		if (file != null)
			this.broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
	}

	/**
	 * Bridges Downloader's callbacks to PROGRESS broadcasts and carries the cancel flag back into
	 * the download loop.
	 */
	final class ProgressReporter implements Downloader.ProgressListener {
		ProgressReporter(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		private String fromUri;
		private Intent originalIntent;
		volatile boolean cancelled;
		private long totalBytes;

		// Report every 5% of the total size, but at least every 2 MiB.
		@Override
		public final int getChunkSize() {
			// Example: a total of 100,000,000 bytes gives 5,000,000, above 2,097,152, so reports
			// come every 5,000,000 bytes. A total of 10,000,000 gives 500,000, so the 2 MiB floor
			// wins. Before setTotalBytes is called, totalBytes is 0 and the chunk is 2 MiB.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}

		// Returns true when the download should stop.
		@Override
		public final boolean reportProgress(long progressBytes) {
			// Once flagged, no further PROGRESS broadcasts are sent.
			if (!this.cancelled)
				broadcastProgress(this.fromUri, progressBytes, this.totalBytes, this.originalIntent);
			return this.cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * Each broadcast helper copies the request's extras first and then sets its own keys over
	 * them, so receivers can match the broadcast to the request they sent.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app207444.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null && originalIntent.getExtras() != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev27966.app207444.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev27966.app207444.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.mivorio.dev27966.app207444.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app207444.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null && originalIntent.getExtras() != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev27966.app207444.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev27966.app207444.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app207444.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null && originalIntent.getExtras() != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev27966.app207444.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev27966.app207444.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app207444.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null && originalIntent.getExtras() != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev27966.app207444.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev27966.app207444.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app207444.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null && originalIntent.getExtras() != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev27966.app207444.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev27966.app207444.FileDownloader.action.CANCEL")) {
				// A missing timestamp reads as 0, which skips the age check below.
				String extraFromURI = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.FROM_URI");
				long ts = intent.getLongExtra("com.mivorio.dev27966.app207444.extra.TIMESTAMP", 0);
				// A cancel request older than the current download does not apply to it.
				boolean cancel = true;
				// Example: a cancel stamped 100 against a download stamped 200 is ignored, while a
				// cancel stamped 300 applies.
				if (ts != 0 && timestamp != 0 && ts < timestamp)
					cancel = false;

				// A cancel with no URI stops whatever is running. An empty URI never matches. Any
				// other URI must equal the running one and pass the age check.
				if (extraFromURI == null || (extraFromURI.length() > 0 && extraFromURI.equals(fromUri) && cancel)) {
					// Set before the broadcast so onHandleIntent does not send a second CANCELLED
					// for the same download.
					cancelBroadcast = true;
					cancelled = true;
					if (progressReporter != null)
						progressReporter.cancelled = true;
					broadcastCancelled(fromUri, intent);
					// Stopping the service leads to onDestroy, which flags the reporter again.
					stopSelf();
				}
			}
		}
		// Cancel intents are queued like any other, so the service stops after its latest start;
		// onHandleIntent skips them.
		return super.onStartCommand(intent, flags, startId);
	}
}
