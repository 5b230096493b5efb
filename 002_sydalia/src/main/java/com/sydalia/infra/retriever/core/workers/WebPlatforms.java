/*
 * Pivots GetWebPlatforms rows on the PLATFORM column. The "web-platforms-instance" key filters on
 * one instance; the "web-platforms-application" key covers the application's web instances.
 */
package com.sydalia.infra.retriever.core.workers;

import com.sydalia.infra.retriever.core.RetrieverFactory;

public class WebPlatforms extends WebQueryJoinedRows
{
    protected String getQueryName()
    {
        return "GetWebPlatforms";
    }

    protected String getJoinedColumn()
    {
        return "PLATFORM";
    }

    protected boolean isPerInstance()
    {
        if (getRetrieverQuery().equals(RetrieverFactory.WEB_PLATFORMS_INSTANCE))
        {
            return true;
        }
        return false;
    }
}
