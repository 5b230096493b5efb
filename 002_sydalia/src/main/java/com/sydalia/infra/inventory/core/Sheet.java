package com.sydalia.infra.inventory.core;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * One sheet of the inventory report: the sheet of that name in the workbook (made when the template
 * has none), filled row after row from the top, or below the template's own header rows.
 */
public abstract class Sheet
	{
	private HSSFSheet m_sheet;
	private int m_nextRow;

	public Sheet(HSSFWorkbook workBook, String sheetName)
		{
		m_sheet = workBook.getSheet(sheetName);
		if (m_sheet == null)
			{
			m_sheet = workBook.createSheet(sheetName);
			}
		m_nextRow = 0;
		}

	public abstract void createSheet() throws PssInternalException;

	/**
	 * Keeps the header rows that the template's sheet holds: the rows are added below them.
	 */
	protected void addSheetHeaders()
		{
		// If the template holds rows, writing starts one below the last: header rows 0 and 1 give
		// 2. An empty sheet starts at 0.
		m_nextRow = m_sheet.getPhysicalNumberOfRows() == 0 ? 0 : m_sheet.getLastRowNum() + 1;
		}

	/**
	 * Writes the values as text cells of the next row, from the first column.
	 */
	protected void addRow(List<String> values)
		{
		// Each call takes the next row number. addSheetHeaders must be called before the first
		// addRow, or the template's rows are written over.
		HSSFRow row = m_sheet.createRow(m_nextRow++);
		for (int i = 0; i < values.size(); i++)
			{
			row.createCell(i).setCellValue(values.get(i));
			}
		}
	}
