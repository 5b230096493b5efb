/*
 * Fills a sheet with one row for each node of the product's proxies. Each row gives the proxy
 * alias and then one registry value for each column added through addParameter. The header row is
 * written just before the first proxy's row, so a product with no proxies leaves the sheet empty.
 */
package com.sydalia.infra.inventory.core;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.inventory.InventoryLogger;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class RegistrySheet extends Sheet
	{
	/**
	 * Each Parameter holds a column title as its name and a registry path as its value, in the
	 * order the columns appear.
	 */
	private LinkedList<Parameter> m_columns = new LinkedList<Parameter>();

	public RegistrySheet(HSSFWorkbook workBook, String sheetName)
		{
		super(workBook, sheetName);
		}

	protected void addParameter(String name, String path) throws PssInternalException
		{
		m_columns.add(new Parameter(name, path));
		}

	public void createSheet() throws PssInternalException
		{
		boolean first = true;

		for (DbProxy proxy : DbProxies.loadByProduct(RegisteredProductPw.PRODUCT_CODE, true))
			{
			if (first)
				{
				first = false;
				ArrayList<String> values = new ArrayList<String>();
				values.add("Node");
				for (Parameter parameter : m_columns)
					{
					values.add(parameter.getName());
					}
				addRow(values);
				}

			addRow(proxy);
			}
		}

	private void addRow(DbProxy proxy) throws PssInternalException
		{
		ArrayList<String> values = new ArrayList<String>();
		values.add(proxy.getAlias());

		for (Parameter parameter : m_columns)
			{
			// A failed lookup is logged at fine level and leaves an empty cell, so one bad path
			// never drops the row or shifts the columns.
			String value = "";
			try
				{
				value = QuickRegistry.getValue(parameter.getValue(), proxy);
				}
			catch (Exception e)
				{
				InventoryLogger.getLogger().fine("ignoring error", e);
				}
			values.add(value);
			}

		addRow(values);
		}
	}
