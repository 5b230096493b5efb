/*
 * Runs a free-form query from an admin against one database proxy and returns the raw answer.
 * After the admin check, the query text, row limit, proxy id and user id feed an
 * InfraQueriesBuilder, and the query is audited before it is sent to the proxy's host and port. An
 * error at any level of the answer is rethrown as an InfraException numbered -1, whose message
 * gets an alias hint when a selected column ends in a closing parenthesis.
 */
package com.sydalia.infra.registry.editor.requests;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.infra.security.core.Auditing;
import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlFlat;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Document;
import org.jdom.Element;

public class RequestQueryFromDb extends GuiApi {
	public static final String	TYPE	= "run-query";

	@Override
	public void performRequest( final Element request, final Element response ) throws Throwable {
		UserPermissionsManager.verifyPreciseAdmin( request );

		final String query = request.getChildText( "query-text" );
		final int maxRows = XmlUtility.getChildTextAsInteger( request, "max-rows" );
		final int dbProxyId = XmlUtility.getChildTextAsInteger( request, "proxy-id" );
		final int loginUserId = XmlUtility.getChildTextMandatoryAsInt( request, "login-user-id" );

		final InfraQueriesBuilder qb = new InfraQueriesBuilder( "pw", true );
		final MetaDataBuilder metaBuilder = new MetaDataBuilder( maxRows, 0, 30 );
		qb.addFreeQuery( "query-pmdb", query, metaBuilder );
		// The audit entry is written before the query is sent, so queries that fail are recorded
		// too.
		Auditing.log( loginUserId, query );

		final DbProxy proxy = DbProxy.loadById( dbProxyId, true );
		final Document doc2 = qb.sendRequestToServer( proxy.getFullName(), proxy.getPort() );

		final Element root = doc2.getRootElement();
		try {
			XmlAnswer.checkNoErrorAllLevels( root );
		}
		catch( final Exception e ) {
			String internal;
			internal = new XmlFlat( root ).getElementText( "rowset/error/description" );
			// handleError returns an empty string only when the description is empty and no column
			// hint was added, and in that case the external description is used instead.
			internal = handleError( internal, query );
			if( internal.equals( "" ) ) {
				internal = new XmlFlat( root ).getElementText( "rowset/error/external-description" );
			}
			final InfraException ie = new InfraException( e, internal );
			ie.setErrorNumber( -1 );
			throw ie;
		}
		// JDOM will not add an element that still has a parent, so the root is detached from its
		// answer document first.
		root.detach();
		response.addContent( root );
	}

	private String handleError( final String error, final String query ) {
		String res = error;
		try {
			final String col = findDbFunctionColumnWithoutAlias( query );
			if( col != null ) {
				res = "\r\nColumn format is invalid, Please add alias to column: " + col + "\r\n\r\n" + res;
			}
		}
		catch( final Exception e ) {
			;
		}
		return res;
	}

	/**
	 * Scans each SELECT...FROM segment of the upper-cased query, splits its column list on commas
	 * and returns the first trimmed column whose last character is ')'. For example, "select
	 * count(*), name from t" yields "COUNT(*)", while an aliased "COUNT(*) C" is skipped. A SELECT
	 * with no later FROM makes substring throw, and handleError swallows that and leaves the
	 * message unchanged.
	 */
	private String findDbFunctionColumnWithoutAlias( final String queryOriginal ) {
		final String query = EnhancedString.upper( queryOriginal );
		int curIndex = 0;
		while( true ) {
			final int fromIndex = curIndex;
			if( ( curIndex = query.indexOf( "SELECT", fromIndex ) ) != -1 ) {
				final int endIndex = query.indexOf( "FROM", curIndex );
				final String select = query.substring( curIndex + "SELECT".length(), endIndex );
				curIndex = endIndex;
				final String split = "[,]";
				final String[] columns = select.split( split );
				for( final String originalColumn : columns ) {
					final String column = originalColumn.trim();
					final int braceIndex = column.lastIndexOf( ")" );
					if( braceIndex == -1 || braceIndex + 1 != column.length() ) {
						continue;
					}
					return column;
				}
			}
			else {
				break;
			}
		}
		return null;
	}
}
