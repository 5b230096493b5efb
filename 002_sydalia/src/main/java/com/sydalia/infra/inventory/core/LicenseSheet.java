/*
 * Fills a sheet with one header row (Name, Limit, Current) and then one row for each license
 * limit, giving its technology description in the default UI language and its limit and current
 * counts as decimal text.
 */
package com.sydalia.infra.inventory.core;

import com.sydalia.infra.license.core.LicenseLimit;
import com.sydalia.infra.license.core.LicenseLimits;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class LicenseSheet extends Sheet
	{
	public LicenseSheet(HSSFWorkbook workBook, String sheetName)
		{
		super(workBook, sheetName);
		}

	public void createSheet() throws PssInternalException
		{
		ArrayList<String> row = new ArrayList<String>();
		row.add("Name");
		row.add("Limit");
		row.add("Current");
		addRow(row);

		// With no license limits, the sheet holds only the header row.
		for (LicenseLimit limit : new LicenseLimits().getList())
			{
			row = new ArrayList<String>();
			row.add(limit.getTechnologyDescription(UiLanguage.DEFAULT));
			row.add(Integer.toString(limit.getLimit()));
			row.add(Integer.toString(limit.getCurrent()));
			addRow(row);
			}
		}
	}
