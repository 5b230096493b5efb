/*
 * Declares a thin client's log: a general log method that takes a level, plus helpers for fine,
 * info, warn and severe, where warn and severe also take a throwable.
 */
package com.sydalia.shared.util.thin;

/**
 * The log of a thin client.
 */
public interface InterfaceThinLogger {
	public void log(ThinLogLevel level, Throwable e, String message);

	public void fine(String message);

	public void info(String message);

	public void warn(Throwable e, String message);

	public void severe(Throwable e, String message);
}
