/*
 * Builds a description of an external command (working directory, optional launcher prefix,
 * executable, arguments and environment) that also acts as a rule context, expanding env,
 * properties and separator references. The constructor that takes a parent rule context splits a
 * raw argument list in three steps: parsePrefix first strips a Windows "start" invocation into the
 * prefix, the next argument becomes the executable and is made absolute against the directory, and
 * the rest stay as arguments. findCommand searches PATH, trying each PATHEXT ending, to decide
 * whether a token after "start" names a program. Copies build their environment through
 * createEnvironment, which subclasses may override.
 */
package com.sydalia.javaperf.apl.plugin.command;

import com.sydalia.javaperf.apl.plugin.rules.AbstractRuleContext;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.StringUtilities;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A non-interactive command.
 */
public class Command extends AbstractRuleContext {

    /** Creates a new instance of Command. */
    public Command() {
        // There is no parent rule context, and the argument list and environment start as new,
        // separate objects.
        super(null);
        this.argumentList = new ArgumentList();
        this.environment = new Environment();
    }

    /** Creates a new instance of Command. */
    public Command(
        String dir,
        String[] prefix,
        String executable, ArgumentList argumentList,
        Environment environment) {
        super(null);
        this.dir = dir;
        this.executable = executable;
        // New ArgumentList and Environment objects are built from the given ones, so this command
        // does not hold the caller's instances.
        this.argumentList =
            new ArgumentList(argumentList);
        this.environment =
            new Environment(environment);
        // setPrefix clones the array, so later edits to the caller's array do not reach this
        // command.
        setPrefix(prefix);
    }

    /** Creates a new instance of Command. */
    public Command(
        String dir,
        ArgumentList argumentList,
        Environment environment,
        RuleContext parentRuleContext) {
        super(parentRuleContext);
        this.dir = dir;
        this.argumentList = new ArgumentList(argumentList);
        // parsePrefix must run before the executable is taken, because on Windows it removes the
        // leading "start" token, any title and any slash options from this.argumentList; otherwise
        // "start" itself would become the executable.
        setPrefix(parsePrefix(environment, this.argumentList));
        // Whatever comes first after the prefix is consumed as the executable; for dir "/work" and
        // arguments ["bin/tool", "-x"] the executable becomes "/work/bin/tool" and only "-x"
        // remains.
        String executablePath = this.argumentList.remove(0);
        FileHandle executable = new FileHandle(executablePath);
        if (!executable.isAbsolute()) {
            executable = new FileHandle(dir, executablePath);
        }
        // Re-wrapping the absolute path is best effort: any failure is logged at DEBUG and the
        // earlier handle is used for the path stored below.
        try {
            executable = new FileHandle(executable.getAbsolutePath());
        } catch (Throwable ignored) {
            Trace.getInstance(getClass()).log(TraceLevel.DEBUG, this, "ignored", ignored);
        }
        this.executable = executable.getAbsolutePath();
        // This goes through the protected createEnvironment hook, so a subclass override decides
        // which Environment is built here.
        this.environment = createEnvironment(environment);
    }

    /** Parses the specifed argument list for a command prefix. */
    public static String[] parsePrefix(
        Environment environment,
        ArgumentList arguments) {
        // A prefix is parsed only when os.name contains "win" in any case; on other systems null
        // is returned and the arguments are left untouched.
        String os =
            BootstrapProperties.getInstance().getProperty("os.name");
        if (os != null
            && StringUtilities.lower(os).indexOf("win") >= 0) {
            List prefix = new LinkedList();
            // Without a leading "start" in any case, null is returned before anything is removed.
            if (!"start".equalsIgnoreCase(arguments.get(0))) {
                return null;
            }
            // From here the prefix begins with cmd, /c and the start token; what follows depends
            // on the next remaining tokens.
            prefix.add("cmd");
            prefix.add("/c");
            prefix.add(arguments.remove(0));
            // A token starting with a quote is taken as the start window title, and any slash
            // options after it join the prefix too.
            if (arguments.get(0) != null
                && arguments.get(0).startsWith("\"")) {
                prefix.add(arguments.remove(0));
                parsePrefixStartOptions(arguments, prefix);
            } else if (arguments.get(0) != null
                && arguments.get(0).startsWith("/")) {
                // With no title, leading slash options such as /min move straight into the prefix.
                parsePrefixStartOptions(arguments, prefix);
            } else if (arguments.get(1) != null
                && arguments.get(1).startsWith("/")) {
                // A first token followed by options counts as a title only if something still
                // follows the options; for ["My App", "/min", "app.exe"] the index stops at 2, so
                // the prefix becomes cmd /c start "My App" /min and "app.exe" is left; if only
                // options follow, nothing more is moved.
                int index = 2;
                while (index < arguments.getArgumentCount()
                    && arguments.get(index) != null
                    && arguments.get(index).startsWith("/")) {
                    index++;
                }
                if (index < arguments.getArgumentCount()) {
                    prefix.add(escape(arguments.remove(0)));
                    parsePrefixStartOptions(arguments, prefix);
                }
            } else if (
                arguments.get(1) != null
                    && resolve(environment, arguments.get(1))) {
                // When the second token resolves on PATH, the first is taken as an unquoted title
                // and quoted here; for example, ["title", "notepad"] yields the prefix cmd /c
                // start "title".
                prefix.add(escape(arguments.remove(0)));
            }
            return (String[]) prefix.toArray(new String[0]);
        }
        return null;
    }

