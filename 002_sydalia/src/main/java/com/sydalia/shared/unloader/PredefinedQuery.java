/*
 * Builds the SQL for a predefined-query request. The query is looked up by file, section, version
 * and name in a file obtained from PredefinedQueriesLoader. The request's parameters and, for
 * queries of type query, aliases are then substituted into its text, and bind variables are set on
 * the prepared statement. The constructor runs prepareSQLText once and turns any failure into an
 * error element in the output element instead of throwing. Request parameters are renamed to
 * ~name~: those standing alone in a quoted literal become ? markers bound as VARCHAR, and the rest
 * are pasted into the text. The request's bind variables are renumbered around the inserted
 * markers before binding, and the section name read during preparation is passed along with each
 * binding.
 */
package com.sydalia.shared.unloader;

import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * This class handles PredefinedQueries. It gets a prototype of the Predefined Query
 * as a constructor parameter.
 */
class PredefinedQuery extends BaseSqlQuery
{
    /**
     * Type value, compared ignoring case, for which the alias and select-list substitution runs;
     * any other type keeps the text as it stands after parameter substitution.
     */
    private final static String QUERY = "query";

    /**
     * Request attributes name, section, version and file-name, each left null when its attribute
     * is absent.
     */
    private String m_queryName = null;
    /**
     * Also passed to DBUtilities.addVarToStatement with every bind variable in addBindVariables.
     */
    private String m_sectionName = null;
    private String m_versionName = null;
    private String m_fileName = null;
  

    /**
     * This class is used to handle a pre-defined query.
     */
    public PredefinedQuery(Element queryRootElement, Connection queryConnection, Element outputElement, String connectionPoolName,
        OutputStream os, String types, RowsetWriter rw)
    throws UnloaderException
    {
        super(queryRootElement, queryConnection, outputElement, connectionPoolName, os, types,  rw);
        
        // Preparation failures are not thrown out of the constructor: they become an error element
        // with code 8200 in the output element, and the reply is marked sent, so a failed query
        // shows up only there.
        try
        {
        	prepareSQLText();
            logProperties(Level.FINE);
        } 
        catch (UnloaderException re)
        {
            Element error = XMLCreateErrorMessage(this, 8200, re.toString(), re);
            addQuery(error, getOutputElement());
            setWasReplySent(true);
        }
        catch (RuntimeException rte)
        {
            // A runtime failure is wrapped in an UnloaderException with a translated message, so
            // the error element takes the same form as for an UnloaderException.
            Element error = XMLCreateErrorMessage(this, 8200, rte.toString(), 
                    new UnloaderException(logger.getMSGTranslation("2050105", null, null), rte));
            addQuery(error, getOutputElement());
            setWasReplySent(true);
        }
    }

