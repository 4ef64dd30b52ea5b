/*
 * Runs each start request as a queued job: the intent carries a source URI and a destination path,
 * onHandleIntent downloads the file on the worker thread, and broadcasts report the outcome. A
 * cancel intent is handled in onStartCommand, outside the worker thread. It sets volatile flags,
 * which the progress listener returns from onProgress and which onHandleIntent checks once the
 * download returns. The start, progress, completion, cancellation and error of a download each go
 * out as a separate broadcast action carrying the source URI.
 */
package com.mivorio.dev245803.app709825;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a file from a given "fromUri" to a local "toPath"
 */
public class FileDownloader extends IntentService {
	/**
	 * URI of the request now being handled. onStartCommand compares cancel requests against it
	 * from another thread, so it is volatile.
	 */
	private volatile String currentUri;
	/**
	 * Set by a matching cancel or by onDestroy, and reset at the start of each request. It is
	 * checked after downloadFile returns to choose the cancelled broadcast over the complete one.
	 */
	private volatile boolean cancelled;

	/**
	 * Listener of the most recent download, kept in a field so onStartCommand and onDestroy can
	 * flag it as cancelled while writeToFile is still running.
	 */
	volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

	/**
	 * Counts bytes as they are written and turns each progress callback into a broadcast with the
	 * running total.
	 */
	private final class DownloadProgressListener implements FileTransfer.ProgressCallback {
		private String uri;
		private long downloadedBytes;
		volatile boolean cancelled;

		DownloadProgressListener(String uri) {
			this.uri = uri;
		}

		@Override
		public final void onBytesWritten(long length) {
			// Running total, e.g. three writes of 8192 bytes give 24576, which is sent as the
			// progress bytes.
			downloadedBytes += length;
		}

		@Override
		public final boolean onProgress(long totalBytes) {
			if(!cancelled)
				sendProgressUpdateBroadcast(uri, downloadedBytes, totalBytes);
			// Hands the cancel flag back to the transfer; once it is set, no more progress
			// broadcasts go out.
			return cancelled;
		}
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A cancel is handled in onStartCommand only.
		if(FileDownloader.ACTION_CANCEL.equals(intent.getAction()))
			return;
		// Reset for each request so that a cancel aimed at an earlier download does not carry
		// over.
		cancelled = false;
		currentUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
		final String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, true);

		if(currentUri == null || toPath == null){
			sendErrorBroadcast(currentUri, getString(R.string.error_invalid_parameters));
			return;
		}

		// A null result means downloadFile has already sent an error broadcast, so nothing more is
		// sent here.
		File destFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
		// Cancellation takes priority even when a file was returned, so a cancelled download is
		// never reported as complete.
		if(this.cancelled) {
			sendCancelledBroadcast(currentUri);
		} else if(destFile != null) {
			boolean autoPlay = intent.getBooleanExtra(FileDownloader.EXTRA_AUTOPLAY, false);
			sendCompleteBroadcast(currentUri, destFile.getAbsolutePath(), autoPlay);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(action != null && action.equals(FileDownloader.ACTION_CANCEL)) {
				// Get the URI to match against the current URI
				String uri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
				// A cancel with no URI extra stops whatever is downloading, and an empty URI stops
				// nothing. Otherwise only an exact match counts, e.g. a cancel for a.mp3 while
				// b.mp3 downloads is ignored.
				if(uri == null || (uri.length() > 0 && uri.equals(currentUri))) {
					cancelled = true;
					if(progressListener != null)
						progressListener.cancelled = true;
				}
			}
		}
		
