/*
 * Downloads one file over HTTP into a local file, optionally computing its MD5 digest on the way.
 * The request URL is the configured base server URL followed by a relative path. invoke opens the
 * connection with the given timeout and streams the body through an 8192-byte buffer into the
 * file. It checks the CancellationChecker before, periodically during and after the copy, and
 * reports progress to an optional listener. Any failure or cancellation deletes the local file,
 * and the connection is disconnected in every case.
 */
package com.talrotra.lib.game.cache.files;

import com.talrotra.lib.utils.CancellationChecker;
import com.talrotra.lib.utils.StreamUtils;
import com.talrotra.lib.utils.StringUtils;
import com.talrotra.lib.utils.ThreadInterruptionChecker;
import com.talrotra.lib.utils.file.FilesUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

public final class FileDownloader {

	private static final String LOG_TAG = FileDownloader.class.getName();
	private static final Logger LOG = Logger.getLogger(LOG_TAG);

	/**
	 * HttpURLConnection treats a timeout of 0 as no timeout; the three-argument constructor uses
	 * this value.
	 */
	private static final int TIMEOUT_INFINITY = 0;

	private final RemoteResourcesConfig parameters;
	private final File file;

	private String remoteFileRelative;
	private final int timeout;
	private int incomingContentLength = 0;

	public FileDownloader(final RemoteResourcesConfig parameters, final File localFile,
			final String remoteFileRelative, final int timeout) {

		if (parameters == null) {
			throw new IllegalArgumentException("'parameters' must be non-null reference");
		}
		if (localFile == null) {
			throw new IllegalArgumentException("'localFile' must be non-null reference");
		}
		if (remoteFileRelative == null) {
			throw new IllegalArgumentException("'remoteFileRelative' must be non-null reference");
		}
		// Zero is allowed and means no timeout; negative values are rejected here before
		// HttpURLConnection sees them.
		if (timeout < 0) {
			throw new IllegalArgumentException(timeout + " is illegal value for timeout");
		}

		this.parameters = parameters;
		this.file = localFile;
		this.remoteFileRelative = remoteFileRelative;
		this.timeout = timeout;
	}

	public FileDownloader(final RemoteResourcesConfig parameters, final File localFile,
			final String remoteFileRelative) {

		this(parameters, localFile, remoteFileRelative, TIMEOUT_INFINITY);
	}

	public void invoke() throws IOException, InterruptedException {
		invoke(HASH_POLICY_DO_NOT_EVALUATE);
	}

	/**
	 * The checker and the listener are consulted once per 32 reads, so at most every 32 × 8192 =
	 * 262144 bytes; short reads from a slow stream trigger the check after fewer bytes.
	 */
	private static final int CANCELLATION_CHECK_RATE = 32;

	public static final int HASH_POLICY_DO_NOT_EVALUATE = 0;
	public static final int HASH_POLICY_EVALUATE_COMMON = 1;

	/**
	 * Stays empty unless a call with HASH_POLICY_EVALUATE_COMMON finds the MD5 algorithm and
	 * completes; a later call without hashing keeps the earlier value.
	 */
	private String md5Hash = "";

	public String getMD5() {
		return md5Hash;
	}

	public void invoke(final int hashPolicy) throws IOException, InterruptedException {
		invoke(hashPolicy, ThreadInterruptionChecker.INSTANCE);
	}

	/**
	 * Any hashPolicy other than HASH_POLICY_EVALUATE_COMMON skips hashing.
	 */
	public void invoke(final int hashPolicy, final CancellationChecker cancellationChecker)
			throws IOException, InterruptedException {

		if (cancellationChecker == null) {
			throw new IllegalArgumentException("'cancellationChecker' must be non-null reference");
		}

		final int buffSize = 8192;

		boolean fileWasLoaded = false;

		HttpURLConnection httpConnection = null;
		try {
			// The two strings are joined as they are, with no separator added or removed.
			final URL url = new URL(parameters.getBaseServerUrl() + remoteFileRelative);

			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setConnectTimeout(timeout);
			httpConnection.setReadTimeout(timeout);

			// HttpURLConnection returns -1 when the length is unknown, and that value is what the
			// listener receives as its maximum.
			incomingContentLength = httpConnection.getContentLength();

			final BufferedInputStream remoteFile = new BufferedInputStream(httpConnection.getInputStream());
			try {
				FilesUtils.createFileIfNotExistsThreadSafe(file, LOG);

				final FileOutputStream localFile = new FileOutputStream(file);
				try {
					// Checked once before any bytes are read, so a task cancelled while connecting
					// stops here and the freshly created file is deleted.
					cancellationChecker.throwIfCancelled();

					MessageDigest messageDigest = null;
					if (HASH_POLICY_EVALUATE_COMMON == hashPolicy) {
						try {
							messageDigest = MessageDigest.getInstance("MD5");
						} catch (final NoSuchAlgorithmException ex) {
							LOG.severe("md5 message digest has not been found 0_o");
						}
					}

					final byte[] buffer = new byte[buffSize];
					int len = 0;

					int checkCounter = 0;
					int totalBytesRead = 0;

					while ((len = remoteFile.read(buffer)) >= 0) {
						if (messageDigest != null) {
							messageDigest.update(buffer, 0, len);
						}

						localFile.write(buffer, 0, len);

						checkCounter++;
						totalBytesRead += len;

						if (checkCounter % CANCELLATION_CHECK_RATE == 0) {
							cancellationChecker.throwIfCancelled();

							// The volatile field is read once into a local so a concurrent
							// setListener cannot clear it between the null check and the call.
							final FileDownloaderProgressListener listenerCopy = listener;
							if (listenerCopy != null) {
								listenerCopy.progressUpdated(incomingContentLength, totalBytesRead);
							}

						}
					}

					// A cancellation during the final reads still fails the call, leaving md5Hash
					// unchanged and the partial file deleted.
					cancellationChecker.throwIfCancelled();
					if (messageDigest != null) {
						final byte[] digest = messageDigest.digest();
						md5Hash = StringUtils.toHexString(digest);
					}

					// Reached only after the whole body is written and any digest stored; the
					// outer finally keeps the file only when this flag is set.
					fileWasLoaded = true;
				} finally {
					StreamUtils.close(localFile, LOG);
				}
			} finally {
				StreamUtils.close(remoteFile, LOG);
			}

		} finally {
			// Any exception, including cancellation and failures before the file was created,
			// removes whatever file is at the path, even one that existed before the call.
			if (!fileWasLoaded) {
				if (file.exists()) {
					if (!file.delete()) {
						LOG.severe("failed to rollback transaction (creation + writing) on file "
								+ file);
					}
				}
			}

			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}

	}

	public int getIncomingContentLength() {
		return incomingContentLength;
	}

	/**
	 * Volatile so a listener set from another thread is seen by the downloading thread.
	 */
	private volatile FileDownloaderProgressListener listener = null;

	public void setListener(final FileDownloaderProgressListener listener) {
		this.listener = listener;
	}
}
