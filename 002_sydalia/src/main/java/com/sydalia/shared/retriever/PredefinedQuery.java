package com.sydalia.shared.retriever;

import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.MultiLevelVersion;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * This class is responsible for retrieving predefined query from the
 * predefined query XML file.
 * 
 */

public class PredefinedQuery extends BaseSqlQuery {

	// parameter
	private static final String QUERY = "query";

	// fields
	private String m_queryName = null;
	private String m_sectionName = null;
	private String m_versionName = null;
	private String m_fileName = null;

	/**
	 * Constructor of PredefinedQuery
	 * 
	 *  
	 */
	public PredefinedQuery(Element queryRootElement, Connection queryConnection,
			String connectionPoolName, OutputStream os, String types,
			String poolType,
			String poolVersion) throws RetrieverException {
		super(queryRootElement, queryConnection, connectionPoolName, os, types,
				poolType, poolVersion);
		try {
			prepareSQLText();
			logProperties(Level.FINE, false);
		} catch (RetrieverException re) {
			XMLCreateErrorMessage(8200, re.toString(), re);
			setWasReplySent(true);
		} catch (RuntimeException rte) {
			RetrieverException re = new RetrieverException(logger
					.getMSGTranslation("2050105", null, null), rte);
			XMLCreateErrorMessage(8200, re.toString(), re);
			setWasReplySent(true);
		}
	}

	/**
	 * Prepare the full SQL text (e.g. replace parameters inside the query
	 * text, etc.) and bind its variables.
	 *  
	 */
	public void prepareSQLText() throws RetrieverException {
		Element queryElement = getQueryRootElement();
		Element fileQueryElement = null;
		String text = null;
		String newText = null;
		String finalText = null;
		String queryType = null;
		List<Element> aliasList = new ArrayList<Element>();

		if (queryElement == null) {
			throw new RetrieverXMLException(logger.getMSGTranslation("2050107",
					null, new Object[] { "predefined-request" }));
		}

		if (null != queryElement.getAttribute("name")) {
			m_queryName = queryElement.getAttribute("name").getValue();
			errorInformationProps.setProperty("query name ", m_queryName);
		}

		if (null != queryElement.getAttribute("section")) {
			m_sectionName = queryElement.getAttribute("section").getValue();
			errorInformationProps.setProperty("section name ", m_sectionName);
		}

		if (null != queryElement.getAttribute("version")) {
			m_versionName = queryElement.getAttribute("version").getValue();
			errorInformationProps.setProperty("version name ", m_versionName);
		}

		if (null != queryElement.getAttribute("file-name")) {
			m_fileName = queryElement.getAttribute("file-name").getValue();
			errorInformationProps.setProperty("file name ", m_fileName);
		}

		// if the section is omitted, use the pool type and version
		if (null == m_sectionName) {
			m_sectionName = getPoolType();
		m_versionName = getPoolVersion();
        }

		fileQueryElement = findQueryInFile(m_fileName, m_sectionName,
				m_versionName, m_queryName);

		if (fileQueryElement == null) {
			throw new RetrieverXMLException(RetrieverXMLException.toMessage(
					logger.getMSGTranslation("2050110", null, null),
					queryElement));
		}

		queryType = fileQueryElement.getAttribute("type").getValue();

		Element e = fileQueryElement.getChild("meta-data");
		if (e != null) {
			handleMetaData(e);
		}

		e = queryElement.getChild("meta-data");
		if (e != null) {
			handleMetaData(e);
		}

		text = fileQueryElement.getChild("query-text")
				.getAttributeValue("value");
		if (text == null) {
			throw new RetrieverXMLException(RetrieverXMLException.toMessage(
					logger.getMSGTranslation("2050107", null,
							new Object[] { "query-text" }), fileQueryElement));
		}

		List<Element> parameters = XmlUtility.getChildren(queryElement,
				"parameter");
		modifyParams(parameters);
		List<Element> quotedList = new ArrayList<Element>();
		newText = replacePredefinedParameters(bindQuotedParameters(text,
				parameters, quotedList), parameters);

		if (queryType.equalsIgnoreCase(QUERY)) {
			addAliasesToAliasList(aliasList, XmlUtility.getChildren(
					fileQueryElement, "alias"), parameters);
			addSelectListToAliasList(newText, aliasList);
			finalText = replacePredefinedParameters(newText, aliasList);
		} else
			finalText = newText;

		// & now bind-variables ...
		List<Element> bindVarsList = XmlUtility.getChildren(queryElement,
				"bind-variable");

		// next step is to get the pre-query-text if any - if exists, execute
		// the pre-query using the query-handler's connection
		Element preQueryElement = fileQueryElement.getChild("pre-query-text");
		if (preQueryElement != null) {
			processPreQuery(preQueryElement, parameters, aliasList,
					bindVarsList);
		}

		bindVarsList = mergeBindVariables(bindVarsList, quotedList);
		setQueryText(finalText, bindVarsList);
		addBindVariables(getStatement(), bindVarsList);
	}

