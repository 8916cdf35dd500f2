/*
 * Provides bit-flag logging for subclasses. Each instance holds a mask of enabled levels, and log
 * prints a message to standard output only when the message's level bit is set in that mask. The
 * static block reads a process-wide mask from a system property into envLogLevel, which this class
 * itself never applies to instances. printLog is static, so it can be called with an explicit mask
 * from outside an instance.
 */
package com.melvatro.util;

public class Base {

	protected short logLevel;
	protected String logName;

	protected static short envLogLevel;
	
	static {
		try {
			// The property key is a compile-time constant, so it can be used here although it is
			// declared further down. A non-numeric value makes parseShort throw, and envLogLevel
			// stays 0.
			String s = System.getProperty(Base.MELVATRO_LOG_LEVEL, null);
			if( s != null )
				envLogLevel = Short.parseShort(s);
		} catch (Throwable ex) {
			//ignored
		}
	}
	
	public static final String MELVATRO_LOG_LEVEL = "melvatro.log.level";
	public static final short NO_LOG = 0;
	public static final short LOG_USAGE = 1 << 1;
	public static final short LOG_FATAL = 1 << 2;
	public static final short LOG_ERROR = 1 << 3;
	public static final short LOG_WARN = 1 << 4;
	public static final short LOG_INFO = 1 << 5;
	public static final short LOG_PARSE = 1 << 6;
	public static final short LOG_CACHE = 1 << 7;
	public static final short LOG_DEBUG = 1 << 8;
	public static final short LOG_TRACE = 1 << 9;
	public static final short LOG_FONTS = 1 << 10;
	public static final short LOG_CSS = 1 << 11;
	/**
	 * -1 has every bit set, so it passes the mask test for any level.
	 */
	public static final short LOG_ALL = -1;
	public static final short LOG_MINIMAL = LOG_USAGE | LOG_FATAL | LOG_ERROR;
	public static final short LOG_VERBOSE = LOG_USAGE | LOG_FATAL | LOG_ERROR | LOG_WARN | LOG_INFO;

	protected Base() {
	}

	protected Base( final short logLevel ) {
		this( logLevel, null );
	}

	protected Base( final short logLevel, final String logName ) {
		this.logLevel = logLevel;
		this.logName = logName;
	}

	protected boolean isEnabled() {
		return true;
	}

	final public void log( final int level, final String text ) {
		// E.g. LOG_WARN (16) masked with LOG_VERBOSE (62) gives 16, so it is printed; masked with
		// LOG_MINIMAL (14) it gives 0, so it is dropped.
		if( ( level & logLevel ) > NO_LOG ) {
			if( logName == null ) {
				// The name is derived once, cached in the field and cut to at most 15 characters.
				logName = getClass().getSimpleName();
				if( logName.length() > 15 )
					logName = logName.substring( 0, 15 );
			}
			printLog( level, logLevel, logName, text );
		}
	}

	public static void printLog( final int level, final int logLevel, final String logName, final String text ) {
		if( ( level & logLevel ) > NO_LOG ) {
			String levelName = "";
			switch( level ) {
				case LOG_USAGE:
					levelName = "USAGE";
					break;
				case LOG_FATAL:
					levelName = "FATAL";
					break;
				case LOG_ERROR:
					levelName = "ERROR";
					break;
				case LOG_WARN:
					levelName = "WARNING";
					break;
				case LOG_INFO:
					levelName = "INFO";
					break;
				case LOG_PARSE:
					levelName = "PARSE";
					break;
				case LOG_CACHE:
					levelName = "CACHE";
					break;
				case LOG_DEBUG:
					levelName = "DEBUG";
					break;
				case LOG_TRACE:
					levelName = "TRACE";
					break;
				case LOG_FONTS:
					levelName = "FONTS";
					break;
				// Combined masks such as LOG_MINIMAL, and LOG_CSS, which has no case, print as
				// GENERAL.
				default:
					levelName = "GENERAL";
			}
			System.out.println( levelName + "\t" + logName + "\t\t" + text );
		}
	}
}