    /**
     * This method reads the request, and performs any needed error checking.
     * It locates the query in the pre-defined file, and replaces
     * the parameters and aliases in the text.
     */
    public void prepareSQLText()
    throws UnloaderException
    {
        Element queryElement = getQueryRootElement();
        Element fileQueryElement = null;
        String text = null;
        String newText = null;
        String finalText = null;
        String queryType = null;
        List<Element> aliasList = new ArrayList<Element>();

        if (queryElement == null)
        {
            throw new UnloaderXMLException(logger.getMSGTranslation("2050107", null, new Object[] { "predefined-request"  }));
        }

        // Each attribute that is present is also recorded in errorInformationProps.
        if (null != queryElement.getAttribute("name"))
        {
            m_queryName = queryElement.getAttribute("name").getValue();
            errorInformationProps.setProperty("query name ", m_queryName);
        }

        if (null != queryElement.getAttribute("section"))
        {
            m_sectionName = queryElement.getAttribute("section").getValue();
            errorInformationProps.setProperty("section name ", m_sectionName);
        }

        if (null != queryElement.getAttribute("version"))
        {
            m_versionName = queryElement.getAttribute("version").getValue();
            errorInformationProps.setProperty("version name ", m_versionName);
        }

        if (null != queryElement.getAttribute("file-name"))
        {
            m_fileName = queryElement.getAttribute("file-name").getValue();
            errorInformationProps.setProperty("file name ", m_fileName);
        }

        // Without a section attribute, any version attribute is overwritten as well, so section
        // and version both come from the pool; a version attribute only counts alongside a
        // section.
        if (null == m_sectionName)
        {
            //use pools dbtype and version as section name and version
            m_sectionName = getPoolType();
            m_versionName = getPoolVersion();
        }

        fileQueryElement = FindQueryInFile(m_fileName, m_sectionName, m_versionName, m_queryName);

        if (fileQueryElement == null)
        {
            throw new UnloaderXMLException(UnloaderXMLException.toMessage(
                logger.getMSGTranslation("2050110", null, null), queryElement));
        }

        queryType = fileQueryElement.getAttribute("type").getValue();

        // The file's meta-data is handled first and the request's after it, so the request's
        // meta-data is applied last.
        Element e = fileQueryElement.getChild("meta-data");

        if (e != null)
        {
            handleMetaData(e);
        }

        e = queryElement.getChild("meta-data");

        if (e != null)
        {
            handleMetaData(e);
        }

        text = fileQueryElement.getChild("query-text").getAttributeValue("value");

        if (text == null)
        {
            throw new UnloaderXMLException(UnloaderXMLException.toMessage(logger.getMSGTranslation("2050107", null, new Object[] { "query-text"}),
                fileQueryElement));
        }

        //parameters element is optional
        List<Element> parameters = XmlUtility.getChildren(queryElement,"parameter");
        // Must run before bindQuotedParameters and replacePredefinedParameters, which both match
        // ~-wrapped names: a request parameter named id becomes ~id~ and then matches '~id~' or
        // ~id~ in the query text. The request's own elements are renamed in place.
        modifyParams(parameters);
        List<Element> quotedList = new ArrayList<Element>();
        // Quoted parameters become bind markers first, so only the unquoted ~name~ occurrences
        // that remain are pasted in as text; quotedList collects the bind variables this creates.
        newText = replacePredefinedParameters(bindQuotedParameters(text, parameters, quotedList), parameters);

        if (queryType.equalsIgnoreCase(QUERY))
        {
            // create the aliasList, and add all aliasElements and select list parameters to it
            addAliasesToAliasList(aliasList, XmlUtility.getChildren(fileQueryElement, "alias"), parameters);
            // The select list is read from the text after parameter substitution. Its entries come
            // after the file's alias elements, so when both define the same !name!, the file alias
            // is the one substituted, because replacePredefinedParameters always tries the list
            // from its start.
            addSelectListToAliasList(newText, aliasList);
            finalText = replacePredefinedParameters(newText, aliasList);
        }
        else
        {
            finalText = newText;
        }

        // The statement is fetched only after the final text is set, and the request's bind
        // variables are renumbered to make room for the markers that bindQuotedParameters added.
        setQueryText(finalText);
        addBindVariables(getPreparedStatement(),
            mergeBindVariables(XmlUtility.getChildren(queryElement, "bind-variable"), quotedList));
    }

    /**
     * replaces each quoted parameter ('~name~') in the text by a bind variable marker (?),
     * so that its value is bound and not pasted into the SQL. For each one a VARCHAR
     * bind-variable element is added to quotedList, its id holding for now the number of
     * the text's own markers before it (see mergeBindVariables).
     */
    private String bindQuotedParameters(String text, List<Element> paramList, List<Element> quotedList)
    {
        StringBuffer result = new StringBuffer();
        // Counts the text's own ? markers seen so far outside literals; markers inserted by this
        // method are not counted, and mergeBindVariables relies on that.
        int marks = 0;

        for (int index = 0; index < text.length(); index++)
        {
            char c = text.charAt(index);

            if (c == '?')
            {
                marks++;
            }

            if (c != '\'')
            {
                result.append(c);
                continue;
            }

            //find the end of the literal ('' inside it is a quote)
            int end = text.indexOf('\'', index + 1);

            // A quote directly followed by another is an escaped quote inside the literal, so the
            // search continues after the pair; in 'it''s' the end moves past the doubled quote to
            // the last one.
            while (end > -1 && end + 1 < text.length() && text.charAt(end + 1) == '\'')
            {
                end = text.indexOf('\'', end + 2);
            }

            // An unclosed quote ends the scan: the rest of the text is copied unchanged.
            if (end == -1)
            {
                result.append(text.substring(index));
                break;
            }

            String literal = text.substring(index + 1, end);
            Element param = null;

            // The whole literal content must equal a ~-wrapped name, so '%~id~%' does not match
            // here and is left for the later textual substitution.
            for (int counter = 0; counter < paramList.size() && param == null; counter++)
            {
                if (paramList.get(counter).getAttributeValue("name").equals(literal))
                {
                    param = paramList.get(counter);
                }
            }

            // Literals that are not a parameter are copied with their quotes.
            if (param == null)
            {
                result.append(text.substring(index, end + 1));
            }
            else
            {
                result.append('?');
                Element bindVar = new Element("bind-variable");
                // In a = ? and b = '~x~' and c = ? the new marker gets id 1, the number of
                // original markers before it, although it is the second marker of the result.
                bindVar.setAttribute("id", Integer.toString(marks));
                // A missing value becomes the string null, because String.valueOf of a null
                // reference yields that text.
                bindVar.setAttribute("value", String.valueOf(param.getAttributeValue("value")));
                bindVar.setAttribute("type", "VARCHAR");
                quotedList.add(bindVar);
            }

            // Resumes after the closing quote, so nothing inside the literal, including ?, is
            // counted or copied again.
            index = end;
        }

        return result.toString();
    }

