/*
 * Base for row handles filled by a DataLoader, requiring row removal plus timestamp, instance ID
 * and timeslice-size setters.
 */
package com.sydalia.javaperf.j2c.plugin.loader;

public abstract class DBHandle {
	protected DataLoader loader;

	public DBHandle(DataLoader loader) {
		this.loader = loader;
	}
	protected DBHandle() {
	}
	public abstract void clearFromDB();
	public abstract void setTimestamp(String formattedTimestamp);
	public abstract void setInstanceID(String value);
	public abstract void setTimesliceSize(String value);
}
