package com.sydalia.javaperf.apl.plugin.command;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.util.StringUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * An environment.
 */
public class Environment {

    /** Constructor. */
    public Environment() {
    }

    /** Constructor. */
    public Environment(String[] environment) {
        for (int ivariable = 0,
            variableCount =
                environment != null ? environment.length : 0; ivariable
                < variableCount; ivariable++) {
            // Null entries are skipped; an entry with no "=" becomes a variable with an empty
            // value.
            String variable = environment[ivariable];
            if (variable != null) {
                Variable newVariable = new Variable(variable);
                this.variables.add(newVariable);
                // Names are keyed by their normalized form, upper case on Windows, so exact
                // lookups match regardless of case there.
                this.variableByName.put(normalize(newVariable.getName()), newVariable);
            }
        }
    }

    /** Constructor. */
    public Environment(Environment that) {
        for (Iterator ivariable = that.variables.iterator();
             ivariable.hasNext();
            ) {
            Variable variable = (Variable) ivariable.next();
            Variable nvariable =
                new Variable(
                    variable.getName(), variable.getValue());
            this.variables.add(nvariable);
            this.variableByName.put(
                normalize(nvariable.getName()),
                nvariable);
        }
    }

    /** Returns the specified value from this environment. */
    public String get(String name) {
        // Case is ignored on Windows only, decided once when the class loads.
        return get(name, ignoreCase);
    }

    /** Returns the specified value from this environment. */
    private String get(String name, boolean ignoreCase) {
        String value = null;
        Variable variable = getVariable(name, ignoreCase);
        if (variable != null) {
            value = variable.getValue();
        }
        return value;
    }

    /** Returns the specified path from this environment. */
    public Path getPath(String name) {
        return getPath(name, ignoreCase);
    }

    /** Returns the specified path from this environment. */
    private Path getPath(String name, boolean ignoreCase) {
        String value = null;
        Variable variable = getVariable(name, ignoreCase);
        if (variable != null) {
            value = variable.getValue();
        }
        // A missing variable still yields a Path, built from a null value.
        return new Path(value);
    }

    /** Sets the specified value in this environment. */
    public void set(String name, String value) {
        set(name, ignoreCase, value);
    }

    /** Sets the specified value in this environment. */
    private void set(String name, boolean ignoreCase, String value) {
        Variable variable = getVariable(name, ignoreCase);
        if (variable == null) {
            variable = new Variable(name, value);
            this.variables.add(variable);
            // New variables are keyed by the raw name, not the normalized one, unlike the
            // constructors.
            this.variableByName.put(name, variable);
        } else {
            variable.setValue(value);
        }
    }

    /** Sets the specified path in this environment. */
    public void setPath(String name, Path path) {
        setPath(name, ignoreCase, path);
    }

    /** Sets the specified path in this environment. */
    private void setPath(
        String name,
        boolean ignoreCase,
        Path path) {
        Variable variable = getVariable(name, ignoreCase);
        if (variable == null) {
            variable = new Variable(name, path.toPath());
            this.variables.add(variable);
            this.variableByName.put(name, variable);
        } else {
            variable.setValue(path.toPath());
        }
    }

    /** Removes the specified value from this environment. */
    public void remove(String name) {
        remove(name, ignoreCase);
    }

    /** Removes the specified value from this environment. */
    private void remove(String name, boolean ignoreCase) {
        // Removing never drops a variable; it sets the value to null, which toArray then omits.
        // Ignoring case, every variable whose name matches is cleared.
        if (!ignoreCase) {
            Variable variable = getVariable(name, false);
            if (variable != null) {
                variable.setValue(null);
            }
        } else {
            for (Iterator ivariable =
                this.variables.iterator();
                 ivariable.hasNext();
                ) {
                Variable variable = (Variable) ivariable.next();
                if (variable.getName().equalsIgnoreCase(name)) {
                    variable.setValue(null);
                }
            }
        }
    }

