package com.sydalia.infra.infraRequest;

import com.sydalia.infra.license.core.Licenses;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This class helps to retrieve the login map.
 */
public class LoginMap
{

    // Singleton instances
    private static volatile LoginMap m_instanceMain = null;
    private static volatile LoginMap m_instanceProxy = null;
    /**
     * The LoginMap uses several reports to create it.
     * The reports are stored in a global list, so all
     * the users that log in, will use the reports
     * at the same time.
     */
    private List<Element> m_loginMapReportsList;
    /**
     * This variable reflects if there was an error
     * during the initialization of the login reports.
     */
    private boolean m_isLoginFailedError = false;


    /**
     * Constructor
     */
    private LoginMap() throws PssInternalException
    {
        loadLoginMap();
    }

    /**
     * This method returns the instance of this class.
     *
     * @return Instance of LoginMap
     */
    public static synchronized LoginMap getInstance() throws PssInternalException
    {
        // The main thread and all other threads each get their own instance, and each instance
        // runs every query on first use.
        if (MainThread.isMainThread())
        {
            if (m_instanceMain == null)
            {
                m_instanceMain = new LoginMap();
            }
            return m_instanceMain;
        }
        else
        {
            if (m_instanceProxy == null)
            {
                m_instanceProxy = new LoginMap();
            }
            return m_instanceProxy;
        }
    }

    /**
     * Clear login map from memory
     */
    public static void clearCache()
    {
        // This drops only the calling side's instance. The next getInstance on that side rebuilds
        // it and runs every query again.
        if (MainThread.isMainThread())
        {
            if (m_instanceMain != null)
            {
                synchronized (m_instanceMain)
                {
                    m_instanceMain = null;
                }
            }
        }
        else
        {
            if (m_instanceProxy != null)
            {
                synchronized (m_instanceProxy)
                {
                    m_instanceProxy = null;
                }
            }
        }
    }

    /**
     * This method returns the LoginMap wrapped in the input element
     *
     * @param reportElem the element the reports are added to
     * @return Element of LoginMap
     */
    protected Element getLoginMap(Element reportElem) throws PssInternalException
    {

        // On failure the caller gets an error element instead, and reportElem is left unchanged.
        if (m_isLoginFailedError)
        {
            return InfraDBUtils.getErrorElement("11225");
        }

        for (Element report : m_loginMapReportsList)
        {
            // The stored reports are shared by every login. A JDOM element that already has a
            // parent cannot be added elsewhere, so each caller gets a copy.
            reportElem.addContent((Element) report.clone());
        }
        return reportElem;
    }

    /**
     * This method loads the following reports:
     * 1. license-report
     * 2. technologies-report
     * 3. installed-products-report
     * 4. insight-connected-apptiers
     * 5. alerts-connected-apptiers
     * 6. installed-agents-report
     */
    private void loadLoginMap() throws PssInternalException
    {
        // The license report is always added first and is not guarded by the failure flag. An
        // exception from it leaves the constructor, so getInstance stores no instance and the next
        // call tries again.
        m_loginMapReportsList = new LinkedList<>();
        Element licenseReport = getLicenseReport();
        if (licenseReport != null)
        {
            m_loginMapReportsList.add(licenseReport);
        }

        // Each step runs only while no earlier step has failed, so the first failure skips the
        // rest. Reports already added stay in the list, but getLoginMap ignores them once the flag
        // is set.
        m_isLoginFailedError = addQueryToReport("GetAllInstalledTechnologies", null,
                "technologies-report", m_loginMapReportsList);
        if (!m_isLoginFailedError)
        {
            // The flag is set only when a query throws. A query that returns a non-zero error code
            // still adds its report, with the error element wrapped inside it.
            m_isLoginFailedError = addQueryToReport("GetAllInstalledProducts", null,
                    "installed-products-report", m_loginMapReportsList);
        }
        if (!m_isLoginFailedError)
        {
            Parameters queryHt = new Parameters();
            queryHt.setParameter("product_code", "IS");
            // GetConnectedInstancesList runs twice, once for IS and once for PF. The two results
            // are told apart only by their root names.
            m_isLoginFailedError = addQueryToReport("GetConnectedInstancesList", queryHt, "insight-connected-apptiers", m_loginMapReportsList);
        }

        if (!m_isLoginFailedError)
        {
            Parameters queryHt = new Parameters();
            queryHt.setParameter("product_code", "PF");
            m_isLoginFailedError = addQueryToReport("GetConnectedInstancesList", queryHt, "alerts-connected-apptiers", m_loginMapReportsList);
        }

        if (!m_isLoginFailedError)
        {
            m_isLoginFailedError = addQueryToReport("GetAllInstalledAgents", null,
                    "installed-agents-report", m_loginMapReportsList);
        }

    }

