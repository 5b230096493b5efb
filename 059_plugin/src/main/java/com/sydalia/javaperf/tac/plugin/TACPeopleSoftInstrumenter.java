/*
 * Hooks PeopleSoft web-tier classes and Jolt and WebLogic Tuxedo client classes for TAC
 * monitoring, in two steps. updateClassPlan runs first for each class name: it attaches plans (a
 * class-level instrumenter plan built with this object, argument propagation for servlet service
 * methods, capture and callee plans for JoltRemoteService) and registers each targeted method as
 * an adaptive exclude with the TAC manager. instrument then sends the Jolt session, session-pool,
 * network-handler and WTC dsession classes to routines that splice static logger calls into method
 * prologues, epilogues, exception handlers, or just after a specific invoke instruction. Each
 * routine checks for a Custom marker and then sets it, so the same method is not hooked twice.
 * Package prefixes, logger names and the servlet class list are state shared by both steps.
 */
package com.sydalia.javaperf.tac.plugin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.instrument.ClassInstrumenterContext;
import com.sydalia.javaperf.instrument.CodeBuilder;
import com.sydalia.javaperf.instrument.InstructionInstrumenterContext;
import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.instrument.MethodInstrumenterContext;
import com.sydalia.javaperf.instrument.Phase1ClassInstrumenter;
import com.sydalia.javaperf.instrument.planner.ArgumentPropagationMethodInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.CalleeMethodInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.CalleePlanner;
import com.sydalia.javaperf.instrument.planner.CaptureArgumentClassInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.CaptureArgumentMethodInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.ClassInstrumenterClassInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.ClassPlan;
import com.sydalia.javaperf.instrument.planner.MethodPlan;
import com.sydalia.javaperf.instrument.planner.Planner;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.LoggerType;
import com.sydalia.javaperf.runtime.instrumentation.Custom;
import com.sydalia.javaperf.tac.TACManagerFactory;
import com.sydalia.javaperf.tac.interfaces.TACAdminInterface;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.PrintWriter;
import java.util.StringTokenizer;

import org.apache.bcel.generic.BranchHandle;
import org.apache.bcel.generic.InstructionHandle;

/**
 * Acts as both planner and phase-1 class instrumenter. A method named "call" selects custom
 * logging, and any other method selects servlet logging, using the HTTP begin/end names set in the
 * constructor.
 */
public class TACPeopleSoftInstrumenter extends CalleePlanner implements Phase1ClassInstrumenter, Planner {

   private static final long serialVersionUID = 1L;
   private static Trace trace = Trace.getInstance(TACPeopleSoftInstrumenter.class);

   /**
    * Bootstrap property that, when present, replaces the comma-separated list of servlet class
    * names that checkIfServletNameMatches compares exactly.
    */
   private static final String PS_CLASSNAME_SYSTEM_PROPERTY = "indepth.j2ee.tac.ps.classnames";
   private static final String DEFAULT_PS_CLASSNAMES = "cs,psc,psp,iclientservlet,psreport,psft.pt8.cs,psft.pt8.psc,psft.pt8.psp,psft.pt8.iclientservlet,psft.pt8.psreports";
   /**
    * Static, and rewritten by every constructor call through setPsClassnames, so all instances
    * share the most recently read list.
    */
   private static String psClassnames = DEFAULT_PS_CLASSNAMES;

   //
   // No-arg constructor
   //
   public TACPeopleSoftInstrumenter() {
      // These defaults are inherited fields: loggerClassName receives every injected call that
      // uses it, and the begin/end names serve the servlet-typed methods.
      loggerClassName = "com.sydalia.javaperf.tac.TACLogger";
      logBeginMethodName = "loggerBeginHttp";
      logEndMethodName = "loggerEndHttp";
      enabled = true;
      setPsClassnames();
      // The result is discarded and any exception ignored, so construction does not fail when the
      // TAC manager cannot be obtained; addAdaptiveExclude fetches it again and tolerates a null
      // result.
      try {
         TACManagerFactory.getTACManager();
      } catch (Exception ignored) {
      }
   }

   /**
    * Delegates to configurationChanged, so setting a configuration also runs reset().
    */
   public void setConfiguration(Configuration configuration) {
      configurationChanged(configuration);
   }

   public boolean isEnabled() {
      return enabled;
   }

   /**
    * The value is used as a bare prefix ("bea.jolt." + "JoltSession"), so it must keep its
    * trailing dot; null restores the default. The JoltSessionPool descriptors depend on
    * joltSeesionPoolPackage instead and are not affected.
    */
   public void setJoltPackage(String joltPackage) {
      if (joltPackage != null)
         joltPackage = joltPackage.trim();
      else
         joltPackage = "bea.jolt.";

      this.joltPackage = joltPackage;
   }

