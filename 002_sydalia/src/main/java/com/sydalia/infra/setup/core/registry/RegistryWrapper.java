/*
 * Static facade over QuickRegistry for registry reads and writes during setup, each overload
 * taking either a SetupProcess or a DbProxy as context. Most methods pass straight through to
 * QuickRegistry. The boolean setters store Boolean.toString text and the boolean getters parse the
 * trimmed text back. Deletion works out the registry file for a path, deletes the registry entry,
 * then syncs that file deletion through QuickRegistryFileSync; the SetupProcess variants of delete
 * reach this through setupProcess.getProxy().
 */
package com.sydalia.infra.setup.core.registry;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * 
 * The method in this class SHOULD BE USED when update the registry during setup phase
 * this enable to sync the files (hybrid registry)
 *
 */

public class RegistryWrapper {
	public static void setValue(String path, String value, SetupProcess setupProcess) throws PssInternalException {
		QuickRegistry.setValue(path, value, setupProcess);
	}

	public static void setValue(String path, boolean value, SetupProcess setupProcess) throws PssInternalException {
		QuickRegistry.setValue(path, Boolean.toString(value), setupProcess);
	}

	public static void setValue(String path, String value, DbProxy proxy) throws PssInternalException {
		QuickRegistry.setValue(path, value, proxy);
	}

	public static void setValue(String path, boolean value, DbProxy proxy) throws PssInternalException {
		QuickRegistry.setValue(path, Boolean.toString(value), proxy);
	}

	public static void setTree(String path, Element element, DbProxy proxy) throws PssInternalException {
		QuickRegistry.setTree(path, element, proxy);
	}

	public static void setTreePartial(String path, Element element, DbProxy proxy) throws PssInternalException {
		QuickRegistry.setTreePartial(path, element, proxy);
	}

	public static Element getTree(String path, DbProxy proxy) throws PssInternalException {
		return QuickRegistry.getTree(path, proxy);
	}

	public static Element getTree(String path, SetupProcess setupProcess) throws PssInternalException {
		return QuickRegistry.getTree(path, setupProcess);
	}

	public static String getValue(String path, DbProxy proxy) throws PssInternalException {
		return QuickRegistry.getValue(path, proxy);
	}

	public static String getValue(String path, SetupProcess setupProcess) throws PssInternalException {
		return QuickRegistry.getValue(path, setupProcess);
	}

	public static boolean getValueBoolean(String path, SetupProcess setupProcess) throws PssInternalException {
		String value = getValue(path, setupProcess);
		// new Boolean(String) is true only for "true" in any case, so text such as "yes" or "1"
		// reads as false; if getValue returns null, trim throws NullPointerException.
		return (new Boolean(value.trim())).booleanValue();
	}

	public static boolean getValueBoolean(String path, DbProxy proxy) throws PssInternalException {
		String value = getValue(path, proxy);
		return new Boolean(value.trim()).booleanValue();
	}

	public static void createDir(String path, SetupProcess setupProcess) throws PssInternalException {
		QuickRegistry.createDir(path, setupProcess);
	}

	public static void createDir(String path, DbProxy proxy) throws PssInternalException {
		QuickRegistry.createDir(path, proxy);
	}

	public static void delete(String path, SetupProcess setupProcess) throws PssInternalException {
		// Delegating to the DbProxy overload means setup-process callers also get the file sync
		// done there.
		delete(path, setupProcess.getProxy());
	}

	public static void deleteFolderFiles(String path, SetupProcess setupProcess) throws PssInternalException {
		deleteFolderFiles(path, setupProcess.getProxy());
	}

	public static void deleteFolderFiles(String path, DbProxy proxy) throws PssInternalException {
		// The folder tree is read once and each direct child is deleted by name, each through
		// delete so its file is synced; for path "/a" with children x and y, "/a/x" then "/a/y"
		// are deleted and "/a" itself stays.
		Element folder = QuickRegistry.getTree(path, proxy);

		for (Element file : XmlUtility.getChildren(folder)) {

			delete(path + "/" + file.getName(), proxy);
		}
	}

	public static void delete(String path, DbProxy proxy) throws PssInternalException {
		// The registry file is resolved before the entry is deleted, so the sync call below is
		// given the file that held the entry.
		String registryFilePath = QuickRegistryFileSync.getRegistryFileFromPath(path, proxy.getId());

		QuickRegistry.delete(path, proxy);
		QuickRegistryFileSync.syncDeleteFileByPathAndFilePath(path, registryFilePath, proxy.getId(), true);
	}
}