    /** Returns the specified variable from this environment. */
    private Variable getVariable(String name, boolean ignoreCase) {
        Variable variable = null;
        if (!ignoreCase) {
            variable = (Variable) this.variableByName.get(name);
        } else {
            // With case ignored, a linear scan returns the first match in insertion order rather
            // than using the map.
            for (Iterator ivariable =
                this.variables.iterator();
                 variable == null && ivariable.hasNext();
                ) {
                Variable candidate = (Variable) ivariable.next();
                if (candidate.getName().equalsIgnoreCase(name)) {
                    variable = candidate;
                }
            }
        }
        return variable;
    }

    /** Normalizes the specified name. */
    public static String normalize(String name) {
        if (ignoreCase && name != null) {
            name = StringUtilities.upper(name);
        }
        return name;
    }

    /** Return this environment as an array of strings of the form NAME=VALUE. */
    public String[] toArray() {
        List array = new ArrayList(this.variables.size());
        for (Iterator ivariable = this.variables.iterator();
             ivariable.hasNext();
            ) {
            Variable variable = (Variable) ivariable.next();
            // Variables whose values were removed are left out of the NAME=VALUE array.
            if (variable.getValue() != null) {
                array.add(variable.toString());
            }
        }
        return (String[]) array.toArray(new String[0]);
    }

    /** Indicates the variables in this environment. */
    private final List variables = new LinkedList();

    /** Indicates the variables in this environment by name. */
    private final Map variableByName = new HashMap();

    /** Determines whether or not case should be ignored. */
    private static final boolean ignoreCase =
        isCaseIgnored();

    /** Determines whether or not case should be ignored. */
    private static boolean isCaseIgnored() {
        boolean ignored = false;
        String os =
            BootstrapProperties.getInstance().getProperty("os.name");
        if (os != null
            && StringUtilities.lower(os).indexOf("win") >= 0) {
            ignored = true;
        }
        return ignored;
    }

    /** Returns the name of the environment variable that defines the shared library path. */
    public static String getSharedLibraryPathEnvironmentVariableName() {
        // Returns null for an operating system not listed. Windows uses PATH because DLLs are
        // found there.
        String sharedLibraryPathVariableName = null;
        String os =
            BootstrapProperties.getInstance().getProperty("os.name");
        if (os != null
            && StringUtilities.lower(os).indexOf("aix") >= 0) {
            sharedLibraryPathVariableName = "LIBPATH";
        } else if (os != null
            && StringUtilities.lower(os).indexOf("hp-ux") >= 0) {
            sharedLibraryPathVariableName = "SHLIB_PATH";
        } else if (os != null
            && StringUtilities.lower(os).indexOf("sunos") >= 0) {
            sharedLibraryPathVariableName =
                "LD_LIBRARY_PATH";
        } else if (os != null
            && StringUtilities.lower(os).indexOf("linux") >= 0) {
            sharedLibraryPathVariableName =
                "LD_LIBRARY_PATH";
        } else if (os != null
            && StringUtilities.lower(os).indexOf("win") >= 0) {
            sharedLibraryPathVariableName = "PATH";
        }
        return sharedLibraryPathVariableName;
    }

    /**
     * Represents a variable in an environment.
     */
    private static final class Variable {

        /** Constructor. */
        Variable(String variable) {
            String name = variable;
            String value = "";
            // Splits at the first "=", so "A=b=c" gives name A and value "b=c".
            int indexOfEq = variable.indexOf("=");
            if (indexOfEq >= 0) {
                name = variable.substring(0, indexOfEq);
                value =
                    variable.substring(indexOfEq + 1);
            }
            this.name = name;
            this.value = value;
        }

        /** Constructor. */
        Variable(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /** Returns the name. */
        public String getName() {
            return name;
        }

        /** Returns the value. */
        public String getValue() {
            return value;
        }

        /** Sets the specified value. */
        public void setValue(String value) {
            this.value = value;
        }

        /** Returns this variable as a string of the form NAME=VALUE. */
        public String toString() {
            StringBuffer buffer = new StringBuffer(name);
            buffer.append("=");
            buffer.append(value);
            return String.valueOf(buffer);
        }
        private final String name;
        private String value;
    }

}
