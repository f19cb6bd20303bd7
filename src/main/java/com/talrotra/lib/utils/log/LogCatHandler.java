package com.talrotra.lib.utils.log;

import android.util.Log;

import com.talrotra.lib.utils.StringUtils;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * 
 * Logger handler delegating the call to the corresponding Android methods in "android.util.Log"
 * 
 * In order to set the tag explicitly use {@link LogCatFormatter}
 * 
 *
 */
public final class LogCatHandler extends Handler {

	/**
	 * The logger name is the tag unless the formatter gives a non-empty head. A formatter, when
	 * set, always replaces the message.
	 */
	@Override
	public void publish(LogRecord rec) {
		String tag = rec.getLoggerName();
		String msg = rec.getMessage();
		
		if (getFormatter() != null) {
			String tagFromFormatter = getFormatter().getHead(this);
			
			if (!StringUtils.isNullOrEmpty(tagFromFormatter)) {
				tag = tagFromFormatter;
			}
			
			msg = getFormatter().format(rec);
		}

		
		// Only these four levels are mapped. FINE, FINER, FINEST and any other level go to Log.v.
		if (Level.SEVERE == rec.getLevel()) {
			Log.e(tag, msg);
		} else if (Level.WARNING == rec.getLevel()) {
			Log.w(tag, msg);
		} else if (Level.INFO == rec.getLevel()) {
			Log.i(tag, msg);
		} else if (Level.CONFIG == rec.getLevel()) {
			Log.d(tag, msg);
		} else { 
			Log.v(tag, msg);
		}
	}

	@Override
	public void flush() {
		//NOP
	}

	@Override
	public void close() {
		//NOP
	}
}