	/**
	 * Replaces each quoted parameter of the request ('~name~') in the text by a
	 * bind variable marker (?), so that its value is bound and not pasted into
	 * the SQL. For each one a VARCHAR bind-variable element is added to
	 * quotedList, its id holding for now the number of the text's own markers
	 * before it (see mergeBindVariables).
	 */
	private String bindQuotedParameters(String text, List<Element> paramList,
			List<Element> quotedList) {
		StringBuffer result = new StringBuffer();
		int marks = 0;
		for (int index = 0; index < text.length(); index++) {
			char c = text.charAt(index);
			if (c == '?')
				marks++;
			if (c != '\'') {
				result.append(c);
				continue;
			}
			// find the end of the literal ('' inside it is a quote)
			int end = text.indexOf('\'', index + 1);
			while (end > -1 && end + 1 < text.length() && text.charAt(end + 1) == '\'')
				end = text.indexOf('\'', end + 2);
			if (end == -1) {
				result.append(text.substring(index));
				break;
			}
			String literal = text.substring(index + 1, end);
			Element param = null;
			for (int counter = 0; counter < paramList.size() && param == null; counter++) {
				if (paramList.get(counter).getAttributeValue("name").equalsIgnoreCase(literal))
					param = paramList.get(counter);
			}
			if (param == null) {
				result.append(text.substring(index, end + 1));
			} else {
				result.append('?');
				Element bindVar = new Element("bind-variable");
				bindVar.setAttribute("id", Integer.toString(marks));
				bindVar.setAttribute("value", String.valueOf(param.getAttributeValue("value")));
				bindVar.setAttribute("type", "VARCHAR");
				quotedList.add(bindVar);
			}
			index = end;
		}
		return result.toString();
	}

	/**
	 * Numbers the bind variables of a text whose quoted parameters were
	 * replaced by bindQuotedParameters: each of quotedList takes its place
	 * among the text's own markers, and the request's bind variables after it
	 * move on by one.
	 * 
	 * @return the request's bind variables and those of quotedList
	 */
	private List<Element> mergeBindVariables(List<Element> bindVarsList,
			List<Element> quotedList) {
		List<Element> merged = new ArrayList<Element>(bindVarsList);
		for (Element bindVar : bindVarsList) {
			int bindVarId = Integer.parseInt(bindVar.getAttributeValue("id"));
			int before = 0;
			for (Element quoted : quotedList) {
				if (Integer.parseInt(quoted.getAttributeValue("id")) < bindVarId)
					before++;
			}
			bindVar.setAttribute("id", Integer.toString(bindVarId + before));
		}
		for (int counter = 0; counter < quotedList.size(); counter++) {
			Element quoted = quotedList.get(counter);
			quoted.setAttribute("id", Integer.toString(Integer.parseInt(quoted
					.getAttributeValue("id")) + counter + 1));
			merged.add(quoted);
		}
		return merged;
	}