    /** Moves the leading start options of the specified argument list into the specified prefix. */
    private static void parsePrefixStartOptions(
        ArgumentList arguments,
        List prefix) {
        while (arguments.get(0) != null
            && arguments.get(0).startsWith("/")) {
            prefix.add(arguments.remove(0));
        }
    }

    /** Escapes the specified string. */
    private static String escape(String string) {
        // Wraps the string in double quotes and puts a backslash before each quote; a backslash
        // directly before a quote becomes four. So say "hi" becomes "say \"hi\"", and a\"b gives
        // a, five backslashes, a quote and b inside the quotes.
        StringBuffer escaped = new StringBuffer();
        escaped.append('"');
        int charCount = string.length();
        for (int ichar = 0; ichar < charCount; ichar++) {
            char ch = string.charAt(ichar);
            if (ichar + 1 < charCount && ch == '\\'
                && string.charAt(ichar + 1) == '"') {
                escaped.append("\\\\\\");
            } else if (ch == '"') {
                escaped.append("\\");
            }
            escaped.append(ch);
        }
        escaped.append('"');
        return escaped.toString();
    }

    /** Determines whether or not the specified command can be resolved against the specified environment. */
    private static boolean resolve(
        Environment environment,
        String path) {
        // True exactly when findCommand locates the command.
        String resolved = findCommand(environment, path);
        return resolved != null;
    }

    /** Returns the absolute path of the specified command or null if it cannot be found. */
    private static String findCommand(
        Environment environment,
        String command) {
        // Both variables are looked up through Environment.getPath, which on Windows matches names
        // ignoring case.
        Path path = environment.getPath("PATH");
        Path extensions = environment.getPath("PATHEXT");
        FileHandle candidate = new FileHandle(command);
        // An existing absolute path is returned unchanged, without consulting PATH.
        if (candidate.isAbsolute()
            && candidate.exists()) {
            Trace.getInstance(commandClass != null ? commandClass : (commandClass = classForName("com.sydalia.javaperf.apl.plugin.command.Command"))).log(TraceLevel.INFO, "resolved", new Object[] { command, command });
            return command;
        }
        String found = null;
        // An absolute path that does not exist may still match once a PATHEXT ending is appended.
        if (candidate.isAbsolute()) {
            found = findCommand(command, null, extensions);
        }
        // PATH entries are tried in order and the first hit wins; the current directory "." is
        // searched only after all of them.
        Iterator iparent = path.iterator();
        String parent;
        while (found == null && iparent.hasNext()) {
            parent = (String) iparent.next();
            found = findCommand(command, parent, extensions);
        }
        if (found == null) {
            found = findCommand(command, ".", extensions);
        }
        // The result is logged at INFO together with the requested name; it is null when nothing
        // matched.
        Trace.getInstance(commandClass != null ? commandClass : (commandClass = classForName("com.sydalia.javaperf.apl.plugin.command.Command"))).log(TraceLevel.INFO, "resolved", new Object[] { command, found });
        return found;
    }

