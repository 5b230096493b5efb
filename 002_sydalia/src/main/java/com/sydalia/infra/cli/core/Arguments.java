package com.sydalia.infra.cli.core;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.shared.util.xml.syntax.XmlSyntaxParameters;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Holds one command line's arguments, keyed by lower-cased name without the leading '-'. A
 * repeated name holds a HashSet of its values instead of a String.
 */
public class Arguments {
    /**
     * These tag names are what toXml writes and the Element constructor reads, so both sides must
     * keep the same spelling.
     */
    public static final String ARGUMENTS = "ARGRUMENTS";
    public static final String ARGUMENT = "ARGRUMENT";
    public static final String ARGUMENT_NAME = "ARGRUMENT_NAME";
    public static final String ARGUMENT_VALUE = "ARGRUMENT_VALUE";

    private static final String VALIDS = "VALID-ARGRUMENTS";

    private Hashtable<String, Object> m_arguments = new Hashtable<String, Object>();
    
    /* valid arguments AND corresponding aliases */
    private HashSet<String> m_validArguments = new HashSet<String>();


    /**
     * Rebuilds an instance from toXml output. Each ARGUMENT_VALUE is replayed through addArgument,
     * so several values under one name become a set again.
     */
    public Arguments(Element xml) throws PssInternalException {
        Parameters valids = ParametersXml.produce(xml, true, VALIDS);
        Iterator<String> iterator = valids.getParameters().keySet().iterator();
        while (iterator.hasNext()) {
            String valid = iterator.next();
            m_validArguments.add(valid);
        }

        // ARGUMENTS is mandatory, but an ARGUMENT with no ARGUMENT_VALUE children adds nothing.
        Element arguments = XmlUtility.getChildMandatory(xml, ARGUMENTS);
        Iterator<Element> iterator2 = XmlUtility.getChildren(arguments, ARGUMENT).iterator();
        while (iterator2.hasNext()) {
            Element argument = iterator2.next();
            String name = XmlUtility.getChildTextMandatory(argument, ARGUMENT_NAME);
            Iterator<Element> iterator3 = XmlUtility.getChildren(argument, ARGUMENT_VALUE).iterator();
            while (iterator3.hasNext()) {
                Element value = iterator3.next();
                addArgument(name, value.getText());
            }
        }
    }


    /**
     * Expects alternating name/value tokens, e.g. {"-server", "db1", "-all-servers", "true"}. An
     * odd count leaves the last name without a value and is rejected below.
     */
    public Arguments(String[] arguments) throws PssInternalException {
        String argumentName = null;
        boolean waitingForValue = false;

        // Parse the args
        int argumentIndex;
        for (argumentIndex = 0; argumentIndex < arguments.length; argumentIndex++) {
            if (!waitingForValue) {
                argumentName = arguments[argumentIndex];
                waitingForValue = true;
            } else {
                addArgument(argumentName, arguments[argumentIndex]);
                waitingForValue = false;
            }
        }

        // check state
        if (waitingForValue) {
            throw new InfraException(null, "value must be provided for (" + argumentName + ") argument");
        }
    }


    /**
     * Only single-valued arguments are copied, so names given more than once, such as repeated
     * -parameter, are left out.
     */
    public Parameters toParameters() throws PssInternalException {
        Parameters parameters = new Parameters();
        Iterator<String> iterator = m_arguments.keySet().iterator();
        while (iterator.hasNext()) {
            String parameterName = iterator.next();
            if (m_arguments.get(parameterName) instanceof String) {
                parameters.setParameter(parameterName, getArgument(parameterName, true));
            }
        }

        return parameters;
    }