	/**
	 * Method to process a pre-query, if exists inside the XML of the predefined
	 * query.
	 * 
	 * @param preQueryElement
	 *            The element containing the pre-query-text portion.
	 * @param parameters
	 *            The parameters of the query.
	 * @param aliasList
	 *            The added aliases, fetched by the main query.
	 * @param bindVarsList
	 *            The bind variables of the predefined query.
	 */
	private void processPreQuery(Element preQueryElement,
			List<Element> parameters, List<Element> aliasList,
			List<Element> bindVarsList) throws RetrieverException {
		String preQueryText = preQueryElement.getAttributeValue("value");
		String preQueryBVs = preQueryElement.getAttributeValue("bind-variables");
		if ((preQueryText == null) || (preQueryBVs == null)) {
			throw new RetrieverXMLException(RetrieverXMLException.toMessage(
					logger.getMSGTranslation("2050107", null,
							new Object[] { "pre-query-text" }), preQueryElement
							.getParentElement()));
		}
		int pqBindVars = Integer.parseInt(preQueryBVs);
		ArrayList<Element> pqBindVarList = new ArrayList<Element>(pqBindVars);

		if (pqBindVars > 0) {
			// the first pqBindVars bindvars belong to the pre-query; the
			// remaining main query bindvars are renumbered by subtracting
			// pqBindVars from their id

			int bindVarId;
			Iterator<Element> bvIterator = bindVarsList.iterator();

			while (bvIterator.hasNext()) {
				Element bindVarElement = bvIterator.next();
				bindVarId = Integer.parseInt(bindVarElement
						.getAttributeValue("id"));
				if (bindVarId <= pqBindVars) {
					bvIterator.remove();
					pqBindVarList.add(bindVarElement);
				} else {
					bindVarId = bindVarId - pqBindVars;
					bindVarElement.setAttribute("id", Integer.toString(bindVarId));
				}
			}
		}

		List<Element> pqQuotedList = new ArrayList<Element>();
		String modifiedText = replacePredefinedParameters(bindQuotedParameters(
				preQueryText, parameters, pqQuotedList), parameters);
		String finalPqText = replacePredefinedParameters(modifiedText, aliasList);

		// now we can query the system
		int timeOut = getQueryTimeout();
		PreparedStatement pqStmt = null;
		try {
			ConnectionTimestamp conn = (ConnectionTimestamp) getQueryConnection();
			conn.setActivatePres(true);
			conn.setAutoCommit(false);

			setCommitRequired();

			pqStmt = conn.prepareStatement(finalPqText);

			if (timeOut > -1 && timeOut < 2147483) {
				pqStmt.setQueryTimeout(timeOut); // seconds - 0 means no timeout
			}
			// now add bindvars
			addBindVariables(pqStmt, mergeBindVariables(pqBindVarList, pqQuotedList));

			pqStmt.executeUpdate();

		} catch (SQLException se) {
			throw new RetrieverJDBCException(new StringBuffer(RetrieverJDBCException
					.toMessage("2050095", queryId, finalPqText, m_queryName,
							m_fileName)).append(" Reason: ").append(se.getMessage()).toString(), se);
		} finally {

			if (pqStmt != null) {
				try {
					pqStmt.close();
				} catch (Exception e) { // silently
				}
			}
		}
	}

	/**
	 * Method to replace parameters in the text by the parameters in the
	 * parameter list.
	 * 
	 * @param text
	 *            the text in which to replace the parameters
	 * @param paramList
	 *            a list containing parameter names and values in the form: <parameternode
	 *            name="name" value="value"/>
	 * 
	 *             <pre>
	 *             
	 *              Stages: 1) Run on all parameters from the parameter list and replace their occurrences in the current text 2) If parameter markers remain, run on all parameters again and replace their occurrences in the resulting text
	 *             </pre>
	 */

	public String replacePredefinedParameters(String text, List<Element> paramList)
			throws RetrieverException {
		// check if parameters exist at all
		if (text.indexOf("~") == -1 && text.indexOf("!") == -1
				&& text.indexOf("#") == -1) {
			return text;
		}

		String paramName = null;
		String paramValue = "";
		Element listElement = null;
		int paramCounter = 0;
		int paramListSize = paramList.size();
		EnhancedString enhancedText = null;

		// Stage 1: Run on all parameters from the parameter list and replace
		// their occurrence in the current text
		while (paramCounter < paramListSize) {
			listElement = paramList.get(paramCounter);
			paramName = listElement.getAttributeValue("name");
			paramValue = listElement.getAttributeValue("value");
			// prevent a recursive loop
			if (paramName.equals(paramValue)) {
				logger.config("2050111", null, new Object[] { paramName });
				paramCounter++;
				continue;
			}
			enhancedText = new EnhancedString(text);
			text = enhancedText.replaceAllIgnoreCase(paramName, paramValue);
			paramCounter++;
		}

		// check if parameters still exist
		if (text.indexOf("~") != -1 || text.indexOf("!") != -1
				|| text.indexOf("#") != -1) {
			// Stage 2: Run on all parameters from the parameter list again and
			// replace their occurrence in the resulting text
			paramCounter = 0;
			while (paramCounter < paramListSize) {
				listElement = paramList.get(paramCounter);
				paramName = listElement.getAttributeValue("name");
				paramValue = listElement.getAttributeValue("value");
				// prevent a recursive loop
				if (paramName.equals(paramValue)) {
					logger.config("2050111", null, new Object[] { paramName });
					paramCounter++;
					continue;
				}
				enhancedText = new EnhancedString(text);
				text = enhancedText.replaceAllIgnoreCase(paramName, paramValue);
				paramCounter++;
			}
		}

		return text;
	}