		// super still queues the cancel intent, and onHandleIntent returns at once when it reaches
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Flags any running download so that its next onProgress returns true.
		cancelled = true;
		if(progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	private File downloadFile(final String uri, String destPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if (uri == null || destPath == null)
			return null;

		File destFile = new File(destPath);
		// If no destination file name was specified then get it from the URL
		if(destFile.isDirectory()) {
			// No content disposition or MIME type is given.
			String filename = URLUtil.guessFileName(uri, null, null);
			// Check the derived filename
			if (filename != null)
				destFile = new File(destFile, filename);
			else
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
		}

		// Check if the file exists and bail if we're not overwriting
		if(!overwrite && destFile.exists())
			return destFile;

		// Get a wifi lock to keep the wifi connection active during the download
		WifiManager wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			// If we got the wifi lock then set to reference counting false so we can unlock without
			// needing to call unlock same number of times as lock
			if (wifiLock != null) {
				wifiLock.setReferenceCounted(false);
				try {
					// A failure to acquire is only logged; the download goes ahead without the
					// lock.
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String toPath = destFile.getAbsolutePath();
			// Sent before connecting and with the resolved absolute path, so receivers learn the
			// final file name.
			sendDownloadingBroadcast(uri, toPath);

			// Create a fresh progress listener for this download
			progressListener = new DownloadProgressListener(uri);
			// The local copy keeps this download tied to its own listener even if a later request
			// replaces the field.
			DownloadProgressListener listener = progressListener;
			if (uri == null)
				throw new IllegalArgumentException("spec cannot be null");
			HttpURLConnection connection = FileTransfer.openConnection(uri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				if (unacceptableMimeTypes != null && FileTransfer.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					// FileNotFoundException is an IOException, so this lands in the catch below
					// and goes out as an error broadcast with the message Unacceptable
					// content-type.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				FileTransfer.writeToFile(connection, destFile, listener);
			}

		} catch (IOException e) {
			e.printStackTrace();
			sendErrorBroadcast(uri, e.getMessage());
			// Returning null tells onHandleIntent to send no complete broadcast.
			return null;
		} finally {
			// Runs after both success and failure; isHeld covers the case where acquire failed.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		
		// Reached after a finished or cancelled write; onHandleIntent picks the broadcast that
		// follows.
		return destFile;
	}

	private void sendDownloadingBroadcast(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_DOWNLOADING);
		// Every broadcast here adds CATEGORY_DEFAULT, so a receiver's filter must list that
		// category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
		this.sendBroadcast(intent);
	}

	private void sendProgressUpdateBroadcast(String fromUri, long progressBytes, long totalBytes) {
		final Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		// The total comes from the transfer's callback, while the progress value is the listener's
		// running count.
		intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
		this.sendBroadcast(intent);
	}

	private void sendCompleteBroadcast(String fromUri, String toPath, boolean autoPlay) {
		final Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
		// Autoplay is passed through from the start intent for receivers to act on.
		intent.putExtra(FileDownloader.EXTRA_AUTOPLAY, autoPlay);
		this.sendBroadcast(intent);
	}

	private void sendCancelledBroadcast(String fromUri) {
		final Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_DOWNLOAD_CANCELLED);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		this.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(String fromUri, String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
		this.sendBroadcast(intent);
	}

    /**
     * Broadcast actions this service sends, one for each stage of a download.
     */
    static final String BROADCAST_DOWNLOADING = "com.mivorio.dev245803.app709825.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS";
	static final String BROADCAST_DOWNLOADED = "com.mivorio.dev245803.app709825.FileDownloader.broadcast.DOWNLOADED";
	static final String BROADCAST_DOWNLOAD_CANCELLED = "com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR";

    /**
     * Extra keys shared by start requests and outgoing broadcasts.
     */
    static final String EXTRA_FROM_URI = "com.mivorio.dev245803.app709825.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.mivorio.dev245803.app709825.extra.TO_PATH";
	static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev245803.app709825.extra.ACCEPT_HEADER";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev245803.app709825.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_OVERWRITE = "com.mivorio.dev245803.app709825.extra.OVERWRITE";
	static final String EXTRA_AUTOPLAY = "com.mivorio.dev245803.app709825.extra.AUTOPLAY";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE";
    static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev245803.app709825.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev245803.app709825.extra.TOTAL_BYTES";

    /**
     * Start action that asks for a cancellation instead of a download; its URI extra picks the
     * target.
     */
    static final String ACTION_CANCEL = "com.mivorio.dev245803.app709825.FileDownloader.action.CANCEL";
}
