/*
 * Formatter whose head is a fixed tag and whose output is the record's raw message, with no level,
 * time or parameter substitution; LogCatHandler uses a non-empty head as its tag.
 */
package com.talrotra.lib.utils.log;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Simple formatter for logcat
 * 
 * 
 */
public final class LogCatFormatter extends Formatter {

    private final String logCatTag;

    public LogCatFormatter(String logCatTag) {
	this.logCatTag = logCatTag;
    }

    @Override
    public String getHead(Handler handler) {
	return logCatTag;
    }

    @Override
    public String format(LogRecord logRecord) {
	return logRecord.getMessage();
    }
}
