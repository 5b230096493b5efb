package com.sydalia.insight.setup.components.types.form;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * Factory for the OA form modes, found by their codes.
 */
public class FactoryOaFormMode
{
	/**
	 * This order is the order that getAllTypes returns and that getByName searches.
	 */
	private static final OaFormMode[] MODES = { OaFormMode.LISTENER, OaFormMode.SERVLET };

	public OaFormMode getByName(String name) throws PssInternalException
	{
		for (OaFormMode mode : MODES)
		{
			// The match is exact and case-sensitive. An unknown name, or null, falls through to
			// the exception.
			if (mode.getCode().equals(name))
			{
				return mode;
			}
		}
		throw new InfraException(null, "unknown oa form mode " + name);
	}

	/**
	 * Returns a fresh list each call, in the order listener, servlet.
	 */
	public LinkedList<OaFormMode> getAllTypes() throws PssInternalException
	{
		LinkedList<OaFormMode> modes = new LinkedList<OaFormMode>();
		for (OaFormMode mode : MODES)
		{
			modes.add(mode);
		}
		return modes;
	}
}
