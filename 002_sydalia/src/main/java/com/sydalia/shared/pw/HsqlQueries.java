/*
 * Runs the get_installation_processes predefined query once and keeps each returned product code
 * as a numbered STRING bind variable. The first getInstance call builds the instance and runs the
 * query in the constructor. Once isSet is true, later calls skip the lock and get the same list.
 */
package com.sydalia.shared.pw;

import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class HsqlQueries {

    private final static String PRODUCT_COL = "INLL_INPR_CODE";
    private static HsqlQueries instance = null;
    /**
     * Set only after the constructor returns, so a query that throws leaves it false and the next
     * getInstance call runs the query again.
     */
    private static boolean isSet = false;
    // holder of used Installations
    private ArrayList<BindVariable> inst = new ArrayList<BindVariable>();

    private HsqlQueries() throws RetrieverException {
        getProcessesInstallations();
    }

    public static HsqlQueries getInstance() throws RetrieverException {
        if (!isSet) {
            synchronized (HsqlQueries.class) {
                if (!isSet) {
                    instance = new HsqlQueries();
                    if (null != instance) {
                        isSet = true;
                    }
                }

            }
        }
        return instance;
    }

    /**
     * Returns the held list itself, so a change made by one caller is seen by every later caller.
     */
    public List<BindVariable> getInstallations() {
        return inst;
    }

    private void getProcessesInstallations() throws RetrieverException {
        QueriesBuilder qb1 = new QueriesBuilder("hsql", true);
        qb1.addPreDefinedRequest("11", "get_installation_processes", "ps_pw_predefined_queries.xml", null, null, null);
        Document doc = qb1.sendRequestToFocal();

        Element rowset = doc.getRootElement().getChild("rowset");
        int i = 0;

        if (rowset != null) {
            List<Element> rows = XmlUtility.getChildren(rowset, "row");
            for (i = 0; i < rows.size(); i++) {
                // Positions start at 1: three rows give bind variables 1, 2 and 3, each holding
                // that row's INLL_INPR_CODE text; with no rowset the list stays empty.
                inst.add(new BindVariable(i + 1, rows.get(i).getChildText(PRODUCT_COL), "STRING"));
            }
        }
    }
}
