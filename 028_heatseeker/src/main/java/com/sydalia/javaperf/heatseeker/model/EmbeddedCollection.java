/*
 * Implements a read-only singly linked list whose next pointers live in the elements, one slot per
 * handle. Handles are counted per element class, so several lists can share elements. append puts
 * the new element at the head, so iteration runs newest to oldest.
 */
package com.sydalia.javaperf.heatseeker.model;

import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

final class EmbeddedCollection extends AbstractCollection {
	/**
	 * Returns the next number for this class, starting at 0; locking the shared map stops two
	 * callers getting the same handle.
	 */
	static int getHandle (Class elementClass) {
		int[] handle;
		synchronized (handles) {
			handle = (int[])handles.get(elementClass);
			if (handle == null) {
				handle = new int[1];
				handles.put(elementClass, handle);
			}
			return handle[0]++;
		}
	}
	
	EmbeddedCollection (int handle) {
		this.handle = handle;
	}
	
	public int size () {
		return length;
	}
	
	public Iterator iterator () {
		return new IteratorImpl(head);
	}
	
	/**
	 * Overwrites the element's link for this handle with the old head.
	 */
	public void append (Element element) {
		element.setLink(handle, head);
		head = element;
		++length;
	}
	
	private final class IteratorImpl implements Iterator {
		IteratorImpl (Element head) {
			this.current = head;
		}
		
		public boolean hasNext () {
			return current != null;
		}
		
		public Object next () {
			if (current == null)
				throw new NoSuchElementException();
			Element next = current;
			current = current.getLink(handle);
			return next;
		}
		
		public void remove () {
			throw new UnsupportedOperationException();
		}
		
		private Element current;
	}
	
	private final int handle;
	private int length;
	private Element head;
	private static final Map handles = new HashMap();
	
	interface Element {
		public Element getLink (int handle);
		public void setLink (int handle, Element link);
	}
	
	static final class ElementUtilities {
		public static Element getLink (Element[] links, int handle) {
			int length = links != null ? links.length : 0;
			if (handle >= length)
				return null;
			else
				return links[handle];
		}
		
		/**
		 * Grows only as needed: a two-slot array with handle 3 becomes a four-slot copy. A null
		 * link past the end is skipped, as getLink already returns null there.
		 */
		public static Element[] setLink (Element[] links, int handle, Element link) {
			int length = links != null ? links.length : 0;
			if (link == null && handle >= length)
				return links;
			
			if (handle >= length) {
				Element[] nlinks = new Element[handle + 1];
				if (length > 0)
					System.arraycopy(links, 0, nlinks, 0, length);
				links = nlinks;
			}
			links[handle] = link;
			return links;
		}
	}
}
