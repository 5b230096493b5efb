package com.sydalia.api.sharedutil.utilities;

/**
 * A value kept per thread: each thread, and the threads it starts, see the value that it set.
 */
public class ThreadContext
{
	/**
	 * Child threads take the parent's value as it was when they were created.
	 */
	private final InheritableThreadLocal<Object> m_context = new InheritableThreadLocal<Object>();

	public void setContext(Object context)
	{
		m_context.set(context);
	}

	public Object getContext()
	{
		return m_context.get();
	}
}
