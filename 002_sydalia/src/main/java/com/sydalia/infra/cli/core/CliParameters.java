/*
 * Turns every "-parameter" value gathered by Arguments into a table of name/value pairs, split at
 * the first "=". Names are stored lower-cased through EnhancedString.lower, while lookups use the
 * given name unchanged, so callers must pass names in that stored form. Values are read back as
 * strings or flags, or exported as Parameters. In that export, names ending in "-complex" become
 * ComplexParameter entries.
 */
package com.sydalia.infra.cli.core;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Hashtable;
import java.util.Iterator;

public class CliParameters {
    public static final String COMPLEX_BYPASS = "-complex";
    public static final boolean LOAD_FIELD_DEFINITIONS = true;
    public static final boolean DONT_LOAD_FIELD_DEFINITIONS = false;

    private Hashtable<String, String> m_parameters = new Hashtable<String, String>();
    private Arguments m_arguments;

    public CliParameters(Arguments arguments) throws PssInternalException {
        m_arguments = arguments;

        // getMultipleArgument yields an empty set when no "-parameter" was given, and wraps a
        // single value in a set. Because a set has no order, when two values share a name, the one
        // kept depends on the iteration order.
        Iterator<?> parameters = arguments.getMultipleArgument("parameter").iterator();
        while (parameters.hasNext()) {
            String parameter = (String)parameters.next();
            handleArgument(parameter);
        }
    }


    private void handleArgument(String argument) throws PssInternalException {
        String name = separateCompoundArgument(argument, true, "=");
        String value = separateCompoundArgument(argument, false, "=");
        addParameter(name, value);
    }


    /**
     * Splits at the first separator only, so "a=b=c" gives name "a" and value "b=c". "=x" gives an
     * empty name. A value with no separator is rejected.
     */
    private String separateCompoundArgument(String argument, boolean firstPart, String separator) throws PssInternalException {
        int pos = argument.indexOf(separator);
        if (pos == -1) {
            throw new InfraException(null, "argument (" + argument + ") should be in the form of XXX" + separator + "YYY");
        }
        if (firstPart) {
            String result = argument.substring(0, pos);
            return result;
        } else {
            String result = argument.substring(pos + separator.length());
            return result;
        }
    }


    private String getUserDefinedParameterValue(String name) throws PssInternalException {
        Object object = m_parameters.get(name);
        if (object == null) {
            return null;
        } else {
            return (String)object;
        }
    }

    public void addParameter(String name, String value) {
        m_parameters.put(EnhancedString.lower(name), value);
    }

    public boolean isParameterSet(String fieldName) throws PssInternalException {
        String value = getParameterValue(fieldName);

        // Only these exact, case-sensitive strings are accepted; "TRUE" or "yes" throw. A missing
        // parameter also throws, because the lookup is mandatory.
        if (value.equals("0") || value.equals("false")) {
            return false;
        } else if (value.equals("1") || value.equals("true")) {
            return true;
        } else {
            throw new InfraException(null, "Field " + fieldName + " is used as an indication but it's value \"" + value + "\" is neither 0 or 1 nor true or false ");
        }
    }

    public Iterator<String> getParametersNames() throws PssInternalException {
        return m_parameters.keySet().iterator();
    }

    public String getParameterValue(String name) throws PssInternalException {
        return getParameterValue(name, true);
    }

    public String getParameterValue(String parameterName, boolean mandatory) throws PssInternalException {
        String value = getUserDefinedParameterValue(parameterName);

        if (value == null && mandatory == true) {
            throw new InfraException(null, "Paramater (" + parameterName + ") was not set in parameters file or in arguments.");
        }

        return value;
    }

    public Arguments getArguments() {
        return m_arguments;
    }

    /**
     * Returns the live table, so changes made by the caller alter this object's state.
     */
    public Hashtable<String, String> getParameters() {
        return m_parameters;
    }


    public Parameters toParameters() throws PssInternalException {
        Parameters parameters = new Parameters();
        Iterator<String> names = m_parameters.keySet().iterator();
        while (names.hasNext()) {
            String name = names.next();
            String value = m_parameters.get(name);
            // The name is cut before the first "-complex", so "filter-complex" becomes a
            // ComplexParameter named "filter".
            if (name.endsWith(COMPLEX_BYPASS)) {
                name = name.substring(0, name.indexOf(COMPLEX_BYPASS));
                parameters.setParameter(new ComplexParameter(name, value));
            } else {
                parameters.setParameter(name, value);
            }
        }

        return parameters;
    }
}
