/*
 * Pivots GetWebBrowsers rows on the BROWSER column. The "web-browsers-instance" key filters on one
 * instance; the "web-browsers-application" key covers the application's web instances.
 */
package com.sydalia.infra.retriever.core.workers;

import com.sydalia.infra.retriever.core.RetrieverFactory;

public class WebBrowsers extends WebQueryJoinedRows
{
    protected String getQueryName()
    {
        return "GetWebBrowsers";
    }

    protected String getJoinedColumn()
    {
        return "BROWSER";
    }

    protected boolean isPerInstance()
    {
        if (getRetrieverQuery().equals(RetrieverFactory.WEB_BROWSERS_INSTANCE))
        {
            return true;
        }
        return false;
    }
}
