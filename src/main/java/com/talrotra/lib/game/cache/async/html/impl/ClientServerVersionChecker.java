/*
 * Compares the API version the server recorded in a cached file with the version this client was
 * built for. checkServerApiVersion reads only the file's first line, parses it as an integer and
 * returns a one-element set naming the direction of a mismatch. It returns null when the versions
 * match, and also when the file is missing, empty, malformed or unreadable. Each outcome is logged
 * and reported to the usage tracker under an event category.
 */
package com.talrotra.lib.game.cache.async.html.impl;

import com.talrotra.lib.game.UsageTracker;
import com.talrotra.lib.utils.StreamUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ClientServerVersionChecker {
	private static final String LOG_TAG = ClientServerVersionChecker.class.getName();
	private static final Logger LOG = Logger.getLogger(LOG_TAG);
	
	/**
	 * Shared immutable singletons, so every mismatch returns the same set instance and callers
	 * cannot add to it.
	 */
	private static final Set<CachingIssue> SERVER_IS_TOO_OLD = Collections.singleton(CachingIssue.ISSUE_SERVER_API_VERSION_LESS_THAN_CLIENT);
	private static final Set<CachingIssue> SERVER_IS_TOO_NEW = Collections.singleton(CachingIssue.ISSUE_SERVER_API_VERSION_GREATER_THAN_CLIENT);
	
	private int clientVersion;
	private final UsageTracker usageTracker;
	
	public ClientServerVersionChecker(int thisClientVersion, final UsageTracker usageTracker) {
		this.usageTracker = usageTracker;
		this.clientVersion = thisClientVersion;
	}
	
	private void logInfo(final String message) {
		LOG.info(message);
		usageTracker.trackEvent("app.system", message, Level.INFO.toString());
	}
	
	public Set<CachingIssue> checkServerApiVersion(final File cacheFolder, final String serverApiVersionFile) {
		LOG.info("checking server api version");		
		final File file = new File(cacheFolder, serverApiVersionFile);
		// A directory, an absent path or an unreadable file ends the check with null before any
		// reader is opened.
		if (!file.isFile() || !file.exists() || !file.canRead()) {
			logInfo("failed to find server api file");
			return null;
		}
		
		BufferedReader reader = null;
		String serverApiVersionLine = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			serverApiVersionLine = reader.readLine();
			if (serverApiVersionLine != null) {
				// With clientVersion 3, a line of 2 returns SERVER_IS_TOO_OLD, 4 returns
				// SERVER_IS_TOO_NEW, and 3 falls through to the final null; surrounding spaces
				// make parseInt throw.
				final int serverApiVersion = Integer.parseInt(serverApiVersionLine);
				if (serverApiVersion < clientVersion) {
					logInfo("server is too old");
					return SERVER_IS_TOO_OLD;
				} else if (serverApiVersion > clientVersion) {
					logInfo("server is too new");
					return SERVER_IS_TOO_NEW;
				}
			} else {
				final String message = "server api version came empty";
				LOG.severe(message);
				usageTracker.trackEvent("exception.expected", message, Level.WARNING.toString());
			}
		} catch (NumberFormatException nfe) {
			LOG.severe(String.format("invalid server api version (%s) came: %s", serverApiVersionLine, nfe.getMessage()));
			usageTracker.trackEvent("exception.expected", "invalid server api version", Level.WARNING.toString());
		} catch (IOException ioe) {
			LOG.severe("io exception while getting server api version: " + ioe.getMessage());
			usageTracker.trackEvent("exception.expected", "io exception while getting server api version: " + ioe.getClass(), Level.INFO.toString());
		} catch (Throwable unexpected) {
			final String message = "unexpected exception while getting server api version";
			LOG.severe(message);
			unexpected.printStackTrace();
			usageTracker.trackEvent("exception.unexpected", message, Level.WARNING.toString());
		} finally {
			// Runs on every exit from the try, including the early returns on a mismatch.
			StreamUtils.close(reader);
		}
		
		return null;
	}
}
