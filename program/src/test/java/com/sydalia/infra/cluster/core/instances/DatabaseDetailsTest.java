package com.sydalia.infra.cluster.core.instances;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import org.junit.jupiter.api.Test;

/**
 * A GUI message resolves from the GUI resource file that ships in the installed root (read from
 * the working folder of the focal point's process).
 */
public class DatabaseDetailsTest {

	@Test
	public void textComesFromGuiResourceMessages() throws Exception {
		InstalledRoot.use();
		String userDir = System.getProperty("user.dir");
		// GUI messages are read relative to user.dir, so it points at the installed root for this
		// test only.
		System.setProperty("user.dir", System.getProperty(CommunicationConsts.ROOT_FOLDER_PROPERTY));
		// Drops messages cached from the previous folder. The finally block clears the cache again
		// so later tests reload from the restored folder.
		UiMessageConstants.clearCache();
		try {
			assertEquals("orcl (ID: 7)", new DatabaseDetails("7", "orcl").getText(UiLanguage.DEFAULT));
			// The duplicate-name answer of the locations and grouping dialogs.
			InfraException duplicate = new InfraException(11132, "Duplicate name");
			duplicate.setParameter("entity_name", "Location");
			duplicate.setParameter("name", "Head office");
			assertEquals("Location name Head office already exists.", new UiMessage(duplicate).getText());
		} finally {
			System.setProperty("user.dir", userDir);
			UiMessageConstants.clearCache();
		}
	}
}
