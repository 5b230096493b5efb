package com.sydalia.javaperf.services.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.services.ServiceException;
import com.sydalia.javaperf.services.encryption.EncryptionService;
import com.sydalia.javaperf.services.plugin.encryption.EncryptionServiceImpl;

import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.communication.CommunicationRootFolder;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The services plug-in, loaded from the build's installed home, encrypting settings as text. */
class ServicePlugInTest {

	@TempDir
	File root;

	@Test
	void theEncryptionServiceGivesBackWhatItEncrypted() throws Exception {
		// the platform's registry, read in this process: empty, so the built-in encryption is current
		String rootBefore = CommunicationRootFolder.getRootFolder();
		new File(root, "products/i3fp/registry").mkdirs();
		CommunicationRootFolder.setRootFolder(root.getAbsolutePath());
		CommunicationForI3FP.inI3FP = true;
		try {
			encryptsAndDecrypts();
		} finally {
			CommunicationForI3FP.inI3FP = false;
			CommunicationRootFolder.setRootFolder(rootBefore);
		}
	}

	private void encryptsAndDecrypts() throws Exception {
		EncryptionService service = com.sydalia.javaperf.services.ServicePlugIn.getInstance().getEncryptionService();
		byte[] secret = "jdbc:oracle:thin:@db:1521:orders;password=tiger".getBytes("UTF-8");

		String text = service.encryptBASE64(secret);

		assertFalse(text.contains("tiger"), text);
		assertTrue(text.matches("[A-Za-z0-9+/=\\r\\n]+"), text);
		assertArrayEquals(secret, ((EncryptionServiceImpl)service).decryptBASE64(text));
		// a lone character is no Base64
		assertThrows(ServiceException.class, () -> ((EncryptionServiceImpl)service).decryptBASE64("A"));
	}
}
