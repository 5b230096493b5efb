/*
 * Holds a per-thread run-local flag; every thread starts with false until setRunLocal changes its
 * own value.
 */
package com.sydalia.shared.util.dbms;

public class QueryThreadData
{

	private static ThreadLocal<Boolean> m_runLocal = new ThreadLocal<Boolean>()
	{
		synchronized protected Boolean initialValue()
		{
			return false;
		}
	};

	static public boolean isRunLocal()
	{
		if (m_runLocal.get().booleanValue())
			return true;
		return false;
	}

	public static void setRunLocal(boolean runLocal)
	{
		m_runLocal.set(runLocal);
	}

}
