/*
 * Runs ThinKeysCommand as a separate process through the platform script under infra/bin and
 * treats any output containing "keytool error" as failure. createServerIfRequired uses a marker
 * file beside the server listener store, so server keys are built at most once until that marker
 * is removed. createServerKeys first wipes the store folder. createClient depends on the server
 * certificate that server mode writes. The client password travels on the command line encrypted,
 * and ThinKeysCommand.main decrypts it.
 */
package com.sydalia.infra.thin.core;

import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.os.LocalOsDetails;

import java.io.File;

public class ThinKeysCreator {

	private static Class thinKeysCommandClass;
	private String getCommand()
	{
		Class c = thinKeysCommandClass;
		if ( c == null ) {
			// Resolves the class through an array's component type. The result is cached in the
			// static field.
			c = new ThinKeysCommand[0].getClass().getComponentType();
			thinKeysCommandClass = c;
		}
		String className = c.getName();
		LocalOsDetails os = new LocalOsDetails();
		// With separator "/" and extension "sh" this gives "infra/bin/psin_java.sh
		// com.sydalia.infra.thin.core.ThinKeysCommand".
		String command = "infra" + os.getPathSeparator() + "bin" + os.getPathSeparator() + "psin_java." + os.getScriptExtension() + " " + className;
		return command;
	}
	
	public void createServerIfRequired() throws PssInternalException
	{
		// "./infra/thin/server_listener.ks" becomes "./infra/thin/server_created.ind".
		String keysCreated = ThinKeysCommand.SERVER_STORE_LISTENER.replaceFirst("listener.ks", "created.ind");
		if ( new File(keysCreated).exists() ) {
			return;
		}
		createServerKeys();
		// The marker is written only after key creation returns without an exception.
		new EnhancedFile(keysCreated).createWithTimestampData();
	}
	
	public void createServerKeys() throws PssInternalException
	{
		// Strips the last "/name.ext", so "./infra/thin/server_listener.ks" gives "./infra/thin".
		// That folder is deleted so that old stores and certificates are removed before new ones
		// are generated.
		String folder = ThinKeysCommand.SERVER_STORE_LISTENER.replaceFirst("/\\w+\\.\\w+$", "");
		new LocalFilesUtility().deleteFileRecursive(folder, true);
		
		String cmdline = getCommand() + " " + ThinKeysCommand.ARG_SERVER; 
		CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles(cmdline);
		command.run();
		String result = command.getAllResult();
		if ( net.sourceforge.retroweaver.runtime.java.lang.String_.contains(result, "keytool error") ) {
			throw new InfraException(null, "Failed to create keys. Result from command (" + cmdline + "): " + result);
		}
	}
	
	public void createClient(String folder, String clearPassword) throws PssInternalException
	{
		String encryptedPassword = new I3Encrypt().encrypt(clearPassword);
		// The folder is quoted so a path with spaces stays one argument. The encrypted password is
		// passed unquoted.
		String cmdline = getCommand() + " " + ThinKeysCommand.ARG_CLIENT +  " " + "\"" + folder + "\" " + encryptedPassword;
		
		CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles(cmdline);
		command.run();
		String result = command.getAllResult();
		if ( net.sourceforge.retroweaver.runtime.java.lang.String_.contains(result, "keytool error") ) {
			throw new InfraException(null, "Failed to create keys. Error: " + result);
		}
	}
	
}
