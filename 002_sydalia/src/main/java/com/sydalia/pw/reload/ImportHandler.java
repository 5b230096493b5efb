/*
 * Loads exported table data files into the pw database and records each file's result in an XML
 * control file, so a later run can skip files that were already imported. run sets up the logger
 * and the listeners, then calls runImportHandler. runImportHandler reads the control document and,
 * for each table marked "export ok", lists that table's .dat files under the PATH directory. It
 * hands each file that is not yet marked "import ok" to a LoadHandler, whose XML reply comes back
 * through a pipe. checkLoadStatus turns that reply into "import ok" or "import failed", and the
 * status is written into the table's file elements.
 */
package com.sydalia.pw.reload;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.loader.LoadHandler;
import com.sydalia.shared.unloader.QueriesBuilder;
import com.sydalia.shared.util.communication.PreciseServer;
import com.sydalia.shared.util.files.TokFileList;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.LogThreadGroupExtension;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.sql.Connection;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Runs as the body of a thread: main wraps an instance in a new Thread inside a
 * LogThreadGroupExtension group, so run executes in that group rather than in the instance's own
 * thread.
 */
public class ImportHandler extends Thread {
    /**
     * These are the element and attribute names and the status values used in reload_control.xml
     * and in the loader reply. The status strings must match what earlier runs wrote, or files
     * that were already imported will be loaded again.
     */
    public static final String VALUE = "value";
    public static final String EXPSTATUS = "export-status";
    public static final String FAILED = "export failed";
    public static final String OK = "export ok";
    public static final String IMPOK = "import ok";
    public static final String IMPSTATUS = "import-status";
    public static final String IMPFAILED = "import failed";
    public static final String IMPFILE = "file";
    public static final String TABLE = "table";
    public static final String TABLES = "tables";
    public static final String NAME = "name";
    public static final String PW = "PW";
    public static final String PATH = "PATH";
    /**
     * This relative path is resolved against the working directory. The file is read at the start
     * of an import and overwritten after each data file is loaded.
     */
    private static final String FILE = "products//pw//etc//reload_control.xml";
    QueriesBuilder qb = new QueriesBuilder("pw");
    /**
     * Stays null until run loads it, so runImportHandler and the helpers must only be called after
     * run has set it.
     */
    private Logger logger = null;
    Connection con = null;
    ConnectionManager cm = null;
    Document m_doc = null;
    File m_file = null;
    static String reCreateTables = "no";

