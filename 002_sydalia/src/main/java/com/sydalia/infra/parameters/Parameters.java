/*
 * Keeps a set of named Parameter objects in a map keyed by name, and adds typed getters,
 * validators that throw InfraException with error numbers, and conversions to XML files, plain
 * maps and a separator-delimited string. Every setParameter path stores a deep clone and keeps
 * password pairs in step: a name holding "-clear-password" and the same name with
 * "-encrypted-password" are each derived from the other on lookup or on write when only one of
 * them is present. getParameter is the central lookup that the value getters and most validators
 * go through, so reading a password name can also store its partner.
 */
package com.sydalia.infra.parameters;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.communication.IpUtil;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class Parameters implements Cloneable, Serializable
{
    static final long serialVersionUID = 6744479387580901881L;
    /**
     * Target of the no-argument saveToFile; null until setFilePath is called.
     */
    private String m_filePath;

    /**
     * Name infixes that pair a clear password with its encrypted form; the partner name is found
     * by replacing one infix with the other.
     */
    public static final String CLEAR = "-clear-password";
    public static final String ENCRYPTED = "-encrypted-password";

    public static final String NEED_TO_FILL = "--- this field should be updated by the user ---";
    /**
     * Initial separator for toStringWithSeparator, widened with "__" on both sides while any name
     * or value contains it.
     */
    public static final String SEPARATOR = ":|;";
    /**
     * Marker placed right after the chosen separator so the parser can recover which separator was
     * used.
     */
    private static final String SEPARATOR_TERMINATION = "SEPSEP";

    /** Holds value of property m_parameters. */
    private HashMap<String, Parameter> m_parameters = new HashMap<String, Parameter>();

    public Parameters()
    {
    }

    public void setFilePath(String filePath)
    {
        m_filePath = filePath;
    }

    public void setParameters(Parameters parameters)
            throws PssInternalException
    {
        // Goes through setParameter so each entry is cloned and password pairing runs; names
        // already present are replaced and the others are kept.
        for (Parameter parameter : parameters.m_parameters.values()) {
            setParameter(parameter);
        }
    }

    private void setParameterWithoutCheck(Parameter parameter)
            throws PssInternalException
    {
        // Storing a clone keeps later changes to the caller's object out of this map; an existing
        // entry with the same name is replaced.
        Parameter cloned = parameter.deepClone();
        m_parameters.put(cloned.getName(), cloned);
    }

    public void removeAll()
    {
        m_parameters.clear();
    }

    public void removeParameter(String name)
    {
        m_parameters.remove(name);
    }

    public void removeParametersByPrefix(String prefix)
    {
        // Names are collected first because removing from the key set while iterating it would
        // throw ConcurrentModificationException.
        LinkedList<String> toRemove = new LinkedList<String>();
        for (String name : m_parameters.keySet()) {
            if (name.startsWith(prefix)) {
                toRemove.add(name);
            }
        }
        for (Iterator<String> names = toRemove.iterator(); names.hasNext(); ) {
            String name  = names.next();
            removeParameter(name);
        }
    }

    public void setParameter(String name, String value)
            throws PssInternalException
    {
        setParameter(new Parameter(name, value));
    }

    public void setParameterIfNotSet(String name, String value)
            throws PssInternalException
    {
        // For a password name this lookup can derive and store the partner entry, so the value is
        // set only when neither form is present.
        if (getParameter(name, false) == null) {
            setParameter(new Parameter(name, value));
        }
    }


    public void setParameter(String name, Code code)
            throws PssInternalException
    {
        setParameter(new Parameter(name, code.getCode()));
    }

    public void setParameter(String name, int value)
            throws PssInternalException
    {
        setParameter(new Parameter(name, value));
    }

    public void setParameter(String name, double value)
            throws PssInternalException
    {
        setParameter(new Parameter(name, value));
    }

    public void setParameter(String name, long value)
            throws PssInternalException
    {
        setParameter(new Parameter(name, value));
    }

    public void setParameter(String name, boolean value)
            throws PssInternalException
    {
        setParameter(new Parameter(name, value));
    }

    public void saveToFile(String filePath)
            throws PssInternalException
    {
        // Writes the XML to the given path without changing m_filePath.
        new XmlPrinter(ParametersXml.toXml(this)).print(filePath);
    }
    public void saveToFile()
            throws PssInternalException
    {
        new XmlPrinter(ParametersXml.toXml(this)).print(m_filePath);
    }

    public ComplexParameter getParameterVerifyComplex(String name, boolean isMandatory, String ... attributesStructure)
            throws PssInternalException
    {
        // validateComplex throws when the parameter exists but is not a ComplexParameter, so the
        // cast below only sees a ComplexParameter or null (absent and not mandatory).
        validateComplex(name, isMandatory, attributesStructure);
        Parameter parameter = getParameter(name, isMandatory);
        return (ComplexParameter)parameter;
    }

    public Parameter getParameter(String name, boolean isMandatory)
            throws PssInternalException
    {
        // The encrypted infix is tested first, so a name containing both infixes takes the
        // encrypted path.
        if (name.indexOf(ENCRYPTED) != -1) {
            return getParameterEncrypted(name, isMandatory);
        }
        if (name.indexOf(CLEAR) != -1) {
            return getParameterClear(name, isMandatory);
        }

        return getParameterWithoutCheck(name, isMandatory);
    }

    private Parameter getParameterEncrypted(String name, boolean isMandatory)
            throws PssInternalException
    {
        // Example: "db-encrypted-password" gives clear name "db-clear-password". A stored
        // encrypted entry wins; otherwise the clear value is encrypted and stored under the
        // encrypted name.
        String nameClear = getClearParameterName(name);
        name = getEncryptedParameterName(name);
        Parameter parameter = getParameterWithoutCheck(name, false);
        if (parameter != null) return parameter;

        parameter = getParameterWithoutCheck(nameClear, false);
        if (parameter == null) {
            if (isMandatory) {
                throw new InfraException(null, "one of " + name + " or " + nameClear + " must be supplied");
            } else {
                return null;
            }
        }
        String value = parameter.getValue();
        value = new I3Encrypt().encryptI3Internal(value);

        Parameter other = new Parameter(name, value);
        // setParameter also re-stores the clear partner from the new encrypted value, because the
        // clear entry exists at this point.
        setParameter(other);

        return other;

    }

    /**
     * Mirror of getParameterEncrypted: a stored clear entry wins; otherwise the encrypted value is
     * decrypted and stored under the clear name.
     */
    private Parameter getParameterClear(String name, boolean isMandatory)
            throws PssInternalException
    {
        String nameClear = getClearParameterName(name);
        name = getEncryptedParameterName(name);

        Parameter parameter = getParameterWithoutCheck(nameClear, false);
        if (parameter != null) return parameter;

        parameter = getParameterWithoutCheck(name, false);
        if (parameter == null) {
            if (isMandatory) {
                throw new InfraException(null, "one of " + name + " or " + nameClear + " must be supplied");
            } else {
                return null;
            }
        }
        String value = parameter.getValue();
        value = new I3Encrypt().decrypt(value);

        Parameter other = new Parameter(nameClear, value);
        // Because the encrypted partner exists, setParameter also re-stores it as the encryption
        // of this clear value.
        setParameter(other);

        return other;

    }

    /**
     * Example: "db-clear-password" is turned into "db-encrypted-password", so a clear-only store
     * still yields an encrypted value; a name with neither infix is a plain lookup.
     */
    public String getPasswordParameterValueAsEncrypted(String name, boolean isMandatory)
            throws PssInternalException
    {
        String nameEncrypted = getEncryptedParameterName(name);
        Parameter parameter = getParameter(nameEncrypted, isMandatory);
        if (parameter == null) {
            return null;
        }
        return parameter.getValue();
    }

    /**
     * Mirror of the encrypted variant: the name is turned into its clear form and getParameter
     * decrypts from the encrypted entry when needed.
     */
    public String getPasswordParameterValueAsClear(String name, boolean isMandatory)
            throws PssInternalException
    {
        String nameClear = getClearParameterName(name);
        Parameter parameter = getParameter(nameClear, isMandatory);
        if (parameter == null) {
            return null;
        }
        return parameter.getValue();
    }

    /**
     * Plain map lookup with no password handling; a missing mandatory parameter throws error 17600
     * carrying the name and asking the GUI to close.
     */
    public Parameter getParameterWithoutCheck(String name, boolean isMandatory)
            throws PssInternalException
    {
        Parameter parameter = m_parameters.get(name);
        if (isMandatory && parameter == null) {
            InfraException exception = new InfraException(null, "parameter " + name + " missing");
            exception.setErrorNumber(17600);
            exception.setParameter("name", name);
            exception.setCloseGui(true);
            throw exception;
        }
        return parameter;
    }

    /**
     * Plain lookup that never throws and does no password derivation.
     */
    public Parameter getParameterNotMandatory(String name)
    {
        Parameter parameter = m_parameters.get(name);
        return parameter;
    }

    public Integer getParameterValueAsInteger(String name, boolean isMandatory)
            throws PssInternalException
    {
        String value = getParameterValue(name, isMandatory);
        if (value == null) {
            return null;
        } else {
            // A value that is not a decimal integer makes the Integer constructor throw
            // NumberFormatException.
            return new Integer(value);
        }
    }

    /**
     * The default applies only when the parameter is absent; a present but non-numeric value still
     * throws NumberFormatException.
     */
    public int getParameterValueAsIntegerWithDefault(String name, int defaultValue)
            throws PssInternalException
    {
        String value = getParameterValue(name, false);
        if (value == null) {
            return defaultValue;
        } else {
            return new Integer(value);
        }
    }

    public Long getParameterValueAsLong(String name, boolean isMandatory)
            throws PssInternalException
    {
        String value = getParameterValue(name, isMandatory);
        if (value == null) {
            return null;
        } else {
            return new Long(value);
        }
    }

    public Boolean getParameterValueAsBoolean(String name, boolean isMandatory)
            throws PssInternalException
    {
        String value = getParameterValue(name, isMandatory);
        if (value == null) {
            return null;
        } else {
            // Rejects anything other than "true" or "false" (in any letter case) before
            // conversion, so a value such as "yes" throws instead of becoming false.
            validateBoolean(name, true);
            return new Boolean(value);
        }
    }

    public boolean getParameterValueAsBooleanWithDefault(String name, boolean defaultValue)
            throws PssInternalException
    {
        String value = getParameterValue(name, false);
        if (value == null) {
            return defaultValue;
        } else {
            validateBoolean(name, true);
            return new Boolean(value);
        }
    }

    public void validateCollection(String name, boolean isMandatory, Collection<String> collection, boolean isCaseSensitive)
            throws PssInternalException
    {
        String value = getParameterValue(name, isMandatory);
        if (value == null) return;
        // An absent non-mandatory parameter returned above counts as valid; the comparison honours
        // isCaseSensitive.
        if ((new EnhancedSet<String>(collection)).contains(value, isCaseSensitive)) {
            return;
        } else {
            // The error lists the allowed values joined with " | ".
            String values = (new EnhancedSet<String>(collection)).toNiceString(" | ");
            throw new InfraException(null, "parameter " + name + " value (" + value + ") should be one of: " + values);
        }
    }

    public void validateBoolean(String name, boolean isMandatory)
            throws PssInternalException
    {
        LinkedList<String> allowed = new LinkedList<String>();
        // The allowed values are "true" and "false", compared without case below.
        allowed.add((new Boolean(true)).toString());
        allowed.add((new Boolean(false)).toString());
        validateCollection(name, isMandatory, allowed, false);
    }

    public HashMap<String, Parameter> getParameters()
    {
        // Returns the live map, so changes through it skip cloning and password pairing.
        return m_parameters;
    }

    public HashMap<String, String> getSimpleMap()
        throws PssInternalException
    {
        // Copies each name and stored value as is; both entries of a password pair appear when
        // both are stored.
        HashMap<String, String> map = new HashMap<String, String>();
        for (Parameter parameter : m_parameters.values()) {
            map.put(parameter.getName(), parameter.getValue());
        }
        return map;
    }

    public Hashtable<String, String> getJre14Parameters()
    {
        // Hashtable rejects null keys and values, so a parameter whose value is null makes put
        // throw NullPointerException.
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        for (Parameter parameter : m_parameters.values()) {
            parameters.put(parameter.getName(), parameter.getValue());
        }
        return parameters;
    }

    public Parameters deepClone()
            throws PssInternalException
    {
        Parameters cloned;

        try {
            // Object.clone copies fields shallowly, including m_filePath; the map is replaced
            // right after so the clone never shares entries with this object.
            cloned = (Parameters)clone();
        } catch (Exception exception) {
            throw new InfraException(exception, "internal error - we should not get here");
        }

        cloned.m_parameters = new HashMap<String, Parameter>();
        for (Parameter parameter : m_parameters.values()) {
            // Entries go through setParameter, so the copy also passes password pairing and each
            // Parameter is cloned again.
            cloned.setParameter(parameter.deepClone());
        }

        return cloned;
    }

    /**
     * With onlyParametersInthis true, the result only says that every name here exists in other
     * with the same value; otherwise both directions are checked, so names and values must match
     * exactly.
     */
    public boolean equals(Parameters other, boolean onlyParametersInthis)
            throws PssInternalException
    {
        if (!equalsFirstToSecond(this, other)) return false;
        if (onlyParametersInthis) return true;
        if (!equalsFirstToSecond(other, this)) return false;
        return true;
    }

    private boolean equalsFirstToSecond(Parameters first, Parameters second)
            throws PssInternalException
    {
        for (String firstParameterName : first.getParameters().keySet()) {
            // Looking up a password name in second can derive and store its partner there, so this
            // comparison may add entries to second.
            Parameter secondParameter = second.getParameter(firstParameterName, false);
            if (secondParameter == null) return false;

            // The name comes from first's own key set, so the mandatory lookup does not fail for a
            // missing entry.
            String firstValue = first.getParameterValue(firstParameterName, true);
            String secondValue = secondParameter.getValue();
            if (firstValue == null) {
                if (secondValue != null) return false;
                continue;
            }

            if (secondValue == null) return false;
            if (!firstValue.equals(secondValue)) return false;
        }

        return true;
    }

    public void update(Parameters others)
    {
        // Copies the other object's Parameter references straight into this map, with no cloning
        // and no password pairing; names in both maps take the other's entry.
        m_parameters.putAll(others.m_parameters);
    }

    public LinkedList<String> getOrdered()
    {
        // Sorting gives a stable order by name for toString and the separator format.
        LinkedList<String> ordered = new LinkedList<String>();
        for (Parameter parameter : m_parameters.values()) {
            ordered.add(parameter.getName());
        }
        Collections.sort(ordered);
        return ordered;
    }

    public String toString()
    {
        return toString(false);
    }

    /**
     * Joins each parameter's rendering with newlines in name order; an empty set gives "".
     */
    public String toString(boolean debugMode)
    {
        boolean first = true;
        String result = "";
        for (Iterator<String> names = getOrdered().iterator(); names.hasNext(); ) {
            String name = names.next();
            if (first) {
                first = false;
            } else {
                result += "\n";
            }
            Parameter parameter = m_parameters.get(name);
            result += parameter.toString(debugMode);
        }
        return result;
    }

    public int size()
    {
        return m_parameters.size();
    }

    public void print(PrintStream stream)
    {
        // Prints in the map's iteration order, which is not sorted.
        for (Parameter parameter : m_parameters.values()) {
            parameter.print(stream);
        }
    }

    public void printXml(PrintStream stream, Set<String> cDataNames)
    {
        for (Parameter parameter : m_parameters.values()) {
            boolean cData = false;
            // A null cDataNames set means no parameter is written as CDATA.
            if (cDataNames != null) {
                if (cDataNames.contains(parameter.getName())) {
                    cData = true;
                }
            }
            parameter.printXml(stream, cData);
        }
    }

    public static Parameters produceFromJre14(HashMap<String, String> map)
            throws PssInternalException
    {
        // A null map gives null; each entry then goes through setParameter, so password pairs are
        // reconciled as they are added.
        if (map == null) return null;

        Parameters parameters = new Parameters();

        for (Iterator<String> names = map.keySet().iterator(); names.hasNext(); ) {
            String name = names.next();
            String value = map.get(name);
            parameters.setParameter(name, value);
        }

        return parameters;
    }

    public void toXmlFile(String fileName)
            throws PssInternalException
    {
        new XmlPrinter(ParametersXml.toXml(this)).print(fileName);
    }

    public String toStringWithSeparator(boolean forDb)
    {
        // Example: if some name or value contains ":|;", the loop tries "__:|;__", then
        // "____:|;____", stopping at the first one found in no name or value.
        String separator = SEPARATOR;
        for (; ; ) {
            if (!isSeparatorFound(separator)) break;
            separator = "__" + separator + "__";
        }

        String result = toStringWithSeparator(separator);

        if (forDb) {
            // Doubles single quotes for a SQL string literal, so "it's" becomes "it''s";
            // fromStringWithSeparator does not undo this.
            result = new EnhancedString(result).replaceAll("'", "''");
        }

        return result;
    }

    private boolean isSeparatorFound(String separator)
    {
        for (Parameter parameter : m_parameters.values()) {
            if (parameter.getName().contains(separator)) return true;
            if (parameter.getValue().contains(separator)) return true;
        }

        return false;
    }

    private String toStringWithSeparator(String separator)
    {
        StringBuffer result = new StringBuffer();
        // Layout is separator, "SEPSEP", then name, separator, value, separator for each parameter
        // in name order; with a=1 and b=2 this gives ":|;SEPSEPa:|;1:|;b:|;2:|;".
        result.append(separator + SEPARATOR_TERMINATION);
        for (Iterator<String> names = getOrdered().iterator(); names.hasNext(); ) {
            String name = names.next();
            Parameter parameter = m_parameters.get(name);
            result.append(parameter.getName() + separator + parameter.getValue() + separator);
        }
        return result.toString();
    }

    public static Parameters fromStringWithSeparator(String data)
            throws PssInternalException
    {
        try {
            return fromStringWithSeparatorWorker(data);
        } catch (Exception exception) {
            // Any exception from parsing, including runtime ones, is wrapped with the full input
            // text in the message.
            throw new InfraException(exception, "error parsing parameters:\n" + data);
        }
    }

    private static Parameters fromStringWithSeparatorWorker(String data)
            throws PssInternalException
    {
        // Everything before the first "SEPSEP" is taken as the separator that the writer chose.
        int position = data.indexOf(SEPARATOR_TERMINATION);
        if (position == -1) {
            throw new InfraException(null, "corrupted parameters - missing separator");
        }

        String separator = data.substring(0, position);

        Parameters parameters = new Parameters();
        position += SEPARATOR_TERMINATION.length();

        // Each call consumes one name and value pair and returns the next start, or -1 once the
        // input is used up.
        for (; ; ) {
            position = getNextParameter(data, position, parameters, separator);
            if (position == -1) {
                break;
            }
        }

        return parameters;
    }

    private static int getNextParameter(String data, int position, Parameters parameters, String separator)
            throws PssInternalException
    {
        // Parsing ends only when the position lands exactly on the end; leftover text without a
        // following separator throws below.
        if (position == data.length()) return -1;

        int positionNextSeparator = data.indexOf(separator, position);
        if (positionNextSeparator == -1) {
            throw new InfraException(null, "corrupted parameters - missing parameter name at position " + position);
        }
        // Trace for ":|;SEPSEPa:|;1:|;": the separator is ":|;", parsing starts at 9, name "a"
        // ends at 10, value "1" spans 13 to 14, and 17 is returned, which equals the length, so
        // the next call stops.
        String name = data.substring(position, positionNextSeparator);

        position = positionNextSeparator + separator.length();
        positionNextSeparator = data.indexOf(separator, position);
        if (positionNextSeparator == -1) {
            throw new InfraException(null, "corrupted parameters - missing parameter value at position " + position);
        }
        String value = data.substring(position, positionNextSeparator);
        position = positionNextSeparator + separator.length();

        // setParameter is used so password pairs are reconciled as they are read back.
        parameters.setParameter(name, value);
        return position;
    }

    public LinkedList<String> getParametersNamesWithInfix(String infix)
    {
        LinkedList<String> names = new LinkedList<String>();
        for (Iterator<String> parameters = getParameters().keySet().iterator(); parameters.hasNext();) {
            String name = parameters.next();
            // Matches the infix anywhere in the name, including at its start or end.
            if (name.indexOf(infix) != -1) {
                names.add(name);
            }
        }
        return names;
    }

    public void validateNotEmpty(String parameterName)
            throws PssInternalException
    {
        validateNotEmpty(parameterName, true);
    }

    public void validateNotEmpty(String parameterName, boolean isMandatory)
            throws PssInternalException
    {
        String value = getParameterValue(parameterName, isMandatory);
        // This check also runs when a non-mandatory parameter is absent, so the value tested here
        // may be null.
        if ((new EnhancedString(value)).isEmptyOrNull()) {
            InfraException setupException = new InfraException(null, "value must be supplied for parameter " + parameterName);
            setupException.setErrorNumber(17580);
            setupException.setParameter("parameter", parameterName);
            throw setupException;
        }
    }

    public void validateComplex(String parameterName, boolean isMandatory, String ... attributesStructure)
            throws PssInternalException
    {
        Parameter parameter = getParameter(parameterName, isMandatory);
        if (parameter == null) return;

        // A parameter that exists but is a plain Parameter fails with error 17875.
        if (!(parameter instanceof ComplexParameter)) {
            InfraException exception = new InfraException(null, "invalid '" + parameterName + "' parameter format");
            exception.setErrorNumber(17875);
            exception.setParameter("parameter-name", parameter.getName());
            throw exception;
        }

        ComplexParameter complexParameter = (ComplexParameter)parameter;
        complexParameter.validateStructure(attributesStructure);
    }

    public int validateInteger(String parameterName)
            throws PssInternalException
    {
        try {
            // A missing parameter throws the mandatory-parameter error from the lookup; only a
            // non-numeric value is turned into error 17664.
            return getParameterValueAsInteger(parameterName, true).intValue();
        } catch (NumberFormatException exception) {
            InfraException setupException = new InfraException(exception, "not valid number");
            setupException.setErrorNumber(17664);
            setupException.setParameter("parameter", parameterName);
            throw setupException;
        }
    }

    public void validateIntegerWithMinimumValue(String parameterName, int minimumValue)
            throws PssInternalException
    {
        // The minimum is inclusive: with minimum 1, a value of 1 passes and 0 throws error 17695.
        if (validateInteger(parameterName) >= minimumValue) return;

        InfraException setupException = new InfraException(17695, "parameter is less than the minimum");
        setupException.setParameter("parameter", parameterName);
        setupException.setParameter("minimum-value", minimumValue);
        throw setupException;
    }

    public void validatePort(String parameterName, boolean isMandatory)
            throws PssInternalException
    {
        String value = getParameterValue(parameterName, isMandatory);
        if (value == null) return;

        // Reports a non-numeric value as error 17664 before parseInt runs, then the port check is
        // left to IpUtil.
        validateInteger(parameterName);
        IpUtil.validatePort(Integer.parseInt(value));
    }

    public void validateLength(String parameterName, boolean isMandatory, int length)
            throws PssInternalException
    {
        String value = getParameterValue(parameterName, isMandatory);
        if (value == null) return;

        // The limit is inclusive: with length 10, a value of 10 characters passes and 11 throws.
        if (value.length() > length) {
            Parameters uiMessageParameters = new Parameters();
            uiMessageParameters.setParameter("parameter", parameterName);
            uiMessageParameters.setParameter("length", length);

            throw new InfraException(new UiMessage(17628, uiMessageParameters));
        }
    }

    public void validateEnglishAlphaNumeric(String parameterName, String additionalCharacters, boolean mandatory)
            throws PssInternalException
    {
        String value = getParameterValue(parameterName, mandatory);
        // An absent non-mandatory value is accepted without checking characters.
        if ((value == null) || (new EnhancedString(value)).isEnglishAlphaNumeric(additionalCharacters)) return;

        InfraException exception = new InfraException(null, "invalid parameter");
        exception.setParameter("parameter", parameterName);
        // The error number depends on whether extra allowed characters were given; when they were,
        // they are attached to the error.
        if (additionalCharacters == null) {
            exception.setErrorNumber(17663);
        } else {
            exception.setErrorNumber(17666);
            exception.setParameter("additional", additionalCharacters);
        }
        throw exception;
    }

    public void validateCollection(String parameterName, boolean isMandatory, Collection<String> collection,
                                   String attributeName)
            throws PssInternalException
    {
        // ComplexParameter.isEmpty decides whether the check is skipped; otherwise the parameter
        // is read as a ComplexParameter and its attribute is checked against the collection.
        if (ComplexParameter.isEmpty(this, parameterName)) return;

        ComplexParameter complexParameter = (ComplexParameter)getParameter(parameterName, isMandatory);
        if (complexParameter.contains(collection, attributeName)) {
            return;
        } else {
            String values = new EnhancedSet<String>(collection).toNiceString(" | ");
            throw new InfraException(null, "parameter " + attributeName + " value should be one of " + values);
        }

    }

    /**
     * Shared by the typed getters and validators; password names go through getParameter, so a
     * missing partner can be derived and stored here.
     */
    public String getParameterValue(String name, boolean mandatory)
            throws PssInternalException
    {
        Parameter parameter = getParameter(name, mandatory);
        if (parameter == null) return null;

        return parameter.getValue();
    }

    public String getParameterValueWithDefault(String name, Code defaultCode)
            throws PssInternalException
    {
        return getParameterValueWithDefault(name, defaultCode.getCode());
    }

    public String getParameterValueWithDefault(String name, String defaultValue)
            throws PssInternalException
    {
        // The default replaces only an absent parameter; a stored empty string is returned as is.
        String result = getParameterValue(name, false);
        if (result == null) {
            result = defaultValue;
        }

        return result;
    }

    /**
     * @return the parameter name for clear parameters
     */
    public static String getClearParameterName(String name)
            throws PssInternalException
    {
        // Example: "db-encrypted-password" becomes "db-clear-password"; a name without the
        // encrypted infix is returned unchanged.
        if (name.indexOf(ENCRYPTED) == -1) {
            return name;
        }

        String nameClear = new EnhancedString(name).replaceAll(ENCRYPTED, CLEAR);
        return nameClear;
    }

    /**
     * @return the parameter name for encrypted parameters
     */
    public static String getEncryptedParameterName(String name)
            throws PssInternalException
    {
        // Example: "db-clear-password" becomes "db-encrypted-password"; a name without the clear
        // infix is returned unchanged.
        if (name.indexOf(CLEAR) == -1) {
            return name;
        }

        String nameEncrypted = new EnhancedString(name).replaceAll(CLEAR, ENCRYPTED);
        return nameEncrypted;
    }

    public void setParameter(Parameter parameter)
            throws PssInternalException
    {
        // Keeps a password pair consistent: setting one form rewrites the partner only when the
        // partner is already found, so a lone entry does not create its partner here.
        if (parameter.getName().indexOf(ENCRYPTED) != -1) {
            String nameClear = getClearParameterName(parameter.getName());
            // This lookup goes through getParameter, so if an older encrypted entry exists without
            // a clear one, the clear entry is derived and stored first and then overwritten below.
            if (getParameter(nameClear, false) != null) {
                Parameter clear = new Parameter(nameClear, (new I3Encrypt()).decrypt(parameter.getValue()));
                setParameterWithoutCheck(clear);
            }
        }
        if (parameter.getName().indexOf(CLEAR) != -1) {
            String nameEncrypted = getEncryptedParameterName(parameter.getName());
            if (getParameter(nameEncrypted, false) != null) {
                Parameter encrypted = new Parameter(nameEncrypted, (new I3Encrypt()).encrypt(parameter.getValue()));
                setParameterWithoutCheck(encrypted);
            }
        }
        // The given parameter is stored last, after any partner update.
        setParameterWithoutCheck(parameter);
    }

}
