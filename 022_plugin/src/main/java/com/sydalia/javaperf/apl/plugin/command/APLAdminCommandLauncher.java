package com.sydalia.javaperf.apl.plugin.command;

import com.sydalia.javaperf.apl.plugin.jvm.JVM;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.UniqueIDGenerator;
import com.sydalia.javaperf.util.runtime.CommandHandle;
import com.sydalia.javaperf.util.runtime.JavaCommand;
import com.sydalia.javaperf.util.runtime.LogCommandContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Class to handle the execution and business logic of the apladmin command.
 * Semantics in command line:
 * <PRE>
 * apladmin subcommand &lt;subcommand-arguments&gt;
 * </PRE>
 * The only subcommand handled is <B>modrt</B>, which instruments the
 * specified Java runtime library (rt.jar).
 * <P>The following command:
 * <PRE>apladmin modrt {java2_path}</PRE>
 * generates a new instrumented file through the <B>APL Runtime Modifier</B> tool.
 *
 */
public class APLAdminCommandLauncher extends APLCommandLauncher {

	/**
	 * Create a new AdminCommandLauncher instance
	 */
	public APLAdminCommandLauncher() {
	}

	/**
	 * Launcher main method
	 */
	public void launch(CommandLauncherContext context) throws Exception {

	  Command command = context.getCommand();
	  ArgumentList args = command.getArgumentList();

	  String rtCmd = null;
	  // Anything other than modrt ends in the usage message
	  if (args.getArgumentCount() > 0) {
	    // The subcommand is removed from the list so the loop below sees only its own arguments.
	    rtCmd = args.remove(0);
	  }

	  if ("modrt".equals(rtCmd)) {
	    String javaPathParam = null;
	    String jvmID = null;
	    String j2eeHome = context.getIndepthJ2EEHome().getAbsolutePath();

	    File j2eeHomeDir = new File(j2eeHome);

	    String thirdIInstallDirPath = null;

	    // the installation directory two levels above the J2EE home; Java runtimes under it are refused
	    File possibleThirdInstallDir = j2eeHomeDir.getParentFile();
	    // Both parents must exist; a J2EE home at or next to the file system root leaves the check
	    // disabled.
	    if (possibleThirdInstallDir != null && possibleThirdInstallDir.getParentFile() != null) {
	      thirdIInstallDirPath = possibleThirdInstallDir.getParentFile().getAbsolutePath();

	    }
	    // instrument every Java runtime by default
	    boolean ignoreCache = true;
	    // quiet mode suppress normal message just to remain silent
	    boolean quietMode = false;
	    // Every argument is consumed; only the first one that is not a recognised option becomes
	    // the Java path, later ones are dropped.
	    while (args.getArgumentCount() > 0) {
	      String arg = args.remove(0);

	      if (arg != null) {
	        if (arg.startsWith("--jvm-id=")) {
	          jvmID = arg.substring("--jvm-id=".length(), arg.length());
	        } else if (arg.equals("--reuse")) {
	          ignoreCache = false;
	        } else if (arg.startsWith("--diagnostic=")) {
	          String argVal = arg.substring("--diagnostic=".length(), arg.length());
	          if (argVal != null) argVal = argVal.trim();
	          // The value takes effect immediately, so diagnostic output is switched on for all
	          // messages after this point, including those of later arguments.
	          diag = argVal;

	        } else if (arg.startsWith("--q")) {
	          quietMode = true;
	        } else {
	          if (javaPathParam == null) {
	            javaPathParam = arg;
	          }


	        }
	      }
	    }

	    diagnostic("User's Java path parameter:" + javaPathParam);

	    // the java path parameter may contain the executable followed by
	    // JVM parameters, so we have to separate them ourselves
	    List parsedParams = parseJavaPath(javaPathParam);

	    // parseJavaPath always returns at least one element, so this removal cannot fail; what
	    // remains are the JVM parameters.
	    javaPathParam = (String)parsedParams.remove(0);
	    diagnostic("Got Java path parameter parsed. Java exe:" + javaPathParam + "\tJVM parameters:" + parsedParams);

	    if (javaPathParam == null || !new File(javaPathParam).exists()) {
	      // java path is null or the java path points to a non-existed path
	      trace.log(TraceLevel.FATAL, "nojava.rt");

	    } else if (thirdIInstallDirPath != null && javaPathParam.startsWith(thirdIInstallDirPath)) {
	      // Admin Commands are not intended to be used against bundled third party installations
	      trace.log(TraceLevel.FATAL, "i3java.rt");

	    } else {
	      String targetJarPath = createTargetJarPath(j2eeHome, jvmID);
	      try {

	        // With --reuse an existing matching JVM descriptor is reported instead of running the
	        // modifier again.
	        if (!ignoreCache) {

	          FileHandle javaHandle = new FileHandle(javaPathParam);

	          // check whether similar Java vm already exists by searching some rules
	          JVM jvm = getJVM(null, javaHandle);

	          if (jvm != null) {
	            targetJarPath = new File(j2eeHome, "etc/apl/jvms/" + jvm.getJVMID() + "/lib/rt.jar").getAbsolutePath();

	            if (!quietMode) {
	              if (j2eeHome.indexOf(" ") != -1) {
	                trace.log(TraceLevel.INFO, "success.spaces.rt", new Object[]{targetJarPath,
	                  j2eeHome, File.separator, jvmID == null ? "<JVMID>" : jvmID});
	              } else {
	                trace.log(TraceLevel.INFO, "success.rt", new Object[]{targetJarPath,
	                  j2eeHome, File.separator, jvmID == null ? "<JVMID>" : jvmID});
	              }
	            } else {
	              trace.log(TraceLevel.INFO, "success.reuse.quiet.rt", new Object[]{targetJarPath});
	            }
	            return;
	          }
	        }


	        // need to instrument

	        boolean success = this.callModRT(j2eeHome,
	          javaPathParam, parsedParams, targetJarPath);

	        // A failed run falls through to the usage message at the end.
	        if (success) {
	          if (!quietMode) {
	            if (j2eeHome.indexOf(" ") != -1) {
	              trace.log(TraceLevel.INFO, "success.spaces.rt", new Object[]{targetJarPath,
	                j2eeHome, File.separator, jvmID == null ? "<JVMID>" : jvmID});
	            } else {
	              trace.log(TraceLevel.INFO, "success.rt", new Object[]{targetJarPath,
	                j2eeHome, File.separator, jvmID == null ? "<JVMID>" : jvmID});
	            }
	          } else {
	            trace.log(TraceLevel.INFO, "success.quiet.rt", new Object[]{targetJarPath});
	          }
	          return;
	        }

	      } catch (Throwable e) {
	        // Any failure, including errors, is reported as fatal and ends the command without the
	        // usage message.
	        trace.log(TraceLevel.FATAL, e.toString());
	        return;
	      }
	    }
	  }
	  // Reached for a missing or unknown subcommand, a missing or refused Java path, and an
	  // unsuccessful modifier run.
	  trace.log(TraceLevel.FATAL, "usage.rt");
	}

