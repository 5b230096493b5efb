/*
 * Detector whose rows are filled by the subclass in buildTable through setNames and addRow. The
 * table is built lazily on first use by either getConnections or getRowset, and the flag stops a
 * second build. Connections map each column name, and each stored row becomes a row element with
 * one field per name, in order.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public abstract class CollectionEntryDetectTable extends CollectionEntryDetectRowset
{
	
	public static final String DISPLAY_SUFFIX = "-display";

	
	/**
	 * setNames resets both names and rows, so buildTable must call it before any addRow; addRow
	 * before setNames meets a null row list.
	 */
	private LinkedList<String> m_names;
	private LinkedList<LinkedList<String>> m_rows;
	private boolean m_isTableSet = false;
	
	public CollectionEntryDetectTable(SetupProcess collection)  throws PssInternalException 
	{
		super(collection);
	}
	
	protected void setNames(String ... names) throws PssInternalException
	{
		m_rows = new LinkedList<LinkedList<String>>();
		m_names = new LinkedList<String>();
		
		for(String name : names)
			m_names.add(name);
	}
	
	protected void addRow(String ...values) throws PssInternalException
	{
		LinkedList<String> row = new LinkedList<String>();
		for(String value : values)
			row.add(value);
		m_rows.add(row);
	}
	
	/**used to add the rowset to the detected*/
	protected abstract void buildTable() throws PssInternalException;
	
	@Override
	protected final DetectorParametersConnections getConnections() throws PssInternalException
	{
		// The flag is never reset, so later calls on the same instance reuse the first table
		// rather than building again.
		if(!m_isTableSet)
		{
			buildTable();
			m_isTableSet = true;
		}
		DetectorParametersConnections connections = new DetectorParametersConnections();
		for(String name : m_names)
			connections.addImmediateConnection(name);
		return connections;
	}
	
	@Override
	protected Element getRowset() throws PssInternalException
	{
		if(!m_isTableSet)
		{
			buildTable();
			m_isTableSet = true;
		}
		Element rowset = new Element("rowset");
		for(LinkedList<String> values : m_rows)
		{
			Element row = new Element("row");
			rowset.addContent(row);
			// Values are matched to names by position: a row shorter than the names makes next()
			// throw NoSuchElementException, and extra values are ignored. Example: names (a, b)
			// and row (1, 2) give row/a=1 and row/b=2.
			Iterator<String> value = values.iterator();
			for(String name : m_names)
			{
				Element field = new Element(name);
				field.setText(value.next());
				row.addContent(field);
			}
		}
		
		return rowset;
	}

	/**
	 * Reports 0 before the table is built and does not trigger buildTable.
	 */
	protected int size()
	{
		if(m_isTableSet)
			return m_rows.size();
		else
			return 0;
	}
}
