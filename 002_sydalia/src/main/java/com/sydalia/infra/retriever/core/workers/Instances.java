/*
 * Lists instances of one technology: it reads the mandatory "technology" child of the request and
 * binds it as the only value of the GetInstances query in in_retriever.xml, then prints the
 * result.
 */
package com.sydalia.infra.retriever.core.workers;

import com.sydalia.infra.retriever.core.RetrieverWorker;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class Instances extends RetrieverWorker
{
    protected void doWorkInternal() throws PssInternalException
    {
        Element request = getRequest();
        String technology = XmlUtility.getChildTextMandatory(request, "technology");
        
        QuickBind bind = new QuickBind();
        bind.add(technology);
        
        I3DbResultSetQuery query =
                new I3DbResultSetQuery("GetInstances", "in_retriever.xml", bind.getVariables());
        printResult(query);
    }

}
