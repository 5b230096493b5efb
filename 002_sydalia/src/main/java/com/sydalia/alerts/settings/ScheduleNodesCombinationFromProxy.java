/*
 * Configures a scheduled node cache for inform combinations: it names the predefined request
 * getNodesCombinationListList from in_alerts_proxy.xml, the MN_PUIC_INFORM_COMBINATIONS table with
 * its PUIC_ column prefix, the AddInformCombinations query and the alerts focal product code as
 * destination.
 */
package com.sydalia.alerts.settings;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.dispatch.ScheduledCacheFromNode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.retriever.QueriesBuilder;

/**
 * Updates nodes and combinations
 */
public class ScheduleNodesCombinationFromProxy extends ScheduledCacheFromNode
{
	/**
	 * Returned by getQueryFile and used in getQuery, so both name the same query file.
	 */
	private static final String 	QUERY_FILE = "in_alerts_proxy.xml";
	
	protected String getColumnPrefix()
	{
		return "PUIC_";
	}
	
	protected QueriesBuilder getQuery(DbProxy dbProxy)
	{
		QueriesBuilder queriesBuilder = new QueriesBuilder("pw", true);
		queriesBuilder.addPreDefinedRequest("getNodesCombinationListList",	"getNodesCombinationListList", QUERY_FILE, null, null, null);
		return queriesBuilder;
	}

	protected String getTableName()
	{
		return "MN_PUIC_INFORM_COMBINATIONS";
	}

	protected ProductCode getDestinationProductCode()
	{
		return RegisteredProductAlertsFocal.PRODUCT_CODE;
	}
	
	protected String getQueryName()
	{
		return "AddInformCombinations";
	}
	
	protected String getQueryFile()
	{
		return QUERY_FILE;
	}

}