    /**
     * The name must be '-' plus at least one character, so "-" alone or "server" is rejected. A
     * second value for the same name turns the stored entry into a set.
     */
    private void addArgument(String name, String value) throws PssInternalException {
        /* check that name starts with "-" */
        if ((name.startsWith("-") == false) || (name.length() < 2)) {
            throw new InfraException(null, "Wrong usage, unknown argument (" + name + "). Arguments settings must start with '-'");
        }

        name = name.substring(1);

        if (m_arguments.containsKey(name) == false) {
            myAddArgument(name, value);
        } else {
            // For an existing name this returns the stored set itself, or a new set holding the
            // previous single value.
            HashSet<Object> values = getMultipleArgument(name);
            values.add(value);
            myAddArgument(name, values);
        }
    }


    public HashSet<Object> getMultipleArgument(String name) {
        return getMultipleArgument(name, m_arguments);
    }


    /**
     * Gives the values of a name as a set: empty if absent, the live stored set if already
     * multiple, or a new set of the single value. Adding to a live set changes the map.
     */
    @SuppressWarnings("unchecked")
    private HashSet<Object> getMultipleArgument(String name, Hashtable<String, Object> arguments) {
        HashSet<Object> values;
        Object current = arguments.get(name);
        if (current == null) {
            values = new HashSet<Object>();
        } else if (current instanceof HashSet) {
            values = (HashSet<Object>)current;
        } else {
            values = new HashSet<Object>();
            values.add(current);
        }
        return values;
    }


    /**
     * Null when absent and not mandatory. A non-numeric value fails in the Integer constructor.
     */
    public Integer getArgumentAsInteger(String name, boolean mandatory) throws PssInternalException {
        String value = getArgument(name, mandatory);
        if (value == null) {
            return null;
        }

        return new Integer(value);
    }


    /**
     * Any text other than "true", ignoring case, gives false, not an error.
     */
    public Boolean getArgumentAsBoolean(String name, boolean mandatory) throws PssInternalException {
        String value = getArgument(name, mandatory);
        if (value == null) {
            return null;
        }

        return new Boolean(value);
    }


    public Boolean getArgumentAsBooleanWithDefault(String name, boolean _default) throws PssInternalException {
        Boolean value = getArgumentAsBoolean(name, false);
        if (value == null) {
            return Boolean.valueOf(_default);
        }

        return value;
    }


    public String getArgumentWithDefault(String name, String _default) throws PssInternalException {
        String result = getArgument(name, false);
        if (result == null) {
            return _default;
        }
        return result;
    }


    /**
     * Lookup is by the stored key, i.e. without '-' and after lower-casing. The cast assumes a
     * single value; multi-valued names are read with getMultipleArgument.
     */
    public String getArgument(String name, boolean mandatory) throws PssInternalException {
        String result = (String)m_arguments.get(name);
        if (mandatory) {
            if (result == null) {
                throw new InfraException(null, "argument (" + "-" + name + ") must be provided");
            }
        }
        return result;
    }


    private void myAddArgument(String name, Object value) {
        /* lower case */
        m_arguments.put(EnhancedString.lower(name), value);
    }


    public void addValidArgument(String name) {
        m_validArguments.add(name);
    }


    /**
     * Order matters: authentication names must be valid before abbreviations are resolved, and
     * resolution must run before the check so abbreviations are not rejected.
     */
    public void validate() throws PssInternalException {
        /* first, add the authentication arguments to the valid arguments */
        addAuthenticationArguments();

        /* fix arguments by valid arguments */
        fixArgumentsByValidArguments();

        /* check all specified arguments are valid by comparing to valid arguments */
        Iterator<String> iterator = m_arguments.keySet().iterator();
        while (iterator.hasNext()) {
            String argumentName = iterator.next();

            if (m_validArguments.contains(argumentName) == false) {
                /* wrong argument! */
                throw new InfraException(null, "argument (" + argumentName + ") is not valid argument, specify one of: " + getValidArguments());
            }
        }
    }


