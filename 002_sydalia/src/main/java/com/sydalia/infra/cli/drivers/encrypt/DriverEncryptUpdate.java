/*
 * Re-encrypts every stored password after switching the encryption configuration to the handler
 * named by the "type" argument. updateEncryption first records the new handler, then walks
 * registry XML files and rewrites each element that holds a password by decrypting it with
 * I3Encrypt and encrypting it again. Outside startup mode it also covers each proxy's registry
 * copy and the Infra DB users. After that it updates service passwords, refreshes the cache and
 * syncs the registry to proxies. m_internalUse controls whether authentication and permission
 * checks run, and whether changed XML is printed to disk or stored through QuickRegistry.
 */
package com.sydalia.infra.cli.drivers.encrypt;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUsers;
import com.sydalia.infra.encryption.EncryptionSettings;
import com.sydalia.infra.encryption.handlers.EncryptionHandler;
import com.sydalia.infra.encryption.handlers.EncryptionHandlerAesBuiltin;
import com.sydalia.infra.encryption.handlers.EncryptionHandlerAesDefaultKey;
import com.sydalia.infra.encryption.handlers.EncryptionHandlerAesKey;
import com.sydalia.infra.encryption.handlers.EncryptionHandlerI3Internal;
import com.sydalia.infra.main.MainHandlerSimpleNoUser;
import com.sydalia.infra.main.core.threads.MainStartup;
import com.sydalia.infra.main.requests.installer.RequestVerifyMainReady;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.infra.services.core.ServiceConfiguration;
import com.sydalia.infra.setup.core.dormant.DormantActionItem;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;

import org.jdom.Element;

/**
 * use this class to update the encryption configuration and possibly update all existing passwords
 */
public class DriverEncryptUpdate extends DriverRunThroughMainLocally {
	/**
	 * When true, authentication and permission checks are skipped and changed registry XML files
	 * are printed directly over the file instead of being stored through QuickRegistry.
	 */
	boolean m_internalUse = false;

	// ////////////////
	// Registry
	// ////////////////

	public void setInternalUse(boolean internal) {
		m_internalUse = internal;
	}

	@Override
	protected boolean isPermissionsCheckRequired() {
		// Internal callers skip the permission check, and isAuthenticationRequired follows this
		// same result.
		return !m_internalUse;
	}

	@Override
	protected boolean isAuthenticationRequired() {
		return isPermissionsCheckRequired();
	}

	@Override
	public void doWorkOnMainJvm() throws PssInternalException {
		// A CLI run always uses full mode, so proxy registry copies and database users are
		// converted too.
		updateEncryption(false);
	}

	/**
	 * With startupMode true, the proxy registry directories and Infra DB users are skipped, and
	 * proxies are synced only if main is already initialized.
	 */
	public void updateEncryption(boolean startupMode) throws PssInternalException {
		CliLogger.infoToScreen("updating encryption configuration");
		// The new configuration entry is created before any stored password is rewritten.
		updateConfiguration();

		CliLogger.infoToScreen("updating registry");
		updateRegistry("./products/i3fp/registry");
		if (!startupMode) {
			updateRegistryProxies();

			CliLogger.infoToScreen("updating Infra DB");
			updateInfraDB();
		}

		CliLogger.infoToScreen("updating services authentication.");
		updateServiceAuthentication();

		// Refreshes the i3fp cache after service passwords change; CacheUpdate defines what the
		// flags mean.
		CacheUpdate.updateI3fp(false, true, false, false);

		updateProxies(startupMode);
		CliLogger.infoToScreen("i3 FocalPoint update done. Make sure to update all servers.");

		DormantActionItem.createActionItem();
	}

	private void updateServiceAuthentication() throws PssInternalException {
		ServiceConfiguration.updatePasswords();
	}

