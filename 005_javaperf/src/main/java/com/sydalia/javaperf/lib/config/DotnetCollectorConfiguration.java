/*
 * Two flags for the .NET collector: file communication mode and debug mode.
 */
package com.sydalia.javaperf.lib.config;

public interface DotnetCollectorConfiguration
{
	boolean isFileCommunicationMode();
	
	boolean isDebugMode();
}