	/**
	 * Add the bind variables to a prepared SQL statement by iterating over all
	 * bind variables in the variable list and adding each variable with the
	 * method addVarToStatement. Throws an exception if there was a problem
	 * adding the value to the statement object.
	 * 
	 * @param pstmt
	 *            The statement object to which the variable values will be
	 *            added
	 * @param varsList
	 *            The list of variable elements. Each variable element should
	 *            have attributes: id, value, type
	 */
	public void addBindVariables(Statement pstmt, List<Element> varsList)
			throws RetrieverException {
		int varsCounter = 0;
		Element listElement = null;
		Integer varID = null;
		String varValue = null;
		String varType = null;

		while (varsCounter < varsList.size()) {
			listElement = varsList.get(varsCounter);
			varID = Integer.valueOf(listElement.getAttributeValue("id"));
			varValue = listElement.getAttributeValue("value");
			varType = listElement.getAttributeValue("type");

			errorInformationProps.setProperty(new StringBuffer("bindvar ").append(varID).toString(),
											new StringBuffer("val:").append(varValue).append(" type:").append(varType).toString());
			try {
				DBUtilities.addVarToStatement(getPoolType(), (PreparedStatement) pstmt, varID
						.intValue(), varValue, EnhancedString
						.upper(varType));
				varsCounter++;
			} catch (SQLException sqlE) {
				logger.info(new StringBuffer(getQueryText()).append(" varID: ").append(varID).append(" varValue: ").append(varValue).toString(), sqlE);
				throw new RetrieverXMLException(RetrieverXMLException
						.toMessage(logger.getMSGTranslation("2050112", null,
								null), listElement), sqlE);
			}
		}
	}

	/**
	 * The method searches for the correct query in the predefined xmls file.
	 * The search is performed first in the section whose version includes the
	 * requested version, then in the section of that name without a version,
	 * and finally in the common section.
	 * 
	 * @param fileName
	 *            The xml file name to look in
	 * @param sectionName
	 *            The desired section name
	 * @param versionName
	 *            The desired version for example "3.2"
	 * @param queryName
	 *            The requested query name
	 * 
	 * @return The query element if found or null
	 */

	public Element findQueryInFile(String fileName, String sectionName,
			String versionName, String queryName) throws RetrieverException {
		Element queryElement = null;
		Element fileRootElement = null;
		Element sectionElement = null;
		Element sectionElementNoVer = null;

		
		PredefinedQueriesLoader pql = PredefinedQueriesLoader.getInstance();
		// Get the predefined queries xml file
		fileRootElement = pql.getElement(fileName);
		if (null == fileRootElement) {
			throw new RetrieverXMLException(logger.getMSGTranslation("2050113",
					null, new Object[] { fileName }));
		}

		List<Element> sectionList = XmlUtility.getChildren(fileRootElement,
				sectionName);
		Element e = null;
		for (int counter = 0; counter < sectionList.size(); counter++) {
			e = sectionList.get(counter);
			String queryVersion = e.getAttributeValue("version");
			if (queryVersion == null)
				sectionElementNoVer = e;
			else {
				try {
					MultiLevelVersion mlv = new MultiLevelVersion(queryVersion);
					MultiLevelVersion mlv2 = new MultiLevelVersion(versionName);
					if (mlv.includes(mlv2))
						sectionElement = e;
				} catch (InvalidVersionException exp) {
					logger.warning("Invalid version", exp);
					if (queryVersion.equals(versionName))
						sectionElement = e; // Do a simple string comparison.
				}
			}
		}

		if (sectionElement != null) {
			queryElement = findQueryInSection(sectionElement, queryName);
		}

		if (queryElement == null) {
			queryElement = findQueryInSection(sectionElementNoVer, queryName);
		}

		if (queryElement == null) {
			queryElement = findQueryInSection(fileRootElement.getChild("common"),
					queryName);
		}
		return queryElement;
	}

