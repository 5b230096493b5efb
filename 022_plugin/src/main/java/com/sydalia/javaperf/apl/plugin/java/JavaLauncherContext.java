/*
 * Everything a launcher reads: the home directories, JVMs, rules, the Java command and its
 * descriptors. It also offers two ways to start a process: from a Java command, or from a ready
 * prefix, executable, argument array and environment.
 */
package com.sydalia.javaperf.apl.plugin.java;

import com.sydalia.javaperf.apl.plugin.command.Environment;
import com.sydalia.javaperf.apl.plugin.java.rules.JavaRule;
import com.sydalia.javaperf.apl.plugin.jvm.JVM;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.io.FileHandle;

import java.util.List;

public interface JavaLauncherContext
{
	public FileHandle getIndepthJ2EEHome();
	public FileHandle getI3Home();

	public String getProperty(String name);
	
	public JVM getJVM();
	public Java getJava();
	public JavaRule getJavaRule();
	public JavaLauncherDescriptor getJavaLauncherDescriptor();
	public RuleContext getRuleContext();
	
	public String resolveJVMID();
	public List getJavaRules();
	public List getJVMs();
	/**
	 * APLJavaLauncher treats a null result as no per-instance settings for that JVM.
	 */
	public JavaInstanceLauncherDescriptor getJavaInstanceLauncherDescriptor(String jvmID);
	
	public void launch(Java java)
		throws Exception;
	public void launch(String[] prefix, String executable, String[] arguments, Environment environment)
		throws Exception;
}