    /**
     * numbers the bind variables of a text whose quoted parameters were replaced by
     * bindQuotedParameters: each of quotedList takes its place among the text's own
     * markers, and the request's bind variables after it move on by one.
     * Returns the request's bind variables and those of quotedList.
     */
    private List<Element> mergeBindVariables(List<Element> bindVarsList, List<Element> quotedList)
    {
        // The copy holds the same element objects, so the request's bind-variable elements get
        // their ids rewritten in place.
        List<Element> merged = new ArrayList<Element>(bindVarsList);

        for (Element bindVar : bindVarsList)
        {
            // Request ids are taken as 1-based positions among the text's own markers; each moves
            // up by the number of quoted markers inserted before it, that is, those whose count of
            // earlier markers is below the id.
            int bindVarId = Integer.parseInt(bindVar.getAttributeValue("id"));
            int before = 0;

            for (Element quoted : quotedList)
            {
                if (Integer.parseInt(quoted.getAttributeValue("id")) < bindVarId)
                {
                    before++;
                }
            }

            // With a = ? and b = '~x~' and c = ? and request ids 1 and 2, the quoted id is 1: id 1
            // stays 1, since 1 is not below 1, and id 2 becomes 3.
            bindVar.setAttribute("id", Integer.toString(bindVarId + before));
        }

        // Runs after the first loop, which still needs the quoted elements' original counts.
        // quotedList is in text order, so the element at index counter has counter quoted markers
        // before it plus its count of own markers; the x above becomes 1 + 0 + 1 = 2.
        for (int counter = 0; counter < quotedList.size(); counter++)
        {
            Element quoted = quotedList.get(counter);
            quoted.setAttribute("id", Integer.toString(Integer.parseInt(quoted.getAttributeValue("id")) + counter + 1));
            merged.add(quoted);
        }

        return merged;
    }

    /**
     * replace all parameters instances with their values.
     */
    public String replacePredefinedParameters(String text, List<Element> paramList)
    throws UnloaderException
    {
        String paramName = null;
        String paramValue = "";
        int paramLength = 0;
        int paramIndex = 0;
        Element listElement = null;
        String newText = "";
        int paramCounter = 0;

        // Replaces one occurrence at a time and restarts from the first parameter after each
        // replacement, so the loop ends only when no name occurs in the text. Values that contain
        // other names are expanded in turn: ~a~ = x ~b~ and ~b~ = 1 turn ~a~ into x 1.
        while (paramCounter < paramList.size())
        {
            listElement = paramList.get(paramCounter);
            paramName = listElement.getAttributeValue("name");
            // Plain substring search: a name matches anywhere, including inside literals, and
            // where names overlap, the earlier one in the list is replaced first.
            paramIndex = text.indexOf(paramName);

            if (paramIndex > -1)
            {
                paramValue = listElement.getAttributeValue("value");
                //check for loop
                if (paramName.equals(paramValue))
                {
                    throw new UnloaderException(logger.getMSGTranslation("2050111", null, new Object[] { paramName}));
                }

                paramLength = paramName.length();
                newText = new StringBuffer().append(text.substring(0, paramIndex ))
                    .append(paramValue).append(text.substring(paramIndex + paramLength)).toString();
                text = newText;
                paramCounter = 0;

            }
            else
            {
                paramCounter++;
            }
        }

        return text;
    }