	/**
	 * This method searches the section nested in the fileElement for the
	 * our desired query.
	 * 
	 * @param sectionElement
	 *            The section element inside the predefined queries file in
	 *            which we need to search
	 * @param queryName
	 *            The requested query name
	 * @return the query element if found or null
	 */
	public Element findQueryInSection(Element sectionElement, String queryName) {
		List<Element> queriesList = null;
		Element queryElement = null;
		if (sectionElement == null) {
			return null;
		}

		queriesList = XmlUtility.getChildren(sectionElement,"predefined-query");

		for (int counter = 0; counter < queriesList.size() && null == queryElement;counter++) {
			queryElement = queriesList.get(counter);
			if (!queryElement.getAttributeValue("name").equals(queryName))
				queryElement = null;
		}
		return queryElement;
	}

	/**
	 * Method to add new parameter elements into the aliasList List for each
	 * column of the select list. For every column with an alias, a parameter
	 * #alias# with the column position as value is added, and a parameter
	 * !alias! with the column name as value.
	 * 
	 * @param queryText
	 *            The text of the query
	 * @param aliasList
	 *            The list of alias elements to be modified
	 */
	private void addSelectListToAliasList(String queryText, List<Element> aliasList)
			throws RetrieverException {
		int selectLocation;
		int selectLocation2;
		int fromLocation;
		int fromLocation2;
		int union, union2;

		StringTokenizer strTok = null;

		// only the part of the query before a union is examined
		union = queryText.indexOf("union");
		union2 = queryText.indexOf("UNION");

		if (union2 < union) {
			union = union2;
		}

		if (union > 0) {
			queryText = queryText.substring(0, union - 1);
		}

		selectLocation = queryText.indexOf("SELECT");
		selectLocation2 = queryText.indexOf("select");
		if (selectLocation < 0) {
			selectLocation = selectLocation2;
		} else if (selectLocation2 > -1 && selectLocation2 < selectLocation) {
			selectLocation = selectLocation2;
		}

		fromLocation = queryText.indexOf("FROM");
		fromLocation2 = queryText.indexOf("from");
		if (fromLocation < 0)
			fromLocation = fromLocation2;
		else if (fromLocation2 > -1 && fromLocation2 < fromLocation)
			fromLocation = fromLocation2;

		if (fromLocation < selectLocation && fromLocation > 0) { // fromLocation
																	// appears
																	// before
																	// selectLocation
			throw new RetrieverException(logger.getMSGTranslation("2050114",
					null, new Object[] { queryText }));
		}

		String partialText;

		if (selectLocation >= 0 && fromLocation > selectLocation)
			partialText = queryText.substring(selectLocation + 6, fromLocation - 1);
		else if (selectLocation >= 0 && fromLocation < 0)
			partialText = queryText.substring(selectLocation + 6);
		else if (selectLocation < 0 && fromLocation < 0) // no select list
															// at all
			return;
		else
			// from without select, or from not after select - not acceptable
			throw new RetrieverException(logger.getMSGTranslation("2050115",
					null, new Object[] { queryText }));

		partialText = partialText.trim(); // get rid of spaces between SELECT
											// and the beginning of select list.

		// get rid of word distinct
		if (partialText.startsWith("DISTINCT") || partialText.startsWith("distinct")) {
			partialText = partialText.substring(8);
		}

		partialText = partialText.trim(); // get rid of spaces between SELECT
											// and the beginning of select list.

		// Split the select list into its items at the comas that are not
		// inside quotes or brackets
		int location = -2;
		int position = 1;
		while ((location = findNextItemInSelectList(partialText)) > 0) {
			strTok = new StringTokenizer(partialText.substring(0, location));
			addTokenToList(strTok, aliasList, position);
			partialText = partialText.substring(location + 1);
			position++;
		}

		// Do the last column in the select list.
		strTok = new StringTokenizer(partialText);
		addTokenToList(strTok, aliasList, position);
	}

