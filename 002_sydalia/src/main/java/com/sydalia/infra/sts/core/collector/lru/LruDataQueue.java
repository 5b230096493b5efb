/*
 * Bounded set of hashes kept in arrival order: the HashMap gives lookup by hash, while the node
 * links form a list from m_oldest to m_youngest. add drops any earlier node with the same hash,
 * evicts from the oldest end until there is room, then appends at the young end. clean drops nodes
 * from the oldest end while they are older than a given age. The public mutators are synchronized,
 * so the map and the links change together.
 */
package com.sydalia.infra.sts.core.collector.lru;

import java.util.HashMap;

/**
 * verifies that a data element is in cache
 */
public class LruDataQueue
{
    private HashMap<Long, LruDataNode> m_data = new HashMap<Long, LruDataNode>();
    private LruDataNode m_oldest;
    private LruDataNode m_youngest;
    private int m_maxSize;

    /**
     * @param _allowedMemorySizeMB how much memory to allow
     */
    public LruDataQueue( int _allowedMemorySizeMB )
    {
        // Capacity counts nodes at 32 bytes each: 1 MB gives 1048576 / 32 = 32768 entries; 0 MB
        // gives 0, so every add empties the queue first and it holds at most one node.
        m_maxSize = ( _allowedMemorySizeMB * 1024 * 1024 ) / 32;
    }

    public synchronized boolean contains( long _hash )
    {
        return m_data.containsKey( _hash );
    }

    public synchronized void add( LruDataNode _data )
    {
        // On the first add both ends point at the new node; setYounger below then ignores it,
        // since the node equals itself.
        if (m_data.isEmpty())
        {
            m_oldest = _data;
            m_youngest = _data;
        }

        // Removing an existing node with the same hash means that re-adding a hash moves it to the
        // young end instead of storing it twice.
        remove( _data.getHash() );

        // The isEmpty check ends the loop once nothing is left, which matters when the capacity is
        // zero.
        while (!m_data.isEmpty() && m_data.size() >= m_maxSize)
        {
            removeOldest();
        }

        if (m_youngest != null)
        {
            m_youngest.setYounger( _data );
        }

        m_youngest = _data;

        if (m_oldest == null)
        {
            m_oldest = _data;
        }

        m_data.put( _data.getHash(), _data );
    }

    private void removeOldest()
    {
        if (m_oldest == null)
        {
            return;
        }

        remove( m_oldest.getHash() );
    }

    private void remove( long _hash )
    {
        final LruDataNode data = m_data.get( _hash );

        if (data == null)
        {
            return;
        }

        // The ends move to the neighbours before disconnect clears the node's links, which they
        // are read from.
        if (m_youngest != null && data.equals( m_youngest ))
        {
            m_youngest = data.getOlder();
        }

        if (m_oldest != null && data.equals( m_oldest ))
        {
            m_oldest = data.getYounger();
        }

        data.disconnect();

        m_data.remove( _hash );
    }

    public synchronized void clean( long _maxAgeMilliseconds )
    {
        // Stops at the first oldest node that is within the age limit, without checking the nodes
        // after it.
        while (m_oldest != null && System.currentTimeMillis() - m_oldest.getTimestamp() > _maxAgeMilliseconds)
        {
            remove( m_oldest.getHash() );
        }
    }

    public String toString()
    {
        String queue = "LruDataQueue { ";

        // Iterates the map, so entries appear in HashMap order, not by age.
        for (LruDataNode data: m_data.values())
        {
            queue += (data + ",");
        }

        int index = queue.lastIndexOf( "," );

        if (index > -1)
        {
            queue = queue.substring( 0, queue.lastIndexOf( "," ) ) + "}";
        }
        else
        {
            queue += "}";
        }

        return queue;
    }
}
