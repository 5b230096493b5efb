package com.sydalia.shared.util.dbms;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;
import java.util.List;

/**
 * class to run a query as a resultset
 */
public class PwDbResultSetQuery extends I3DbResultSetQuery
{
	public static final String POOL_NAME = "pw";
	
	/**
	 * constructor 
	 * @param xqlName name of query to run
	 * @param file file to run
	 */
	public PwDbResultSetQuery(String xqlName, String file) throws PssInternalException
	{
		super(xqlName,file,(Hashtable)null,null);
	}
	
	/**
	 * constructor 
	 * @param xqlName name of query to run
	 * @param file file to run
	 * @param params hashhtable to file query 
	 */
	public PwDbResultSetQuery(String xqlName, String file,Hashtable<String,String> params, List<BindVariable> bindVariables) throws PssInternalException
	{
		super(xqlName,file,params,bindVariables);
	}

	public PwDbResultSetQuery(String xqlName, String file,Parameters params, List<BindVariable> bindVariables) throws PssInternalException
	{
		super(xqlName,file,params,bindVariables);
	}
	
	public PwDbResultSetQuery(String xqlName, String file, Parameters params, List<BindVariable> bindVariables, String alias) throws PssInternalException
	{
		super(xqlName,file,params,bindVariables,alias);
	}
	
	/**
	 * Fixes the pool, so the description and routing in the base class use "pw".
	 */
	@Override
	protected String getPoolName()
	{
		return POOL_NAME;
	}
}