    public static void main(String[] args) {
        try {
            ImportHandler imp = new ImportHandler();
            String productLogFile = "pw.reload";
            ThreadGroup pssThreadGroup = new LogThreadGroupExtension(productLogFile, "PW", "FP", null,null);
            (new Thread(pssThreadGroup, imp)).start();

        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * Synchronized, so two imports on one handler cannot rewrite the shared m_doc and control file
     * at the same time. The pooled connection is returned on both the normal path and the error
     * path, and any exception is logged and rethrown to run.
     */
    public synchronized void runImportHandler() throws Exception {
        Element e = null;
        Element fileE = null;
        String expTableName = null;
        PipedOutputStream pop = null;
        InputStream is = null;
        String loadStatus = null;
        boolean doneImport = false;
        boolean fileExist = false;
        String fileName = null;
        String inPutFilePath = null;

        try {
            cm = ConnectionManager.getInstance();
            con = cm.getConnection("pw");
            con.setAutoCommit(false);
            logger.info("2000055", null, null); // starting import data
            // handling process.
            m_file = new File(FILE);
            if (m_file.exists()) {
                // build the xml document from the file
                m_doc = new XmlBuilder(m_file).getDocument();
                Element root = m_doc.getRootElement();
                // The PATH value is a plain prefix joined to file names without a separator, so it
                // must end with one. With PATH "/data/in/" and file "orders_1.dat", the recorded
                // name is "/data/in/orders_1.dat".
                inPutFilePath = root.getChild(PATH).getAttribute(VALUE).getValue();

                List<Element> expTablesList = XmlUtility.getChildren(m_doc.getRootElement(), TABLE);
                for (int counter1 = 0; counter1 < expTablesList.size(); counter1++) {
                    doneImport = false;
                    e = expTablesList.get(counter1);
                    expTableName = e.getAttribute(NAME).getValue();
                    // Only tables whose export-status is "export ok" are imported; a table with
                    // any other status, such as "export failed", is skipped entirely.
                    if (e.getChild(EXPSTATUS).getAttribute(VALUE).getValue().equals(OK)) {
                        String expN = EnhancedString.lower(expTableName);
                        // TokFileList is given the PATH directory, the lowercased table name and
                        // ".dat". A null result leaves the file loop below with nothing to do.
                        TokFileList tfl = new TokFileList(inPutFilePath, expN, ".dat");
                        File[] fileList = tfl.fileList();
                        logger.info("2000083", null, null);
                        for (int count = 0; ((fileList != null) && (count < fileList.length)); ++count) {
                            // There are three cases for each data file: the table has file entries
                            // and one matches the file, it has entries but none match, or it has
                            // none yet. Once the first file of a table is added by the else
                            // branch, later files of the same table go through this branch.
                            if (e.getChild(IMPFILE) != null) {
                                // check all the files of the table and check
                                // which one need to be loaded
                                List<Element> impFileList = XmlUtility.getChildren(e, IMPFILE);
                                // Reset for each data file, so a match found for an earlier file
                                // does not stop this one from loading.
                                fileExist = false;
                                doneImport = false;
                                for (int fileCount = 0; fileCount < impFileList.size(); ++fileCount) {
                                    fileE = impFileList.get(fileCount);
                                    fileName = fileE.getAttribute(NAME).getValue();
                                    // Matching is on the exact full path string, so changing PATH
                                    // makes every earlier entry miss, and each file is then
                                    // imported again as new.
                                    if (fileName.equals(inPutFilePath + fileList[count].getName())) {
                                        logger.info("2000084", null, new Object[] { expTableName });
                                        fileExist = true;
                                        // Any status other than "import ok", including "import
                                        // failed" from an earlier run, is retried, and the entry
                                        // is updated in place rather than duplicated.
                                        if (!fileE.getChild(IMPSTATUS).getAttribute(VALUE).getValue()
                                                .equals(IMPOK)) {
                                            logger.log(Level.SEVERE, "2000085", null, new Object[] { (inPutFilePath + fileList[count]
                                                            .getName()) });
                                            pop = new PipedOutputStream();
                                            is = new PipedInputStream(pop); // recive
                                            // the
                                            // response
                                            // from
                                            // the
                                            // loadHandler
                                            new LoadHandler(inPutFilePath + fileList[count].getName(), pop,
                                                            true);
                                            // Closing the writer end lets reads on is reach end of
                                            // stream after the buffered reply is consumed. This
                                            // lets the SAX parse in checkLoadStatus finish instead
                                            // of waiting for more data.
                                            pop.close();
                                            loadStatus = checkLoadStatus(is);
                                            if (loadStatus.equals(IMPFAILED)) {
                                                logger.log(Level.SEVERE, "2000056", null, new Object[] { (inPutFilePath + fileList[count]
                                                                .getName()) });
                                            }
                                            updateStatusImpFile(fileE, loadStatus, inPutFilePath + fileList[count].getName());
                                            // The control file is rewritten after each loaded
                                            // file. If a later file throws or the process stops,
                                            // the statuses already recorded survive, and the next
                                            // run skips those files.
                                            save(m_file, m_doc);
                                            doneImport = true;
                                        } else {
                                            // The file is already imported, so scanning of entries
                                            // stops. fileExist is true, so the block below does
                                            // not load the file either.
                                            break;
                                        }
                                    }
                                }
                                // doneImport is only set when a matching entry was found, so this
                                // condition amounts to "no entry matched": the file is loaded and
                                // a new entry is appended for it.
                                if ((!doneImport) && (fileExist == false)) {
                                    // the file not exist - need to import it
                                    logger.log(Level.SEVERE, "2000085", null, new Object[] { (inPutFilePath + fileList[count]
                                                    .getName()) });
                                    pop = new PipedOutputStream();
                                    is = new PipedInputStream(pop);
                                    new LoadHandler(inPutFilePath + fileList[count].getName(), pop,
                                                    true);
                                    pop.close();
                                    loadStatus = checkLoadStatus(is);
                                    if (loadStatus.equals(IMPFAILED)) {
                                        logger.log(Level.SEVERE, "2000056", null, new Object[] { (inPutFilePath + fileList[count]
                                                        .getName()) });
                                    }
                                    // The new entry carries whatever status the load produced, so
                                    // a failed file is recorded as "import failed" and retried on
                                    // the next run.
                                    addImpFile(e, loadStatus, inPutFilePath + fileList[count].getName());
                                    save(m_file, m_doc);
                                }
                            } // if
                            else {
                                // no import files node in the table - need to
                                // create the node
                                logger.log(Level.SEVERE, "2000085", null, new Object[] { (inPutFilePath + fileList[count]
                                                .getName()) });
                                pop = new PipedOutputStream();
                                is = new PipedInputStream(pop);
                                new LoadHandler(inPutFilePath + fileList[count].getName(), pop,
                                                true);
                                pop.close();
                                loadStatus = checkLoadStatus(is);
                                if (loadStatus.equals(IMPFAILED)) {
                                    logger.log(Level.SEVERE, "2000056", null, new Object[] { (inPutFilePath + fileList[count]
                                                    .getName()) });
                                }
                                addImpFile(e, loadStatus, inPutFilePath + fileList[count].getName());
                                save(m_file, m_doc);
                            }
                        } // For
                    } // if
                } // for tables
            } // if file exist
            else {

                logger.fine("No file ziped_files.xml in the path :"
                                + inPutFilePath + " - nothing to import");
            }
            cm.freeConnection("pw", con);
            logger.info("2000057", null, null);// end of import data handling
            // process
        } catch (Exception ex) {
            ex.printStackTrace();
            cm.freeConnection("pw", con);
            logger.log(Level.SEVERE,"2000058", null, null, ex);
            throw ex;
        }
    }

    public void addImpFile(Element e, String newStatus, String fileName) throws Exception {
        try {
            Element tabXml = new Element(IMPFILE);
            tabXml.setAttribute(NAME, fileName);
            Element status = new Element(IMPSTATUS);
            status.setAttribute(VALUE, newStatus);
            tabXml.addContent(status);
            e.addContent(tabXml);
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"2000059", null, new Object[] {fileName }, ex);
            throw ex;
        }
    }

    /**
     * Overwrites the value of the entry's existing import-status. fileName is used only in the log
     * message if this fails.
     */
    public void updateStatusImpFile(Element e, String newStatus, String fileName) throws Exception {
        try {
            e.getChild(IMPSTATUS).getAttribute(VALUE).setValue(newStatus);
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"2000060", null, new Object[] {fileName,newStatus}, ex);
            throw ex;
        }
    }

