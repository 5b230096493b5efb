package com.sydalia.api.sharedutil.utilities;

import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.xml.XMLAnswerException;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Runs predefined queries (PDQ) through the focal point's data retrieve service.
 */
public class PDQUtil {
    /**
     * Holds static helpers only; no instances are made.
     */
    private PDQUtil() {
    }

    /**
     * Runs the query queryName of the predefined query file fileName on the connection pool poolName.
     * @param parameters the values of the query's parameters by name, or null
     * @param singleConnection true to run the request on a single connection
     * @return the answer, whose root holds the rowset
     */
    public static Document execPredefinedQuery(String queryName, String fileName, String poolName,
                                               Map<String, String> parameters, boolean singleConnection)
            throws RetrieverException {
        QueriesBuilder query = new QueriesBuilder(poolName, singleConnection);
        // Each call sends a single request, with id "1".
        query.addPreDefinedRequest("1", queryName, fileName, null, parameters, null);
        return query.sendRequestToFocal();
    }

    /**
     * @return the error code of the answer's root, or else of its first rowset that holds one; 0 when
     *         the answer holds no error
     */
    public static int getQueryErrorCode(Document answer) throws XMLAnswerException {
        Element root = answer.getRootElement();
        // The root's error is checked first.
        int code = XmlAnswer.getErrorCode(root);
        // The loop stops at the first rowset with a non-zero code, so errors in later rowsets are
        // not reported.
        for (Iterator rowsets = root.getChildren("rowset").iterator(); code == 0 && rowsets.hasNext();) {
            code = XmlAnswer.getErrorCode((Element) rowsets.next());
        }
        return code;
    }
}
