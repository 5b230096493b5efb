/*
 * Builds an Excel inventory report from a template workbook and writes it to a file. The
 * constructor checks the caller's permission when a user id is given. createReport loads the
 * template, lets each sheet from InventoryConfig fill its part of the shared workbook, then writes
 * the result. createReportForGui picks a time-stamped name in the GUI folder, writes the report
 * there, deletes matching reports more than a day old, and returns the bare file name.
 */
package com.sydalia.infra.inventory.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Inventory creator
 */
public class Inventory
	{
	public static final String EXCEL_OUTPUT_FILE_NAME = "Inventory_Report_";
	public static final String EXCEL_OUTPUT_FILE_EXT = ".xls";
	public static final String EXCEL_OUTPUT_FILE_GUI_FOLDER = "products/gui/website/webapps/i3/distribution/";
	private Integer m_userId;

	public Inventory(Integer userId) throws PssInternalException
		{
		m_userId = userId;
		// A null user id skips the permission check, and the null is passed on to InventoryConfig.
		if (m_userId != null)
			{
			UserPermissionsManager manager = new UserPermissionsManager(userId.intValue());
			manager.verifyPermission(ResourceTypeTechnology.getInstance(), "IN", new Permission[] { UserPermissionsManager.ADMINISTRATE_EXECUTE });
			}
		}

	public String createReportForGui() throws PssInternalException
		{
		// The path is relative to the working directory, and the time stamp keeps each report name
		// distinct.
		String outputFileName = new StringBuffer().append(EXCEL_OUTPUT_FILE_GUI_FOLDER).append(EXCEL_OUTPUT_FILE_NAME).append(new EnhancedTime().getTimeForFileName()).append(EXCEL_OUTPUT_FILE_EXT).toString();
		createReport(outputFileName);
		// Cleanup runs after the new report is written, yet never removes it, because
		// FileFilterByTime only accepts files last modified more than 86400000 ms ago.
		cleanOldFiles();
		return new EnhancedFile(outputFileName).getFileWithoutFolder();
		}

	public void createReport(String fileName) throws PssInternalException
		{
		HSSFWorkbook workBook = null;
		try
			{
			workBook = new HSSFWorkbook(new EnhancedFile("./products/i3fp/inventory/template.xls").getInputStream());
			}
		catch (Exception e)
			{
			throw new InfraException(e, "failed using inventory template file");
			}

		InventoryConfig config = new InventoryConfig(workBook, m_userId);
		// Every sheet writes into the same workBook, in the order getSheets returns them, so the
		// whole workbook is filled before the single write below.
		for (Sheet sheet : config.getSheets())
			{
			sheet.createSheet();
			}

		try
			{
			FileOutputStream out = new EnhancedFile(fileName).getOuputStream();
			workBook.write(out);
			out.close();
			}
		catch (Exception e)
			{
			throw new InfraException(e, "failed writing inventory report file");
			}
		}
	
	private void cleanOldFiles()
	{
		File outputFilesFolder = new File(EXCEL_OUTPUT_FILE_GUI_FOLDER);
		// The filter matches only names starting with "Inventory_Report_" and ending with ".xls",
		// so other files in the folder stay.
		String[] filesToDelete = outputFilesFolder.list(new FileFilterByTime(EXCEL_OUTPUT_FILE_NAME, EXCEL_OUTPUT_FILE_EXT));
		
		for(int i=0; i<filesToDelete.length; i++)
			{
				File fileToDelete = new File(new StringBuffer().append(EXCEL_OUTPUT_FILE_GUI_FOLDER).append("/").append(filesToDelete[i]).toString());
				fileToDelete.delete();
			}
	}
	}