   /**
    * The JoltRemoteService.call overloads planned in updateClassPlan are methods named call, so
    * they log as CUSTOM, while servlet service methods log as SERVLET.
    */
   public LoggerType getLoggerType(MethodPlan methodPlan) {
      if (methodPlan.getMethodName().equals("call"))
         return LoggerType.CUSTOM;
      else
         return LoggerType.SERVLET;
   }

   /**
    * Uses the same "call" test as getLoggerType, so custom-typed methods get loggerBeginCustom and
    * all others fall back to the inherited choice.
    */
   public String getLogBeginMethodName(MethodPlan methodPlan) {
      if (methodPlan.getMethodName().equals("call"))
         return "loggerBeginCustom";
      else
         return super.getLogBeginMethodName(methodPlan);
   }

   /**
    * Mirrors getLogBeginMethodName for the end call.
    */
   public String getLogEndMethodName(MethodPlan methodPlan) {
      if (methodPlan.getMethodName().equals("call"))
         return "loggerEndCustom";
      else
         return super.getLogEndMethodName(methodPlan);
   }

   /**
    * Null restores TACLogger. The name is turned into an internal name (dots to slashes) at each
    * injection site, but the WTC hooks name TACLogger directly, so they do not follow this
    * setting.
    */
   public void setLoggerClassName(String loggerClassName) {
      if (loggerClassName != null)
         loggerClassName = loggerClassName.trim();
      else
         loggerClassName = "com.sydalia.javaperf.tac.TACLogger";

      this.loggerClassName = loggerClassName;
   }

   /**
    * Null becomes the empty string; the value is stored and printed by dumpOn.
    */
   public void setServletPackage(String servletPackage) {
      if (servletPackage != null)
         servletPackage = servletPackage.trim();
      else
         servletPackage = "";

      this.servletPackage = servletPackage;
   }

   /**
    * Attached to the service(HttpServletRequest, HttpServletResponse) method of every matched
    * servlet class in updateClassPlan.
    */
   private final ArgumentPropagationMethodInstrumentationPlan argumentPropagationMethodInstrumentationPlan =
         new ArgumentPropagationMethodInstrumentationPlan(
               0, null, null, this, ClientType.CONFIGURATION);
   /**
    * Shared by both JoltRemoteService.call overloads. It receives this planner, whose
    * getLoggerType and begin/end name methods return the custom variants for methods named call.
    */
   private final CalleeMethodInstrumentationPlan jrsCallMethodInstrumentationPlan =
         new CalleeMethodInstrumentationPlan(
               "Jolt", null, this, ClientType.CONFIGURATION);

   /**
    * This plan and the method plan below are added together to JoltRemoteService when its
    * init(String, int) method is found.
    */
   private final CaptureArgumentClassInstrumentationPlan jrsInitClassInstrumentationPlan =
         new CaptureArgumentClassInstrumentationPlan(
               ClientType.CONFIGURATION);

   private final CaptureArgumentMethodInstrumentationPlan jrsInitMethodInstrumentationPlan =
         new CaptureArgumentMethodInstrumentationPlan(
               null, 0, ClientType.CONFIGURATION);

   /**
    * Added only to the four classes that instrument dispatches on: JoltSession, NwHdlr,
    * JoltSessionPool and dsession.
    */
   private final ClassInstrumenterClassInstrumentationPlan classInstrumenterClassInstrumentationPlan =
         new ClassInstrumenterClassInstrumentationPlan(
               this, ClientType.CONFIGURATION);

