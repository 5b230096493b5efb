package com.sydalia.javaperf.ixp.service;

import com.sydalia.javaperf.ixp.InstrumentationType;
import com.sydalia.javaperf.ixp.PagingFilter;
import com.sydalia.javaperf.ixp.QueryFilter;
import com.sydalia.javaperf.ixp.TreeNodeType;
import com.sydalia.javaperf.ixp.interfaces.ISurveyDataQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for query data.
 *
 */
public class SurveyDataQuery implements ISurveyDataQuery
{
	/** Default collector port. */
	private static final int COLLECTOR_PORT_DEFAULT = 20763;
	/** Instrumentation Type */
	private InstrumentationType instrumentationType;
	/** Query Filters */
	private List<QueryFilter> queryFilters;
	/** Sorting Filters */
	private List sortFilters;
	/** Paging Filter */
	private PagingFilter pagingFilter;
	/** Host name */
	private String hostName;
	/** JVM id */
	private String jvmId;
	/** Root node type */
	private TreeNodeType nodeType;
	/** Collector port */
	private int collectorPort;

	/**
	 * @param collectorPort The collectorPort to set.
	 */
	public void setCollectorPort(int collectorPort)
	{
		this.collectorPort = collectorPort;
	}
	
	/**
	 * A port of 0, the unset default, falls back to COLLECTOR_PORT_DEFAULT.
	 */
	@Override
	public int getCollectorPort()
	{
		if (this.collectorPort == 0)
			return COLLECTOR_PORT_DEFAULT;
		else
			return this.collectorPort;
	}

	/**
	 * Set the hostname for this query.
	 * @param hostName host name
	 */
	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}
	
	@Override
	public String getHostName()
	{
		return this.hostName;
	}
	
	/**
	 * Set the instrumentation type (ie. J2EE) for the query.
	 * @param instrumentationType instrumentation type
	 */
	public void setInstrumentationType(InstrumentationType instrumentationType)
	{
		this.instrumentationType = instrumentationType;
	}
	
	@Override
	public InstrumentationType getInstrumentationType()
	{
		return this.instrumentationType;
	}
	
	
	/**
	 * Set the JvmId for the query.
	 * @param jvmId jvm id
	 */
	public void setJvmId(String jvmId)
	{
		this.jvmId = jvmId;
	}
	
	@Override
	public String getJvmId()
	{
		return this.jvmId;
	}		
	
	/**
	 * Set the PagingFilter.
	 * @param filter the PagingFilter
	 */
	public void setPagingFilter(PagingFilter filter)
	{
		this.pagingFilter = filter;
	}
	
	@Override
	public PagingFilter getPagingFilter()
	{
		return this.pagingFilter;
	}

	/**
	 * Set the list of QueryFilters to use for the query.
	 * @param filters list of QueryFilters
	 */
	public void setQueryFilters(List<QueryFilter> filters)
	{
		// The list is stored as given, so later addQueryFilter calls add to the caller's list.
		this.queryFilters = filters;
	}

	@Override
	public List<QueryFilter> getQueryFilters()
	{
		return this.queryFilters;
	}
	
	/**
	 * Set the node type for the root (first level) of the hierarchical data.
	 * @param nodeType the root node type
	 */
	public void setRootNodeType(TreeNodeType nodeType)
	{
		this.nodeType = nodeType;
	}

	@Override
	public TreeNodeType getRootNodeType()
	{
		return this.nodeType;
	}
	
	/**
	 * Set the list of SortFilters for the query.
	 * @param filters the list of SortFilters
	 */
	public void setSortFilters(List filters)
	{
		// Raw list; the element type is not checked here.
		this.sortFilters = filters;
	}

	@Override
	public List getSortFilters()
	{
		return this.sortFilters;
	}

	/**
	 * Add a single QueryFilter.
	 * @param filter a QueryFilter
	 */
	public void addQueryFilter(QueryFilter filter)
	{
		// Null filters are ignored; the list is created on first use.
		if (filter != null)
		{
			if (this.queryFilters == null)
				this.queryFilters = new ArrayList<QueryFilter>();
			this.queryFilters.add(filter);
		}
	}
}
