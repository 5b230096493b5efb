package com.sydalia.infra.update.core;

import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

/**
 * Distinct identifier of an update
 */
public class UpdateId implements Comparable
{
    private String m_id;

    /**
     * Ctor
     *
     * @param id - must be non-empty and upper case
     */
    public UpdateId(String id)
        throws PssInternalException
    {
        // The id is trimmed before the checks, so " AB " is stored as "AB". A null id fails here
        // with a NullPointerException.
        m_id = id.trim();

        // An id that is empty or only whitespace is rejected.
        if (m_id.length() == 0) {
            throw new InfraException(null, "update id is empty");
        }

        // Rejects any id that changes when upper-cased, so "Ab" fails while "AB" and "A-1" pass.
        if (!m_id.equals(EnhancedString.upper(m_id))) {
            throw new InfraException(null, "update id (" + m_id + ") must be upper case");
        }
    }

    public String toString()
    {
        return m_id;
    }

    /**
     * See equals(UpdateId)
     */
    public boolean equals(Object id)
    {
        return equals((UpdateId)id);
    }

    /**
     * Two update ids are equal if their textual representation is the same
     */
    public boolean equals(UpdateId id)
    {
        // The comparison is exact and case-sensitive on the trimmed, upper-case text.
        return m_id.equals(id.m_id);
    }

    public int hashCode()
    {
        return m_id.hashCode();
    }

    public int compareTo(UpdateId id)
    {
        // Ordering is plain lexicographic string order, so "A10" sorts before "A9".
        return m_id.compareTo(id.m_id);
    }

    /**
     * True if this update is one of the known updates newer than the given one
     */
    public boolean isCumulativeFor(UpdateId id)
        throws PssInternalException
    {
        KnownUpdates updates = KnownUpdates.getInstance();
        // Relies on UpdateId equality to find this id in the known updates newer than the given
        // one.
        return updates.getAllNewerThan(id).contains(this);
    }

    /**
     * Creates xml node with update id as content
     */
    public Element toXml(String name)
        throws PssInternalException
    {
        // The element holds only the id text, with no attributes.
        Element r = new Element(name);
        r.setText(m_id);
        return r;
    }

    public int compareTo(Object id)
    {
        return compareTo((UpdateId)id);
    }
}
