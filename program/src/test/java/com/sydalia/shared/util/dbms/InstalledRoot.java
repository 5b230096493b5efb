package com.sydalia.shared.util.dbms;

import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.SiteConfigParms;

import java.io.File;

/**
 * Points the platform at the installation root that ships with it (002_sydalia/src/main/i3root):
 * the site configuration, the registry, the predefined queries and the HSQLDB database, which
 * opens read-only so no test changes it.
 */
public class InstalledRoot {

	public static void use() throws Exception {
		String root = new File("../002_sydalia/src/main/i3root").getCanonicalPath();
		System.setProperty(CommunicationConsts.ROOT_FOLDER_PROPERTY, root);
		CommunicationRootFolder.setRootFolder(root);
		CommunicationConsts.reset();
		SiteConfigParms.clearCache();
	}
}