	/**
	 * Try to parse the Java Path parameter and extract the executable and its arguments for executing the modrt command
	 * @param origJavaPath Java Path parameter
	 * @return a List object, which contains the executable and its arguments
	 */
	private List parseJavaPath(String origJavaPath) {

	  List execAndParams = new ArrayList();

	  int count = 0;
	  StringBuffer sb = new StringBuffer("");
	  boolean javaPathFound = false;
	  // Splitting on single spaces means a path containing spaces is rebuilt token by token, e.g.
	  // "C:\Program Files\bin\java.exe -Xmx512m" joins "C:\Program" and "Files\bin\java.exe"
	  // before it is accepted.
	  StringTokenizer st = new StringTokenizer(origJavaPath == null ? "" : origJavaPath, " ");

	  while (st.hasMoreTokens()) {
	    String currentToken = st.nextToken();

	    if (!javaPathFound) {
	      if (sb.length() > 0) {
	        sb.append(" ");
	      }
	      sb.append(currentToken);
	      // check whether the current token is an java path, we only accept the standard java binaries path format
	      // Unix: */java
	      // Windows: *\java.exe*, *\javaw.exe*, */java, */javaw
	      String javaPath = sb.toString();
	      // Only names ending as a java or javaw binary are checked on disk; everything before
	      // that is treated as part of the path.
	      if (!javaPath.endsWith(JAVA_EXE_STR) && !javaPath.endsWith(JAVAW_EXE_STR) && !javaPath.endsWith(JAVA_STR) && !javaPath.endsWith(JAVAW_STR)) {
	        diagnostic(javaPath + " is not a java exe path, continue parsing the path.");
	        continue;

	      } else {
	        File javaPathFile = new File(javaPath);
	        if (!javaPathFile.exists() || !javaPathFile.isFile()) {
	          diagnostic(javaPath + " is not a java exe path, continue parsing the path.");
	          continue;
	        }
	        currentToken = javaPath;
	        javaPathFound = true;
	      }

	    }

	    // Once the path is found, every following token is passed on unchanged as a JVM parameter.
	    execAndParams.add(currentToken);

	  }

	  // it's possible that user specified the java path only
	  if (!javaPathFound) {
	    // With no recognised executable the whole original string, possibly null, becomes the
	    // single element.
	    execAndParams.add(origJavaPath);
	  }

	  // make sure that the first item in List must be the java path
	  return execAndParams;
	}