    /**
     * Replaces every key with its resolved full name in a new table. Two abbreviations of the same
     * argument, e.g. "-serv" and "-serve", end up as one key holding a set.
     */
    public void fixArgumentsByValidArguments() throws PssInternalException {
        Iterator<String> iterator = m_arguments.keySet().iterator();
        String argumentName, realArgumentName;
        Object argumentValue;
        Hashtable<String, Object> tmpArgument = new Hashtable<String, Object>();

        while (iterator.hasNext()) {
            argumentName = iterator.next();
            realArgumentName = getArgumentByPart(argumentName);
            argumentValue = m_arguments.get(argumentName);
            if (tmpArgument.containsKey(realArgumentName) == false) {
                tmpArgument.put(realArgumentName, argumentValue);
            } else {
                HashSet<Object> values = getMultipleArgument(realArgumentName, tmpArgument);
                values.add(argumentValue);
                tmpArgument.put(realArgumentName, values);
            }
        }

        m_arguments = tmpArgument;
    }


    /**
     * Resolves an abbreviation against the valid names. An exact match wins at once. A prefix of
     * exactly one valid name becomes that name. A prefix of two or more stays as typed, so
     * validate then rejects it.
     */
    public String getArgumentByPart(String argPartName) throws PssInternalException {

        boolean partExist = false;
        String realArgumentName = argPartName;

        Iterator<String> iterator = m_validArguments.iterator();
        while (iterator.hasNext()) {
            String arg = iterator.next();
            /* look if input argument matched exactly to the long arg */
            if (arg.equals(argPartName)) {
                return replaceForBackwordCompitibility(argPartName);
            }

            /* look if argument is part of the long arg */
            if ((arg.indexOf(argPartName) == 0) &&
                //and not argument of type parameter without any "="
                !(arg.equals("parameter") && (m_arguments.get(argPartName) instanceof String) && (getArgument(argPartName,true).indexOf("=")==-1))) {
                //we found matching but has to look at other args as well in order to see if inputed part is uniqe
                if (partExist == true) {
                    //more than one argument matches the input string - keep the input string
                    //but keep looking for an exact match
                    realArgumentName = argPartName;
                } else {
                    //argPart might be the wanted argument - continue check unless found another match
                    partExist = true;
                    realArgumentName = arg;
                }
            }
        }

        // Applied to both exact and prefix results, so "-i3-password" is stored as
        // i3-encrypted-password.
        return replaceForBackwordCompitibility(realArgumentName);
    }

    private String replaceForBackwordCompitibility(String argumentName) {
        //take care of backward compitibility
        if (argumentName.equals("i3-password")) {
            return "i3-encrypted-password";
        }

        return argumentName;
    }

    /**
     * Find the specified argument that the supplied argument starts with.
     * If no argument matches or more than one argument matches then the
     * supplied argument is returned.
     * @param lookForArg argument to look for
     * @return original or matching specified argument.
     */
    public String getMatchArg(String lookForArg) {
        int iMatches = 0;
        String argMatch = lookForArg;
        Iterator<String> iterator = m_arguments.keySet().iterator();
        while (iterator.hasNext()) {
            String argumentName = iterator.next();

            // An exact match returns lookForArg even if prefix matches were counted before it.
            if (argumentName.equals(lookForArg)) {
                argMatch = lookForArg;
                break;
            }
            if (lookForArg.indexOf(argumentName) == 0) {
                argMatch = argumentName;
                iMatches++;
            }
        }
        if (iMatches == 1)
            return argMatch;
        else
            return lookForArg;
    }


    /**
     * These are accepted by every command, so validate adds them before checking.
     */
    public void addAuthenticationArguments() {
        addValidArgument("i3-user");
        addValidArgument("i3-password");
        addValidArgument("i3-clear-password");
        addValidArgument("ba-secure-clear-password");
        addValidArgument("i3-encrypted-password");
        addValidArgument("parametersfile");
        addValidArgument("parameter");
    }


    private String getValidArguments() {
        String result = "";
        boolean first = true;
        Iterator<String> iterator = m_validArguments.iterator();
        while (iterator.hasNext()) {
            if (first) {
                first = false;
            } else {
                result += ", ";
            }
            String argumentName = iterator.next();
            result += argumentName;
        }
        return result;
    }