	/**
	 * Method to find the next item in select list by a search on the text for
	 * the following characters: diffrent types of quotes, different brackets
	 * and comas. In addition checking if the next combination of quotes and
	 * brackets does not contain a coma inside it.
	 */
	private int findNextItemInSelectList(String text) {

		int comaLocation = text.indexOf(",");
		if (comaLocation == -1) {
			return (comaLocation);
		}
		int quoteLocation = text.indexOf("'");
		int dQuoteLocation = text.indexOf("\"");
		int bracketLocation = text.indexOf("(");
		int curlyBracketLocation = text.indexOf("{");

		while ((comaLocation > quoteLocation && quoteLocation > -1)
				|| (comaLocation > dQuoteLocation && dQuoteLocation > -1)
				|| (comaLocation > curlyBracketLocation && curlyBracketLocation > -1 || comaLocation > bracketLocation
						&& bracketLocation > -1)) {
			// If coma is inside single quotes
			if (comaLocation > quoteLocation && quoteLocation > -1) {
				quoteLocation = text.indexOf("'", quoteLocation + 1);
				if (quoteLocation > comaLocation) // coma was inside pair of
													// quotes -
				// search next
				{
					comaLocation = text.indexOf(",", comaLocation + 1);
				} else {
					// Quote location is ahead of coma. Search for the next
					// quotes sign.
					if (quoteLocation > -1) // if no longer quotes signs then
											// will exit
											// while loop.
					{
						quoteLocation = text.indexOf("'", quoteLocation + 1);
					}
				}
			} else {
				// If coma is inside double quotes
				if (comaLocation > dQuoteLocation && dQuoteLocation > -1) {
					dQuoteLocation = text.indexOf("\"", dQuoteLocation + 1);
					if (dQuoteLocation > comaLocation) // coma was inside pair
														// of quotes -
					// search next
					{
						comaLocation = text.indexOf(",", comaLocation + 1);
					} else {
						// Quote location is ahead of coma. Search for the next
						// quotes sign.
						if (dQuoteLocation > -1) // if no longer quotes signs
													// then will exit
													// while loop.
						{
							dQuoteLocation = text.indexOf("\"", dQuoteLocation + 1);
						}
					}
				} else {
					// If coma is inside curly bracket
					if (comaLocation > curlyBracketLocation && curlyBracketLocation > -1) {
						curlyBracketLocation = text.indexOf("}", curlyBracketLocation + 1);
						if (curlyBracketLocation > comaLocation) // coma was
																	// inside
																	// pair of
																	// brackets -
																	// search
																	// next
						{
							comaLocation = text.indexOf(",", comaLocation + 1);
						} else {
							// Bracket location is ahead of coma. Search for the
							// next bracket sign.
							if (curlyBracketLocation > -1) // if no longer bracket
															// signs then will
															// exit
															// while loop.
							{
								curlyBracketLocation = text.indexOf("{", curlyBracketLocation + 1);
							}
						}
					} else {
						// If coma is inside bracket
						if (comaLocation > bracketLocation && bracketLocation > -1) {
							bracketLocation = text.indexOf(")", bracketLocation + 1);
							if (bracketLocation > comaLocation) // coma was
																// inside pair of
																// brackets -
							// search next
							{
								comaLocation = text.indexOf(",", bracketLocation + 1);
								bracketLocation = text.indexOf("(", bracketLocation + 1);
							} else {
								// Bracket location is ahead of coma. Search for
								// the next
								// bracket sign.
								if (bracketLocation > -1) // if no longer bracket
															// signs then will
															// exit
															// while loop.
								{
									bracketLocation = text.indexOf("(", bracketLocation + 1);
								}
							}
						}
					}
				}
			}
		}

		return (comaLocation);
	}

