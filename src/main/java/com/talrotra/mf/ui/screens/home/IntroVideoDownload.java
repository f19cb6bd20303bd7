/*
 * Downloads the intro video on a pool thread and reports completion, failure or cancellation
 * through optional callbacks. download creates the FileDownloader on the worker and then opens a
 * latch. showProgress waits on that latch before attaching a progress listener, so it blocks until
 * download's worker has got that far. cancel interrupts the running task, and a shared monitor
 * keeps it from racing the worker when the worker clears the task.
 */
package com.talrotra.mf.ui.screens.home;

import android.app.Activity;

import com.talrotra.lib.game.cache.files.FileDownloader;
import com.talrotra.lib.game.cache.files.FileDownloaderProgressListener;
import com.talrotra.lib.utils.ThreadInterruptionChecker;
import com.talrotra.lib.utils.delegate.Code0;
import com.talrotra.mf.R;
import com.talrotra.mf.ui.common.ContentUpdateOverlay;
import com.talrotra.mf.util.GameUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Logger;

final class IntroVideoDownload {

	private static final String LOG_TAG = IntroVideoDownload.class.getName();
	private static final Logger LOG = Logger.getLogger(LOG_TAG);

	private static final int MAX_ATTEMPTS_COUNT = 3;
	private static final int FILE_DOWNLOAD_TIMEOUT_MILLISECONDS = 30 * 1000;

	private final Activity context;
	private final ExecutorService threadPool;
	private final Object monitor = new Object();

	private Future<?> task = null;
	/**
	 * Opens once, just after fileDownloader is assigned, so showProgress never sees it as null.
	 */
	private final CountDownLatch fileDownloaderCreated = new CountDownLatch(1);
	private FileDownloader fileDownloader = null;

	IntroVideoDownload(Activity context, ExecutorService threadPool) {
		if (threadPool == null) {
			throw new IllegalArgumentException("'threadPool' must be non-null reference");
		}

		if (context == null) {
			throw new IllegalArgumentException("'context' must be non-null reference");
		}

		this.threadPool = threadPool;
		this.context = context;
	}

	void download(final Code0 onCompletion, final Code0 onFailure, final Code0 onCancel) {
		final String introVideoRelativePath = context.getString(R.string.intro_video_relative_path);
		task = threadPool.submit(new Runnable() {

			@Override
			public void run() {
				try {
					LOG.info("loading intro video from CDN: " + introVideoRelativePath);

					fileDownloader = new FileDownloader(GameUtils.getFilesCacheConfig(context),
							GameUtils.getIntroVideoPath(context), introVideoRelativePath,
							FILE_DOWNLOAD_TIMEOUT_MILLISECONDS);
					// Opened only after the FileDownloader has been constructed.
					fileDownloaderCreated.countDown();

					// Tries up to three times: an interruption ends the loop at once through
					// onCancel, any other Throwable is logged and retried, and onFailure runs only
					// after all three attempts fail.
					for (int i = 0; i < MAX_ATTEMPTS_COUNT; ++i) {
						try {
							fileDownloader.invoke(0, ThreadInterruptionChecker.INSTANCE);
							if (onCompletion != null) {
								onCompletion.invoke();
							}
							return;
						} catch (InterruptedException ex) {
							if (onCancel != null) {
								onCancel.invoke();
							}
							return;
						} catch (Throwable e) {
							LOG.info("failed to download the intro video: " + e.getMessage());
						}
					}

					if (onFailure != null) {
						onFailure.invoke();
					}
				} finally {
					// Clearing the task under the monitor makes a later cancel a no-op once the
					// worker has finished.
					synchronized (monitor) {
						task = null;
					}
				}
			}
		});
	}

	void cancel() {
		synchronized (monitor) {
			if (task != null) {
				// Passing true interrupts the worker thread if it is running, which leads to the
				// onCancel branch.
				task.cancel(true);

				task = null;
			}
		}
	}

	public void showProgress(final ContentUpdateOverlay contentUpdateOverlay) {

		try {
			// Blocks the caller until the worker has created the downloader; if interrupted first,
			// no listener is attached.
			fileDownloaderCreated.await();
		} catch (InterruptedException e1) {
			return;
		}

		fileDownloader.setListener(new FileDownloaderProgressListener() {

			@Override
			public void progressUpdated(final int total, final int current) {
				// Progress comes in on the download thread, so each update is posted to the UI
				// thread before it touches the overlay.
				context.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						contentUpdateOverlay.setUpdateProgress(total, current);
					}
				});
			}
		});
	}
}
