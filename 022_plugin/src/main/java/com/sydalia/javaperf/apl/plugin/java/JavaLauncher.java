/*
 * Strategy that starts a Java process for a launcher context.
 */
package com.sydalia.javaperf.apl.plugin.java;

public interface JavaLauncher
{
	public void launch(JavaLauncherContext javaLauncherContext)
		throws Exception;
}
