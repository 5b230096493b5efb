/*
 * Holds the configuration of one domain member: identity strings set by name through setAttribute,
 * home and data directories, flags, trim and pattern lists, and six identifier definitions split
 * into a normal set and a JDBC set. Each definition setter also records the definition's label
 * against its type string in the matching hashtable. The two lookup-by-label methods use that
 * table to pick a slot, then confirm the slot still holds that label. The data directory is joined
 * with i3Home when read, and a static helper builds the domain file path from bootstrap properties
 * rather than from instance state.
 */
package com.sydalia.javaperf.tac.config;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.tac.TACException;
import com.sydalia.javaperf.trace.Trace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TACDomainMember implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Attribute names accepted by setAttribute; each one maps to one identity setter.
     */
    public static final String ENV_ID = "ENV_ID";
    public static final String JVM_ID = "JVM_ID";
    public static final String JVM_NAME = "JVM_NAME";
    public static final String SERVER_ID = "SERVER_ID";
    public static final String SERVER_NAME = "SERVER_NAME";
    public static final String TAC_TYPE = "TAC_TYPE";
    public static final String TAC_APPLICATION = "TAC_APPLICATION";

    Trace trace = Trace.getInstance(TACDomainMember.class);

    //
    // Identifiers we are dealing with
    // We are assuming each value is unique.  That is, there is a one to one
    // relationship between the Identifier Type and its name.
    //
    private Hashtable identifierLabelAndTypeHash;
    /**
     * Same label-to-type table as above, but filled only by the Jdbc definition setters and read
     * only by getJdbcIdentifierDefinitionByLabel, so one label can map to different types in the
     * two sets.
     */
    private Hashtable jdbcIdentifierLabelAndTypeHash;
    private IdentifierDefinition activatedDefinition;
    private IdentifierDefinition activatedDefinitionJdbc;
    private IdentifierDefinition activatorDefinition;
    private IdentifierDefinition activatorDefinitionJdbc;
    private IdentifierDefinition additionalDefinition;
    private IdentifierDefinition additionalDefinitionJdbc;

    /**
     * getDataDirectory joins i3Home and this value, so with both left empty it returns an empty
     * string.
     */
    private String dataDirectory = "";
    private String i3Home = "";
    private String j2eeHome = "";
    private String envId = "";

    private String jvmId = "";
    private String jvmName = "";
    private String serverId = "";
    private String serverName = "";
    private String tacApplication = "";
    private String tacType = "";
    private boolean debugPersistenceLogging = false;
    private boolean jdbcFlag = false;

    /**
     * Stays -1 until setMaxDataFiles is called; this class only stores it and prints it in
     * toString.
     */
    private int maxDataFiles = -1;
    
    /**
     * These lists only grow: addPatternList and the trim setters append, so duplicate values pile
     * up and nothing here clears them.
     */
    private ArrayList patternList;
    private ArrayList trimPrefix;
    private ArrayList trimSuffix;
    private boolean trimEnabled = false;

    public TACDomainMember() {
        super();
        identifierLabelAndTypeHash = new Hashtable();
        jdbcIdentifierLabelAndTypeHash = new Hashtable();
        patternList = new ArrayList();
        trimPrefix = new ArrayList();
        trimSuffix = new ArrayList();
        trimEnabled = false;
    }

    /**
     * Appends every element of val in its iteration order; an empty val changes nothing.
     */
    public void addPatternList(List val) {
        patternList.addAll(val);
    }

    /**
     * Each call adds one more entry rather than replacing, so calling it with "a" and then "b"
     * leaves [a, b].
     */
    public void setTrimPrefix(String val) {
        trimPrefix.add(val);
    }

    public void setTrimSuffix(String val) {
        trimSuffix.add(val);
    }
    
    /**
     * Returns the internal list itself, so a caller that modifies it changes this member's
     * configuration directly.
     */
    public ArrayList getPatternList() {
        return patternList;
    }

    public ArrayList getTrimPrefix() {
        return trimPrefix;
    }

    public ArrayList getTrimSuffix() {
        return trimSuffix;
    }

    public void setTrimEnabled(boolean val) {
        trimEnabled = val;
    }

    public boolean getTrimEnabled() {
        return trimEnabled;
    }

    /**
     * Registering the label is what lets getIdentifierDefinitionByLabel find this definition. A
     * later definition with the same label overwrites that label's type, so the table holds one
     * type per label.
     */
    public void setActivatedDefinition(IdentifierDefinition def) {
        identifierLabelAndTypeHash.put(def.getLabel(),
                                       def.getIdentifierTypeAsString());
        activatedDefinition = def;
    }

    /**
     * Writes only to the Jdbc table, so this definition is found only through
     * getJdbcIdentifierDefinitionByLabel.
     */
    public void setActivatedDefinitionJdbc(IdentifierDefinition def) {
        jdbcIdentifierLabelAndTypeHash.put(def.getLabel(),
                                           def.getIdentifierTypeAsString());
        activatedDefinitionJdbc = def;
    }

    public IdentifierDefinition getActivatedIdentifierDefinition() {
        return activatedDefinition;
    }

    public IdentifierDefinition getActivatedIdentifierDefinitionJdbc() {
        return activatedDefinitionJdbc;
    }

    public void setActivatorDefinition(IdentifierDefinition def) {
        identifierLabelAndTypeHash.put(def.getLabel(),
                                       def.getIdentifierTypeAsString());
        activatorDefinition = def;
    }

    public void setActivatorDefinitionJdbc(IdentifierDefinition def) {
        jdbcIdentifierLabelAndTypeHash.put(def.getLabel(),
                                           def.getIdentifierTypeAsString());
        activatorDefinitionJdbc = def;
    }

    public IdentifierDefinition getActivatorIdentifierDefinition() {
        return activatorDefinition;
    }

    public IdentifierDefinition getActivatorIdentifierDefinitionJdbc() {
        return activatorDefinitionJdbc;
    }

    public void setAdditionalDefinition(IdentifierDefinition def) {
        identifierLabelAndTypeHash.put(def.getLabel(),
                                       def.getIdentifierTypeAsString());
        additionalDefinition = def;
    }

    public void setAdditionalDefinitionJdbc(IdentifierDefinition def) {
        jdbcIdentifierLabelAndTypeHash.put(def.getLabel(),
                                           def.getIdentifierTypeAsString());
        additionalDefinitionJdbc = def;
    }

    public IdentifierDefinition getAdditionalIdentifierDefinition() {
        return additionalDefinition;
    }

    public IdentifierDefinition getAdditionalIdentifierDefinitionJdbc() {
        return additionalDefinitionJdbc;
    }

    /**
     * Matches exact, case-sensitive names from the constants above. Unknown names are ignored
     * without error, and a null attrName throws NullPointerException from equals.
     */
    public void setAttribute(String attrName, String value) {
        if (attrName.equals(JVM_ID)) {
            setJvmId(value);
        } else if (attrName.equals(JVM_NAME)) {
            setJvmName(value);
        } else if (attrName.equals(SERVER_ID)) {
            setServerId(value);
        } else if (attrName.equals(SERVER_NAME)) {
            setServerName(value);
        } else if (attrName.equals(TAC_TYPE)) {
            setTacType(value);
        } else if (attrName.equals(TAC_APPLICATION)) {
            setTacApplication(value);
        } else if (attrName.equals(ENV_ID)) {
            setEnvId(value);
        }
    }

    public void setDataDirectory(String directory) {
        dataDirectory = directory;
    }

    public String getDataDirectory() {
        // Plain concatenation with no separator: i3Home "/opt/i3" and dataDirectory "/data" give
        // "/opt/i3/data", while "data" would give "/opt/i3data".
        return i3Home + dataDirectory;
    }

    public void setDebugPersistenceLogging(boolean logging) {
        debugPersistenceLogging = logging;
    }

    public boolean isDebugPersistenceLogging() {
        return debugPersistenceLogging;
    }

    public void setI3Home(String home) {
        i3Home = home;
    }

    public String getI3Home() {
        return i3Home;
    }

    public IdentifierDefinition getIdentifierDefinitionByLabel(String label) throws
            TACException {
        IdentifierDefinition def = null;
        // A label that was never registered yields null here, so the method returns null without
        // reaching the switch.
        String typeString = (String)identifierLabelAndTypeHash.get(label);
        if (typeString != null) {
            // A non-numeric type string makes parseInt throw NumberFormatException rather than
            // TACException.
            int typeInt = Integer.parseInt(typeString);
            // 0 = activated, 1 = activator, 2 = additional
            switch (typeInt) {
            case 0:
                // The label check handles a reassigned slot: after setting activated definitions
                // labelled A and then B, A still maps to type 0 but the slot now holds B, so
                // looking up A returns null.
                if (activatedDefinition.getLabel().equals(label))
                    def = activatedDefinition;
                break;

            case 1:
                if (activatorDefinition.getLabel().equals(label))
                    def = activatorDefinition;
                break;

            case 2:
                if (additionalDefinition.getLabel().equals(label))
                    def = additionalDefinition;
                break;

            default:
                // Only a numeric type other than 0, 1 or 2 reaches here.
                throw new TACException("Missing IdentifierDefinition type " +
                                       typeString + ".");

            }
        }

        return def;
    }

    public void setJ2eeHome(String home) {
        j2eeHome = home;
    }

    public String getJ2eeHome() {
        return j2eeHome;
    }

    public void setJdbcFlag(boolean flag) {
        jdbcFlag = flag;
    }

    public boolean getJdbcFlag() {
        return jdbcFlag;
    }

    /**
     * Same steps as getIdentifierDefinitionByLabel, applied to the Jdbc table and the three Jdbc
     * slots; a label registered only through the non-Jdbc setters returns null.
     */
    public IdentifierDefinition getJdbcIdentifierDefinitionByLabel(String label) throws
            TACException {
        IdentifierDefinition def = null;
        String typeString = (String)jdbcIdentifierLabelAndTypeHash.get(label);
        if (typeString != null) {
            int typeInt = Integer.parseInt(typeString);
            // 0 = activated, 1 = activator, 2 = additional
            switch (typeInt) {
            case 0:
                if (activatedDefinitionJdbc.getLabel().equals(label))
                    def = activatedDefinitionJdbc;
                break;

            case 1:
                if (activatorDefinitionJdbc.getLabel().equals(label))
                    def = activatorDefinitionJdbc;
                break;

            case 2:
                if (additionalDefinitionJdbc.getLabel().equals(label))
                    def = additionalDefinitionJdbc;
                break;

            default:
                throw new TACException("Missing JDBC IdentifierDefinition type " +
                                       typeString + ".");

            }
        }

        return def;
    }

    public void setEnvId(String string) {
        envId = string;
    }

    public String getEnvId() {
        return envId;
    }

    public void setJvmId(String string) {
        jvmId = string;
    }

    public String getJvmId() {
        return jvmId;
    }

    public void setJvmName(String string) {
        jvmName = string;
    }

    public String getJvmName() {
        return jvmName;
    }

    public void setMaxDataFiles(int max) {
        maxDataFiles = max;
    }

    public int getMaxDataFiles() {
        return maxDataFiles;
    }

    public void setServerId(String string) {
        serverId = string;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerName(String string) {
        serverName = string;
    }

    public String getServerName() {
        return serverName;
    }

    public void setTacApplication(String string) {
        tacApplication = string;
    }

    public String getTacApplication() {
        return tacApplication;
    }

    public void setTacType(String string) {
        tacType = string;
    }

    public String getTacType() {
        return tacType;
    }

    /**
     * Prints the raw dataDirectory, not the i3Home-prefixed value from getDataDirectory. A
     * definition that is unset shows only its heading. envId, the homes and the pattern and trim
     * lists are left out.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("\nJVM_ID = " + getJvmId() + "\n");
        buffer.append("JVM_NAME = " + getJvmName() + "\n");
        buffer.append("SERVER_ID = " + getServerId() + "\n");
        buffer.append("SERVER_NAME = " + getServerName() + "\n");
        buffer.append("TAC_TYPE = " + getTacType() + "\n");
        buffer.append("TAC_APPLICATION = " + getTacApplication() + "\n");
        buffer.append("dataDirectory = " + dataDirectory + "\n");
        buffer.append("maxDataFiles = " + maxDataFiles + "\n");
        buffer.append("jdbcFlag = " + jdbcFlag + "\n");
        buffer.append("Activator Definition: \n");
        if (activatorDefinition != null) {
            buffer.append(activatorDefinition.toString());
        }
        buffer.append("Activated Definition: \n");
        if (activatedDefinition != null) {
            buffer.append(activatedDefinition.toString());
        }

        buffer.append("Additional Definition: \n");
        if (additionalDefinition != null) {
            buffer.append(additionalDefinition.toString());
        }

        buffer.append("Jdbc Activator Definition: \n");
        if (activatorDefinitionJdbc != null) {
            buffer.append(activatorDefinitionJdbc.toString());
        }

        buffer.append("Jdbc Activated Definition: \n");
        if (activatedDefinitionJdbc != null) {
            buffer.append(activatedDefinitionJdbc.toString());
        }

        buffer.append("Jdbc Additional Definition: \n");
        if (additionalDefinitionJdbc != null) {
            buffer.append(additionalDefinitionJdbc.toString());
        }

        if (trimEnabled)
            buffer.append("trimEnabled : true");
        else 
            buffer.append("trimEnabled : false"); 

        return buffer.toString();

    } // end of toString()

    /**
     * Static, so it ignores any j2eeHome set on an instance and reads indepth.j2ee.home on each
     * call; "/opt/j2ee" with a "/" separator gives "/opt/j2ee/config/TACDomain.xml".
     */
    public static String getTacDomainFileName() {
        String j2eeHome = BootstrapProperties.getInstance().getProperty("indepth.j2ee.home");
        String config = j2eeHome + System.getProperty("file.separator") +
                        "config" + System.getProperty("file.separator") +
                        "TACDomain.xml";
        return config;
    }
}
