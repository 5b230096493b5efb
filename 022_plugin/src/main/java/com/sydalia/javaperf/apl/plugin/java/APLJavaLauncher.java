/*
 * Starts the configured Java server process after reshaping its command line. launch settles the
 * mode, then apl copies the context's Java command into a JavaBuilder. It applies the
 * best-matching transformer from the launcher descriptor, then one from the per-JVM instance
 * descriptor. It points indepth.j2ee.server at the JVM's config directory and redirects any
 * java.security.policy to a rewritten copy. The built command is flattened into one argument array
 * and passed to the context's launch.
 */
package com.sydalia.javaperf.apl.plugin.java;

import com.sydalia.javaperf.apl.plugin.java.transformer.JavaBuilder;
import com.sydalia.javaperf.apl.plugin.java.transformer.JavaTransformer;
import com.sydalia.javaperf.apl.plugin.java.transformer.SystemPropertyOptionBuilder;
import com.sydalia.javaperf.apl.plugin.jvm.JVM;
import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.lib.util.StringUtilities;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

public class APLJavaLauncher
	implements JavaLauncher
{
	public void launch(JavaLauncherContext javaLauncherContext)
		throws Exception
	{
		final Trace trace=Trace.getInstance(getClass());
		
		String mode=StringUtilities.trim(javaLauncherContext.getJavaLauncherDescriptor().getParameters().get("mode"));
		JVM jvm=javaLauncherContext.getJVM();
		// With no JVM, or one that rejects the requested mode, a warning is logged and the mode
		// falls back to "apl", so apl always receives a mode string the later steps can use.
		if (jvm == null || !jvm.isModeSupported(mode)) {
			trace.log(TraceLevel.WARNING, this, "mode.unsupported.backdown", new Object[] { mode, "apl" });
			mode="apl";
		}
		if ("rt".equals(mode)) {
			apl(mode, javaLauncherContext);
		} else {
			apl(mode, javaLauncherContext);
		}
	}
	
	private void apl(String mode, JavaLauncherContext javaLauncherContext)
		throws Exception
	{
		Java java=javaLauncherContext.getJava();
		JavaLauncherDescriptor javaLauncherDescriptor=javaLauncherContext.getJavaLauncherDescriptor();
		String jvmID=javaLauncherContext.resolveJVMID();
		
		JavaBuilder javaBuilder=new JavaBuilder(java);
		JavaTransformer javaTransformer;
	
		// Both transformers edit the same builder, and the instance one runs second, so its
		// settings are layered over the descriptor-wide ones.
		javaTransformer=javaLauncherDescriptor.findJavaTransformer(javaLauncherContext, mode);
		if (javaTransformer != null) {
			javaTransformer=javaTransformer.bind(javaLauncherContext.getRuleContext());
			javaTransformer.transform(javaBuilder);
			javaBuilder.log(Trace.getInstance(getClass()), TraceLevel.DEBUG, "java");
		}
	
		// Looked up by the resolved JVM id; a null result means this JVM instance has no settings
		// of its own and the step is skipped.
		JavaInstanceLauncherDescriptor javaInstanceLauncherDescriptor=javaLauncherContext.getJavaInstanceLauncherDescriptor(jvmID);
		if (javaInstanceLauncherDescriptor != null) {
			javaTransformer=javaInstanceLauncherDescriptor.findJavaTransformer(javaLauncherContext, mode);
			if (javaTransformer != null) {
				javaTransformer=javaTransformer.bind(javaLauncherContext.getRuleContext());
				javaTransformer.transform(javaBuilder);
				javaBuilder.log(Trace.getInstance(getClass()), TraceLevel.DEBUG, "java");
			}
		}

		// Point the server at its per-JVM configuration directory.
		SystemPropertyOptionBuilder server=javaBuilder.getSystemPropertyOptionBuilder("indepth.j2ee.server", true);
		// Example: with the IndepthJ2EE home at /opt/ij and JVM id jvm1, the property becomes the
		// absolute path /opt/ij/config/jvm1.
		server.setValue(
			new FileHandle(new FileHandle(javaLauncherContext.getIndepthJ2EEHome(), "config"),
			javaLauncherContext.resolveJVMID()).getAbsolutePath()
			);
		
		// We need to copy any java.security.policy file.
		SystemPropertyOptionBuilder javaSecurityPolicy=javaBuilder.getSystemPropertyOptionBuilder("java.security.policy");
		// The one-argument lookup can yield null, meaning the command has no policy property and
		// nothing is copied.
		if (javaSecurityPolicy != null) {
			processSecurityPolicyInOption(javaSecurityPolicy, javaLauncherContext);
		}

		// Get the resulting command line.
		java=javaBuilder.createJava();
		
		// Start the server process.
		LinkedList arguments=new LinkedList();
		// Each option may expand to several tokens, and options keep their list order ahead of the
		// main class.
		for (Iterator optionIterator=java.getOptionList().iterator(); optionIterator.hasNext(); ) {
			Option option=(Option) optionIterator.next();
			arguments.addAll(Arrays.asList(option.toArguments()));
		}
		if (addLauncherStartupClass(mode))
		{
			arguments.add("com.sydalia.javaperf.launcher.BootstrapLauncher");
		}
		
		// A -jar option takes the place of the main class. Example: options [-Xmx1g], mode apl,
		// main class Foo, arguments [a] gives -Xmx1g
		// com.sydalia.javaperf.launcher.BootstrapLauncher Foo a.
		if (java.getJAROption() != null) {
			arguments.addAll(Arrays.asList(java.getJAROption().toArguments()));
		} else {
			arguments.add(java.getMainClassName());
		}
		arguments.addAll(java.getArgumentList().toList());
		javaLauncherContext.launch(
			java.getPrefix(),
			java.getExecutable(),
			(String[]) arguments.toArray(new String[0]),
			java.getEnvironment()
			);
	}

	/**
	 * Only the "jrockit" mode, matched in any letter case, leaves out the bootstrap launcher
	 * class; "apl" and "rt" both add it.
	 */
	protected boolean addLauncherStartupClass(String mode)
	{
		boolean addLauncherStartupClass;
		if (mode.equalsIgnoreCase("jrockit"))
		{
			addLauncherStartupClass=false;
		}
		else
		{
			addLauncherStartupClass=true;
		}
	
		return addLauncherStartupClass;
	}

	/**
	 * Copies the policy file named by the option into the JVM's config directory, appends a grant
	 * for the I3 home, and repoints the option at the copy. If writing fails, the option keeps its
	 * original value.
	 */
	protected void processSecurityPolicyInOption(SystemPropertyOptionBuilder systemPropertyOptionBuilder, JavaLauncherContext javaLauncherContext)
	{
		// Strip any leading '=' characters, keeping them for the new value.
		String prefix="";
		String value=systemPropertyOptionBuilder.getValue();
		// Example: "==/etc/app.policy" gives prefix "==" and path "/etc/app.policy", so the
		// standard "==" form, which replaces rather than adds to the default policy, survives the
		// rewrite.
		while (value.length() > 0 && value.charAt(0) == '=')
		{
			prefix+="=";
			value=value.substring(1);
		}
		
		FileHandle source=new FileHandle(value);
		// The copy keeps the source's file name, under <IndepthJ2EE home>/config/<JVM id>.
		FileHandle destination=new FileHandle(new FileHandle(new FileHandle(javaLauncherContext.getIndepthJ2EEHome(), "config"), javaLauncherContext.resolveJVMID()), source.getName());
		try
		{
			// Read the source file, adding any i3 stuff.
			Writer out=destination.createWriter();
			PrintWriter pw=new PrintWriter(out);
			pw.println("// imported from " + value);
			try
			{
				// If the source cannot be read, the copy still gets the header line and the grant
				// below.
				Reader in=source.createReader();
				int c;
				while (-1 != (c=in.read()))
				{
					out.write(c);
				}
				in.close();
			}
			catch (Throwable exception)
			{
			}
			pw.println();
			// In policy syntax a codeBase URL ending in "-" covers every file beneath that
			// directory, recursively.
			pw.println("grant codeBase \"" + new FileHandle(javaLauncherContext.getI3Home()).toURL() + "-\" {");
			pw.println("  permission java.security.AllPermission;");
			pw.println("};");
			pw.close();
			// PrintWriter does not throw on write errors, so checkError is the only signal; on
			// error the option is left unchanged.
			if (pw.checkError())
			{
				return;
			}
		}
		catch (Throwable exception)
		{
			return;
		}
		
		// Set System Property to point to the new file.
		systemPropertyOptionBuilder.setValue(
			prefix + destination.toString()
			);
	}
}