    /**
     * adds bind variables to the prepare statement object
     */
    public void addBindVariables(PreparedStatement pstmt, List<Element> varsList)
    throws UnloaderException
    {
        int varsCounter = 0;
        Element listElement = null;
        Integer varID = null;
        String varValue = null;
        String varType = null;


        while (varsCounter < varsList.size())
        {
            listElement = varsList.get(varsCounter);
            // The id is the statement position as numbered by mergeBindVariables, and the type is
            // upper-cased before it is passed on.
            varID = Integer.valueOf(listElement.getAttributeValue("id"));
            varValue = listElement.getAttributeValue("value");
            varType = EnhancedString.upper(listElement.getAttributeValue("type"));

            // Each variable is recorded in errorInformationProps before binding, so the one that
            // fails is among those recorded.
            errorInformationProps.setProperty(new StringBuffer().append("bindvar ").append(varID).toString(),
                    new StringBuffer().append(" val:").append(varValue).append( " type:").append(varType).toString());

            try
            {
                DBUtilities.addVarToStatement(m_sectionName, pstmt, varID.intValue(), varValue, varType);
                varsCounter++;
            }
            catch (SQLException sqlE)
            {
                // The first failing binding ends the loop, and the message names the failing
                // element.
                throw new UnloaderXMLException(UnloaderXMLException.toMessage(logger.getMSGTranslation("2050112", null, null),
                    listElement), sqlE);
            }
        }
    }

    /**
     * finds the query Element in the pre-defined file using
     * section, version, and query name.
     */
    public Element FindQueryInFile(String fileName, String sectionName, String versionName, String queryName)
    throws UnloaderException
    {
        Element queryElement = null;
        Element fileRootElement = null;
        Element sectionElement = null;
        Element sectionElementNoVer = null;

        PredefinedQueriesLoader pql = PredefinedQueriesLoader.getInstance();
        // The file root comes from PredefinedQueriesLoader by file name; a null result is reported
        // as an error.
        fileRootElement = pql.getElement(fileName);

        if (null == fileRootElement)
        {
            throw new UnloaderXMLException(logger.getMSGTranslation("2050113", null, new Object[] { fileName}));
        }

        // Sections are the root's children whose element name is the section name, for example
        // <db> when the section is db.
        List<Element> sectionList = XmlUtility.getChildren(fileRootElement, sectionName);

        Element e = null;

        // When several sections lack a version, or several match it, the last one wins; a null
        // versionName matches no versioned section.
        for (int counter = 0; counter < sectionList.size(); counter++)
        {
            e = sectionList.get(counter);

            if (e.getAttributeValue("version") == null)
            {
                sectionElementNoVer = e;
            }
            else
            {
                if (e.getAttributeValue("version").equals(versionName))
                {
                    sectionElement = e;
                }
            }
        }

        // Lookup order: the section with the matching version, then the section without a version,
        // then the root's common element; the first that holds the name wins.
        queryElement = FindQueryInSection(sectionElement, queryName);

        if (queryElement == null)
        {
            queryElement = FindQueryInSection(sectionElementNoVer, queryName);
        }

        if (queryElement == null)
        {
            queryElement = FindQueryInSection(fileRootElement.getChild("common"), queryName);
        }

        return queryElement;
    }

    /**
     * Finds the query Element in a pre-defined query section using queryName.
     */
    public Element FindQueryInSection(Element sectionElement, String queryName)
    {
        List<Element> queriesList = null;
        Element queryElement = null;
        
        // Accepting null lets FindQueryInFile pass absent sections straight through.
        if (sectionElement == null)
        {
            return null;
        }

        queriesList = XmlUtility.getChildren(sectionElement, "predefined-query");

        // Stops at the first predefined-query whose name equals queryName; a null queryName
        // matches none.
        for (int counter = 0; counter < queriesList.size() && null == queryElement; counter++)
        {
            queryElement = queriesList.get(counter);

            if (!queryElement.getAttributeValue("name").equals(queryName))
            {
                queryElement = null;
            }
        }

        return queryElement;
    }

