/*
 * Runs a configured free query against a named connection pool and passes when the database reply
 * reports error code 0. init reads the query text, the pool name and a single-connection flag that
 * defaults to true. doTest builds an InfraQueriesBuilder and sends it with sendRequestToFocal for
 * the hsql pool, or through sendRequestToPW otherwise. It then reads the error element of the
 * returned XML document.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import org.jdom.Document;
import org.jdom.Element;

/**
 * QueryBuilder Usage Verifier.
 *
 *
 */
public class QueryBuilderUsageVerifier extends AbstractVerifier {

	private static final String HSQL = "hsql";

	protected String m_query;
	protected String m_pool;
	protected boolean m_singleConnectionPerQuery;

	/** {@inheritDoc} */
	@Override
	public void init(Conf configuration) throws Exception {
		super.init(configuration);
		m_query = configuration.getString("query");
		m_pool = configuration.getString("connection-pool");
		m_singleConnectionPerQuery = configuration.getBoolean("single-connection", true);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean doTest(RuleStatus status, TaskParameters taskParameters) throws Exception {
		boolean result = false;
		status.put("CONNECTION_POOL", m_pool);

		try {
			Document dbResponse = null;
			InfraQueriesBuilder queryBuilder = new InfraQueriesBuilder(m_pool, m_singleConnectionPerQuery);
			queryBuilder.addFreeQuery("133", m_query, new MetaDataBuilder());

			// Only the exact lowercase name "hsql" takes the sendRequestToFocal path, because
			// equals is case-sensitive; "HSQL" would go through sendRequestToPW.
			if (m_pool.equals(HSQL)) { // local query
				dbResponse = queryBuilder.sendRequestToFocal();
			} else {
				dbResponse = queryBuilder.sendRequestToPW().getReturnedXml();
			}

			// The reply must carry an error element with a numeric code child. If the element is
			// missing, getChild returns null and the next line throws; if the code is missing,
			// parseInt fails. Either way the catch below records and rethrows the exception.
			Element error = dbResponse.getRootElement().getChild("error");
			int errorCode = Integer.parseInt(error.getChildText("code"));
			if (errorCode == 0) { // no error -> return true
				result = true;
			} else {
				result = false;
				// A nonzero code fails the rule without throwing and keeps the database's own
				// description text for the report.
				status.put("DB_ERROR", error.getChildText("description"));
			}
		} catch (Exception x) {
			status.put("DB_ERROR", x);
			throw x;
		}
		return result;
	}

}
