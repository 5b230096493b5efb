package com.sydalia.infra.update.core.applied;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ObjectsTable;

/**
 * How an update takes part in an apply: chosen by the user (explicit), required by a chosen one
 * (implicit), or not applied.
 */
public class UpdateCheckedMode extends Code
{
	/**
	 * Explicit and implicit updates are both applied; only NOT_APPLIED is unchecked.
	 */
	public static final UpdateCheckedMode EXPLICIT = new UpdateCheckedMode("EXPLICIT", true);
	public static final UpdateCheckedMode IMPLICIT = new UpdateCheckedMode("IMPLICIT", true);
	public static final UpdateCheckedMode NOT_APPLIED = new UpdateCheckedMode("NOT_APPLIED", false);

	private static ObjectsTable<UpdateCheckedMode> m_types = null;

	/**
	 * The table is filled on the first lookup under the class lock, and assigned only once it is
	 * complete.
	 */
	public static synchronized UpdateCheckedMode produce(String code) throws PssInternalException
	{
		if (m_types == null)
		{
			ObjectsTable<UpdateCheckedMode> types = new ObjectsTable<UpdateCheckedMode>();
			types.addType(EXPLICIT);
			types.addType(IMPLICIT);
			types.addType(NOT_APPLIED);
			m_types = types;
		}
		return m_types.get(code);
	}

	private boolean m_checked;

	private UpdateCheckedMode(String code, boolean checked)
	{
		super(code);
		m_checked = checked;
	}

	protected String getResourceTextPrefix()
	{
		// The modes' resource texts start with this prefix.
		return "IN_UPDATE_CHECKED_MODE_";
	}

	/**
	 * @return true when the update is applied
	 */
	public boolean isChecked()
	{
		return m_checked;
	}
}