    /**
     * extract the select list from the queryText and add the values to the aliasList.
     * An item in the list will be added only if it was aliased.
     */
    private void addSelectListToAliasList(String queryText, List<Element> aliasList)
    {
        StringTokenizer strTok = null;
        // Only all-upper or all-lower SELECT and FROM are found, and the first occurrence of each
        // is used.
        int selectLocation = queryText.indexOf("SELECT");
        int selectLocation2 = queryText.indexOf("select");

        if (selectLocation < 0)
        {
            selectLocation = selectLocation2;
        }

        int fromLocation = queryText.indexOf("FROM");
        int fromLocation2 = queryText.indexOf("from");

        if (fromLocation < 0)
        {
            fromLocation = fromLocation2;
        }

        // +6 skips the keyword; -1 drops the character just before FROM.
        String partialText = queryText.substring(selectLocation + 6, fromLocation-1);
        partialText = partialText.trim();

        // A leading DISTINCT is cut off so that it is not read as part of the first item.
        if (partialText.startsWith("DISTINCT") || partialText.startsWith("distinct"))
        {
            partialText = partialText.substring(8);
        }

        partialText = partialText.trim();

        int location = -2;
        int position = 1;

        // Items are numbered from 1 in select-list order. For SELECT e.id emp_id, name AS "full
        // name" FROM emp this yields #emp_id# = 1, !emp_id! = e.id, #full name# = 2 and !full
        // name! = name.
        while ((location = findNextItemInSelectList(partialText)) > 0)
        {
            strTok = new StringTokenizer(partialText.substring(0, location));
            addTokenToList(strTok, aliasList, position);
            partialText = partialText.substring(location+1);
            position++;
        }

        // The item after the last separating comma, or the whole list when it has no comma.
        strTok = new StringTokenizer(partialText);
        addTokenToList(strTok, aliasList, position);
    }

    /**
     * returns the location of the next comma separating select list items,
     * skipping commas inside quotes and brackets, or -1 if there is none.
     */
    private int findNextItemInSelectList(String text)
    {
        int comaLocation = text.indexOf(",");

        if (comaLocation == -1)
        {
            return comaLocation;
        }

        int quoteLocation = text.indexOf("'");
        int dQuoteLocation = text.indexOf("\"");

        int bracketLocation = text.indexOf("(");

        // While a quote, double quote or ( comes before the current comma, its closer is sought.
        // If the closer lies beyond the comma, the comma is inside and the next one is taken;
        // otherwise the search moves on to the next opener. For nvl(a,b) x, c the comma at 5 lies
        // inside the brackets at 3 and 7, so 10 is returned.
        while (((comaLocation > quoteLocation && quoteLocation > -1) || (comaLocation > dQuoteLocation && dQuoteLocation > -1) || (comaLocation > bracketLocation && bracketLocation > -1)) && comaLocation > -1)
        {
            if (comaLocation > quoteLocation && quoteLocation > -1)
            {
                quoteLocation = text.indexOf("'", quoteLocation+1);

                if (quoteLocation > comaLocation)
                {
                    comaLocation = text.indexOf(",", comaLocation+1);
                }
                else
                {
                    if (quoteLocation > -1)
                    {
                        quoteLocation = text.indexOf("'", quoteLocation + 1);
                    }
                }
            }
            else if (comaLocation > dQuoteLocation && dQuoteLocation > -1)
            {
                dQuoteLocation = text.indexOf("\"", dQuoteLocation+1);

                if (dQuoteLocation > comaLocation)
                {
                    comaLocation = text.indexOf(",", comaLocation+1);
                }
                else
                {
                    if (dQuoteLocation > -1)
                    {
                        dQuoteLocation = text.indexOf("\"", dQuoteLocation + 1);
                    }
                }
            }
            else if (comaLocation > bracketLocation && bracketLocation > -1)
            {
                bracketLocation = text.indexOf(")", bracketLocation+1);

                if (bracketLocation > comaLocation)
                {
                    comaLocation = text.indexOf(",", bracketLocation+1);
                    bracketLocation = text.indexOf("(", bracketLocation + 1);
                }
                else
                {
                    if (bracketLocation > -1)
                    {
                        bracketLocation = text.indexOf("(", bracketLocation + 1);
                    }
                }
            }
        }

        return comaLocation;
    }

