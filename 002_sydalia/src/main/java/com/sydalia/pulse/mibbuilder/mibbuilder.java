/*
 * Generates an SNMP MIB text file that describes alert traps for each metric row returned by a
 * predefined database query. run sets up the logger and fills the two technology lookup tables. It
 * then fetches the query reply into the static XML document through getDBEntities and hands that
 * document to createMibFile. createMibFile opens the shared output stream, writes the header,
 * walks the rows to emit environment, technology and instance roots, and delegates each row's
 * objects and trap to writeMetricLevelToMib before closing the stream. All methods share static
 * state (logger, stream, lookup tables and fetched document), so the order of calls in run
 * matters: the logger and tables must be set before anything logs or looks up a technology.
 */
package com.sydalia.pulse.mibbuilder;

import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.logger.LogThreadGroupExtension;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

import java.io.FileOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/*
 * AlertsMibBuilder
 *
 * This module creates the InformForAlertsMib.mib file for alerts management.
 */
public class mibbuilder extends java.lang.Thread {

    /**
     * Shared by OpenMibFile, WriteMibRec and CloseMibFile; it stays null when opening fails, which
     * createMibFile checks before writing anything.
     */
    private static FileOutputStream MibStream;
    private static final String MIB_FILE_NAME = "InformForAlertsMib.mib";
    private static String separator = System.getProperty("file.separator");
    /**
     * Relative to the process working directory, e.g. ./products/pulse/userprograms/ when the
     * separator is '/'; the MIB is written there, and the same path is printed and logged on
     * success.
     */
    private static final String USER_PROGRAM_PATH = "." + separator
            + "products" + separator + "pulse" + separator + "userprograms" + separator;
    /**
     * Assigned only in run, so every other static method that logs needs run to have set it first.
     */
    private static LogServices rLogger;
    static Hashtable<String, String> technologiesHash;    // technology code -> technology number
    static Hashtable<String, String> techNamesHash;    // technology code -> technology display name
    /**
     * Filled by getDBEntities and passed on by run to createMibFile; m_xmlIn below holds the same
     * document serialized for the detail log.
     */
    static Document m_xmlDoc = null;
    static String m_xmlIn = null;

    public static void main(String[] args) {

        //setup log file
        String productLogFile = "alerts.mibbuilder";
        String productCode = "PF";
        String installationCode = "FP";

        // The product and installation codes given to the thread group match those that run passes
        // to LogWizard.getLogger.
        ThreadGroup pssThreadGroup = new LogThreadGroupExtension(productLogFile, productCode, installationCode, null, null);
        // The mibbuilder object is only handed over as the Runnable and is not started itself, so
        // run executes on the new thread created here, inside the logging thread group.
        new Thread(pssThreadGroup, new mibbuilder()).start();
    }

    /**
     * Drives one whole generation. The lookup tables are filled before any database work because
     * createMibFile and writeMetricLevelToMib read them for every row, and the file is written
     * only if the query produced a document. Success and each failure branch print to the console
     * and log their own message.
     */
    @Override
    public void run() {

        // get rLogger
        rLogger = LogWizard.getLogger("com.sydalia.alerts.mibbuilder", "PF", "FP", true);
        //log start running-mibbuilder
        rLogger.log(3, "3575082");

        initTechnologiesHashTB();
        // When getDBEntities returns false, for a null reply or an exception, OpenMibFile is never
        // reached, so an existing MIB file is left as it was.
        if (getDBEntities()) {
            boolean mibCreated = createMibFile(m_xmlIn, m_xmlDoc);
            // The printed and logged path is the same relative path that OpenMibFile opened.
            if (mibCreated) {
                System.out.println("\n Mib file was succesfully created! The new file can be found under : "
                        + USER_PROGRAM_PATH + MIB_FILE_NAME + "\n");
                rLogger.log(3, "3575083", new Object[]{USER_PROGRAM_PATH + MIB_FILE_NAME});

            } else {
                System.out.println("\n **** Mib file creation failed. Please refer to the log file (<i3Root>/logs/alerts.mibbuilder.log)");
                rLogger.log(2, "3575084");
            }
        } else {

            System.out.println("\n **** Mib file creation failed. Please refer to the log file (<i3Root>/logs/com.sydalia.alerts.mibbuilder.log)");
            rLogger.log(2, "3575085");

        }

    }

