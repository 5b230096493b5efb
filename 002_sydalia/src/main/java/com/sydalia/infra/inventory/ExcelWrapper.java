package com.sydalia.infra.inventory;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

/**
 * Writes rows of text into an Excel sheet.
 */
public class ExcelWrapper
	{
	/**
	 * Writes the values as text cells of the row, from the first column; the row is made when the
	 * sheet has none of that number.
	 */
	public static HSSFRow createRow(HSSFSheet sheet, int rowNumber, String[] values)
		{
		// An existing row is reused: cells 0 to values.length-1 are made anew, and cells beyond
		// those keep what they held.
		HSSFRow row = sheet.getRow(rowNumber);
		if (row == null)
			{
			row = sheet.createRow(rowNumber);
			}
		for (int i = 0; i < values.length; i++)
			{
			row.createCell(i).setCellValue(values[i]);
			}
		return row;
		}
	}