	private void updateProxies(boolean startupMode) throws PssInternalException {
		// Short-circuit order matters: when main is initialized in this JVM, sync happens at once.
		// Otherwise main is queried only outside startup mode, so a startup run with main not
		// initialized syncs nothing.
		if (MainStartup.isMainInitialized() || (!startupMode && isMainReady())) {
			new RegistrySync().sync();
			SyncProxy.syncToAllProxies(false, false, true);
		}
	}

	/** The CLI runs in its own process: the main is asked, as the framework install asks its focal point. */
	private boolean isMainReady() {
		// Any request that sends without a PssInternalException counts as ready; the reply content
		// is not inspected.
		try {
			Requestor requestor = new Requestor(MainHandlerSimpleNoUser.SERVICE_ID, "/main");
			requestor.addRequest(RequestVerifyMainReady.REQUEST_TYPE);
			requestor.sendRequests();
			return true;
		} catch (PssInternalException e) {
			return false;
		}
	}

	private void updateRegistryProxies() throws PssInternalException {
		for (DbProxy proxy : DbProxies.loadAll(false)) {
			// Each proxy's registry copy sits in a directory named after its id, so proxy id 7 is
			// read from ".../registry_proxies/proxy7".
			updateRegistry("./products/i3fp/main/registry_proxies/proxy" + proxy.getId());
		}
	}

	@Override
	protected void addValidArguments() throws PssInternalException {
		// "type" takes the nice name of an encryption handler and is read by updateConfiguration.
		getArguments().addValidArgument("type");
		super.addValidArguments();
	}

	private void updateRegistry(String path) throws PssInternalException {
		File file = new File(path);

		// Directories are walked recursively, and only files with an XML name are read; everything
		// else is passed over.
		if (file.isDirectory()) {
			String[] files = file.list();

			for (int currentFileIndex = 0; currentFileIndex < files.length; currentFileIndex++) {
				String name = file.getPath() + File.separator + files[currentFileIndex];

				updateRegistry(name);
			}
			return;
		}
		if (new EnhancedFile(file.getName()).isXml()) {
			try {
				Element data = new XmlBuilder(file).getRoot();

				// The file is written back only when at least one password element inside it
				// changed.
				if (updatePasswords(data, file.getPath())) {
					if (m_internalUse) {
						new XmlPrinter(data).print(file);
					} else {
						QuickRegistry.setTree(getRegistryPathFromFile(file), data);
					}
				}
			} catch (Exception e) {
				// Any failure, including a re-encryption error, is wrapped with the file path.
				throw new InfraException(e, "error updating file " + file.getPath());
			}
		}
	}

	private String getRegistryPathFromFile(File file) {
		String path = file.getPath();

		// Drops the "./products/i3fp" prefix and the file name. With "/" as separator,
		// "./products/i3fp/registry/a/b.xml" gives "/registry/a".
		path = path.substring("./products/i3fp".length(), path.lastIndexOf(File.separator));
		return path;
	}

	// ////////////////
	// InfraDB
	// ////////////////

	public void updateInfraDB() throws PssInternalException {
		updateRolesPasswords();
	}

	private void updateRolesPasswords() throws PssInternalException {
		try {
			// Users are converted and saved one at a time, so a failure ends the loop after the
			// earlier users have already been updated.
			for (DbUser dbUser : DbUsers.loadAll()) {
				String oldPassword = dbUser.getPassword();
				String newPassword = convertToNewEncrypt(oldPassword);

				dbUser.setPassword(newPassword);
				dbUser.update();
			}
		} catch (PssInternalException e) {
			throw new InfraException(e, "Failed updating the user's password.");
		}
	}

	public static boolean isPassword(Element current) {
		// An element qualifies when its lower-cased name contains "password" and its text is not
		// blank. For example, <dbPassword>x</dbPassword> qualifies but <password> </password> does
		// not.
		if (!EnhancedString.lower(current.getName()).contains("password")) {
			return false;
		}
		String password = current.getText();

		if (password == null)
			return false;
		if (password.trim().length() == 0)
			return false;
		return true;
	}

