/*
 * Fills a sheet with one row for each instance in the tree seen by this user with
 * administrate-view permission. The header has twelve instance columns, followed by the eleven
 * server columns from ServersSheet prefixed with "Server ". Each data row is the list returned by
 * the instance's getInventory.
 */
package com.sydalia.infra.inventory.core;

import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class TreeSheet extends Sheet
	{
	private Integer m_userId;

	public TreeSheet(HSSFWorkbook workBook, String sheetName, Integer userId)
		{
		super(workBook, sheetName);
		m_userId = userId;
		}

	public void createSheet() throws PssInternalException
		{
		// The user id given here decides which instances the tree holds, so the sheet shows only
		// what that user may view.
		TreeNodeRoot tree = new TreeNodeRoot(m_userId, UiLanguage.DEFAULT, UserPermissionsManager.ADMINISTRATE_VIEW, false, false, "");
		Collection<I3Instance> instances = tree.getInstances(true, false);

		ArrayList<String> row = new ArrayList<String>();
		row.add("Instance Name");
		row.add("Technology");
		row.add("Server");
		row.add("Vendor");
		row.add("Environment(AppTier)");
		row.add("Node");
		row.add("Criticality");
		row.add("Type");
		row.add("Location");
		row.add("Tag");
		row.add("Comment");
		row.add("Monitored");
		ServersSheet.addServerColumnsHeaders(row, "Server ");
		addRow(row);

		for (I3Instance instance : instances)
			{
			addRow(instance.getInventory());
			}
		}
	}