	/**
	 * Method to locate a column name or alias in a select column token, and
	 * insert a parameter element with that name and alias in the parameters
	 * list.
	 * 
	 * @param strTok
	 *            The tokens building the column definition
	 * @param aliasList
	 *            The list of parameters to modify
	 * @param position
	 *            The position of the column (or alias objects) in the select
	 *            list.
	 */
	private void addTokenToList(StringTokenizer strTok, List<Element> aliasList, int position) {
		String colName = strTok.nextToken();
		String alias = null;
		String token = null;
		String c = null;
		if (1 == strTok.countTokens())
			alias = strTok.nextToken();
		else if (strTok.countTokens() > 1) {
			if ((token = strTok.nextToken()).equalsIgnoreCase("AS"))
				token = strTok.nextToken();

			// If the current token was started with ' or " - remove it and
			// remember it to find the end of the alias later on
			// example: 'SELECT NAME AS "FIRST LAST" FROM T' will have
			// alias FIRST LAST
			if (token.startsWith("\"")) {
				c = "\"";
				alias = token.substring(1);
			} else if (token.startsWith("'")) {
				c = "'";
				alias = token.substring(1);

			} else
				alias = token;

			// If the current token started with ' or " then we need to continue
			// concatinating the tokens until the following conditions are
			// fullfilled:
			// 1. The current token ends with c
			// OR
			// 2. There are no more tokens in the strTok object
			if (null != c) {
				boolean completed = false;
				while (strTok.countTokens() > 0 && !completed) {
					token = strTok.nextToken();
					alias = new StringBuffer(alias).append(" ").append(token).toString();
					if (alias.endsWith(c)) {
						alias = alias.substring(0, alias.length() - 1);
						completed = true;
					}
				}

				// After the loop - if alias still ends with c, we take the c
				// out
				if (alias.endsWith(c))
					alias = alias.substring(0, alias.length() - 1);
			}
		}

		if (null == alias) // if name has no alias, then we can't add this
							// column into the aliasList at all
			return;

		// Create a new parameter Element for the alias name.
		Element noE = new Element("parameter");
		noE.setAttribute("name", new String(new StringBuffer("#").append(alias).append("#").toString()));
		noE.setAttribute("value", Integer.toString(position));
		aliasList.add(noE);

		// Create a new parameter Element for the column name.
		String al = new String(new StringBuffer("!").append(alias).append("!").toString());
		if (al.equals(colName)) // add the col name + alias value only if it is
								// different from current alias
			return;
		Element nameE = new Element("parameter");
		nameE.setAttribute("name", al);
		nameE.setAttribute("value", colName);
		aliasList.add(nameE);
	}

	/**
	 * Method to add parameters with the aliases names and values to a aliasList
	 * list from a list of aliases nodes.
	 * 
	 * @param aliasList
	 *            The list of parameters to be modified/
	 * @param aliasElements
	 *            The list of aliases nodes from the predefined query.
	 * @param parameters
	 *            The parameters from the query, needed for replacement inside
	 *            the aliases values.
	 */
	private void addAliasesToAliasList(List<Element> aliasList, List<Element> aliasElements, List<Element> parameters)
			throws RetrieverException {
		Element aliasElement = null, addElement = null;
		String name = null, value = null;

		if (aliasElements.size() == 0)
			return;
		for (int counter = 0; counter < aliasElements.size(); counter++) {
			aliasElement = aliasElements.get(counter);
			try {
				name = aliasElement.getAttributeValue("name").trim();
				if (!name.startsWith("!"))
					name = new StringBuffer("!").append(name).append("!").toString();
				value = replacePredefinedParameters(aliasElement.getAttributeValue("value"), parameters).trim();
			} catch (Exception exp) {
				logger.severe("Alias name and value are not valid.", exp);
				throw new RetrieverException(exp.getMessage(), exp);
			}
			addElement = new Element("parameter");
			addElement.setAttribute("name", name);
			addElement.setAttribute("value", value);
			aliasList.add(addElement);
		}

	}

	private void modifyParams(List<Element> parameters) {
		Element param = null;
		String name = null;

		for (int counter = 0; counter < parameters.size(); counter++) {
			param = parameters.get(counter);
			name = param.getAttributeValue("name");
			if (!name.startsWith("~")) {
				param.removeAttribute("name");
				param.setAttribute("name", new StringBuffer("~").append(name).append("~").toString());
			}
		}
	}
}
