/*
 * Fills a sheet from the rows of a named database query. Each cell is a parameter value from the
 * current result row. When addHeaders is false, the inherited addSheetHeaders writes the header.
 * When it is true, the parameter names of the first result row become the header row instead.
 */
package com.sydalia.infra.inventory.core;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class QuerySheet extends Sheet
	{
	private String m_queryName;
	private String m_queryFile;
	private boolean m_addHeaders;

	public QuerySheet(HSSFWorkbook workBook, String sheetName, String queryName, String queryFile, boolean addHeaders)
		{
		super(workBook, sheetName);
		m_queryName = queryName;
		m_queryFile = queryFile;
		m_addHeaders = addHeaders;
		}

	public void createSheet() throws PssInternalException
		{
		if (!m_addHeaders)
			{
			addSheetHeaders();
			}

		I3DbQuery query = new I3DbQuery(m_queryName, m_queryFile);
		// The flag is true only while the first row is pending, so with an empty result and
		// addHeaders set the sheet gets no header at all.
		boolean firstRow = m_addHeaders;
		while (query.skipToNextRow())
			{
			LinkedList<Parameter> parameters = query.getCurrentRowParameters();

			if (firstRow)
				{
				// The first row writes its names as a header, then falls through to the value row
				// below, so no data row is lost.
				addRow(true, parameters);
				firstRow = false;
				}

			addRow(false, parameters);
			}
		}

	private void addRow(boolean firstRow, LinkedList<Parameter> parameters) throws PssInternalException
		{
		ArrayList<String> values = new ArrayList<String>();

		for (Parameter parameter : parameters)
			{
			if (firstRow)
				{
				values.add(parameter.getName());
				}
			else
				{
				values.add(parameter.getValue());
				}
			}

		addRow(values);
		}
	}