    /**
     * Runs the predefined query that lists the alert entities and stores the reply in the static
     * m_xmlDoc. Returns true only when a document came back and was serialized into m_xmlIn. Any
     * exception while building or running the request is logged and becomes false.
     */
    public static boolean getDBEntities() {
        // direct requests
        MetaDataBuilder mtbd = null;
        QueriesBuilder qb = null;
        Hashtable<String, String> ht = null;

        try {

            qb = new QueriesBuilder("pf", false);
            mtbd = new MetaDataBuilder();
            mtbd.setTimeout(40000);  // request timeout
            ht = new Hashtable<String, String>();

            qb.addPreDefinedRequest("600", "MibBuilderGetDataEntities", null, null, "pu_mibbuilder.xml", mtbd, ht, null);
            m_xmlDoc = qb.runRequestInFocal();

            // A null reply counts as a failure here, before serialization, so createMibFile is
            // only ever called with a document.
            if (null == m_xmlDoc) {
                rLogger.log(2, "3575087");
                System.out.println("Received no XML reply from executing predefined query: MibBuilderGetDataEntities. Make sure the Performance Warehouse database is running");
                return false;
            }

            // The serialized copy feeds the detail-level log entry below; createMibFile walks the
            // Document itself.
            m_xmlIn = new XMLOutputter().outputString(m_xmlDoc);
            rLogger.log(4, "3575088", new Object[]{m_xmlIn});
            return true;

        } catch (Exception e) {
            rLogger.log(2, "3575086", e);
            System.out.println("Error running query of Alerts database entities");
            return false;
        }
    }

