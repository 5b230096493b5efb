/*
 * Doubly linked node for the LRU queue, identified by a hash and stamped with its creation time in
 * milliseconds. Equality and hashCode use only the hash, so two nodes built from the same hash
 * count as the same node. setYounger links both directions at once, and disconnect splices the
 * node out by joining its two neighbours.
 */
package com.sydalia.infra.sts.core.collector.lru;

/**
 * node of the LRU queue, linked to its older and younger neighbours
 */
public class LruDataNode
{
    private long m_hash;
    private long m_timestamp;
    private LruDataNode m_younger;
    private LruDataNode m_older;

    public LruDataNode(long _hash)
    {
        m_hash = _hash;
        m_timestamp = System.currentTimeMillis();
    }

    public int hashCode()
    {
        return new Long(m_hash).hashCode();
    }

    public boolean equals( Object obj )
    {
        if (obj instanceof LruDataNode)
        {
            return ((LruDataNode)obj).m_hash == m_hash;
        }

        return false;
    }


    public long getTimestamp()
    {
        return m_timestamp;
    }

    public void setYounger( LruDataNode _younger )
    {
        // Refuses to link a node to an equal one (same hash), which would make the node its own
        // neighbour.
        if (_younger != null && _younger.equals(this))
        {
            return;
        }

        m_younger = _younger;

        if (_younger != null)
        {
            _younger.m_older = this;
        }
    }

    public LruDataNode getYounger()
    {
        return m_younger;
    }

    public void disconnect()
    {
        if (m_older != null)
        {
            m_older.m_younger = m_younger;
        }

        if (m_younger != null)
        {
            m_younger.m_older = m_older;
        }

        // Clearing both links after the splice leaves the node detached, so it can be linked again
        // later.
        m_older = null;
        m_younger = null;
    }

    public long getHash()
    {
        return m_hash;
    }

    public LruDataNode getOlder()
    {
        return m_older;
    }

    public String toString()
    {
        return "LruDataNode ( " + m_hash + " , " + m_timestamp + ")";
    }

}
