/*
 * Reads the licenses applied to this server from the database once, through retrieveAllLicenses,
 * and later writes them as XML with listRetrievedLicenses. The retriever holds the applied rows
 * and the limits object between the two calls. Listing writes those held rows, then the rows of
 * that limits object, inside one rowset document.
 */
package com.sydalia.infra.license.core.actions;

import com.sydalia.infra.license.core.LicenseInformation;
import com.sydalia.infra.license.core.LicenseLimit;
import com.sydalia.infra.license.core.LicenseLimits;
import com.sydalia.infra.license.core.Licenses;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The licenses applied to this Infra server (product, installation, feature and dates) and the
 * limits they set against what the agents use.
 */
public class LicensesRetriever
{
    /**
     * Column names looked up in each row's map, and the order of the elements in each written row;
     * a name missing from a row's map gives a null value.
     */
    private static final String[] COLUMNS = { LicenseInformation.DB_SERVER_NAME, LicenseInformation.DB_PRODUCT_CODE,
        LicenseInformation.DB_INSTALLATION_CODE, LicenseInformation.DB_LICENSE_FEATURE_CODE, LicenseInformation.DB_FROM_DATE,
        LicenseInformation.DB_EXPIRATION_DATE };

    /**
     * One map per applied license, column name to value, kept in the order the query returned the
     * rows.
     */
    private LinkedList<HashMap<String, String>> m_applied = new LinkedList<HashMap<String, String>>();
    /**
     * Set only by retrieveAllLicenses, after the applied rows have been read.
     */
    private LicenseLimits m_limits;

    public static LicensesRetriever retrieveAllLicenses() throws PssInternalException
    {
        LicensesRetriever retriever = new LicensesRetriever();
        // The QuickBind has nothing added, so the query runs with no bound variables.
        I3DbQuery query = new I3DbQuery("GetAppliedLicenses", Licenses.QUERIES_FILE, new QuickBind().getVariables());
        // skipToNextRow moves before each read, so a query with no rows leaves the list empty and
        // the rowset holds only the limits.
        while (query.skipToNextRow())
            retriever.m_applied.add(query.getCurrentRowValues());
        // Built only after every row is copied, so a failing query throws before any limits are
        // made.
        retriever.m_limits = new LicenseLimits();
        return retriever;
    }

    /**
     * Writes a rowset with a row per applied license, then a limits element with a row per limit.
     */
    public void listRetrievedLicenses(PrintStream out)
    {
        out.println("<rowset>");
        for (HashMap<String, String> license : m_applied)
        {
            // Each license becomes one printed line: the row start tag, one element per COLUMNS
            // entry, then the row end tag.
            StringBuffer row = new StringBuffer(XmlStreamWriter.getXmlTagStart("row", null));
            for (String column : COLUMNS)
                row.append(XmlStreamWriter.getXmlElement(column, license.get(column), null, false));
            out.println(row.append(XmlStreamWriter.getXmlTagEnd("row")));
        }
        // The limits element sits inside the same rowset, after every license row, so a reader
        // finds both in one document.
        out.println(XmlStreamWriter.getXmlTagStart("limits", null));
        for (LicenseLimit limit : m_limits.getList())
        {
            // Each limit also prints as one line, with its technology, limit and current values as
            // child elements.
            out.println(new StringBuffer(XmlStreamWriter.getXmlTagStart("limit", null))
                .append(XmlStreamWriter.getXmlElement("TECHNOLOGY", limit.getTechnology(), null, false))
                .append(XmlStreamWriter.getXmlElement("LIMIT", limit.getLimit(), null))
                .append(XmlStreamWriter.getXmlElement("CURRENT", limit.getCurrent(), null))
                .append(XmlStreamWriter.getXmlTagEnd("limit")));
        }
        out.println(XmlStreamWriter.getXmlTagEnd("limits"));
        out.println("</rowset>");
    }
}
