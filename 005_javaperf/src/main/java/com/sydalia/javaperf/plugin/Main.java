/*
 * Fetches the PlugInManager singleton, asks it for the release, then looks up the instrumenter
 * plug-in, ignoring both results.
 */
package com.sydalia.javaperf.plugin;

public class Main {
	
	public static void main(String[] arguments) throws Exception   {
		PlugInManager plugInManager=PlugInManager.getInstance();
		plugInManager.getRelease();
		plugInManager.getPlugIn("com.sydalia.javaperf.instrumenter");
	}

}
