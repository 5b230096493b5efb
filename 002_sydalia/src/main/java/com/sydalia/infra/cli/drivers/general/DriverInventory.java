package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.inventory.core.Inventory;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Writes the inventory report (an Excel workbook of servers, tree, licenses and registry) to the
 * output file.
 */
public class DriverInventory extends DriverRunThroughMainLocally {

	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("output-file");
		super.addValidArguments();
	}

	protected void doWorkOnMainJvm() throws PssInternalException {
		// The name and extension passed are the inventory's Excel ones.
		String fileName = getOutputFile(Inventory.EXCEL_OUTPUT_FILE_NAME, Inventory.EXCEL_OUTPUT_FILE_EXT, false);
		// The report is built for the calling user.
		new Inventory(Integer.valueOf(getUserId())).createReport(fileName);
		informOnFile();
	}
}