	private String[] parseJVMParam(String param) {
	  String[] vals = new String[2];
	  if (param.startsWith("-XX:")) {
	    vals[0] = param.substring(0, 4);
	    vals[1] = (param.substring(4));
	  } else if (param.startsWith("-X")) {
	    vals[0] = param.substring(0, 2);
	    vals[1] = (param.substring(2));
	  } else {
	    // With no "=" the index is -1, so the first part is empty and the second holds the whole
	    // parameter.
	    int e = param.indexOf("=");

	    vals[0] = param.substring(0, e + 1);
	    vals[1] = (param.substring(e + 1));
	  }

	  return vals;
	}

	/**
	 * Here we start the procedure of instrumenting the Java runtime lib.
	 */
	protected boolean callModRT(String j2eeHome, String javaExe, List jvmParams,
	  String targetJarPath) throws java.io.IOException {

	  List	out = new java.util.ArrayList();
	  List	err = new java.util.ArrayList();

	  File  javaHome = new File(j2eeHome);

	  File javaExeFile = new File(javaExe);

	  JavaCommand	command = new JavaCommand();

	  // run the modrt tool with the JVM being modified
	  command.setCommand(javaExe);

	  // set the JVM parameters to command
	  if (jvmParams != null && !jvmParams.isEmpty()) {
	    for (int c = 0; c < jvmParams.size(); c++) {
	      String jvmParamStr = (String)jvmParams.get(c);
	      // Blank parameters are dropped so they do not reach the command line as empty arguments.
	      if (jvmParamStr.trim().length() > 0) {
	        command.addJvmArgument(jvmParamStr);
	      }

	    }
	  }
	  diagnostic("JavaCommand set to: " + command.getCommand());

	  command.setMainClass("com.sydalia.javaperf.plugin.PlugInLauncher");
	  diagnostic("MainClass: " + command.getMainClass());
	  command.getArguments().add("com.sydalia.javaperf.apl.tools");
	  command.getArguments().add("com.sydalia.javaperf.apl.tools.modrt.Main");
	  command.getArguments().add("-o");
	  command.getArguments().add(targetJarPath);
	  // following is related to expected Java runtime lib
	  // This is the path of the original java executable.
	  command.getArguments().add("--executable-path");
	  command.getArguments().add(javaExeFile.getAbsolutePath());
	  // This is size of the original java executable.
	  command.getArguments().add("--executable-size");
	  // Size and timestamp of the executable are passed so the tool can record which binary the
	  // jar was built for.
	  command.getArguments().add(Long.toString(javaExeFile.length()));
	  // This is the timestamp of the original java executable.
	  command.getArguments().add("--executable-timestamp");
	  command.getArguments().add(Long.toString(javaExeFile.lastModified()));
	  command.getArguments().add("--diagnostic");
	  command.getArguments().add(diag);

	  diagnostic("command Arguments:" + command.getArguments());
	  // The class path is replaced so only the boot jar and classes directory of the J2EE home are
	  // used.
	  command.getClassPath().clear();
	  command.getClassPath().addPath(new
	    File(javaHome, "lib/indepthj2eeboot.jar").getAbsolutePath());
	  command.getClassPath().addPath(new
	    File(javaHome, "classes").getAbsolutePath());

	  command.setSystemProperty("java.library.path",
	    new File(javaHome, "lib").getAbsolutePath());

	  CommandHandle commandHandle =
	    command.start(new LogCommandContext("apladmin", null, out, err));

	  // Blocks until the tool exits; the output lists are read only after this.
	  commandHandle.waitForExit();

	  // Dump standard output and error
	  for (int i = 0; i < out.size(); i++) {
	    trace.log(TraceLevel.DEBUG, (String)out.get(i));
	  }
	  for (int i = 0; i < err.size(); i++) {
	    trace.log(TraceLevel.ERROR, (String)err.get(i));
	  }

	  // Success is judged only by an empty error stream, not by the exit code.
	  return err.size() == 0;
	}
	/**
	 * @param uniqueID
	 *          a unique Java vm ID for instrumented runtime lib
	 * @return the path of instrumented runtime lib
	 */
	protected String createTargetJarPath(String j2eeHome, String uniqueID) {

	  String tempName = null;
	  if (uniqueID == null) {
	    // Without a given ID the name comes from the current time, so two runs produce different
	    // directories.
	    tempName =
	      UniqueIDGenerator
	      .toJavaIdentifier("java-vm-", System.currentTimeMillis(), 0)
	      .replace('$', '-');
	  } else {
	    tempName = "java-vm-"+uniqueID;
	  }
	  // Forward slashes are used throughout; File accepts them on Windows as well.
	  String parancComma = "/";
	  return new
	    File(j2eeHome, "etc/apl" + parancComma + "jvms" + parancComma +
	    tempName + parancComma + "lib/rt.jar").getAbsolutePath();
	}

