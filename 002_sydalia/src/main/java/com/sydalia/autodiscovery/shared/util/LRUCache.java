package com.sydalia.autodiscovery.shared.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Basic implementation of LRU cache
 * Initiate a LinkedHashMap with access = true
 * 
 * @param <K> the key type
 * @param <V> the value type
 */
public class LRUCache<K,V> extends LinkedHashMap<K,V> {

	/**
	 * serial generated id
	 */
	private static final long serialVersionUID = -1440462298839587115L;
	
	/**
	 * max size after which removing eldest entry will be executed
	 */
	private int m_maxSize;

	/**
	 * Constructor
	 * 
	 * @param maxSize the maximal number of entries kept in the cache
	 */
	public LRUCache(int maxSize) {
		// The third argument orders entries by access, so get moves a key to the newest position.
		super(16, 0.75f, true);
		m_maxSize = maxSize;
	}
	
	/* (non-Javadoc)
	 * @see java.util.LinkedHashMap#removeEldestEntry(java.util.Map.Entry)
	 */
	protected boolean removeEldestEntry(Map.Entry<K,V> arg0) {
		// Checked after each insertion; at most one eldest entry is removed per put, keeping size
		// at maxSize.
		boolean shouldRemove = size() > m_maxSize;
		
		return shouldRemove;
	}
	
}