    /**
     * This method is a helper method.
     * It receives the query to be used, the query parameters, the root element that
     * will be needed, and the list the result is added to.
     * Exceptions will not be thrown; failure is reported by returning true.
     */
    private boolean addQueryToReport(String request, Parameters parameters, String rootElementName, List<Element> reportElement)
    {
        Element reportElementRoot;
        try
        {
            // A result without rowset/error/code throws a NullPointerException in
            // checkErrorInResult. The catch below turns that into a failure.
            reportElementRoot = InfraDBUtils.executeQuery(request, parameters).getRootElement();

            Document queryErrorDoc = checkErrorInResult(reportElementRoot, request, "11229",
                    "Failed to execute " + rootElementName);
            // The error document's code is "0" only when the query succeeded.
            if (!queryErrorDoc.getRootElement().getChildText("code").equals("0"))
            {
                reportElement.add((new Element(rootElementName).addContent(queryErrorDoc.getRootElement().detach())));
            }
            else
            {
                // The root must be detached from its Document before it can be added under the new
                // report element.
                reportElement.add((new Element(rootElementName).addContent(reportElementRoot.detach())));
            }
        }
        catch (Exception ex)
        {
            // This exception can be dropped. in any case we would not get the LoginMap.
            InfraDBUtils.logger.log(Level.SEVERE, "1000112",
                    "Request " + request + ". login to INFRA DB failed, failed to get environment data for user",
                    new Object[]{request}, ex);

            return true;
        }
        return false;
    }

    public static void load() throws PssInternalException
    {
        // Builds the map for the calling thread's side ahead of the first login.
        getInstance();
    }

    /**
     * This method initiate the license report document
     */
    private Element getLicenseReport() throws PssInternalException
    {
        // These are the same three features that tpmBypass adds rows for.
        LinkedList<String> featuresFilter = new LinkedList<>();
        featuresFilter.add("LUI");
        featuresFilter.add("LIS");
        featuresFilter.add("LFS");

        Licenses licenses = new Licenses();

        Document allValidFeatures = licenses.getAllValidLicenses(featuresFilter);

        Element licensesReport = new Element("license-report");
        licensesReport.addContent(allValidFeatures.getRootElement().detach());
        tpmBypass(licensesReport);

        return licensesReport;
    }

    /**
     * Adds bypass rows to the license report for the JE and DN products.
     *
     * @param licensesReport
     */
    private void tpmBypass(Element licensesReport) throws PssInternalException
    {
        tpmBypass(licensesReport, "JE");
        tpmBypass(licensesReport, "DN");
    }

    /**
     * Adds to the licensesReport bypass rows for the features LUI LIS LFS of the given product
     */
    private void tpmBypass(Element licensesReport, String productCode) throws PssInternalException
    {
        // The rows go into the first rowset under rowsets, and both are created if absent. Two
        // products with three features each add six rows.
        Element root = getOrCreate(licensesReport, "rowsets");
        root = getOrCreate(root, "rowset");

        addBypass(root, "LUI", productCode);
        addBypass(root, "LIS", productCode);
        addBypass(root, "LFS", productCode);
    }

    private void addBypass(Element root, String feature, String productCode) throws PssInternalException
    {
        // The feature and product are inserted without escaping, so they must be plain XML-safe
        // text. Every caller passes fixed codes.
        StringBuilder sb = new StringBuilder();
        sb.append("<row>");
        sb.append("<AGENT_TYPE>");
        sb.append("FP");
        sb.append("</AGENT_TYPE>");

        sb.append("<FEATURE>");
        sb.append(feature);
        sb.append("</FEATURE>");

        sb.append("<PRODUCT>");
        sb.append(productCode);
        sb.append("</PRODUCT>");

        sb.append("<ABOUT_TO_EXPIRE>");
        sb.append("V");
        sb.append("</ABOUT_TO_EXPIRE>");

        sb.append("</row>");
        root.addContent(XmlBuilder.loadString(sb.toString()).getRoot());
    }

    private Element getOrCreate(Element root, String name)
    {
        // getChild returns the first child with this name, so an existing element is reused.
        Element child = root.getChild(name);

        if (child == null)
        {
            child = new Element(name);
            root.addContent(child);
        }

        return (child);
    }

    /**
     * Check if the pmdb result contains the error.
     *
     * @param result       pmdb result
     * @param requestType  request type
     * @param strErrorCode fatal error code
     * @param strErrorText fatal error description
     * @return Document document with error
     */
    private Document checkErrorInResult(Element result, String requestType, String strErrorCode, String strErrorText)
    {
        // No result set was returned
        if (result == null)
        {
            InfraDBUtils.logger.log(Level.SEVERE, "1001953",
                    "Failed to execute " + requestType + " query. db error: resultset is null. For additional information refer to the log file.", new Object[]{requestType});
            return (new Document(InfraDBUtils.getErrorElement("11208", "Failed to login. INFRA DB returned error. ")));
        }

        // A non-zero code is logged with the database's own code. The returned document carries
        // the caller's code and text instead.
        if (!result.getChild("rowset").getChild("error").getChildText("code").equals("0"))
        {
            String strErrorCodePMDB2 = result.getChild("rowset").getChild("error").getChildText("code");
            String strDescription = result.getChild("rowset").getChild("error").getChildText("description");

            InfraDBUtils.logger.log(Level.SEVERE, "1001960",
                    "Failed to execute " + requestType + "  query. errorCode : " + strErrorCodePMDB2 + " Description : " + strDescription + ". For additional information refer to the log file.", null);

            return (new Document(InfraDBUtils.getErrorElement(strErrorCode, strErrorText)));
        }
        return (new Document(InfraDBUtils.getErrorElement("0")));
    }
}
