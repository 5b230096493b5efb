/*
 * Builds an OADomainMember for one JVM from two XML files. One is oa_servlet.xml in the config
 * directory; the other is a file named after the JVM, inside a subdirectory of the same name.
 * load0 first checks both directories and files. It then reads the collection mode and filters
 * from the instance file, reads record types, the data folder and the file limit from the domain
 * file, and finally sets the JVM name. getDocument parses each file with external entities
 * disabled, and load0 reports any failure as a TACException.
 */
package com.sydalia.javaperf.tac.config.ext;

import com.sydalia.javaperf.tac.TACException;
import com.sydalia.javaperf.tac.config.OADomainMember;
import com.sydalia.javaperf.tac.config.OAXMLLoader;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class OAXMLLoaderImpl extends OAXMLLoader {

    private static final Trace trace = Trace.getInstance(OAXMLLoaderImpl.class);
    private static final String OA_DOMAIN_FILE = "oa_servlet.xml";

    /**
     * Returns a new instance on every call; no parsed state is kept between loads.
     */
    public static OAXMLLoader getInstance() {
        return new OAXMLLoaderImpl();
    }

    private OAXMLLoaderImpl() {
    }

    /**
     * Paths are derived from both arguments. Example: "/cfg" and "web1" give /cfg/oa_servlet.xml
     * and /cfg/web1/web1.xml. Any exception, including the TACExceptions thrown inside the try, is
     * rewrapped at the catch with e.toString(), so no partly filled member is returned.
     */
    protected OADomainMember load0(String configDirectory, String jvmName) throws TACException {
        File configDir = new File(configDirectory);
        File instanceDir = new File(configDirectory + File.separator + jvmName);;
        File domainFile = null;
        File instanceFile = null;
        OADomainMember member = null;
        try {
            if(!isValid(configDir) || !isValid(instanceDir)) {
               throw new TACException("Invalid OA configuration directory: " +
                                       configDir.getAbsolutePath() + " and " +
                                       instanceDir.getAbsolutePath());
            }
            domainFile = new File(configDir, OA_DOMAIN_FILE);
            instanceFile = new File(instanceDir, jvmName + ".xml");
            if(!isValid(domainFile) || !isValid(instanceFile) ) {
               throw new TACException("Invalid OA domain files: " +
                                      domainFile.getAbsolutePath() + " and " +
                                      instanceFile.getAbsolutePath());
            }
            member = new OADomainMember();
            // We also need to get specific details about the log files from the instance
            // files.
            loadInstanceFile(instanceFile, member);
            if(member == null)
                   trace.log(TraceLevel.VERBOSE, "     load0 member is null ");

            // and actual file configuration details from the domain files.
            loadDomainFile(domainFile, member);
            trace.log(TraceLevel.VERBOSE, " Setting JvmName to : " + jvmName);
            // Reached only when both files parsed without error.
            member.setJvmName(jvmName);
            return member;

        } catch(Exception e) {
            throw new TACException(e.toString());
        }
    }

    /**
     * The parameter holds the per-JVM instance file that load0 passes in. Each of the three
     * elements is optional, and only its first occurrence is read. An element that is present must
     * contain text, which is trimmed. The two filters go through Long.parseLong, so non-numeric
     * text throws NumberFormatException up to load0.
     */
    public void loadInstanceFile(File domainFile, OADomainMember member)
                throws Exception {
        Document doc = null;
        try {
            doc = getDocument(domainFile);
            Node node = null;
            Node collectionMode = doc.getElementsByTagName("oa_collection_mode").item(0);
            if (collectionMode != null){
               trace.log(TraceLevel.VERBOSE, "     Setting OACollectionMode to " +
                                 collectionMode.getFirstChild().getNodeValue().trim());
               member.setOACollectionMode(collectionMode.getFirstChild().getNodeValue().trim());
            }

            Node bytesFilter = doc.getElementsByTagName("je_oa_bytes_filter").item(0);
            if (bytesFilter != null){
               trace.log(TraceLevel.VERBOSE, "     Setting OABytesFilter to " +
                                    bytesFilter.getFirstChild().getNodeValue().trim());
               long num = Long.parseLong(bytesFilter.getFirstChild().getNodeValue().trim());
               member.setBytesFilter(num);
            }

            Node timeFilter = doc.getElementsByTagName("je_oa_time_filter_msec").item(0);
            if (timeFilter != null){
               trace.log(TraceLevel.VERBOSE, "     Setting OATimeFilter to " +
                                    timeFilter.getFirstChild().getNodeValue().trim());
               long num = Long.parseLong(timeFilter.getFirstChild().getNodeValue().trim());
               member.setTimeFilter(num);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * The parameter holds the shared oa_servlet.xml file. The three steps run in this order, and a
     * failure in one stops the later ones. record_types and folders must exist, while
     * max_files_in_folder may be absent.
     */
    public void loadDomainFile(File instanceFile, OADomainMember member)
                throws Exception {
        Document doc = null;
        try {
            doc = getDocument(instanceFile);
            parseRecordTypes(doc, member);
            parseFolders(doc, member);
            parseMaxDataFiles(doc, member);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns the parsed DOM. A parse or I/O failure is logged at ERROR and rethrown. The stream
     * is closed in finally; if the file never opened, the null close fails inside the empty catch.
     */
    protected Document getDocument(File xmlFile)
                throws Exception {
        InputStream inStream = null;
        Document doc = null;

        try {
            trace.log(TraceLevel.VERBOSE, "Getting document...");
            DOMParser parser = new DOMParser();
            // Do not resolve external entities
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            inStream = new FileInputStream(xmlFile);
            InputSource inSource = new InputSource(inStream);
            parser.parse(inSource);
            doc = parser.getDocument();
            trace.log(TraceLevel.VERBOSE, "Finished getting document.");
            if (doc == null)
                trace.log(TraceLevel.VERBOSE, "doc is null.");
            else
                trace.log(TraceLevel.VERBOSE, "doc is not null.");
        } catch(Exception e) {
            trace.log(TraceLevel.ERROR, "Failed to obtain root node.", e);
            throw e;
        } finally {
            try {
                inStream.close();
            } catch(Exception ignored) {}
        }
        return doc;
    }

    /**
     * given a document, find the forms_activity_record entry among the
     * record types and store its value as the member's record types
     *
     * @param document
     */
    private static void parseRecordTypes(Document document,
                OADomainMember member)
                throws Exception {
        try {
            trace.log(TraceLevel.VERBOSE, "parseRecordTypes()");
            // record_types is required: if it is absent, item(0) returns null and the next line
            // throws, which is logged and rethrown.
            Node recordTypes = document.getElementsByTagName("record_types").item(0);
            NodeList recordTypesNodes = recordTypes.getChildNodes();
            int numTypesChildren = recordTypesNodes.getLength();
            for (int i = 0; i < numTypesChildren; i++)
            {
                Node childNode = recordTypesNodes.item(i);
                // If several forms_activity_record children exist, the last one wins; if none
                // exist, the record types are left unset.
                if (childNode.getNodeName().equals("forms_activity_record"))
                {
                    trace.log(TraceLevel.VERBOSE, "     Found forms_activity_record.");
                    member.setRecordTypes(childNode.getFirstChild().getNodeValue());
                }
            }
        } catch (Exception e) {
            trace.log(TraceLevel.ERROR, "Failed to parse record types.",e);
            throw e;
        }
        trace.log(TraceLevel.VERBOSE, "Completed parsing record types!");
    }

    /**
     * given a document, find the JE entry among the folders and store it
     * as the member's data directory
     *
     * @param document
     */
    private static void parseFolders(Document document,
                OADomainMember member)
                throws Exception {
        try {
            trace.log(TraceLevel.VERBOSE, "parseFolders()");
            Node folders = document.getElementsByTagName("folders").item(0);
            NodeList foldersNodes = folders.getChildNodes();
            int numFoldersChildren = foldersNodes.getLength();
            for (int i = 0; i < numFoldersChildren; i++)
            {
                Node childNode = foldersNodes.item(i);
                // Only direct children of the first folders element are checked. The last JE wins,
                // and with no JE the data directory is left untouched.
                if (childNode.getNodeName().equals("JE"))
                {
                    trace.log(TraceLevel.VERBOSE, "     Found JE folder.");
                    trace.log(TraceLevel.VERBOSE, "     Setting JE folder to " + childNode.getFirstChild().getNodeValue());
                    member.setDataDirectory(childNode.getFirstChild().getNodeValue());
                }
            }
        } catch (Exception e) {
            trace.log(TraceLevel.ERROR, "Failed to parse folders.",e);
            throw e;
        }
        trace.log(TraceLevel.VERBOSE, "Completed parsing folders!");
    }

    /**
     * given a document, read the optional max_files_in_folder value and
     * store it as the member's maximum number of data files
     *
     * @param document
     */
    private static void parseMaxDataFiles(Document document,
                OADomainMember member)
                throws Exception {
        try {
            trace.log(TraceLevel.VERBOSE, "parseMaxDataFiles()");
            // Optional: when the element is absent, the member keeps whatever max value it already
            // had.
            Node maxFilesInFolder = document.getElementsByTagName("max_files_in_folder").item(0);
            if (maxFilesInFolder != null){
                trace.log(TraceLevel.VERBOSE, "     Setting max files value to " +
                                maxFilesInFolder.getFirstChild().getNodeValue().trim());
                // Integer.parseInt throws NumberFormatException on non-numeric text; that
                // exception is logged below and rethrown.
                int max = Integer.parseInt(maxFilesInFolder.getFirstChild().getNodeValue().trim());
                member.setMaxDataFiles(max);
            }
        } catch (Exception e) {
            trace.log(TraceLevel.ERROR, "Failed to parse max data files.",e);
            throw e;
        }
        trace.log(TraceLevel.VERBOSE, "Completed parsing max data files!");
    }
}