	public boolean updatePasswords(Element current, String path) throws PssInternalException {
		// A matching element is converted in place, and its children are not visited.
		if (isPassword(current)) {
			try {
				String newEncrypt = convertToNewEncrypt(current.getText());
				current.setText(newEncrypt);
				return true;
			} catch (Exception e) {
				throw new InfraException(e, "failed re-encrypting password in path " + path);
			}
		}

		// brute force: check every child element for passwords
		boolean updated = false;
		// Otherwise every child is searched recursively. The path only extends the error message,
		// and the result is true if any descendant changed.
		for (Element child : XmlUtility.getChildren(current)) {
			if (updatePasswords(child, path + File.separator + child.getName())) {
				updated = true;
			}
		}

		return updated;
	}

	private String convertToNewEncrypt(String oldEncrypt) throws PssInternalException {
		// Decrypts the stored value and encrypts the clear text again, returning the new encrypted
		// form.
		String clear = new I3Encrypt().decrypt(oldEncrypt);
		String newEncrypt = new I3Encrypt().encrypt(clear);

		CliLogger.getLogger().finest("converting password old(" + oldEncrypt + ") new(" + newEncrypt + ")");
		return newEncrypt;
	}

	// ////////////////
	// Configuration
	// ////////////////

	private static Class classEncryptionHandlerAesDefaultKey;
	/**
	 * Handler classes are cached here and filled lazily on the first updateConfiguration call.
	 */
	private static Class classEncryptionHandlerAesBuiltin;
	private static Class classEncryptionHandlerI3Internal;
	private static Class classEncryptionHandlerAesKey;

	private void updateConfiguration() throws PssInternalException {
		String encryption = getArguments().getArgument("type", true);
		ClassesTable<EncryptionHandler> encryptions = new ClassesTable<EncryptionHandler>();

		String i3InternalNiceName = new EncryptionHandlerI3Internal().getNiceName();
		Class i3InternalClass = classEncryptionHandlerI3Internal;
		if (i3InternalClass == null) {
			// The component type of an empty array of the handler type yields that handler's Class
			// object.
			i3InternalClass = new EncryptionHandlerI3Internal[0].getClass().getComponentType();
			classEncryptionHandlerI3Internal = i3InternalClass;
		}
		encryptions.addClassHandler(i3InternalNiceName, i3InternalClass);

		String aesBuiltinNiceName = new EncryptionHandlerAesBuiltin().getNiceName();
		Class aesBuiltinClass = classEncryptionHandlerAesBuiltin;
		if (aesBuiltinClass == null) {
			aesBuiltinClass = new EncryptionHandlerAesBuiltin[0].getClass().getComponentType();
			classEncryptionHandlerAesBuiltin = aesBuiltinClass;
		}
		encryptions.addClassHandler(aesBuiltinNiceName, aesBuiltinClass);

		String aesKeyNiceName = new EncryptionHandlerAesKey().getNiceName();
		Class aesKeyClass = classEncryptionHandlerAesKey;
		if (aesKeyClass == null) {
			aesKeyClass = new EncryptionHandlerAesKey[0].getClass().getComponentType();
			classEncryptionHandlerAesKey = aesKeyClass;
		}
		encryptions.addClassHandler(aesKeyNiceName, aesKeyClass);

		String aesDefaultKeyNiceName = new EncryptionHandlerAesDefaultKey().getNiceName();
		Class aesDefaultKeyClass = classEncryptionHandlerAesDefaultKey;
		if (aesDefaultKeyClass == null) {
			aesDefaultKeyClass = new EncryptionHandlerAesDefaultKey[0].getClass().getComponentType();
			classEncryptionHandlerAesDefaultKey = aesDefaultKeyClass;
		}
		encryptions.addClassHandler(aesDefaultKeyNiceName, aesDefaultKeyClass);

		// Instantiates the handler registered under the nice name given in "type". Four handlers
		// are registered above.
		EncryptionHandler handler = encryptions.getClassInstance(encryption, true);

		// Records the chosen handler as a new encryption settings entry.
		new EncryptionSettings().createNewEntry(handler);
	}
}
