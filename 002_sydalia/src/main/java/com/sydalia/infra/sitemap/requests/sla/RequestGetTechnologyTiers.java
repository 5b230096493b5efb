/*
 * Points the technology lookup at the GetApptiesByTechnology query in in_wizards.xml for
 * get-technology-apptiers requests.
 */
package com.sydalia.infra.sitemap.requests.sla;

public class RequestGetTechnologyTiers extends RequestGetByTechnology {

    public static final String REQUEST_TYPE = "get-technology-apptiers";

    protected String getQueryName() {
        return "GetApptiesByTechnology";
    }
    protected String getQueriesFile() {
        return "in_wizards.xml";
    }


}
