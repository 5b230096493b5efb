package com.sydalia.javaperf.lib.config;

import java.util.Iterator;

/*
 * The servers of this installation, giving the path of each server by its name.
 */
public interface ServerConfiguration
{
	/**
	 * Iterates over the names that getServerPath(String) accepts.
	 */
	public Iterator getServerNames();
	public String getServerPath(String serverName);
}
