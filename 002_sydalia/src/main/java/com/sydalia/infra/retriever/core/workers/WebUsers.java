/*
 * Runs GetWebUsers without pivoting. The "web-users-instance" key filters on one instance;
 * otherwise the application's web instances are used.
 */
package com.sydalia.infra.retriever.core.workers;

import com.sydalia.infra.retriever.core.RetrieverFactory;

public class WebUsers extends WebQuery
{
    protected String getQueryName()
    {
        return "GetWebUsers";
    }

    protected boolean isPerInstance()
    {
        if (getRetrieverQuery().equals(RetrieverFactory.WEB_USERS_INSTANCE))
        {
            return true;
        }
        return false;
    }
}
