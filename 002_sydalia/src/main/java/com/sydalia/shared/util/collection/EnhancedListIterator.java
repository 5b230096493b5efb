package com.sydalia.shared.util.collection;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Walks a list from its first item to its last, or, when not forward, from its last to its
 * first.
 */
public class EnhancedListIterator<MyType> implements Iterator<MyType>
{
	private ListIterator<MyType> m_iterator;
	private boolean m_forward;

	public EnhancedListIterator(List<MyType> list, boolean forward)
	{
		m_forward = forward;
		// Starting at size puts the cursor after the last item, so the first previous() returns
		// it; an empty list yields nothing in either direction.
		m_iterator = list.listIterator(forward ? 0 : list.size());
	}

	public boolean hasNext()
	{
		return m_forward ? m_iterator.hasNext() : m_iterator.hasPrevious();
	}

	public MyType next()
	{
		return m_forward ? m_iterator.next() : m_iterator.previous();
	}

	public void remove()
	{
		// Removes the item last returned, whichever direction the walk goes.
		m_iterator.remove();
	}
}