	protected JVM getJVM(RuleContext ruleContext, FileHandle javaHandle)
	  throws Exception {
	  com.sydalia.javaperf.trace.Trace trace =
	    com.sydalia.javaperf.trace.Trace.getInstance(getClass());

	    String javaPath = javaHandle.getAbsolutePath();

	  JVM selectedJVM = null;
	  // The loop stops at the first matching JVM, so descriptor order decides ties.
	  for (Iterator iter = getJVMs().iterator();
	    selectedJVM == null && iter.hasNext(); ) {
	    JVM jvm = (JVM)iter.next();
	    if (jvm.matches(ruleContext, "1.1", javaHandle, javaPath)) {
	      selectedJVM = jvm;
	    }
	  }

	  if (selectedJVM != null) {

	  	return selectedJVM;
	  }
	  return null;
	}

	private List getJVMs() {


	  // Resolved relative to the global config directory, then made canonical.
	  String dir = "../" + "etc" + "/apl/jvms";
	  FileHandle jvmDirHandle =
	    (new
	     FileHandle(ConfigManager.getGlobalConfigDirectoryName(), dir))
	    .getCanonicalFileHandle();

	  com.sydalia.javaperf.apl.plugin.jvm.persistence.JVMsDir jvmsDir = new
	    com.sydalia.javaperf.apl.plugin.jvm.persistence.JVMsDir(jvmDirHandle);

	  com.sydalia.javaperf.trace.Trace.getInstance(getClass())
	    .log(com.sydalia.javaperf.trace.TraceLevel.INFO, this, "Loading Java VM descriptors from " + jvmDirHandle);

	  return jvmsDir.getJVMs();
	}

	private void diagnostic(String mess) {
	  // Prints only when the --diagnostic value is "true" in any case.
	  if ("true".equalsIgnoreCase(diag)) {
	    System.out.println("@@@ " +
	      this.getClass().getName() + ":" + mess);
	  }
	}

	/* ........................... PRIVATE PART ............................... */

	/** Tracer */
	private com.sydalia.javaperf.trace.Trace trace =
	  com.sydalia.javaperf.trace.Trace.getInstance(getClass());
	private String diag = "false";

  private static final String JAVA_EXE_STR = "java.exe";
  private static final String JAVAW_EXE_STR = "javaw.exe";
  private static final String JAVA_STR = "/java";
  private static final String JAVAW_STR = "/javaw";

} // class	APLAdminCommandLauncher
