package com.sydalia.infra.inventory.core;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * The sheets of the inventory report, as the template's "config" sheet lists them: one row a sheet,
 * with its name, its kind (servers, licenses, registry, tree or query) and, for a query sheet, the
 * query's name, its file and whether the header row is made from the query. The config sheet is
 * taken out of the workbook once read.
 */
public class InventoryConfig
	{
	public static final String CONFIG_SHEET = "config";

	private LinkedList<Sheet> m_sheets = new LinkedList<Sheet>();

	public InventoryConfig(HSSFWorkbook workBook, Integer userId) throws PssInternalException
		{
		HSSFSheet config = workBook.getSheet(CONFIG_SHEET);
		if (config == null)
			{
			throw new PssInternalException("the inventory template has no " + CONFIG_SHEET + " sheet");
			}
		for (int i = config.getFirstRowNum(); i <= config.getLastRowNum(); i++)
			{
			HSSFRow row = config.getRow(i);
			String name = cell(row, 0);
			// Missing rows and rows with an empty name cell are skipped, so blank lines may
			// separate the sheets.
			if (name.length() == 0)
				{
				continue;
				}
			String kind = cell(row, 1);
			if (kind.equals("servers"))
				m_sheets.add(new ServersSheet(workBook, name));
			else if (kind.equals("licenses"))
				m_sheets.add(new LicenseSheet(workBook, name));
			else if (kind.equals("registry"))
				m_sheets.add(new RegistrySheet(workBook, name));
			else if (kind.equals("tree"))
				m_sheets.add(new TreeSheet(workBook, name, userId));
			else if (kind.equals("query"))
				m_sheets.add(new QuerySheet(workBook, name, cell(row, 2), cell(row, 3), Boolean.valueOf(cell(row, 4)).booleanValue()));
			else
				throw new PssInternalException("unknown inventory sheet kind '" + kind + "' for sheet " + name);
			}
		// The config sheet is removed only after every row has been read. An unknown kind throws
		// first and leaves the config sheet in the workbook.
		workBook.removeSheetAt(workBook.getSheetIndex(config));
		}

	public LinkedList<Sheet> getSheets()
		{
		return m_sheets;
		}

	private static String cell(HSSFRow row, int column)
		{
		if (row == null || row.getCell(column) == null)
			{
			return "";
			}
		// The cell's value is read through toString and trimmed, so padding around a name or kind
		// does not matter.
		return row.getCell(column).toString().trim();
		}
	}