    /**
     * parse the string tokenizer, and add to the list the parsed element.
     */
    private void addTokenToList(StringTokenizer strTok, List<Element> aliasList, int position)
    {
        // The first token is the column expression; an item adds entries only when an alias
        // follows it, but unaliased items still take up a position.
        String colName = strTok.nextToken();
        String alias = null;
        String token = null;
        String c = null;

        if (1 == strTok.countTokens())
        {
            //we have something like 'col_x name', the single remaining token is the alias
            alias = strTok.nextToken();
        }
        else if (strTok.countTokens() > 1)
        {
            token = strTok.nextToken();

            // An AS keyword in any case is skipped.
            if (token.equalsIgnoreCase("AS"))
            {
                token = strTok.nextToken();
            }

            //we have some alias like "col_x AS name" or "col_x "dude dude2"";
            //a quoted alias is joined from its tokens until the closing quote.
            if (token.startsWith("\""))
            {
                c = "\"";
                alias = token.substring(1);
            }
            else if (token.startsWith("'"))
            {
                c = "'";
                alias = token.substring(1);
            }
            else
            {
                alias = token;
            }

            // Tokens are rejoined with single spaces, so whitespace runs inside a quoted alias
            // shrink to one space.
            if (null != c)
            {
                boolean completed = false;

                while (strTok.countTokens() > 0 && !completed)
                {
                    token = strTok.nextToken();
                    alias = new StringBuffer().append(alias).append(" ").append(token).toString();

                    if (alias.endsWith(c))
                    {
                        alias = alias.substring(0, alias.length()-1);
                        completed = true;
                    }

                }

                // Strips the closing quote of a one-token quoted alias such as AS "name", for
                // which the loop above never runs.
                if (alias.endsWith(c))
                {
                    alias = alias.substring(0, alias.length()-1);
                }
            }
        }

        if (null != alias)
        {
            // Each alias gives two parameters: #alias# for its 1-based position and !alias! for
            // its column expression.
            Element noE = new Element("parameter");
            noE.setAttribute("name",
                new String(new StringBuffer().append("#").append(alias).append("#").toString()));
            noE.setAttribute("value", Integer.toString(position));

            Element nameE = new Element("parameter");
            nameE.setAttribute("name",
                new String(new StringBuffer().append("!").append(alias).append("!").toString()));
            nameE.setAttribute("value", colName);

            aliasList.add(noE);
            aliasList.add(nameE);
        }
    }

    /**
     * adds alias elements to the aliasList param. Each element should have
     * a name and a value; its name will be surrounded by ! if it isn't already,
     * and its value has the query parameters replaced.
     */
    private void addAliasesToAliasList(List<Element> aliasList, List<Element> aliasElements, List<Element> parameters)
    throws UnloaderException
    {
        Element aliasElement = null;
        Element addElement = null;
        String name = null;
        String value = null;

        if (aliasElements.size() == 0)
        {
            return;
        }

        for (int counter = 0; counter < aliasElements.size(); counter++)
        {
            aliasElement = aliasElements.get(counter);
            // Names not starting with ! are wrapped, so total becomes !total!; a name starting
            // with ! is used as given.
            name = aliasElement.getAttributeValue("name").trim();

            if (!name.startsWith("!"))
            {
                name = new StringBuffer().append("!").append(name).append("!").toString();
            }

            // Alias values may use the request's ~name~ parameters, which are expanded here.
            value = replacePredefinedParameters(aliasElement.getAttributeValue("value"),
                    parameters).trim();

            addElement = new Element("parameter");
            addElement.setAttribute("name", name);
            addElement.setAttribute("value", value);
            aliasList.add(addElement);
        }
    }

    /**
     * add "~" to parameter names, so we could distinguish them from other parameters.
     */
    private void modifyParams(List<Element> parameters)
    {
        Element param = null;
        String name = null;

        for (int counter = 0; counter < parameters.size(); counter++)
        {
            param = parameters.get(counter);
            name = param.getAttributeValue("name");

            // Names already starting with ~ are kept, so a second call does not wrap them again;
            // others are changed on the request's own element.
            if (!name.startsWith("~"))
            {
                param.removeAttribute("name");
                param.setAttribute("name", new StringBuffer().append("~").append(name).append("~").toString());
            }
        }
    }
}