    /** Returns the absolute path of the specified command or null if it cannot be found. */
    private static String findCommand(
        String command,
        String parent,
        Path extensions) {
        FileHandle candidate;
        // With a null parent the command is checked as given; otherwise it is checked relative to
        // the parent directory.
        if (parent != null) {
            candidate = new FileHandle(parent, command);
        } else {
            candidate = new FileHandle(command);
        }
        // The bare name is preferred over any ending; with parent bin and extensions .COM and .EXE
        // the candidates are notepad, notepad.COM, then notepad.EXE, and the first that exists is
        // returned as an absolute path.
        if (candidate.exists()) {
            return candidate.getAbsolutePath();
        }
        if (extensions != null) {
            Iterator iextension = extensions.iterator();
            while (iextension.hasNext()) {
                String extension = (String) iextension.next();
                if (parent != null) {
                    candidate =
                        new FileHandle(
                            parent, command + extension);
                } else {
                    candidate =
                        new FileHandle(
                            command + extension);
                }
                if (candidate.exists()) {
                    return candidate.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /** Creates a new instance of Command. */
    public Command(Command that, RuleContext parentRuleContext) {
        // The directory and executable strings are shared with that command. The argument list is
        // a new ArgumentList built from that one, the environment comes from createEnvironment,
        // and the prefix is cloned by setPrefix.
        super(parentRuleContext);
        this.dir = that.dir;
        this.argumentList = new ArgumentList(that.argumentList);
        this.executable = that.executable;
        this.environment = createEnvironment(that.environment);
        setPrefix(that.prefix);
    }

    /** Creates and returns an environment. */
    protected Environment createEnvironment(String[] environment) {
        return new Environment(environment);
    }

    /** Creates and returns an environment. */
    protected Environment createEnvironment(
        Environment that) {
        return new Environment(that);
    }

    /** Returns the dir. */
    public String getDir() {
        return dir;
    }

    /** Returns the prefix. */
    public String[] getPrefix() {
        // Returns a clone, so callers cannot change the stored prefix; null means there is no
        // prefix.
        return
            prefix != null ? prefix.clone() : (String[]) null;
    }

    /** Sets the specified prefix. */
    public void setPrefix(String[] prefix) {
        this.prefix = prefix != null ? prefix.clone() : (String[]) null;
    }

    /** Returns the executable. */
    public String getExecutable() {
        return executable;
    }

    /** Sets the specified executablePath. */
    public void setExecutablePath(String executablePath) {
        // The path is stored as given, with none of the resolution the raw-argument constructor
        // applies.
        this.executable = executablePath;
    }

    /** Returns the argument list. */
    public ArgumentList getArgumentList() {
        // Returns the live list, so changes made through it alter this command.
        return argumentList;
    }

    /** Sets the specified argumentList. */
    public void setArgumentList(ArgumentList argumentList) {
        // The list field is final, so its contents are replaced in place; the identity check keeps
        // a call with this command's own list from clearing it before copying.
        if (argumentList != this.argumentList) {
            this.argumentList.clear();
            this.argumentList.add(argumentList);
        }
    }

    /** Returns the environment. */
    public Environment getEnvironment() {
        return environment;
    }

    /** Expands the specified namespace and name into a value. */
    protected String expand(
        String namespace,
        String name,
        String[] arguments) {
        // Names in env resolve through this command's environment and names in properties through
        // the bootstrap properties. In the empty namespace, "/" and ";" give the platform file and
        // path separators; anything else gives null.
        if ("env".equals(namespace)) {
            return environment.get(name);
        } else if ("properties".equals(namespace)) {
            return
                BootstrapProperties.getInstance().getProperty(name);
        } else if ("".equals(namespace) && "/".equals(name)) {
            return FileHandle.separator;
        } else if ("".equals(namespace) && ";".equals(name)) {
            return
                FileHandle.pathSeparator;
        } else {
            return null;
        }
    }

    /**
         * Indicates the working directory in which the command will be run.
         * @see #getDir
         */
    private String dir;

    /**
         * Indicates the prefix, if any, to appear before the executable.
         * @see #setPrefix
         * @see #getPrefix
         */
    private String[] prefix;

    /**
         * Indicates the executable itself.
         * @see #setExecutablePath
         */
    private String executable;

    /** Indicates the command's arguments. */
    private final ArgumentList argumentList;

    /** Indicates the command's environment. */
    private final Environment environment;

    /**
     * Caches the Command class for Trace lookups in the static findCommand; it is filled on first
     * use.
     */
    static Class commandClass;

    static Class classForName(String className) {
        try {
            // A missing class surfaces as a NoClassDefFoundError that carries the
            // ClassNotFoundException as its cause.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
