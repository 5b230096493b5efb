/*
 * Maps Tuxedo version codes to TuxedoVersion objects from a fixed list, building fresh objects on
 * every call.
 */
package com.sydalia.insight.setup.components.types.versions;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * The Tuxedo versions that the collector supports, found by their codes.
 */
public class FactoryTuxedoVersion
{
	/**
	 * Kept oldest first; getAllVersions and getAllVersionsCodes return the codes in this order.
	 */
	private static final String[] CODES = { "8.0", "8.1", "9.0", "9.1", "10.0", "10.3", "11.1" };

	/**
	 * Oldest first.
	 */
	public LinkedList<TuxedoVersion> getAllVersions()
	{
		LinkedList<TuxedoVersion> versions = new LinkedList<TuxedoVersion>();
		for (String code : CODES)
		{
			versions.add(new TuxedoVersion(code));
		}
		return versions;
	}

	public LinkedList<String> getAllVersionsCodes()
	{
		LinkedList<String> codes = new LinkedList<String>();
		for (TuxedoVersion version : getAllVersions())
		{
			codes.add(version.getCode());
		}
		return codes;
	}

	public TuxedoVersion getVersion(String code) throws PssInternalException
	{
		// Linear search over freshly built versions; an unmatched code throws InfraException
		// rather than returning null.
		for (TuxedoVersion version : getAllVersions())
		{
			if (version.getCode().equals(code))
			{
				return version;
			}
		}
		throw new InfraException(null, "unknown tuxedo version " + code);
	}
}
