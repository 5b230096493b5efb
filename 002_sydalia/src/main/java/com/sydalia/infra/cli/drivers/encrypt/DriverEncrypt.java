/*
 * Encrypts the password argument with I3Encrypt and prints the cipher. The overrides let it run
 * without authentication, permission checks, a required permission or resource, and on a previous
 * version. Any error during encryption is rethrown as an InfraException.
 */
package com.sydalia.infra.cli.drivers.encrypt;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.Resource;

public class DriverEncrypt extends ScriptDriver {

	
	public void doWork() throws PssInternalException {
		String password = getArguments().getArgument("password", true);
		
		try {
			String cipher = new I3Encrypt().encrypt(password);
			// The cipher is printed on its own line below a header line.
			System.out.println(new StringBuffer().append("Encrypted password is:\n").append(cipher).toString());
		}catch (Exception e) {
			// Any exception from encryption, checked or runtime, is wrapped with the message
			// "error encrypting".
			throw new InfraException(e, "error encrypting");
		}
	}

	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("password");
		super.addValidArguments();
	}
	
	@Override
	protected boolean isPreviousVersionAllowed() throws PssInternalException {
		return true;
	}

	/**
	 * Returning false here, with no authentication and null permission and resource, lets anyone
	 * who can run the script use it.
	 */
	@Override
	protected boolean isPermissionsCheckRequired() {
		return false;
	}
	
	@Override
	protected boolean isAuthenticationRequired() {
		return false;
	}

	@Override
	protected Permission getRequiredPermission() {
		return null;
	}

	@Override
	protected Resource<?> getRequiredResource() throws PssInternalException {
		return null;
	}
}
