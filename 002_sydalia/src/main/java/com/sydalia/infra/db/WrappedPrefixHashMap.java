/*
 * Reads another map through a fixed key prefix: with prefix "INUS_", get("NAME") returns the
 * wrapped map's value for "INUS_NAME"; only get is redirected.
 */
package com.sydalia.infra.db;

import java.util.HashMap;

public class WrappedPrefixHashMap<K, V> extends HashMap<K, V> {
    private String                      m_prefix;
    private HashMap<K, V>               m_original;
    
    public WrappedPrefixHashMap(HashMap<K, V> original, String prefix) {
        m_prefix = prefix;
        m_original = original;
    }
    
    @Override
    public V get(Object key) {
        V result = m_original.get(m_prefix + key);
        return result;
    }
}
