package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The deleted instances of the tier's technology on the tier's proxy, whose ids an instance being
 * installed may take again so that its history is kept; walked with skipToNext().
 */
public class RecoveredInstances
{
    private static final String QUERIES_FILE = "in_db_instance_new.xml";
    private static final String SERVER_NAME = "SERVER_NAME";

    private I3DbQuery m_query;

    public RecoveredInstances(SetupProcess process) throws PssInternalException
    {
        // Only a tier process may be given. Any other process makes this cast throw a
        // ClassCastException.
        SetupProcessTier tier = (SetupProcessTier) process;
        QuickBind bind = new QuickBind();
        bind.add(tier.getInstanceTechnology());
        bind.add(tier.getProxy());
        // The bind values must follow the order of the query's placeholders in QUERIES_FILE:
        // technology first, then proxy.
        m_query = new I3DbQuery("GetDeletedInstancesByProxyAndTechnology", QUERIES_FILE, bind.getVariables());
    }

    /**
     * @return false when no instance is left
     */
    public boolean skipToNext() throws PssInternalException
    {
        // The getters below read the row that this call last moved to.
        return m_query.skipToNextRow();
    }

    /**
     * @return the id the instance had on its proxy
     */
    public int getCurrentInstanceId() throws PssInternalException
    {
        return m_query.getCurrentRowColumnValueAsInteger(DbInstance.TID);
    }

    public String getCurrentInstanceName() throws PssInternalException
    {
        return m_query.getCurrentRowColumnValue(DbInstance.NAME);
    }

    public String getCurrentInstanceServer() throws PssInternalException
    {
        return m_query.getCurrentRowColumnValue(SERVER_NAME);
    }
}
