/*
 * Lists the instances of one technology inside one application. It binds the mandatory
 * "technology" text and the mandatory integer "main-application-id" to GetInstancesInApplication
 * from in_retriever.xml, then prints the rows.
 */
package com.sydalia.infra.retriever.core.workers;

import com.sydalia.infra.retriever.core.RetrieverWorker;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class InstancesInApplication extends RetrieverWorker
{
    protected void doWorkInternal() throws PssInternalException
    {
        Element request = getRequest();
        String technology = XmlUtility.getChildTextMandatory(request, "technology");
        
        int applicationId =
                XmlUtility.getChildTextMandatoryAsInt(getRequest(), "main-application-id");
        
        // Values are bound in the order they are added: technology first, then the application id.
        QuickBind bind = new QuickBind();
        bind.add(technology);
        bind.add(applicationId);
        
        I3DbResultSetQuery query = new I3DbResultSetQuery("GetInstancesInApplication",
                "in_retriever.xml", bind.getVariables());
        printResult(query);
    }

}
