/*
 * Serves import and export requests sent as XML. parseRequest reads the root's name attribute as
 * the request type and the apptier and report-name children as arguments into fields, and
 * serverClassFunction then uses those fields. "Import" runs ImportUtil; "Export" runs ExportUtil
 * and adds the zip path to the SUCCESS reply. A PssInternalException becomes an error document
 * instead of a failure.
 */
package com.sydalia.fs.util.fsExportImport;

import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import org.jdom.Document;
import org.jdom.Element;

  public class ImportExportServerClass implements ServerClassInterface {
    String apptier;
    /**
     * Holds the report-name text, which is passed to both ImportUtil and ExportUtil.
     */
    String reportZipFileName;
    String requestType;

    private static Logger m_logger;

    private static final String REQUEST_NAME_ATTRIBUTE = "name";
    private static final String APPTIER_ELEMENT = "apptier";
    private static final String REPORT_NAME = "report-name";

    // Supported Request Types
    private static final String REQUEST_NAME_IMPORT = "Import";
    private static final String REQUEST_NAME_EXPORT = "Export";

    public void serverClassFunction(ServerClassDataInterface clientData)
            throws Exception {
        m_logger = LogService.loadLogger("com.sydalia.fp", null, "FS", "FP",
                null, null, false, null);

        try {
            // Obtain the request as a JDOM Document
            Document xmlDoc = clientData.getXml();

            // parse the request:
            parseRequest(xmlDoc);
            
            
			// The SUCCESS document is built before any work and sent only if no exception occurs.
			// A type that is neither Import nor Export still gets SUCCESS, and a missing name
			// attribute throws NullPointerException.
			Document responseDoc = buildSuccessDoc();
            
            
            if (requestType.equals(REQUEST_NAME_IMPORT)) {
                new ImportUtil(apptier, reportZipFileName, System.out).run();
            }

            else if (requestType.equals(REQUEST_NAME_EXPORT)) {
                String zipFile = new ExportUtil(apptier, reportZipFileName,
                        System.out).run();
                addZipFileNameToDoc(zipFile, responseDoc);

            }
            // Finally return the document to the client via clientData
            clientData.putXml(responseDoc);

        } catch (PssInternalException e) {
            // Only PssInternalException is turned into an error reply; ConnectionPoolException and
            // other exceptions propagate to the caller.
            Element errorElement = ExceptionHandler.logAndReturnXmlError(e,
                    m_logger);

            // Always return a document to the client
            clientData.putXml(new Document(errorElement));
        }
    }

    private void addZipFileNameToDoc(String zipFile, Document rootDoc) {
        Element zipNameE = new Element("zip-name");
        zipNameE.addContent(zipFile);
        rootDoc.getRootElement().addContent(zipNameE);

    }

    private Document buildSuccessDoc() {
        Element root = new Element("root");
        Element statusE = new Element("status");
        statusE.addContent("SUCCESS");
        root.addContent(statusE);
        Document doc = new Document(root);
        return doc;
    }

    /**
     * Absent children or a missing attribute leave the matching field null, since JDOM returns
     * null for them.
     */
    private void parseRequest(Document xmlDoc) {
        Element root = xmlDoc.getRootElement();
        requestType = root.getAttributeValue(REQUEST_NAME_ATTRIBUTE);
        apptier = root.getChildText(APPTIER_ELEMENT);
        reportZipFileName = root.getChildText(REPORT_NAME);

    }
}
