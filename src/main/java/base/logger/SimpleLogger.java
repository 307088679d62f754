/*
 * Wraps the java.util.logging Logger named after a class, mapping debug to FINE, info to INFO,
 * warn to WARNING and error to SEVERE; the level checks let callers skip building messages that
 * would be dropped.
 */
package base.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of a class, over java.util.logging.
 */
public class SimpleLogger {
	private final Logger logger;

	private SimpleLogger(Logger logger) {
		this.logger = logger;
	}

	public static SimpleLogger getInitLogger(Class cls) {
		return new SimpleLogger(Logger.getLogger(cls.getName()));
	}

	private void log(Level level, String msg, Throwable ex) {
		// logp with the logger's name as source class gives records that name instead of a frame
		// inferred from the call stack; a null Throwable logs the message alone.
		logger.logp(level, logger.getName(), null, msg, ex);
	}

	public void debug(String msg) {
		log(Level.FINE, msg, null);
	}

	public void debug(String msg, Throwable ex) {
		log(Level.FINE, msg, ex);
	}

	public void info(String msg) {
		log(Level.INFO, msg, null);
	}

	public void warn(String msg) {
		log(Level.WARNING, msg, null);
	}

	public void warn(String msg, Throwable ex) {
		log(Level.WARNING, msg, ex);
	}

	public void error(String msg) {
		log(Level.SEVERE, msg, null);
	}

	public void error(String msg, Throwable ex) {
		log(Level.SEVERE, msg, ex);
	}

	public boolean isDebugLevel() {
		return logger.isLoggable(Level.FINE);
	}

	public boolean isInfoLevel() {
		return logger.isLoggable(Level.INFO);
	}
}
