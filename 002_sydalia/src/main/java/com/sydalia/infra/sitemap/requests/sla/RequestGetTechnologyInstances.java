/*
 * Points the technology lookup at the GetInstancesByTechnology query in in_wizards.xml for
 * get-technology-instances requests.
 */
package com.sydalia.infra.sitemap.requests.sla;

public class RequestGetTechnologyInstances extends RequestGetByTechnology {

    public static final String REQUEST_TYPE = "get-technology-instances";

    protected String getQueryName() {
        return "GetInstancesByTechnology";
    }
    protected String getQueriesFile() {
        return "in_wizards.xml";
    }


}
