/*
 * Base for web statistics workers that query time buckets over a millisecond range. produceQuery
 * reads time-from and time-to and picks a bucket size for the range. It then resolves the
 * instances to filter on and the proxy to route through, and builds a PwDbResultSetQuery sent via
 * the "/proxy/<id>" alias. Subclasses supply the query name and whether one instance or a whole
 * application is meant. processRow turns each row's bucket index back into a millisecond TIME. It
 * depends on the bucket size that produceQuery stored earlier on the same object.
 */
package com.sydalia.infra.retriever.core.workers;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.retriever.core.RetrieverWorker;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.PwDbResultSetQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import org.jdom.Element;

public abstract class WebQuery extends RetrieverWorker
{
    public static final String INSTANCE_ID = "main-instance-id";
    public static final String APPLICATION_ID = "main-application-id";
    public static final String FROM = "time-from";
    public static final String TO = "time-to";
    public static final String UNIT_TIME = "UNIT_TIME";
    
    /**
     * Bucket sizes in milliseconds, in ascending order from 30000 (30 s) to 157680000000;
     * calculateUnit depends on that order.
     */
    private static final long[] PREDEFINED_UNITS = new long[] { 30000, 60000, 120000, 300000,
            600000, 900000, 1200000, 1800000, 3600000, 7200000, 10800000, 14400000, 21600000,
            28800000, 43200000, 86400000, 172800000, 604800000, 31536000000l, 63072000000l, 157680000000l };

    /**
     * Bucket size in seconds, set by produceQuery and read by processRow, so processRow is only
     * meaningful after produceQuery.
     */
    private long m_secondsInUnit;

    /**
     * Set as a side effect of getInstancesParameter, which is why that call must come before the
     * alias is built.
     */
    private DbProxy m_proxy;

    protected abstract String getQueryName();

    protected abstract boolean isPerInstance();

    protected void doWorkInternal() throws PssInternalException
    {
        PwDbResultSetQuery query = produceQuery();
        printResult(query);
    }

    protected PwDbResultSetQuery produceQuery() throws PssInternalException
    {
        Element request = getRequest();
        
        long from = XmlUtility.getChildTextMandatoryAsLong(request, FROM);
        long to = XmlUtility.getChildTextMandatoryAsLong(request, TO);
        
        // Example: a one-hour range of 3600000 ms gives 3600000 / 50 = 72000. The first predefined
        // size above that is 120000, so m_secondsInUnit becomes 120.
        m_secondsInUnit = calculateUnit(from, to) / 1000;

        String instances = getInstancesParameter();

        Parameters parameters = new Parameters();
        parameters.setParameter("instances_ids", instances);
        parameters.setParameter("time_from", DbField.toTime(from));
        parameters.setParameter("time_to", DbField.toTime(to));
        parameters.setParameter("unit_time", m_secondsInUnit);

        String alias = new StringBuffer().append("/proxy/").append(m_proxy.getId()).toString();

        PwDbResultSetQuery query =
                new PwDbResultSetQuery(getQueryName(), "in_retriever.xml", parameters, null,
                        alias);
        return query;
    }

    /**
     * Returns the ids as text for the instances_ids parameter and sets m_proxy. In per-instance
     * mode it returns one translated id and uses that instance's proxy. Otherwise it joins the
     * translated ids of the application's web instances and uses the application's proxy.
     */
    private String getInstancesParameter() throws PssInternalException
    {
        if (isPerInstance())
        {
            int instanceId = XmlUtility.getChildTextMandatoryAsInt(getRequest(), INSTANCE_ID);
            DbInstance dbInstance = DbInstance.loadById(instanceId, true);
            m_proxy = dbInstance.getProxy();
            return Integer.toString(dbInstance.getTranslatedId());
        }

        int applicationId = XmlUtility.getChildTextMandatoryAsInt(getRequest(), APPLICATION_ID);
        DbEnvironment application = DbEnvironment.loadById(applicationId, true);
        m_proxy = application.getProxy();
        EnhancedList<Integer> instances = new EnhancedList();
        for (DbInstance dbInstance : application.getInstances(true))
        {
            // only web instances of the application are passed to the query
            if (!dbInstance.getTechnologyCode().equals(RegisteredProductWeb.TECHNOLOGY_WEB))
            {
                continue;
            }
            instances.add(dbInstance.getTranslatedId());
        }
        return instances.toNiceString();
    }

    /**
     * Picks the smallest predefined size strictly greater than one fiftieth of the range. If the
     * range is 3000000 ms, one fiftieth is exactly 60000, so 120000 is picked. A range with to
     * before from gives a negative share and so picks 30000. A share at or above the largest size
     * throws InfraException.
     */
    private long calculateUnit(long from, long to) throws PssInternalException
    {
        final int sections = 50;
        long diff = to - from;
        long unitSize = diff / sections;
        for (long predefined : PREDEFINED_UNITS)
        {
            if (unitSize < predefined)
            {
                return predefined;
            }
        }
        throw new InfraException(null, "time diff is too long");
    }

    /**
     * The query returns a bucket index in UNIT_TIME. For example, index 5 with 120-second buckets
     * becomes 5 * 120 * 1000 = 600000 ms, which is stored as TIME while UNIT_TIME is removed.
     */
    protected void processRow(Parameters row) throws PssInternalException
    {
        long unitTime = row.getParameterValueAsLong(UNIT_TIME, true);
        unitTime *= m_secondsInUnit;
        unitTime *= 1000;
        row.setParameter("TIME", unitTime);
        row.removeParameter(UNIT_TIME);
    }

}