   private String joltPackage = "bea.jolt.";
   private String joltSeesionPoolPackage = "psft.pt8.net.";
   private String wtcPackage = "weblogic.wtc.jatmi.";
   private String servletPackage = "";
   /**
    * Built once, at field initialization, from joltSeesionPoolPackage, which is declared above and
    * so is already set. Each variant adds a parameter to the previous one: first a leading
    * boolean, then one more String. Each variant's parameter count decides which local slot
    * instrumentJoltSessionPool$getJoltSession loads.
    */
   private String getJoltSessionSignature84 = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;III)L" +
         joltSeesionPoolPackage.replace('.', '/') + "JoltSessionWrapper;",
         getJoltSessionSignature85 = "(ZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;III)L" +
               joltSeesionPoolPackage.replace('.', '/') + "JoltSessionWrapper;",
         getJoltSessionSignature851 = "(ZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;III)L" +
               joltSeesionPoolPackage.replace('.', '/') + "JoltSessionWrapper;";

   /**
    * Overridden as a no-op, so configurationChanged comes down to the inherited reset().
    */
   protected void loadLoggerConfiguration(InstrumentConfiguration configuration) {
      // Nothing to do.
   }

   /**
    * Resets inherited state before reloading; only the InstrumentConfiguration overload skips the
    * reset.
    */
   public void configurationChanged(Configuration configuration) {
      reset();
      InstrumentConfiguration instrumentConfiguration = null;

      // A configuration of another type reaches the overload as null.
      if (configuration instanceof InstrumentConfiguration)
         instrumentConfiguration = (InstrumentConfiguration) configuration;

      configurationChanged(instrumentConfiguration);
   }

   public void configurationChanged(InstrumentConfiguration instrumentConfiguration) {
      loadLoggerConfiguration(instrumentConfiguration);
   }

   public void dumpOn(PrintWriter out) {
      dumpOn(out, "");
   }

   /**
    * Prints the simple class name, then one field per line indented two spaces deeper than
    * indentation, then the closing brace with no newline. With "", it starts
    * "TACPeopleSoftInstrumenter {" followed by "  enabled = true;".
    */
   public void dumpOn(PrintWriter out, String indentation) {
      String nindentation = "  " + indentation;
      String className = getClass().getName();
      out.print(className.substring(className.lastIndexOf(".") + 1));
      out.println(" {");
      out.print(nindentation);
      out.print("enabled = ");
      out.print(enabled);
      out.println(";");
      out.print(nindentation);
      out.print("joltPackage = \"");
      out.print(joltPackage);
      out.println("\";");
      out.print(nindentation);
      out.print("servletPackage = \"");
      out.print(servletPackage);
      out.println("\";");
      out.print(nindentation);
      out.print("loggerClassName = ");
      out.print(loggerClassName);
      out.println(";");
      out.print(nindentation);
      out.print("logBeginMethodName = ");
      out.print(logBeginMethodName);
      out.println(";");
      out.print(nindentation);
      out.print("logEndMethodName = ");
      out.print(logEndMethodName);
      out.println(";");
      out.print(indentation);
      out.print("}");
   }

   /**
    * Uses matches, while updateClassPlan uses exact equals, and only the first matching branch
    * runs. JoltRemoteService and servlet classes get no bytecode here because their work is
    * carried by method plans.
    */
   public void instrument(ClassInstrumenterContext classInstrumenterContext) {
      if (classInstrumenterContext.matches(joltPackage + "JoltSession"))
         instrumentJoltSession(classInstrumenterContext);
      else if (classInstrumenterContext.matches(joltPackage + "NwHdlr"))
         instrumentNwHdlr(classInstrumenterContext);
      else if (classInstrumenterContext.matches(joltSeesionPoolPackage + "JoltSessionPool"))
         instrumentJoltSessionPool(classInstrumenterContext);
      else if (classInstrumenterContext.matches(wtcPackage + "dsession"))
         instrumentWTC(classInstrumenterContext);
   }

   public String toString() {
      StringBufferWriter sbw = new StringBufferWriter();
      dumpOn(sbw, "");
      return sbw.toString();
   }

   /**
    * Writes the dump through a StringBufferWriter built on the given buffer, using indent2 as the
    * base indentation.
    */
   public String toString(StringBuffer indentation, String indent2) {
      final StringBufferWriter stringBufferWriter = new StringBufferWriter(indentation);
      dumpOn(stringBufferWriter, indent2);
      return stringBufferWriter.toString();
   }

   /**
    * Returns true when className equals one of the targeted classes. Branches are tested in order,
    * so an entry in the servlet list equal to the JoltRemoteService name would be taken by the
    * servlet branch.
    */
   public boolean updateClassPlan(InstrumenterContext classInstrumenterContext, ClassInstanceHandle classInstanceHandle) {
      String className = classInstrumenterContext.getClassName();

      if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
         trace.log(TraceLevel.VERBOSE, this, "updateClassPlan called for " + className);

      // Both JoltSession methods are excluded but get no method-level plan; their bytecode is
      // added by instrumentJoltSession.
      if ((joltPackage + "JoltSession").equals(className)) {
         classInstrumenterContext.getClassPlan(true).addClassInstrumentationPlan(classInstrumenterClassInstrumentationPlan);

         MethodPlan methodPlan;
         // The descriptor is built from joltPackage at call time (the default gives the return
         // type Lbea/jolt/JoOutMsg;), matching the lookup in instrumentJoltSession$encodeLOGON.
         methodPlan = classInstrumenterContext.getClassPlan(false).getMethodPlan(
               "encodeLOGON",
               "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;ILjava/lang/String;)L" + joltPackage.replace('.', '/') + "JoOutMsg;",
               true);
         if (methodPlan != null) {
            trace.log(TraceLevel.VERBOSE, this, "got encodeLOGON method plan");
            addAdaptiveExclude(classInstrumenterContext.getClassPlan(false), methodPlan);
         }
         methodPlan = classInstrumenterContext.getClassPlan(false).getMethodPlan(
               "reconnect",
               "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
               true);
         if (methodPlan != null) {
            trace.log(TraceLevel.VERBOSE, this, "got reconnect method plan");
            addAdaptiveExclude(classInstrumenterContext.getClassPlan(false), methodPlan);
         }

         return true;
      } else if ((joltPackage + "NwHdlr").equals(className)) {
         classInstrumenterContext.getClassPlan(true).addClassInstrumentationPlan(classInstrumenterClassInstrumentationPlan);

         MethodPlan methodPlan;
         methodPlan = classInstrumenterContext.getClassPlan(false).getMethodPlan(
               "openConnection",
               "(Ljava/lang/String;J)V",
               true);
         if (methodPlan != null) {
            trace.log(TraceLevel.VERBOSE, this, "got openConnection method plan");
            addAdaptiveExclude(classInstrumenterContext.getClassPlan(false), methodPlan);
         }
         methodPlan = classInstrumenterContext.getClassPlan(false).getMethodPlan(
               "send",
               "(I[BIJI)V",
               true);
         if (methodPlan != null) {
            trace.log(TraceLevel.VERBOSE, this, "got send method plan");
            addAdaptiveExclude(classInstrumenterContext.getClassPlan(false), methodPlan);
         }

         return true;
      } else if ((joltSeesionPoolPackage + "JoltSessionPool").equals(className)) {
         classInstrumenterContext.getClassPlan(true).addClassInstrumentationPlan(classInstrumenterClassInstrumentationPlan);
         MethodPlan methodPlan;
         // Tries the 8.4, 8.5 and 8.5.1 descriptors in order; the first one found is excluded and
         // later ones are not looked up. The removeJoltSession lookup below runs whatever the
         // outcome.
         methodPlan = classInstrumenterContext.getClassPlan(false).getMethodPlan(
               "getJoltSession", getJoltSessionSignature84, true);
         if (methodPlan == null) {
            verboseDetails("PeopleTool 8.4 method signature was not found. Searching 8.5 signature:" + getJoltSessionSignature85);
            methodPlan = classInstrumenterContext.getClassPlan(false).getMethodPlan(
                  "getJoltSession", getJoltSessionSignature85, true);
         }
         if (methodPlan == null) {
            verboseDetails("PeopleTool 8.5 method signature was not found Searching 8.5.1 signature ..." + getJoltSessionSignature851);
            methodPlan = classInstrumenterContext.getClassPlan(false).getMethodPlan(
                  "getJoltSession", getJoltSessionSignature851, true);
         }
         if (methodPlan != null) {
            verboseDetails("PeopleTool 8.5.1 method signature Found");
            trace.log(TraceLevel.VERBOSE, this, "got getJoltSession method plan");
            addAdaptiveExclude(classInstrumenterContext.getClassPlan(false), methodPlan);
         } else
            verboseDetails("!!!NO getJoltSession method plan");

         methodPlan = classInstrumenterContext.getClassPlan(false).getMethodPlan(
               "removeJoltSession",
               "(L" + joltPackage.replace('.', '/') + "JoltSession;)V",
               true);
         if (methodPlan != null) {
            trace.log(TraceLevel.VERBOSE, this, "got removeJoltSession method plan");
            addAdaptiveExclude(classInstrumenterContext.getClassPlan(false), methodPlan);
         }
         return true;
      } else if (checkIfServletNameMatches(className)) {
         if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
            trace.log(TraceLevel.VERBOSE, this, "     Found a matching servlet name: " + className);

         MethodPlan methodPlan = classInstrumenterContext.getClassPlan(true).getMethodPlan(
               "service",
               "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
         if (methodPlan != null) {
            methodPlan.addMethodInstrumentationPlan(argumentPropagationMethodInstrumentationPlan, true);
            addAdaptiveExclude(classInstrumenterContext.getClassPlan(false), methodPlan);
            trace.log(TraceLevel.VERBOSE, this, "got service method plan");
         }

         return true;
      } else if ((joltPackage + "JoltRemoteService").equals(className)) {
         // init(String, int) gets the class-level and method-level capture plans together, only
         // when the method exists.
         MethodPlan methodPlan = classInstrumenterContext.getClassPlan(true).getMethodPlan(
               "init",
               "(Ljava/lang/String;I)V",
               true);
         if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
            trace.log(TraceLevel.VERBOSE, this, "Adding instrumentation for JoltRemoteService... methodPlan=" + methodPlan);
         if (methodPlan != null) {
            ClassPlan classPlan = classInstrumenterContext.getClassPlan(true);
            classPlan.addClassInstrumentationPlan(jrsInitClassInstrumentationPlan);
            methodPlan.addMethodInstrumentationPlan(jrsInitMethodInstrumentationPlan, true);
            addAdaptiveExclude(classPlan, methodPlan);
            trace.log(TraceLevel.VERBOSE, this, "got init method plan");
         }

         // The two call overloads, (Transaction) and (Transaction, String, String), get the same
         // callee plan, and either may be absent on its own.
         methodPlan = classInstrumenterContext.getClassPlan(true).getMethodPlan(
               "call",
               "(L" + joltPackage.replace('.', '/') + "Transaction;)V",
               true);
         if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
            trace.log(TraceLevel.VERBOSE, this, "Adding instrumentation for JoltRemoteService... methodPlan=" + methodPlan);
         if (methodPlan != null) {
            methodPlan.addMethodInstrumentationPlan(jrsCallMethodInstrumentationPlan, true);
            addAdaptiveExclude(classInstrumenterContext.getClassPlan(false), methodPlan);
            trace.log(TraceLevel.VERBOSE, this, "got call-1 method plan");
         }

         methodPlan = classInstrumenterContext.getClassPlan(true).getMethodPlan(
               "call",
               "(L" + joltPackage.replace('.', '/') + "Transaction;Ljava/lang/String;Ljava/lang/String;)V",
               true);
         if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
            trace.log(TraceLevel.VERBOSE, this, "Adding instrumentation for JoltRemoteService... methodPlan=" + methodPlan);
         if (methodPlan != null) {
            methodPlan.addMethodInstrumentationPlan(jrsCallMethodInstrumentationPlan, true);
            addAdaptiveExclude(classInstrumenterContext.getClassPlan(false), methodPlan);
            trace.log(TraceLevel.VERBOSE, this, "got call-2 method plan");
         }

         return true;
      } else if ((wtcPackage + "dsession").equals(className)) {
         classInstrumenterContext.getClassPlan(true).addClassInstrumentationPlan(classInstrumenterClassInstrumentationPlan);

         MethodPlan methodPlan;
         // Only _tpacall_internal is excluded here, although instrumentWTC also hooks
         // _tpgetrply_internal.
         methodPlan = classInstrumenterContext.getClassPlan(false).getMethodPlan(
               "_tpacall_internal",
               "(Lweblogic/wtc/jatmi/ReplyQueue;Ljava/lang/String;Lweblogic/wtc/jatmi/tfmh;ILjavax/transaction/xa/Xid;ILweblogic/wtc/gwt/MethodParameters;ZLweblogic/wtc/gwt/TuxedoCorbaConnection;Lweblogic/wtc/jatmi/GatewayTpacallAsyncReply;Lweblogic/wtc/gwt/TuxedoConnection;)Lweblogic/wtc/jatmi/CallDescriptor;",
               true);
         if (methodPlan != null) {
            trace.log(TraceLevel.VERBOSE, this, "instrumented wtc class dsession");
            addAdaptiveExclude(classInstrumenterContext.getClassPlan(false), methodPlan);
         }

         return true;
      }

      // Reached for any class outside the handled set.
      verboseDetails("updateClassPlan() returns with FALSE");
      return false;
   }

   /**
    * Adds a marker prefix so planner details stand out in VERBOSE output; callers still build the
    * message string even when that level is off.
    */
   private void verboseDetails(String message) {
      String prefix = "===>:";
      if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
         trace.log(TraceLevel.VERBOSE, this, prefix + message);

   }

   /**
    * Clears the plan's conditional status, then registers "class.method+descriptor", for example
    * "bea.jolt.NwHdlr.send(I[BIJI)V". With no TAC manager, only the status change happens; a null
    * plan does nothing.
    */
   private void addAdaptiveExclude(ClassPlan classPlan, MethodPlan methodPlan) {
      if (methodPlan != null) {
         methodPlan.setConditionalStatus(false);

         String methodName = classPlan.getClassName() + "." + methodPlan.getMethodName() + methodPlan.getSignature();

         TACAdminInterface tacManager = TACManagerFactory.getTACManager();
         if (tacManager != null) {
            tacManager.addAdaptiveExclude(methodName);
         }
      }
   }

   /**
    * Only a non-null property replaces the list, so an absent property leaves the default or the
    * value from an earlier read.
    */
   private static void setPsClassnames() {
      if (BootstrapProperties.getInstance().getProperty(PS_CLASSNAME_SYSTEM_PROPERTY) != null) {
         psClassnames = BootstrapProperties.getInstance().getProperty(PS_CLASSNAME_SYSTEM_PROPERTY);
      }
   }

   /**
    * Tokens are compared exactly, with no trimming: "cs, psc" yields " psc", which never equals
    * "psc". An empty list yields no tokens and returns false. For example, "psft.pt8.psc" matches
    * the default at its seventh token.
    */
   private static boolean checkIfServletNameMatches(String name) {
      boolean matches = false;
      StringTokenizer tok = new StringTokenizer(psClassnames, ",");
      while (tok.hasMoreTokens()) {
         String classToMatch = tok.nextToken();
         if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
            trace.log(TraceLevel.DIAGNOSTIC, "Testing a match '" + classToMatch + "'='" + name + "'");
         // The loop breaks as soon as matches is true, so the OR only ever adds the current
         // token's result.
         matches = matches || classToMatch.equals(name);
         if (matches)
            break;
      }
      return matches;
   }


   /**
    * Returns null when the class lacks the method. Callers pass issueErrMsg false where a miss is
    * expected, as for the alternative getJoltSession descriptors.
    */
   private MethodInstrumenterContext getMethodInstrumenterContext(
         ClassInstrumenterContext classInstrumenterContext,
         String methodName,
         String signature,
         boolean issueErrMsg
   ) {
      MethodInstrumenterContext method = classInstrumenterContext.getMethodInstrumenterContext(methodName, signature);

      if (method == null && issueErrMsg)
         trace.log(TraceLevel.ERROR, this, "method_not_found", new Object[]{methodName, signature});

      return method;
   }

   private void instrumentJoltSession(ClassInstrumenterContext classInstrumenterContext) {
      instrumentJoltSession$encodeLOGON(classInstrumenterContext);
      instrumentJoltSession$reconnect(classInstrumenterContext);
   }

   /**
    * The prologue passes this (slot 0) and the first String parameter (slot 1) to the logger's
    * encodeLOGON(Object, String) before the method body runs.
    */
   private void instrumentJoltSession$encodeLOGON(ClassInstrumenterContext classInstrumenterContext) {
      MethodInstrumenterContext method;

      method = getMethodInstrumenterContext(
            classInstrumenterContext,
            "encodeLOGON",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;ILjava/lang/String;)L" + joltPackage.replace('.', '/') + "JoOutMsg;", true);
      if (method == null)
         return;

      if (!method.isInstrumented(new Custom("JOLT"))) {
         CodeBuilder codeBuilder = method.getPrologueCodeBuilder();
         codeBuilder.aload(0);
         codeBuilder.aload(1);
         codeBuilder.invokestatic(loggerClassName.replace('.', '/'), "encodeLOGON", "(Ljava/lang/Object;Ljava/lang/String;)V");
         method.addInstrumentation(new Custom("JOLT"));
         method.commit();
      }
   }

   private void instrumentJoltSession$reconnect(ClassInstrumenterContext classInstrumenterContext) {
      MethodInstrumenterContext method;

      method = getMethodInstrumenterContext(
            classInstrumenterContext,
            "reconnect",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", true);
      if (method == null)
         return;

      if (!method.isInstrumented(new Custom("JOLT"))) {
         // The epilogue passes only this to reconnect(Object), after the method's own work.
         CodeBuilder codeBuilder = method.getEpilogueCodeBuilder();
         codeBuilder.aload(0);
         codeBuilder.invokestatic(loggerClassName.replace('.', '/'), "reconnect", "(Ljava/lang/Object;)V");
         method.addInstrumentation(new Custom("JOLT"));
         method.commit();
      }
   }


   private void instrumentJoltSessionPool(ClassInstrumenterContext classInstrumenterContext) {
      instrumentJoltSessionPool$getJoltSession(classInstrumenterContext);
      instrumentJoltSessionPool$removeJoltSession(classInstrumenterContext);
   }

   /**
    * Each variant loads the first local slot after its parameters. 8.4 has six parameters (slots
    * 1-6), so it loads slot 7; 8.5 adds a boolean, so slot 8; 8.5.1 adds a String, so slot 9. The
    * first variant found without the marker is hooked, and the method then returns.
    */
   private void instrumentJoltSessionPool$getJoltSession(ClassInstrumenterContext classInstrumenterContext) {
      MethodInstrumenterContext method;

      method = getMethodInstrumenterContext(
            classInstrumenterContext,
            "getJoltSession",
            getJoltSessionSignature84, false);
      if (method != null && !method.isInstrumented(new Custom("JOLT"))) {
         CodeBuilder codeBuilder = method.getEpilogueCodeBuilder();
         codeBuilder.aload(7);
         codeBuilder.invokestatic(loggerClassName.replace('.', '/'), "getJoltSession", "(Ljava/lang/Object;)V");
         method.addInstrumentation(new Custom("JOLT"));
         method.commit();
         return;
      }

      method = getMethodInstrumenterContext(
            classInstrumenterContext,
            "getJoltSession",
            getJoltSessionSignature85, false);
      if (method != null && !method.isInstrumented(new Custom("JOLT"))) {
         CodeBuilder codeBuilder = method.getEpilogueCodeBuilder();
         codeBuilder.aload(8);
         codeBuilder.invokestatic(loggerClassName.replace('.', '/'), "getJoltSession", "(Ljava/lang/Object;)V");
         method.addInstrumentation(new Custom("JOLT"));
         method.commit();
         return;
      }

      method = getMethodInstrumenterContext(
            classInstrumenterContext,
            "getJoltSession",
            getJoltSessionSignature851, false);
      if (method != null && !method.isInstrumented(new Custom("JOLT"))) {
         CodeBuilder codeBuilder = method.getEpilogueCodeBuilder();
         codeBuilder.aload(9);
         codeBuilder.invokestatic(loggerClassName.replace('.', '/'), "getJoltSession", "(Ljava/lang/Object;)V");
         method.addInstrumentation(new Custom("JOLT"));
         method.commit();
         return;
      }

      // Also reached when every variant found already carries the JOLT marker, not only when none
      // exists.
      trace.log(TraceLevel.ERROR, this, "Could not find the method getJoltSession to instrument, some data may be lost when reporting to TAC.");
   }

   private void instrumentJoltSessionPool$removeJoltSession(ClassInstrumenterContext classInstrumenterContext) {
      MethodInstrumenterContext method;

      method = getMethodInstrumenterContext(
            classInstrumenterContext,
            "removeJoltSession",
            "(L" + joltPackage.replace('.', '/') + "JoltSession;)V",
            false);
      if (method != null) {
         if (!method.isInstrumented(new Custom("JOLT"))) {
            // The prologue passes the JoltSession argument (slot 1) before the method body removes
            // it.
            CodeBuilder codeBuilder = method.getPrologueCodeBuilder();
            codeBuilder.aload(1);
            codeBuilder.invokestatic(loggerClassName.replace('.', '/'), "removeJoltSession", "(Ljava/lang/Object;)V");
            method.addInstrumentation(new Custom("JOLT"));
            method.commit();
         }
      }
   }

   private void instrumentNwHdlr(ClassInstrumenterContext classInstrumenterContext) {
      instrumentNwHdlr$openConnection(classInstrumenterContext);
      instrumentNwHdlr$send(classInstrumenterContext);
   }

   private void instrumentNwHdlr$openConnection(ClassInstrumenterContext classInstrumenterContext) {
      MethodInstrumenterContext method;

      method = getMethodInstrumenterContext(
            classInstrumenterContext,
            "openConnection",
            "(Ljava/lang/String;J)V", true);
      if (method == null)
         return;

      if (!method.isInstrumented(new Custom("JOLT"))) {
         // Hooks just after the call to MsgData.getEstconTimestamp([B)I. If the method contains no
         // such call, nothing is added and the marker is not set.
         InstructionInstrumenterContext instructionInstrumenterContext = method.getInvokeInstructionInstrumenterContext(
               joltPackage.replace('.', '/') + "MsgData",
               "getEstconTimestamp",
               "([B)I", 0);
         if (instructionInstrumenterContext == null)
            return;

         CodeBuilder codeBuilder = instructionInstrumenterContext.getEpilogueCodeBuilder();
         // Stack trace: int → int,int → int,int,this → int,this,int. The call consumes this and
         // the int as openConnection(Object, I), leaving the original int for the code that
         // follows.
         codeBuilder.dup();
         codeBuilder.aload(0);
         codeBuilder.swap();
         codeBuilder.invokestatic(loggerClassName.replace('.', '/'), "openConnection", "(Ljava/lang/Object;I)V");
         instructionInstrumenterContext.commit();

         method.addInstrumentation(new Custom("JOLT"));
         method.commit();
      }
   }

   private void instrumentNwHdlr$send(ClassInstrumenterContext classInstrumenterContext) {
      MethodInstrumenterContext method;

      method = getMethodInstrumenterContext(
            classInstrumenterContext,
            "send",
            "(I[BIJI)V", true);
      if (method == null)
         return;

      if (!method.isInstrumented(new Custom("JOLT"))) {
         // Without an IOBuf constructor call, the method is left untouched and unmarked.
         InstructionInstrumenterContext instructionInstrumenterContext = method.getInvokeInstructionInstrumenterContext(
               joltPackage.replace('.', '/') + "IOBuf",
               "<init>",
               "(I[BJI)V", 0);
         if (instructionInstrumenterContext == null)
            return;

         CodeBuilder codeBuilder = method.getPrologueCodeBuilder();
         // The new local is set to null in the prologue so it holds a defined value on every path,
         // including an exception raised before the IOBuf constructor call.
         int eventOffset = method.addLocalVariable("event", "Ljava/lang/Object;");
         codeBuilder.aconst_null();
         codeBuilder.astore(eventOffset);

         codeBuilder = instructionInstrumenterContext.getEpilogueCodeBuilder();
         // Stack trace: v → v,v → v,v,this → v,this,v → v,this,v,this → v,this,v,socket.
         // sendPreInvoke consumes the last three, its result is stored in event, and v stays on
         // the stack for the original code.
         codeBuilder.dup();
         codeBuilder.aload(0);
         codeBuilder.swap();
         codeBuilder.aload(0);
         codeBuilder.getfield(joltPackage.replace('.', '/') + "NwHdlr", "h_socket", "Ljava/net/Socket;");
         codeBuilder.invokestatic(loggerClassName.replace('.', '/'), "sendPreInvoke", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/net/Socket;)Ljava/lang/Object;");
         codeBuilder.astore(eventOffset);
         instructionInstrumenterContext.commit();

         // Both the normal epilogue and the exception handler pass the stored event, possibly
         // null, to sendPostInvoke, so it is called on every exit path.
         codeBuilder = method.getEpilogueCodeBuilder();
         codeBuilder.aload(eventOffset);
         codeBuilder.invokestatic(loggerClassName.replace('.', '/'), "sendPostInvoke", "(Ljava/lang/Object;)V");

         codeBuilder = method.getExceptionHandlerCodeBuilder();
         codeBuilder.aload(eventOffset);
         codeBuilder.invokestatic(loggerClassName.replace('.', '/'), "sendPostInvoke", "(Ljava/lang/Object;)V");

         method.addInstrumentation(new Custom("JOLT"));
         method.commit();
      }
   }

   private void instrumentWTC(ClassInstrumenterContext classInstrumenterContext) {
      instrumentWTC$_tpacall_internal(classInstrumenterContext);
      instrumentWTC$_tpgetrply_internal(classInstrumenterContext);
   }

   private void instrumentWTC$_tpacall_internal(ClassInstrumenterContext classInstrumenterContext) {
      MethodInstrumenterContext method;

      method = getMethodInstrumenterContext(
            classInstrumenterContext,
            "_tpacall_internal",
            "(Lweblogic/wtc/jatmi/ReplyQueue;Ljava/lang/String;Lweblogic/wtc/jatmi/tfmh;ILjavax/transaction/xa/Xid;ILweblogic/wtc/gwt/MethodParameters;ZLweblogic/wtc/gwt/TuxedoCorbaConnection;Lweblogic/wtc/jatmi/GatewayTpacallAsyncReply;Lweblogic/wtc/gwt/TuxedoConnection;)Lweblogic/wtc/jatmi/CallDescriptor;",
            true);
      if (method == null)
         return;

      // Uses its own "WTCCorba" marker, separate from JOLT.
      if (!method.isInstrumented(new Custom("WTCCorba"))) {
         CodeBuilder codeBuilder = method.getPrologueCodeBuilder();
         // Slot 7 is the MethodParameters parameter (after ReplyQueue, String, tfmh, int, Xid and
         // int). Null, or a request ID of 0, jumps past the logger call. Otherwise
         // getGIOPRequestID is called a second time to pass the ID, so no extra local is needed.
         codeBuilder.aload(7);
         BranchHandle ifnull = codeBuilder.ifnull(null);
         codeBuilder.aload(7);
         codeBuilder.invokevirtual("weblogic.wtc.gwt.MethodParameters", "getGIOPRequestID", "()I");
         BranchHandle ifeq = codeBuilder.ifeq(null);
         codeBuilder.aload(7);
         codeBuilder.invokevirtual("weblogic.wtc.gwt.MethodParameters", "getGIOPRequestID", "()I");
         codeBuilder.invokestatic("com.sydalia.javaperf.tac.TACLogger", "sendWtcCorbaRequest", "(I)V");

         // Both branches target this trailing nop, so a skipped check resumes at the original
         // method body.
         InstructionHandle ilEnd = codeBuilder.nopWithReturnHandle();
         ifnull.setTarget(ilEnd);
         ifeq.setTarget(ilEnd);

         method.addInstrumentation(new Custom("WTCCorba"));
         method.commit();
      }
   }

   private void instrumentWTC$_tpgetrply_internal(ClassInstrumenterContext classInstrumenterContext) {
      MethodInstrumenterContext method;

      method = getMethodInstrumenterContext(
            classInstrumenterContext,
            "_tpgetrply_internal",
            "(Lweblogic/wtc/jatmi/SessionAcallDescriptor;I)Lweblogic/wtc/jatmi/tfmh;", true);
      if (method == null)
         return;

      if (!method.isInstrumented(new Custom("WTCJatmi"))) {
         // The injected ifnull consumes the value on top of the stack, and the trailing aload(4)
         // pushes local slot 4 back. The method's returned value therefore stays intact only while
         // slot 4 holds that same reference. For a non-null value, metahdr.mtype is sent to
         // sendWtcJatmiRequest.
         CodeBuilder codeBuilder = method.getEpilogueCodeBuilder();

         BranchHandle ifnull = codeBuilder.ifnull(null);
         codeBuilder.aload(4);
         codeBuilder.invokevirtual("weblogic.wtc.jatmi.tfmh", "getMetahdr", "()Lweblogic/wtc/jatmi/metahdr;");
         codeBuilder.getfield("weblogic.wtc.jatmi.metahdr", "mtype", "I");
         codeBuilder.invokestatic("com.sydalia.javaperf.tac.TACLogger", "sendWtcJatmiRequest", "(I)V");

         InstructionHandle ilEnd = codeBuilder.nopWithReturnHandle();
         ifnull.setTarget(ilEnd);

         codeBuilder.aload(4);

         method.addInstrumentation(new Custom("WTCJatmi"));
         method.commit();
      }
   }

}