    public String toString() {
        String all = "";
        Iterator<String> iterator = m_arguments.keySet().iterator();
        while (iterator.hasNext()) {
            String argumentName = iterator.next();
            all += getArgumentDescription(argumentName);
        }

        return all;
    }


    /**
     * A set is printed one line per value, each under the argument's own name.
     */
    @SuppressWarnings("unchecked")
    private String getArgumentDescription(String argumentName) {
        Object object;
        object = m_arguments.get(argumentName);
        if (object instanceof String) {
            String value = (String)m_arguments.get(argumentName);
            return getArgumentDescription(argumentName, value);
        } else if (object instanceof HashSet) {
            String result = "";
            HashSet<Object> parameters = (HashSet<Object>)object;
            Iterator<Object> iterator = parameters.iterator();
            while (iterator.hasNext()) {
                String paremeter = (String)iterator.next();
                result += getArgumentDescription(argumentName, paremeter);
            }
            return result;
        } else {
            return "???";
        }
    }


    /**
     * Any name containing "pass" has its value masked, which covers i3-password,
     * i3-clear-password, ba-secure-clear-password and i3-encrypted-password.
     */
    private String getArgumentDescription(String name, String value) {
        if (name.indexOf("pass") != -1) {
            value = "*** password ***";
        }

        String result = "\nname (" + name + ") value(" + value + ")";

        return result;
    }


    public Element toXml() throws PssInternalException {
        Element main = new Element("root");
        // Only the names of valid arguments are kept; "IE" is just a fixed value written for each
        // one.
        Parameters valids = new Parameters();
        Iterator<String> iterator = m_validArguments.iterator();
        while (iterator.hasNext()) {
            String valid = iterator.next();
            valids.setParameter(valid, "IE");
        }
        main.addContent(ParametersXml.toXml(valids, VALIDS, new XmlSyntaxParameters()));

        Element arguments = new Element(ARGUMENTS);
        iterator = m_arguments.keySet().iterator();
        while (iterator.hasNext()) {
            String name = iterator.next();
            Element argumentXml = new Element(ARGUMENT);
            arguments.addContent(argumentXml);
            // The '-' is put back because the Element constructor sends names through addArgument,
            // which requires it and strips it.
            argumentXml.addContent(new Element(ARGUMENT_NAME).setText("-" + name));
            Object value = m_arguments.get(name);
            if (value instanceof String) {
                String valueString = (String)value;
                argumentXml.addContent(new Element(ARGUMENT_VALUE).setText(valueString));
            } else {
                @SuppressWarnings("unchecked")
                HashSet<String> values = (HashSet<String>)value;
                Iterator<String> iterator2 = values.iterator();
                while (iterator2.hasNext()) {
                    String valueString = iterator2.next();
                    argumentXml.addContent(new Element(ARGUMENT_VALUE).setText(valueString));
                }
            }
        }
        main.addContent(arguments);

        return main;
    }


    /**
     * get DB Server object by argument e.g. "-server" with "-proxy-alias" argument if using multiple proxies
     * @param onlyWithBa true to check for BA server only
     * @return DB Server object
     * @throws PssInternalException in case of any error
     */
    public DbServer getServerByArgumentUsingProxyIfRequired(boolean onlyWithBa, boolean includeUnmonitored) throws PssInternalException {
        return getServerByArgumentUsingProxyIfRequired("server", onlyWithBa, includeUnmonitored);
    }


    /**
     * get DB Server object by argument with "-proxy-alias" if using multiple proxies
     * @param serverArgumentName argument name to look for server name value
     * @param onlyWithBa true to check for BA server only
     * @return DB Server object
     * @throws PssInternalException in case of any error
     */
    public DbServer getServerByArgumentUsingProxyIfRequired(String serverArgumentName, boolean onlyWithBa, boolean includeUnmonitored) throws PssInternalException {
        String server = getArgument(serverArgumentName, true);
        return getServerByNameUsingProxyIfRequired(server, onlyWithBa, includeUnmonitored);
    }


