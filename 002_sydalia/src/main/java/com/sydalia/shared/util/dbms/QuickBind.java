/*
 * Collects positional bind variables for a query. Every add overload turns its argument into a
 * string plus a type tag and passes it to add(Object,String), which appends a BindVariable with
 * the next index, starting at 1. A null value is stored as the NULL_VALUE marker string.
 * getVariables hands out the live list, and toString prints one "index type value" line per
 * variable.
 */
package com.sydalia.shared.util.dbms;

import com.sydalia.infra.db.DatabaseObjectKeyInteger;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.PsDateFormat;

import java.util.LinkedList;

/**
 Collects bind variables for a query; each added value gets the next positional index, starting at 1.
 */
public class QuickBind
{
	// use this string to insert NULL to a table
	public final static String 	NULL_VALUE="NULL_VALUE";
	/**
	 * These tags are passed unchanged to BindVariable as the variable type.
	 */
	public final static String 	TYPE_STRING="string";
	public final static String 	TYPE_INTEGER="integer";
	public final static String 	TYPE_LONG="long";

// begin members ---------------------------------------------------

	private int 						m_index=1;
	private LinkedList <BindVariable>	m_variables=new LinkedList<BindVariable>();

// end members ---------------------------------------------------

	public void add(boolean ind) throws PssInternalException
	{
		// The boolean becomes an indication string, which resolves to add(Object) and is therefore
		// bound with the string type.
		String indication=DbField.toIndication(ind);
		add(indication);
	}

	public void add(DatabaseObjectKeyInteger obj) throws PssInternalException
	{
		// A null key is bound as NULL_VALUE with the integer type rather than being dereferenced.
		if (obj==null)
		{
			add(null,TYPE_INTEGER);
		}
		else
			add(Integer.valueOf(obj.getId()),TYPE_INTEGER);
	}
	
	public void addAsInt(Object val) throws PssInternalException
	{
		add(val,TYPE_INTEGER);
	}

	public void addTimeCurrent() throws PssInternalException
	{
		addTime(System.currentTimeMillis());
	}
	
	public void addTime(long dateInMillis) throws PssInternalException
	{
		// Times are bound as GMT text without milliseconds, with the string type.
		String date=PsDateFormat.formatGMTNoMilliseconds(dateInMillis);
		add(date);
	}
	
	public void add(int val) throws PssInternalException
	{
		// Numbers are stored as decimal text; only the tag tells integer from long.
		add(Integer.toString(val),TYPE_INTEGER);
	}

	public void add(long val) throws PssInternalException
	{
		add(Long.toString(val),TYPE_LONG);
	}
	
	public void add(Object val) throws PssInternalException
	{
		String type=null;
		// Only String, Integer and Code are accepted, and Code is bound as a string through its
		// toString; any other class throws InfraException.
		if (val instanceof String)
			type=TYPE_STRING;
		else if (val instanceof Integer)
			type=TYPE_INTEGER;
		else if (val instanceof Code)
			type=TYPE_STRING;
		else
			throw new InfraException(null,"type "+val.getClass()+" not supported");

		add(val,type);
	}

	public void add(Object val, String type)
	{
		String stVal=NULL_VALUE;
		if (val!=null)
			stVal=val.toString();
		
		// The post-increment gives this variable the current index and moves the counter on.
		m_variables.add(new BindVariable(m_index++,stVal,type));
	}
	
	public LinkedList <BindVariable> getVariables()
	{
		// Returns the field itself, so the caller's changes show up in this binder.
		return m_variables;
	}
	
	public String toString()
	{
		EnhancedList <String>list=new EnhancedList <String>();
		for (BindVariable var: m_variables)
		{
			String str=var.getVarID()+" "+var.getVarType()+" "+var.getVarValue();
			list.add(str);
		}
		return list.toNiceString("\n");
	}
	
}
