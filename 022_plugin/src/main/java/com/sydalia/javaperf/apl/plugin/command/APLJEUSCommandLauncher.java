/*
 * Reuses APLCommandLauncher with the default mode "apljeus" instead of "apl".
 */
package com.sydalia.javaperf.apl.plugin.command;

public class APLJEUSCommandLauncher extends APLCommandLauncher {
	
	protected void setDefaultModeOption(CommandLauncherContext commandLauncherContext) {
		setMode("apljeus");
	}
}
