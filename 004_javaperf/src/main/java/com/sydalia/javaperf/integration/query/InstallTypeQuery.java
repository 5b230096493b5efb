/*
 * Runs the GetInstallType query from in_je_predefined_queries.xml with the default "hsql" pool and
 * section, and turns each row of the response's first rowset into a HostType pairing the INSM_NAME
 * value with the INLL_INIT_CODE value.
 */
package com.sydalia.javaperf.integration.query;

import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Asks the i3 Focal Point what is installed on each host: a focal point (FP) or a collector (JECOL).
 */
public class InstallTypeQuery extends InfrastructureQuery {

    private static final String CUSTOM_PREDEFINED_QUERIES = "in_je_predefined_queries.xml";

    /**
     * HostType entries from the last processed response; empty until a query has run.
     */
    private ArrayList hosts = new ArrayList();

    public InstallTypeQuery() {
        super(CUSTOM_PREDEFINED_QUERIES, "GetInstallType");
    }

    protected void processResults(Document doc) throws InfrastructureQueryException {
        // Clearing first means repeated invokeQuery calls hold only the latest results, not a
        // growing mix of old and new.
        hosts.clear();
        Iterator i = doc.getRootElement().getChild("rowset").getChildren("row").iterator();
        while (i.hasNext()) {
            Element row = (Element) i.next();
            hosts.add(new HostType(row.getChildText("INSM_NAME"), row.getChildText("INLL_INIT_CODE")));
        }
    }

    public Iterator getHostsIterator() {
        return hosts.iterator();
    }

    public class HostType {
        private String host;
        private String type;

        public HostType(String host, String type) {
            this.host = host;
            this.type = type;
        }

        public String getHost() {
            return host;
        }

        public String getType() {
            return type;
        }
    }
}