    /**
     * get DB Server object by server name with "-proxy-alias" if using multiple proxies
     * @param server server name to look for
     * @param onlyWithBa true to check for BA server only
     * @return DB Server object
     * @throws PssInternalException in case of any error
     */
    public DbServer getServerByNameUsingProxyIfRequired(String server, boolean onlyWithBa, boolean includeUnmonitored) throws PssInternalException {
        // try once looking all servers globally assuming user gave globally unique server name
        DbServer.loadByNameGlobal(server, includeUnmonitored, true);

        // succeeds only if a single server has this name
        DbServer dbServer = DbServer.loadByNameIfOnlyOne(server, onlyWithBa, includeUnmonitored);
        // Null means the name did not identify a single server, so -proxy-alias becomes mandatory
        // and the server is looked up under that proxy.
        if (dbServer == null) {
            // we failed because we have multiple proxies. proceed searching on a specific proxy
            String proxy = getArgument("proxy-alias", true);
            DbProxy dbProxy = DbProxy.loadByAlias(proxy, true);
            dbServer = DbServer.loadByProxyAndName(dbProxy, server, includeUnmonitored, true);
        }
        return dbServer;
    }


    /**
     * With exactly one proxy, -proxy-alias is not needed. Otherwise it is mandatory.
     */
    public DbProxy getProxy() throws PssInternalException {
        DbProxy dbProxy;

        // if only one proxy use the only one
        if (DbProxies.loadAll(true).size() == 1) {
            dbProxy = DbProxy.loadFirst();
        }
        else {
            // we have multiple proxies.
            // get the proxy to be used from "-proxy-alias"
            String proxyAlias = getArgument("proxy-alias", true);
            dbProxy = DbProxy.loadByAlias(proxyAlias, true);
        }

        return dbProxy;
    }


    /**
     * -all-servers wins over -servers. With returnNullForAllServers the caller gets null meaning
     * "every server" instead of a loaded list.
     */
    public DbServers getDbServers(boolean returnNullForAllServers) throws PssInternalException {

        boolean allServers = getArgumentAsBooleanWithDefault("all-servers", false);

        if (allServers) {
            // return all servers from all proxies
            if (returnNullForAllServers) {
                return null;
            }
            else {
                return DbServers.loadAll(true, false);
            }
        }
        else {
            // return all servers specified with "-servers" and "-proxy-alias" - if using multiple proxies
            DbProxy dbProxy = null;
            String proxyAlias = getArgument("proxy-alias", false);
            if (proxyAlias != null) {
                dbProxy = DbProxy.loadByAlias(proxyAlias, true);
            }
            String servers = getArgument("servers", true);
            DbServers dbServers = new DbServers();
            // -servers holds several names in one value, split by EnhancedSet.fromNiceString.
            Iterator<String> iterator = EnhancedSet.fromNiceString(servers).iterator();
            while (iterator.hasNext()) {
                String serverName = iterator.next();
                DbServer dbServer;

                if (dbProxy == null) {
                    // we don't have complex case of multiple proxies
                    dbServer = DbServer.loadByNameIfOnlyOne(serverName, true, false);
                    // The mandatory lookup throws when -proxy-alias is absent, so a null server is
                    // never added here. Proxy-alias is known to be absent in this branch, so this
                    // always throws.
                    if (dbServer == null) {
                        // the server name is not unique, so "-proxy-alias" is mandatory
                        getArgument("proxy-alias", true);
                    }
                }
                else {
                    // use the proxy specified from "-proxy-alias"
                    dbServer = DbServer.loadByProxyAndName(dbProxy, serverName, false, true);
                }
                dbServers.add(dbServer);
            }
            return dbServers;
        }
    }


    public int getSize() {
        return m_arguments.size();
    }

}