    /**
     * Serializes the whole document with XMLOutputter's default format and replaces the file's
     * contents.
     */
    public void save(File file, Document doc) throws Exception {
        try {
            XMLOutputter outputter = new XMLOutputter();
            FileWriter writer = new FileWriter(file);
            outputter.output(doc, writer);
            writer.close();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "2000061", null, new Object[] {file}, e);
            throw e;
        }
    }

    /**
     * Returns "import ok" only when both the root's <error><code> and the <rowset>'s <error><code>
     * are 0. For example, a root code of 0 with a rowset code of 5 logs the rowset's description
     * and returns "import failed". Any exception, such as a missing element or a non-numeric code,
     * is logged and also returns "import failed", so a bad reply never stops the import loop.
     */
    public String checkLoadStatus(InputStream is) {
        try {
            // build xmlDoc from inputStream
            SAXBuilder builder = new SAXBuilder();
            Document returnedDoc = builder.build(is);
            logger.fine("Result from load: " + new XMLOutputter().outputString(returnedDoc));
            // check:
            // 1. check that the root contains:
            // <error>
            // <code>0</code>
            // </error>
            // <rowset>
            // </rowset>
            // 2. check that the <rowset> node contain:
            // <error>
            // <code>0</code>
            // </error>
            Element root = returnedDoc.getRootElement();
            Element temp = root.getChild("error");
            int code = Integer.parseInt(temp.getChild("code").getText());
            if  (code!=0) {
                logger.log(Level.SEVERE, "2000062", null, new Object[] {
                                temp.getChild("description").getText(),
                                temp.getChild("external-description").getText() });
                return IMPFAILED;
            }
            // check the rowset
            root = root.getChild("rowset");
            temp = root.getChild("error");
            code = Integer.parseInt(temp.getChild("code").getText());
            if  (code==0) {
                return IMPOK;
            }
            logger.log(Level.SEVERE, "2000062", null, new Object[] {
                            temp.getChild("description").getText(),
                            temp.getChild("external-description").getText()});
            return IMPFAILED;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "2000063", null, null,e);
            return IMPFAILED;
        }
    }

    /**
     * Loads the logger first, since runImportHandler logs through it, and then starts the
     * PreciseServer listeners for PW. It then runs one import and ends the JVM with 0 on success
     * or -1 on any exception.
     */
    public void run() {
        try {
            logger = LogService.loadLogger("com.sydalia.pw.reload", null, PW, "FP", null, null, false, null);
            PreciseServer ps = new PreciseServer(PW);
            ps.startListeners();
            runImportHandler();
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

} // class
