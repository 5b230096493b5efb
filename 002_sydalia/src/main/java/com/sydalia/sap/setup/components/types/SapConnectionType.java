/*
 * Lists the two ways of connecting to SAP, each a Code with a flag telling whether it uses a logon
 * group; display text keys use the SAP_CONNECTION_ prefix.
 */
package com.sydalia.sap.setup.components.types;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

public class SapConnectionType extends Code
{
	/**
	 * The constructor is private, so these two constants are the only instances.
	 */
	public static final SapConnectionType LOGON_GROUP = new SapConnectionType("LogonGroup", true);
	public static final SapConnectionType CUSTOM_APPLICATION = new SapConnectionType("CustomApplicationServer", false);

	private boolean m_useLogonGroup;

	private SapConnectionType(String code, boolean useLogonGroup)
	{
		super(code);
		m_useLogonGroup = useLogonGroup;
	}

	@Override
	protected String getResourceTextPrefix()
	{
		return "SAP_CONNECTION_";
	}

	public boolean isUseLogonGroup()
	{
		return m_useLogonGroup;
	}

	/**
	 * A new list is built on each call, in the order LOGON_GROUP then CUSTOM_APPLICATION, so
	 * callers may change it without affecting the constants.
	 */
	public static LinkedList<SapConnectionType> getAllTypes() throws PssInternalException
	{
		LinkedList<SapConnectionType> sapConnectionTypes = new LinkedList<SapConnectionType>();

		sapConnectionTypes.add(SapConnectionType.LOGON_GROUP);
		sapConnectionTypes.add(SapConnectionType.CUSTOM_APPLICATION);

		return sapConnectionTypes;
	}
}
