/*
 * Immutable record of one file's caching failure: its relative path, the issue kind, and the
 * exception's class name, which stays null when the two-argument constructor is used.
 */
package com.talrotra.lib.game.cache.async.html.impl;

import java.io.IOException;

final class FileLoadingIssue {
	private final String relativePath;
	private final CachingIssue issue;
	private final String exceptionClass;
	
	FileLoadingIssue(final String relativePath, final CachingIssue issue) {
		this.relativePath = relativePath;
		this.issue = issue;
		this.exceptionClass = null;
	}
	
	FileLoadingIssue(final String relativePath, final CachingIssue issue, final IOException e) {
		this.relativePath = relativePath;
		this.issue = issue;
		this.exceptionClass = e.getClass().getName();
	}
	
	CachingIssue getIssue() {
		return issue;
	}
	
	String getRelativePath() {
		return relativePath;
	}
	
	String getExceptionClass() {
		return exceptionClass;
	}
}