    /**
     * Writes the whole MIB from the query document: header, status root, then environment,
     * technology and instance roots in row order, with each row's metric block. Returns false if
     * the file cannot be opened, if an error element carries a nonzero code, or if any exception
     * occurs while walking the rows. On success it appends END and closes the stream.
     */
    public static boolean createMibFile(String xmlIn, Document xmlDoc) {

        final String rootAlertsTxt = "oidalerts"; // root of alerts
        // The header embeds the generation time and a fixed technology numbering list that mirrors
        // technologiesHash; a change to one has to be repeated in the other for the header
        // comments to stay accurate.
        String mibHeader
                = "-- \n-- MIB generated by i3 Inform Alerts MibBuilder.\n-- Linear Mode \n--\n-- Mib compatible for Inform Alerts version 8.0 \n--\n-- Generated on: " + new Date().toString() + " \n\n"
                + "-- Trap format is:  .1.3.6.1.4.1.2608.1000.8.environmentId.technologyId.instanceId.metricId \n"
                + "-- where technology ID is translated as follows: \n"
                + "--    Oracle = 1 \n"
                + "--    Sybase = 2 \n"
                + "--    MS-SQL = 3 \n"
                + "--    Tuxedo = 4 \n"
                + "--    Web = 5 \n"
                + "--    J2EE = 6 \n"
                + "--    SAP = 7 \n"
                + "--    Oracle Applications = 8 \n"
                + "--    Microsoft .NET = 9 \n"
                + "--    <RESERVED> = 10 \n"
                + "--    EMC Storage = 11 \n"
                + "--    Other = 12 \n"
                + "--    OS = 13 \n"
                + "--    i3 status = 14 \n"
                + "--    WebSphere MQ = 15 \n"
                + "--    Sybase Replication Server = 16 \n"
                + "--    DB2 = 17 \n"
                + "\n\n"
                + " i3-Inform-Alerts-MIB DEFINITIONS ::= BEGIN \n"
                + "        IMPORTS \n"
                + " \t    enterprises, OBJECT-TYPE \n"
                + "        FROM RFC1155-SMI \n"
                + "         TRAP-TYPE \n"
                + "        FROM RFC-1215; \n" + " \n"
                + " oidprecise OBJECT IDENTIFIER ::= { enterprises 2608 } \n"
                + "  " + rootAlertsTxt + "  OBJECT IDENTIFIER ::=  { oidprecise 1000 } \n";

        String environmentID = null;
        String newEnvironmentID = null;
        String technologyID = null;
        String newTechnologyID = null;
        String technologyNumber = null;
        String instanceID = null;
        String newInstanceID = null;

        // root txt
        String environmentRootTxt = null;
        String technologyRootTxt = null;
        String instanceRootTxt = null;
        // Suffix of the status root name, giving oidversionv8.
        String statusNames = "v8";

        final int MAX_VERSION_NO = 8;

        int currStatus = 8;

        OpenMibFile();
        // A null stream means OpenMibFile already logged the failure; returning here keeps
        // WriteMibRec from being called without a stream.
        if (MibStream == null) {
            return false;
        }
        WriteMibRec(mibHeader); // print header to file

        // Both bounds are 8, so the body runs once, for currStatus 8, writing oidversionv8 as
        // sub-id 8 of oidalerts; every environment root is attached below it.
        for (currStatus = 8; currStatus <= MAX_VERSION_NO; currStatus++) {

            final String rootStatusTxt = "oidversion" + statusNames; // root of status

            // print to file status root name
            WriteMibRec("   " + rootStatusTxt + " OBJECT IDENTIFIER ::=  { " + rootAlertsTxt + " " + currStatus + " } \n");

            try {
                // request elements
                Element xmlRowsetElement = null;
                List xmlRowsetList = null;
                List xmlRowList = null;
                Element xmlRowElement = null;

                //error handling
                //---------------------------------------------------------------
                Element xmlRootElement = xmlDoc.getRootElement();
                Element xmlErrorElement = null;
                // A root-level error aborts generation only when it has a code child whose text is
                // not exactly "0". An error element without a code, or with code "0", is ignored.
                // For example, code "42" logs the code and description and returns false, while
                // "0" lets the pass continue.
                xmlErrorElement = xmlRootElement.getChild("error");

                //error handling
                if (xmlErrorElement != null) {
                    Element xmlCodeElement = xmlErrorElement.getChild("code");
                    Element xmlDescriptionElement = xmlErrorElement.getChild("description");
                    //check error code
                    if (xmlCodeElement != null && xmlCodeElement.getText().compareTo("0") != 0) {
                        rLogger.log(2, "3575089", new Object[]{xmlCodeElement.getText(), xmlDescriptionElement.getText()});
                        return false;
                    }
                }
                //end error handling
                //---------------------------------------------------------------
                // get all rowsets
                xmlRowsetList = xmlRootElement.getChildren("rowset");

                // Only the first rowset is read; if there is none, get(0) throws and the catch
                // below logs the exception and returns false.
                xmlRowsetElement = (Element) xmlRowsetList.get(0);  // get the first request

                //errors
                //---------------------------------------------------------------
                //error handling
                xmlErrorElement = xmlRowsetElement.getChild("error");
                if (xmlErrorElement != null) {
                    Element xmlCodeElement = xmlErrorElement.getChild("code");
                    Element xmlDescriptionElement = xmlErrorElement.getChild("description");
                    //check error code
                    if (xmlCodeElement != null && xmlCodeElement.getText().compareTo("0") != 0) {
                        rLogger.log(2, "3575090", new Object[]{xmlCodeElement.getText(), xmlDescriptionElement.getText()});
                        return false;
                    }
                }
                //end errors
                //---------------------------------------------------------------

                xmlRowList = xmlRowsetElement.getChildren("row"); // get all rows for request

                // The previous-row trackers are reset for each status pass, so the first row
                // always writes fresh environment, technology and instance roots.
                environmentID = null;
                technologyID = null;
                instanceID = null;
                // Roots are emitted by comparing each row with the previous one, so rows must
                // arrive grouped by environment, then technology, then instance; otherwise the
                // same root is written again. Example rows (env -3, OR, inst 1), (env -3, OR, inst
                // 1), (env -3, SY, inst 2), (env 4, OR, inst 1): row one writes env3, env3tech1
                // and env3instance1; row two writes only its metric; row three writes env3tech2
                // and env3instance2; row four writes env4, env4tech1 and env4instance1.
                for (int i = 0; i < xmlRowList.size(); i++) {
                    //make all metric level creation
                    xmlRowElement = (Element) xmlRowList.get(i);
                    newEnvironmentID = xmlRowElement.getChildText("ENVIRONMENT_ID");
                    newTechnologyID = xmlRowElement.getChildText("TECHNOLOGY_ID");
                    newInstanceID = xmlRowElement.getChildText("INSTANCE_ID");

                    //take absolute environment id
                    if (newEnvironmentID != null) {
                        // Negative environment ids are written as their absolute value, e.g. -3
                        // becomes 3 in both the root name and the sub-id. A non-numeric id throws
                        // NumberFormatException, which the catch below turns into false.
                        newEnvironmentID = Integer.toString(Math.abs(Integer.parseInt(newEnvironmentID)));
                    }
                    //check if environment changed
                    if (environmentID == null || newEnvironmentID.compareTo(environmentID) != 0) {
                        //root text
                        environmentRootTxt = "env" + newEnvironmentID;
                        WriteMibRec("    " + environmentRootTxt + "               OBJECT IDENTIFIER ::= { " + rootStatusTxt + "  " + newEnvironmentID + " } \n");
                        environmentID = newEnvironmentID;
                        //a new environment always starts a new technology root
                        technologyNumber = technologiesHash.get(newTechnologyID).toString();
                        // An unknown technology code makes the lookup return null and toString
                        // throw, which ends the pass through the catch; the same holds for the
                        // lookup in the technology branch below.
                        technologyRootTxt = "env" + newEnvironmentID + "tech" + technologyNumber;
                        WriteMibRec("         " + technologyRootTxt + "               OBJECT IDENTIFIER ::= { " + environmentRootTxt + "  " + technologyNumber + " } \n");
                        // Recording the technology here means the technology branch below sees no
                        // change, so the same technology root is not written twice for the new
                        // environment.
                        technologyID = newTechnologyID;
                        //instance ids are numbered per environment, so a new environment starts a new instance root
                        instanceID = null;
                    }

                    //check if instance changed (technology also changed)
                    if (instanceID == null || newInstanceID.compareTo(instanceID) != 0) {
                        //check if technology changed
                        if ((technologyID == null) || (newTechnologyID.compareTo(technologyID) != 0)) {
                            //root text
                            technologyNumber = technologiesHash.get(newTechnologyID).toString();
                            technologyRootTxt = "env" + newEnvironmentID + "tech" + technologyNumber;
                            WriteMibRec("         " + technologyRootTxt + "               OBJECT IDENTIFIER ::= { " + environmentRootTxt + "  " + technologyNumber + " } \n");
                            technologyID = newTechnologyID;
                        }

                        //print instance
                        instanceRootTxt = "env" + newEnvironmentID + "instance" + newInstanceID;
                        // The instance root name uses "instance", while the metric roots built in
                        // writeMetricLevelToMib use the shorter "inst", e.g. env3instance1 versus
                        // env3inst1metric10.
                        WriteMibRec("             " + instanceRootTxt + "                 OBJECT IDENTIFIER ::= { " + technologyRootTxt + "  " + newInstanceID + " } \n");
                        // instanceRootTxt keeps the last written root, so later rows of the same
                        // instance attach their metrics to it without rewriting it.
                        instanceID = newInstanceID;
                    }

                    //generate metric level
                    writeMetricLevelToMib(xmlRowElement, instanceID, instanceRootTxt, currStatus, newEnvironmentID);
                }
            }// end try
            catch (Exception e) {
                // Any exception in the pass ends generation with false: a missing rowset, a
                // non-numeric id, an unknown technology code, or a missing column that
                // writeMetricLevelToMib dereferences.
                rLogger.log(2, "3575091", e);
                return false;
            }
        }

        // END closes the DEFINITIONS block opened in the header and is written only after the pass
        // completes without returning false.
        WriteMibRec(" END ");
        CloseMibFile();

        return true;
    }

