/*
 * Exposes a server to update classes as getters only, each of which may fail with
 * PssInternalException.
 */
package com.sydalia.shared.util.update;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The details of a server that an update class may read.
 */
public interface InterfaceUpdateServer {
	public int getId() throws PssInternalException;
	public String getName() throws PssInternalException;
	public String getFullName() throws PssInternalException;
	public String getInstallationFolder() throws PssInternalException;
	public int getPort() throws PssInternalException;
	/**
	 * Compare flavor and type with InterfaceUpdateClass's FLAVOR_ and TYPE_ constants; the type
	 * values differ in case, WIN against Linux.
	 */
	public String getOsFlavor() throws PssInternalException;
	public String getOsType() throws PssInternalException;
	public String getOsVersion() throws PssInternalException;
	public String getOsHardwareModel() throws PssInternalException;
	public int getCpus() throws PssInternalException;
	public int getBits() throws PssInternalException;
	public String getPathSeparator() throws PssInternalException;
}
