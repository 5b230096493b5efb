package com.sydalia.fs.util;

import java.util.List;

import org.jdom.Element;

/**
 * The answer of a warehouse request: the "rowsets" element, with its error, and its first
 * "rowset", with its own error and its rows. getRow gives the rows one by one, then null.
 */
public class PwRowset
{
    private Element m_rowsets;
    private Element m_rowset;
    private int m_nextRow = 0;

    public PwRowset(Element rowsets)
    {
        m_rowsets = rowsets;
        // Only the first rowset is read; null when there is none, which hasRowsetError reports.
        m_rowset = rowsets.getChild("rowset");
    }

    /** Whether the answer as a whole carries a non-zero error code. */
    public boolean hasRowsetsError()
    {
        return hasError(m_rowsets);
    }

    /** Whether the rowset is missing or carries a non-zero error code. */
    public boolean hasRowsetError()
    {
        return m_rowset == null || hasError(m_rowset);
    }

    private static boolean hasError(Element element)
    {
        Element error = element.getChild("error");
        if (error == null)
            return false;
        String code = error.getChildTextTrim("code");
        // A missing, empty or "0" code counts as no error.
        return code != null && code.length() > 0 && !code.equals("0");
    }

    /** The next row of the rowset, or null after the last. */
    public Element getRow()
    {
        if (m_rowset == null)
            return null;
        // The rows are fetched again on each call; m_nextRow only moves when a row is returned, so
        // calls after the last keep giving null.
        List<?> rows = m_rowset.getChildren("row");
        return m_nextRow < rows.size() ? (Element) rows.get(m_nextRow++) : null;
    }
}