    /**
     * Writes one metric's block under its instance root: a metric root named from environment,
     * instance and metric id, its attribute objects at fixed sub-ids 0 to 16, a trap and, for list
     * or parent metrics, an items table. Which optional objects appear depends on IS_LIST and
     * INDICATOR_TYPE. Missing column text or an unknown technology code throws to createMibFile.
     */
    static void writeMetricLevelToMib(Element xmlRowElement, String instanceID, String instanceRootTxt, int currStatus, String env) {

        //info from DB
        //make instance root to be shorter
        //--------------------
        String instanceShortRootTxt = "env" + env + "inst" + instanceID;
        String metricID = xmlRowElement.getChildText("INDICATOR_ID");
        String metricName = xmlRowElement.getChildText("INDICATOR_NAME");
        // IS_LIST counts as true only for "Y" in either case; any other text, such as "N", marks a
        // plain metric.
        boolean isListMetric = xmlRowElement.getChildText("IS_LIST").equalsIgnoreCase("Y");
        String newTechnologyID = xmlRowElement.getChildText("TECHNOLOGY_ID");
        String technologyName = techNamesHash.get(newTechnologyID).toString();

        //metric type info
        String metricType = xmlRowElement.getChildText("INDICATOR_TYPE");
        // SON must match exactly, ignoring case, while parent types only need the PARENT prefix,
        // so "Parent_List" counts as a parent. A type that is neither gets every attribute.
        boolean isSon = metricType.equalsIgnoreCase("SON");
        boolean isParent = metricType.toUpperCase().startsWith("PARENT");

        //Write root of metric
        String metricRootTxt = instanceShortRootTxt + "metric" + metricID;
        WriteMibRec("                    " + metricRootTxt + "                  OBJECT IDENTIFIER ::= { " + instanceRootTxt + "   " + metricID + "} \n");
        //value node: not accessible for list metrics
        String valueNode = metricRootTxt + "value";
        // Both branches declare the value object at sub-id 0 and differ only in ACCESS:
        // not-accessible for list metrics, read-only otherwise. It is declared in both cases
        // because the trap below names valueNode among its variables.
        if (!isListMetric) {
            WriteMibRec("                             " + valueNode + " OBJECT-TYPE \n");
            WriteMibRec("                                   SYNTAX OCTET STRING \n");
            WriteMibRec("                                   ACCESS read-only \n");
            WriteMibRec("                                   STATUS optional \n");
            WriteMibRec("                                   DESCRIPTION  \"Value of " + technologyName + " metric: " + metricName + "\" \n");
            WriteMibRec("                                   ::= { " + metricRootTxt + "  0 } \n");
        } else {
            WriteMibRec("                             " + valueNode + " OBJECT-TYPE \n");
            WriteMibRec("                                   SYNTAX OCTET STRING \n");
            WriteMibRec("                                   ACCESS not-accessible \n");
            WriteMibRec("                                   STATUS optional \n");
            WriteMibRec("                                   DESCRIPTION  \"Value of " + technologyName + " metric: " + metricName + "\" \n");
            WriteMibRec("                                   ::= { " + metricRootTxt + "  0 } \n");
        }

        // The status object is always written at sub-id 1 and is listed in the trap.
        String statusNode = metricRootTxt + "Status";
        WriteMibRec("                             " + statusNode + " OBJECT-TYPE \n");
        WriteMibRec("                                   SYNTAX OCTET STRING \n");
        WriteMibRec("                                   ACCESS read-only \n");
        WriteMibRec("                                   STATUS optional \n");
        WriteMibRec("                                   DESCRIPTION  \"Status of " + technologyName + " metric: " + metricName + " \" \n");
        WriteMibRec("                                   DEFVAL { Unknown } \n");
        WriteMibRec("                                   ::= { " + metricRootTxt + "  1 } \n");

        // Sample rate and thresholds - attributes 2,3,4
        // Son metrics have no sample rate.
        if (!isSon) {
            WriteMibRec("                             " + metricRootTxt + "SampleRate OBJECT-TYPE \n");
            WriteMibRec("                                   SYNTAX INTEGER \n");
            WriteMibRec("                                   ACCESS read-only \n");
            WriteMibRec("                                   STATUS optional \n");
            WriteMibRec("                                   DESCRIPTION  \"Sample Rate of " + technologyName + " metric: " + metricName + "\" \n");
            WriteMibRec("                                   ::= { " + metricRootTxt + "  2 } \n");
        }

        // Thresholds only for non-parent metrics
        if (!isParent) {

            // The sub-ids are literals, so leaving out 3 and 4 for parent metrics does not shift
            // the numbering of later attributes.
            WriteMibRec("                             " + metricRootTxt + "NearCrThr OBJECT-TYPE \n");
            WriteMibRec("                                   SYNTAX INTEGER \n");
            WriteMibRec("                                   ACCESS read-only \n");
            WriteMibRec("                                   STATUS optional \n");
            WriteMibRec("                                   DESCRIPTION  \"Near-Critical ThreshHold of " + technologyName + " metric: " + metricName + "\" \n");
            WriteMibRec("                                   ::= { " + metricRootTxt + "  3 } \n");

            WriteMibRec("                             " + metricRootTxt + "CriticalThr OBJECT-TYPE \n");
            WriteMibRec("                                   SYNTAX INTEGER \n");
            WriteMibRec("                                   ACCESS read-only \n");
            WriteMibRec("                                   STATUS optional \n");
            WriteMibRec("                                   DESCRIPTION  \"Critical ThreshHold of " + technologyName + " metric: " + metricName + " \" \n");
            WriteMibRec("                                   ::= { " + metricRootTxt + "  4 } \n");
        }
        // Enabled at sub-id 5 is declared but, like the sample rate and the thresholds, is not
        // named in the trap's VARIABLES.
        String mName = metricRootTxt + "Enabled";
        WriteMibRec("                             " + mName + " OBJECT-TYPE \n");
        WriteMibRec("                                   SYNTAX OCTET STRING \n");
        WriteMibRec("                                   ACCESS read-only \n");
        WriteMibRec("                                   STATUS optional \n");
        WriteMibRec("                                   DESCRIPTION  \"Is Enabled status of " + technologyName + " metric: " + metricName + " \" \n");
        WriteMibRec("                                   ::= { " + metricRootTxt + "  5 } \n");

        // Fields sent with the notification
        // actualSampleTime
        String actualSampletimeNode = metricRootTxt + "SampleTime";
        WriteMibRec("                             " + actualSampletimeNode + " OBJECT-TYPE \n");
        WriteMibRec("                                   SYNTAX OCTET STRING \n");
        WriteMibRec("                                   ACCESS read-only \n");
        WriteMibRec("                                   STATUS optional \n");
        WriteMibRec("                                   DESCRIPTION  \"Sample time of " + technologyName + " metric: " + metricName + " \" \n");
        // The backslash is escaped in Java, so the file receives DEFVAL { N\A }.
        WriteMibRec("                                   DEFVAL { N\\A } \n");
        WriteMibRec("                                   ::= { " + metricRootTxt + "  6 } \n");

        // metricName
        String metricNameNode = metricRootTxt + "MetricName";
        WriteMibRec("                             " + metricNameNode + " OBJECT-TYPE \n");
        WriteMibRec("                                   SYNTAX OCTET STRING \n");
        WriteMibRec("                                   ACCESS read-only \n");
        WriteMibRec("                                   STATUS optional \n");
        WriteMibRec("                                   DESCRIPTION  \"Metric Name of " + technologyName + " metric: " + metricName + " \" \n");
        WriteMibRec("                                   DEFVAL { N\\A } \n");
        WriteMibRec("                                   ::= { " + metricRootTxt + "  7 } \n");

        // instance name
        String instanceNode = metricRootTxt + "InstancName";
        WriteMibRec("                             " + instanceNode + " OBJECT-TYPE \n");
        WriteMibRec("                                   SYNTAX OCTET STRING \n");
        WriteMibRec("                                   ACCESS read-only \n");
        WriteMibRec("                                   STATUS optional \n");
        WriteMibRec("                                   DESCRIPTION  \"Instance Name of " + technologyName + " metric: " + metricName + " \" \n");
        WriteMibRec("                                   DEFVAL { N\\A } \n");
        WriteMibRec("                                   ::= { " + metricRootTxt + "  8 } \n");

        // techID
        String techNode = metricRootTxt + "Technology";
       
        // Technology takes sub-id 10 after instance name at 8 because 9 is the items table, which
        // is written only for list or parent metrics.
        WriteMibRec("                             " + techNode + " OBJECT-TYPE \n");
        WriteMibRec("                                   SYNTAX OCTET STRING \n");
        WriteMibRec("                                   ACCESS read-only \n");
        WriteMibRec("                                   STATUS optional \n");
        WriteMibRec("                                   DESCRIPTION  \"Technology of " + technologyName + " metric: " + metricName + " \" \n");
        WriteMibRec("                                   DEFVAL { Unknown } \n");
        WriteMibRec("                                   ::= { " + metricRootTxt + "  10 } \n");


        // MACHINE ID
        String machineNode = metricRootTxt + "Machine";
        WriteMibRec("                             " + machineNode + " OBJECT-TYPE \n");
        WriteMibRec("                                   SYNTAX OCTET STRING \n");
        WriteMibRec("                                   ACCESS read-only \n");
        WriteMibRec("                                   STATUS optional \n");
        WriteMibRec("                                   DESCRIPTION  \"Machine of " + technologyName + " metric: " + metricName + " \" \n");
        WriteMibRec("                                   DEFVAL { Unknown } \n");
        WriteMibRec("                                   ::= { " + metricRootTxt + "  11 } \n");

        // Application ID.
        String appNode = metricRootTxt + "Apptier";
        WriteMibRec("                             " + appNode + " OBJECT-TYPE \n");
        WriteMibRec("                                   SYNTAX OCTET STRING \n");
        WriteMibRec("                                   ACCESS read-only \n");
        WriteMibRec("                                   STATUS optional \n");
        WriteMibRec("                                   DESCRIPTION  \"Apptier of " + technologyName + " metric: " + metricName + " \" \n");
        WriteMibRec("                                   DEFVAL { Unknown } \n");
        WriteMibRec("                                   ::= { " + metricRootTxt + "  12 } \n");

        // Environment ID.
        String envNode = metricRootTxt + "Environment";
        WriteMibRec("                             " + envNode + " OBJECT-TYPE \n");
        WriteMibRec("                                   SYNTAX OCTET STRING \n");
        WriteMibRec("                                   ACCESS read-only \n");
        WriteMibRec("                                   STATUS optional \n");
        WriteMibRec("                                   DESCRIPTION  \"Environment of " + technologyName + " metric: " + metricName + " \" \n");
        WriteMibRec("                                   DEFVAL { Unknown } \n");
        WriteMibRec("                                   ::= { " + metricRootTxt + "  13 } \n");

        // MetricId
        String metricIdNode = metricRootTxt + "MetricID";
        WriteMibRec("                             " + metricIdNode + " OBJECT-TYPE \n");
        WriteMibRec("                                   SYNTAX OCTET STRING \n");
        WriteMibRec("                                   ACCESS read-only \n");
        WriteMibRec("                                   STATUS optional \n");
        WriteMibRec("                                   DESCRIPTION  \"Metric Id String of " + technologyName + " metric: " + metricName + " \" \n");
        WriteMibRec("                                   DEFVAL { Unknown } \n");
        WriteMibRec("                                   ::= { " + metricRootTxt + "  14 } \n");

        // Returned value
        String returnedValNode = metricRootTxt + "ReturnedValue";
        WriteMibRec("                             " + returnedValNode + " OBJECT-TYPE \n");
        WriteMibRec("                                   SYNTAX OCTET STRING \n");
        WriteMibRec("                                   ACCESS read-only \n");
        WriteMibRec("                                   STATUS optional \n");
        WriteMibRec("                                   DESCRIPTION  \"Returned value of " + technologyName + " metric: " + metricName + " \" \n");
        WriteMibRec("                                   DEFVAL { Unknown } \n");
        WriteMibRec("                                   ::= { " + metricRootTxt + "  15 } \n");

        // Thresholds
        String thresholdNode = metricRootTxt + "Thresholds";
        WriteMibRec("                             " + thresholdNode + " OBJECT-TYPE \n");
        WriteMibRec("                                   SYNTAX OCTET STRING \n");
        WriteMibRec("                                   ACCESS read-only \n");
        WriteMibRec("                                   STATUS optional \n");
        WriteMibRec("                                   DESCRIPTION  \"Thresholds of " + technologyName + " metric: " + metricName + " \" \n");
        WriteMibRec("                                   DEFVAL { Unknown } \n");
        WriteMibRec("                                   ::= { " + metricRootTxt + "  16 } \n");



        //Write trap
        WriteMibRec("                             " + metricRootTxt + "trap TRAP-TYPE \n");
        WriteMibRec("                                   ENTERPRISE " + instanceRootTxt + "\n");
        WriteMibRec("                                   VARIABLES {" + metricNameNode+", "+metricIdNode+", "+instanceNode+", "+techNode+", "+machineNode+", "+appNode+", "+envNode+", "+actualSampletimeNode+", "+statusNode+", "+returnedValNode+", "+thresholdNode+", "+valueNode+"} \n");


        WriteMibRec("                                   DESCRIPTION  \"metric: " + metricName + " \" \n");
        WriteMibRec("                                   ::=  " + metricID + "\n");

        //Add list structure if needed
        //---------------------------------------------------------------------------------------------
        if (isListMetric || isParent) {
            WriteMibRec("                             " + metricRootTxt + "ItemsTable OBJECT-TYPE \n");
            WriteMibRec("                                   SYNTAX SEQUENCE OF " + (metricRootTxt.toUpperCase()) + "ENTRY \n");
            WriteMibRec("                                   ACCESS not-accessible \n");
            WriteMibRec("                                   STATUS optional \n");
            WriteMibRec("                                   DESCRIPTION  \"Table of items of " + technologyName + " metric: " + metricName + " \" \n");
            WriteMibRec("                                   ::= { " + metricRootTxt + "  9 } \n");

            WriteMibRec("                               " + metricRootTxt + "Entry OBJECT-TYPE \n");
            WriteMibRec("                                   SYNTAX " + (metricRootTxt.toUpperCase()) + "ENTRY \n");
            WriteMibRec("                                   ACCESS not-accessible \n");
            WriteMibRec("                                   STATUS optional \n");
            WriteMibRec("                                   DESCRIPTION  \" Table of items entry for " + technologyName + " metric: " + metricName + " \" \n");
            WriteMibRec("                                   INDEX {" + metricRootTxt + "ItemName } \n");
            WriteMibRec("                                   ::= { " + metricRootTxt + "ItemsTable  1 } \n");

            // This SEQUENCE defines the row type that the SYNTAX lines of the table and its Entry
            // object refer to.
            WriteMibRec("                                      " + (metricRootTxt.toUpperCase()) + "ENTRY ::= SEQUENCE { \n");
            WriteMibRec("                                      " + metricRootTxt + "ItemName OCTET STRING, \n");
            WriteMibRec("                                      " + metricRootTxt + "ItemValue INTEGER } \n");

            // ItemName is the INDEX named in the Entry object and is declared as column 1 of that
            // entry.
            WriteMibRec("                               " + metricRootTxt + "ItemName OBJECT-TYPE \n");
            WriteMibRec("                                  SYNTAX OCTET STRING (SIZE (0..1000)) \n");
            WriteMibRec("                                  ACCESS read-only \n");
            WriteMibRec("                                  STATUS optional \n");
            WriteMibRec("                                  DESCRIPTION  \"metric items of " + technologyName + " metric: " + metricName + " \" \n");
            WriteMibRec("                                  ::= { " + metricRootTxt + "Entry  1 } \n");
        }
    }

