package com.calrilin.core.util;

import android.util.Log;

/**
 * A debugging utility that allows one to utilize traditional Logcat-style
 * messages, but allowing them to be switched on and off at various levels
 * of granularity.
 */
public class Logger
{
	/**
	 * Priority constant; use Logger.v.
	 */
	public static final int VERBOSE = 2;
	
	/**
	 * Priority constant; use Logger.d.
	 */
	public static final int DEBUG = 3;
	
	/**
	 * Priority constant; use Logger.i.
	 */
	public static final int INFO = 4;
	
	/**
	 * Priority constant; use Logger.w.
	 */
	public static final int WARN = 5;
	
	/**
	 * Priority constant; use Logger.e.
	 */
	public static final int ERROR = 6;
	
	/**
	 * Priority constant for assertions.
	 */
	public static final int ASSERT = 7;
	
	/**
	 * The integer indicating the current level at which logging is enabled.
	 */
	private static int sLevel = 6;
	
	/**
	 * Returns the current logging level.
	 * @return
	 */
	public static int getLevel()
	{
		return sLevel;
	}
	
	/**
	 * Sets the current logging level.
	 * @param level
	 */
	public static void setLevel(int level)
	{
		// The level is not range-checked. A value above 6 silences every method here, since ERROR
		// is the highest priority they test, and 2 or below enables all of them.
		sLevel = level;
	}
	
	/**
	 * Send a DEBUG log message.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static void d(String tag, String msg)
	{
		// A message passes when its priority is at or above the current level. At the default of 6
		// only ERROR calls reach Logcat, so debug output needs setLevel(DEBUG) or lower.
		if (Logger.DEBUG >= sLevel)
		{
			Log.d(tag, msg);
		}
	}
	
	/**
	 * Send an ERROR log message.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static void e(String tag, String msg)
	{
		if (Logger.ERROR >= sLevel)
		{
			Log.e(tag, msg);
		}
	}
	
	/**
	 * Send an ERROR log message and log the exception.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 * @param tr An exception to log
	 */
	public static void e(String tag, String msg, Throwable tr)
	{
		// The throwable is dropped along with the message when the level filters it out.
		if (Logger.ERROR >= sLevel)
		{
			Log.e(tag, msg, tr);
		}
	}
	
	/**
	 * Send an INFO log message.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static void i(String tag, String msg)
	{
		if (Logger.INFO >= sLevel)
		{
			Log.i(tag, msg);
		}
	}
	
	/**
	 * Send an INFO log message and log the exception.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 * @param tr An exception to log
	 */
	public static void i(String tag, String msg, Throwable tr)
	{
		if (Logger.INFO >= sLevel)
		{
			Log.i(tag, msg, tr);
		}
	}
	
	/**
	 * Send a VERBOSE log message.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static void v(String tag, String msg)
	{
		// VERBOSE is the lowest priority, so this logs only when the level is 2 or below.
		if (Logger.VERBOSE >= sLevel)
		{
			Log.v(tag, msg);
		}
	}

	/**
	 * Send a WARN log message.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static void w(String tag, String msg)
	{
		if (Logger.WARN >= sLevel)
		{
			Log.w(tag, msg);
		}
	}

	/**
	 * Send a WARN log message and log the exception.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 * @param tr An exception to log
	 */
	public static void w(String tag, String msg, Throwable tr)
	{
		if (Logger.WARN >= sLevel)
		{
			Log.w(tag, msg, tr);
		}
	}

	/**
	 * Report a failure that should never happen; enabled at the WARN level.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static void wtf(String tag, String msg)
	{
		// Gated on WARN rather than ERROR, so at the default level of 6 wtf reports are dropped.
		if (Logger.WARN >= sLevel)
		{
			Log.wtf(tag, msg);
		}
	}

	/**
	 * Report a failure that should never happen and log the exception;
	 * enabled at the WARN level.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 * @param tr An exception to log
	 */
	public static void wtf(String tag, String msg, Throwable tr)
	{
		if (Logger.WARN >= sLevel)
		{
			Log.wtf(tag, msg, tr);
		}
	}
	
	/**
	 * Returns a string describing where the logger was called from.
	 * @return
	 */
	public static String getStackTrace()
	{
		StringBuilder sb = new StringBuilder();
		// The first entries are frames of the stack capture and of this method, and the caller
		// comes after them. Every element ends with a newline.
		for (StackTraceElement ste : Thread.currentThread().getStackTrace())
		{
			sb.append(ste.toString());
			sb.append("\n");
		}
		
		return sb.toString();
	}
}
