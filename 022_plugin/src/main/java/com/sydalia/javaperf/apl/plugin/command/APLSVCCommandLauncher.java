/*
 * Parses leading double-dash options into key/value pairs until one names an action (install,
 * uninstall or run), then hands those pairs and the rest of the arguments to that action. Install
 * builds a service command line that re-invokes this launcher's executable with --name and --run,
 * and passes itself to a native install0 call; uninstall passes itself to uninstall0. Run stores
 * the arguments and environment and passes itself to run0; as a ServiceContext its start, pause,
 * resume and stop methods report status through native setServiceStatus0, and start runs launch0
 * on a new thread. Each action keeps its own properties, filled by set before execute is called.
 */
package com.sydalia.javaperf.apl.plugin.command;

import com.sydalia.javaperf.apl.plugin.APLPlugIn;
import com.sydalia.javaperf.apl.plugin.APLUsageException;
import com.sydalia.javaperf.apl.plugin.lib.win32.service.ServiceContext;
import com.sydalia.javaperf.apl.plugin.lib.win32.service.ServiceException;
import com.sydalia.javaperf.apl.plugin.lib.win32.service.ServiceStatus;
import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class APLSVCCommandLauncher extends CommandLauncher {

    public void launch(
                CommandLauncherContext commandLauncherContext) throws Exception {
        Command command = commandLauncherContext.getCommand();
        // The arguments are copied into a mutable list so options can be consumed from the front;
        // whatever is left after the loop becomes the action's argument list.
        List arguments = new LinkedList(command.getArgumentList().toList());
        Properties properties = new Properties();
        Action action = null;
        // Only arguments that start with "--" and are longer than two characters count as options;
        // a bare "--", a single-dash argument or the end of the list stops the scan. Example:
        // ["--name=svc", "--install", "app.exe", "-x"] stores name=svc, picks InstallAction at
        // "--install" and leaves ["app.exe", "-x"].
        for (String argument, value;
                (null != (argument = peek(arguments)))
               && (argument.length() > 2)
               && (argument.charAt(0) == '-')
               && (argument.charAt(1) == '-'); ) {
            argument = get(arguments);
            action = resolveAction(
                    commandLauncherContext, argument.substring(2));
            // Options after the action's flag are not parsed here; they stay in the remaining
            // arguments.
            if (null != action) {
                break;
            }
            argument = argument.substring(2);
            value = "";
            int i = argument.indexOf("=");
            if (0 <= i) {
                value = argument.substring(i + 1);
                argument = argument.substring(0, i);
            }
            // A key with no "=" stores an empty value; a repeated key keeps only its last value.
            properties.setProperty(argument, value);
        }
        if (null == action) {
            throw new APLUsageException(
                    "error.action.unspecified");    // NON-NLS
        }
        // Options are applied only now that the action is known; Properties iterates in no set
        // order, so set calls need not follow command-line order.
        for (Iterator i = properties.entrySet().iterator();
                i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            action.set(key, value);
        }
        action.execute(
                commandLauncherContext,
                new ArgumentList(arguments));
    }

    /**
     * Returns the first argument without removing it, or null on an empty list.
     */
    private String peek(
                List arguments) {
        String argument = null;
        if (0 < arguments.size()) {
            argument = (String) arguments.get(0);
        }
        return argument;
    }

    /**
     * Removes and returns the first argument, or null on an empty list.
     */
    private String get(
                List arguments) {
        String argument = null;
        if (0 < arguments.size()) {
            argument = (String) arguments.remove(0);
        }
        return argument;
    }

    /**
     * Maps an action name to a new instance; any other name returns null, and the caller then
     * treats the argument as an ordinary option. Overriding this changes which names end option
     * parsing.
     */
    protected Action resolveAction(
                CommandLauncherContext commandLauncherContext,
                String name) {
        Action action = null;
        if ("install".equals(name)) {                       // NON-NLS
            action = new InstallAction();
        } else if ("uninstall".equals(name)) {              // NON-NLS
            action = new UninstallAction();
        } else if ("run".equals(name)) {                    // NON-NLS
            action = new RunAction();
        }
        return action;
    }

    /**
     * Builds the command line the installed service will run, then passes this instance, whose
     * getters expose name, display name and command, to native install0.
     */
    private class InstallAction extends AbstractAction {
        public void execute(
                    CommandLauncherContext commandLauncherContext,
                    ArgumentList argumentList) {

            // Display-Name...

            String displayName = get("display-name");       // NON-NLS
            // Without a display-name option the display name falls back to the name option.
            if (null == displayName) {
                set("display-name", get("name"));           // NON-NLS
            }

            // Command...

            StringBuffer command = new StringBuffer();
            // The command starts with this launcher's own executable followed by --name and --run,
            // so the service comes back through launch with the run action. Example: launcher L,
            // name mysvc and remaining [app.exe, -x] give "L --name=mysvc --run <resolved app.exe>
            // -x".
            command.append(escape(commandLauncherContext.getCommand().getExecutable()));
            command.append(" --name=");                     // NON-NLS
            command.append(getName());
            command.append(" --run");                       // NON-NLS

            // The first remaining argument is the executable to run under the service; it is
            // resolved against the launcher's own directory, and is appended escaped.
            String executablePath = argumentList.remove(0);
            if (null != executablePath) {
                Path executableSearchPath = new Path();
                executableSearchPath.add(
                        new FileHandle(
                                commandLauncherContext.getCommand().getExecutable()).getParentFileHandle());
                executablePath = commandLauncherContext.resolveExecutablePath(
                        executablePath, executableSearchPath);
                command.append(" ");
                command.append(escape(executablePath));
            }
            // Each further argument is appended in order and escaped on its own.
            for (Iterator i = argumentList.iterator(); i.hasNext(); ) {
                String argument = (String) i.next();
                command.append(" ");
                command.append(escape(argument));
            }

            // The command must be stored before install0 is called, since getCommand returns this
            // field.
            this.command = command.toString();

            ((APLPlugIn) APLPlugIn.getInstance()).getAPLJNI0()
                    .call("install0",   // NON-NLS
                            "(Lcom/sydalia/javaperf/apl/plugin/command/" +  // NON-NLS
                                    "APLSVCCommandLauncher$InstallAction;)V",   // NON-NLS
                            new Object[] { this });
        }

        /**
         * Strings without a space, null included, come back unchanged. Otherwise the value is
         * wrapped in double quotes, each double quote gets one backslash before it, and a
         * backslash directly before a double quote gets three more. Example: a b"c becomes "a
         * b\"c", and a\"b c becomes "a\\\\\"b c".
         */
        private String escape(String string) {
            if ((null != string) && (0 <= string.indexOf(" "))) {
                StringBuffer escaped = new StringBuffer();
                escaped.append('"');
                for (int i = 0, c = string.length(); i < c; i++) {
                    char ch = string.charAt(i);
                    if ((i + 1 < c)
                            && (ch == '\\')
                            && (string.charAt(i + 1) == '"')) {
                        escaped.append("\\\\\\");
                    } else if (ch == '"') {
                        escaped.append("\\");
                    }
                    escaped.append(ch);
                }
                escaped.append('"');
                return escaped.toString();
            }
            return string;
        }

        public String getName() {
            return get("name");                             // NON-NLS
        }

        public String getDisplayName() {
            return get("display-name");                     // NON-NLS
        }

        public String getCommand() {
            return command;
        }

        /**
         * Null until execute builds it.
         */
        private String command;
    }

    /**
     * Needs only the name option; the instance is passed to native uninstall0.
     */
    private class UninstallAction extends AbstractAction {
        public void execute(
                    CommandLauncherContext commandLauncherContext,
                    ArgumentList argumentList) {
            ((APLPlugIn) APLPlugIn.getInstance()).getAPLJNI0()
                    .call("uninstall0", // NON-NLS
                            "(Lcom/sydalia/javaperf/apl/plugin/command/" +  // NON-NLS
                                    "APLSVCCommandLauncher$UninstallAction;)V", // NON-NLS
                            new Object[] { this });
        }

        public String getName() {
            return get("name");                             // NON-NLS
        }
    }

    /**
     * Execute stores the arguments and environment and passes this instance to native run0; the
     * ServiceContext methods then report status through setServiceStatus. Start depends on execute
     * having run first, because its thread reads the stored arguments and environment.
     */
    private class RunAction extends AbstractAction implements ServiceContext {
        public void execute(
                    CommandLauncherContext commandLauncherContext,
                    ArgumentList argumentList) {
            // Both are turned into arrays here so the launch thread can use them later.
            this.arguments = argumentList.toArguments();
            this.environment = commandLauncherContext
                    .getCommand().getEnvironment().toArray();
            ((APLPlugIn) APLPlugIn.getInstance()).getAPLJNI0()
                    .call("run0",       // NON-NLS
                        "(Lcom/sydalia/javaperf/apl/plugin/command/" +  // NON-NLS
                                "APLSVCCommandLauncher$RunAction;)V",   // NON-NLS
                        new Object[] { this });
        }

        public String getName() {
            return get("name");                             // NON-NLS
        }

        /**
         * Forwards each status to native setServiceStatus0, whose descriptor takes a ServiceStatus
         * and returns void.
         */
        public void setServiceStatus(
                    ServiceStatus serviceStatus) throws ServiceException {
            ((APLPlugIn) APLPlugIn.getInstance()).getAPLJNI0()
                    .call("setServiceStatus0",              // NON-NLS
                            "(Lcom/sydalia/javaperf/apl/plugin/lib/" +      // NON-NLS
                                    "win32/service/ServiceStatus;)V",       // NON-NLS
                            new Object[] { serviceStatus });
        }

        /**
         * Reports STARTING and returns at once; the new thread reports RUNNING, runs launch0 with
         * the stored arguments and environment, and reports STOPPED in its finally block however
         * launch0 ends. Any throwable from launch0 or from either status call is logged, not
         * propagated.
         */
        public void start() throws ServiceException {
            Trace.getInstance(getClass()).log(TraceLevel.INFO, this, "start");
            setServiceStatus(ServiceStatus.STARTING);
            Thread thread = new Thread() {
                public void run() {
                    try {
                        setServiceStatus(ServiceStatus.RUNNING);
                        ((APLPlugIn) APLPlugIn.getInstance()).launch0(arguments, environment);
                    } catch (Throwable thrown) {
                        Trace.getInstance(getClass()).log(TraceLevel.ERROR, this,
                                    "error.unexpected", thrown);
                    } finally {
                        try {
                            setServiceStatus(ServiceStatus.STOPPED);
                        } catch (Throwable thrown) {
                            Trace.getInstance(getClass()).log(TraceLevel.ERROR, this,
                                    "error.unexpected", thrown);
                        }
                    }
                }
            };
            thread.start();
        }

        /**
         * Reports PAUSED; resume reports RUNNING again.
         */
        public void pause() throws ServiceException {
            Trace.getInstance(getClass()).log(TraceLevel.INFO, this, "pause");
            setServiceStatus(ServiceStatus.PAUSED);
        }

        public void resume() throws ServiceException {
            Trace.getInstance(getClass()).log(TraceLevel.INFO, this, "resume");
            setServiceStatus(ServiceStatus.RUNNING);
        }

        /**
         * Reports STOPPING and then STOPPED in direct succession, without waiting on the thread
         * begun by start.
         */
        public void stop() throws ServiceException {
            Trace.getInstance(getClass()).log(TraceLevel.INFO, this, "stop");
            setServiceStatus(ServiceStatus.STOPPING);
            setServiceStatus(ServiceStatus.STOPPED);
        }

        private String arguments[];
        private String environment[];
    }

    /**
     * Holds each action's own options, separate from the map the launcher parses into; get returns
     * null for any option never set.
     */
    private abstract class AbstractAction implements Action {
        protected AbstractAction() {
            super();
        }

        public void set(String key, String value) {
            properties.setProperty(key, value);
        }

        protected String get(String key) {
            return properties.getProperty(key);
        }

        private final Properties properties    = new Properties();
    }

    /**
     * The launcher calls set once per parsed option, then execute once with the remaining
     * arguments.
     */
    private interface Action {
        public void set(String key, String value);

        public void execute(
                CommandLauncherContext commandLauncherContext,
                ArgumentList argumentList);
    }
}
