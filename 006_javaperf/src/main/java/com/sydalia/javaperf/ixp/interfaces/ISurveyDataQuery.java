package com.sydalia.javaperf.ixp.interfaces;

import com.sydalia.javaperf.ixp.InstrumentationType;
import com.sydalia.javaperf.ixp.PagingFilter;
import com.sydalia.javaperf.ixp.QueryFilter;
import com.sydalia.javaperf.ixp.TreeNodeType;

import java.util.List;

/**
 * A query of the survey data of one JVM: where its collector is, which tree it asks for and the
 * filters, sorting and paging to apply to the result.
 */
public interface ISurveyDataQuery
{
	String getHostName();

	String getJvmId();

	/**
	 * Together with the host name, it locates the collector that holds this JVM's survey data.
	 */
	int getCollectorPort();

	TreeNodeType getRootNodeType();

	InstrumentationType getInstrumentationType();

	List<QueryFilter> getQueryFilters();

	/**
	 * Unlike the query filters, this list has no element type.
	 */
	List getSortFilters();

	PagingFilter getPagingFilter();
}
