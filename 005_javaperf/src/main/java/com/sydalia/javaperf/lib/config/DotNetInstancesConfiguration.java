package com.sydalia.javaperf.lib.config;

import java.util.Iterator;

/*
 * Configuration of the .NET instances, giving access to their ids and their names.
 */
public interface DotNetInstancesConfiguration
{
	/**
	 * Both iterators are independent. Callers that pair ids with names rely on the implementation
	 * keeping the same order in both.
	 */
	public Iterator getInstancesIds();
	public Iterator getInstancesNames();
}