    /**
     * Fills two tables keyed by the same two-letter technology codes. technologiesHash gives the
     * number used as the technology sub-id and in root names; techNamesHash gives the name placed
     * in DESCRIPTION text. Every code that can appear in TECHNOLOGY_ID must be in both, since
     * callers call toString on the lookup result. Calling it again replaces both tables.
     */
    public static void initTechnologiesHashTB() {

        technologiesHash = new Hashtable<String, String>();
        technologiesHash.put("OR", "1");
        technologiesHash.put("SY", "2");
        technologiesHash.put("SQ", "3");
        technologiesHash.put("TU", "4");
        technologiesHash.put("WW", "5");
        technologiesHash.put("JE", "6");
        technologiesHash.put("SP", "7");
        technologiesHash.put("OA", "8");
        technologiesHash.put("DN", "9");
        technologiesHash.put("R2", "10");
        technologiesHash.put("ST", "11");
        technologiesHash.put("OT", "12");
        technologiesHash.put("OS", "13");
        technologiesHash.put("AM", "14");
        technologiesHash.put("MQ", "15");
        technologiesHash.put("RS", "16");
        // These numbers match the list in the MIB header, including 10 for the reserved entry.
        technologiesHash.put("UD", "17");	// DB2

        techNamesHash = new Hashtable<String, String>();
        techNamesHash.put("OR", "Oracle");
        techNamesHash.put("SY", "Sybase");
        techNamesHash.put("SQ", "MS-SQL");
        techNamesHash.put("TU", "Tuxedo");
        techNamesHash.put("WW", "Web");
        techNamesHash.put("JE", "J2EE");
        techNamesHash.put("SP", "SAP");
        techNamesHash.put("OA", "Oracle Applications");
        techNamesHash.put("DN", "Microsoft .NET");
        techNamesHash.put("R2", "<RESERVED>");
        techNamesHash.put("ST", "EMC Storage");
        techNamesHash.put("OT", "Other");
        techNamesHash.put("OS", "OS");
        techNamesHash.put("AM", "i3 Status");
        techNamesHash.put("MQ", "WebSphere MQ");
        techNamesHash.put("RS", "Sybase Replication Server");
        techNamesHash.put("UD", "DB2");


    }

    public static void OpenMibFile() {

        try {
            // The false flag truncates an existing file, so every run rewrites the whole MIB. An
            // open failure is only logged here, which leaves MibStream null, and createMibFile then
            // reports failure.
            MibStream = new FileOutputStream(USER_PROGRAM_PATH + MIB_FILE_NAME, false);
        }
        catch (Exception e) {
            rLogger.log(2, "3575092", new Object[]{USER_PROGRAM_PATH + MIB_FILE_NAME}, e);
            MibStream = null;
        }
    }

    /**
     * Appends one record as UTF-8 and flushes it immediately, so the file on disk holds every
     * record written so far. A failed write is logged and not rethrown, so callers continue with
     * the next record.
     */
    public static void WriteMibRec(String MibRecord) {
        try {
            MibStream.write(MibRecord.getBytes("UTF-8"));
            MibStream.flush();
        } catch (Exception e) {
            rLogger.log(2, "3575093", e);
        }
    }

    /**
     * Closes the shared stream after END; a close error is only logged, and createMibFile still
     * returns true.
     */
    public static void CloseMibFile() {
        try {
            MibStream.close();
        }
        catch (Exception e) {
            rLogger.log(2, "3575094", e);
        }
    }
}
