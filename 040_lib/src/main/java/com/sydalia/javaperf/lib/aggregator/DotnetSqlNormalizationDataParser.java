package com.sydalia.javaperf.lib.aggregator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.apache.xerces.jaxp.SAXParserImpl;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds SQLStatement objects from a sqls/sql/hashCode/text document; parse()
 * returns null if no "sqls" root element was seen.
 */
public class DotnetSqlNormalizationDataParser extends DefaultHandler
{
  public static final String DEFAULT_SQL_TEXT = "DotnetSql";

  private InputStream is = null;

  private String currentNodeText = null;

  private SQLStatement currentSqlStatement = null;

  private List sqlStatementsList = null;

  private boolean isInsideHashCodeNode = false;

  private boolean isInsideSqlTextNode = false;

  public DotnetSqlNormalizationDataParser(InputStream is)
  {
    super();
    this.is = is;
  }

  /**
    * This method handles the start of the sqls, sql, hashCode and text elements.
    */
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
  {
    // Element "sqls" is the root element, but we don't deal with it
    // except making a new SQLStatement list.
    if ("sqls".equals(qName))
    {
      sqlStatementsList = new ArrayList();
    }
    // else we deal with the "sql" tag
    else if ("sql".equals(qName))
    {
      currentSqlStatement = new SQLStatement(DEFAULT_SQL_TEXT);
    } else if ("hashCode".equals(qName))
    {
      isInsideHashCodeNode = true;
    } else if ("text".equals(qName))
    {
      isInsideSqlTextNode = true;
    }
  }

  /**
    * This method handles the end of the sqls, sql, hashCode and text elements.
    */
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    // Element "sqls" is the root element, but we don't deal with it
    // except resetting the current SQLStatement.
    if ("sqls".equals(qName))
    {
      currentSqlStatement = null;
    }
    // else we deal with the "sql" tag
    else if ("sql".equals(qName))
    {
      // A "sql" element outside "sqls" leaves the list null and throws NullPointerException here.
      sqlStatementsList.add(currentSqlStatement);
      currentSqlStatement = null;
    } else if ("hashCode".equals(qName))
    {
      // An empty hashCode or text element never fires characters(), so null is stored.
      currentSqlStatement.setHashCode(currentNodeText);
      isInsideHashCodeNode = false;
      currentNodeText = null;
    } else if ("text".equals(qName))
    {
      currentSqlStatement.setStatement(currentNodeText);
      currentNodeText = null;
      isInsideSqlTextNode = false;
    }

  }

  /**
    * This method collects the text of the hashCode and text elements.
    */
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    if (isInsideHashCodeNode || isInsideSqlTextNode)
    {
      // String.valueOf copies the whole buffer before cutting the slice; new String(ch, start,
      // length) gives the same text.
      String tempNodeText = String.valueOf(ch).substring(start, start + length);

      // SAX may split text into several chunks; the chunks of both hashCode and text are
      // concatenated.
      if (currentNodeText != null)
      {
        tempNodeText = new StringBuffer().append(currentNodeText).append(tempNodeText).toString();
      }

      currentNodeText = tempNodeText;
    }
  }

  /**
    * This method parses the input stream given to the constructor.
    * 
    * @return The list of parsed SQL statements.
    */
  public List parse() throws Exception
  {
    InputSource inputSource = new InputSource(is);

    /*
     * Parser uses Xerces parser
     */
    SAXParserFactoryImpl factory = new SAXParserFactoryImpl();
    // external entities and DTDs are not resolved
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    // Disabling external entities and DTD loading keeps parsing from fetching outside resources.
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    SAXParserImpl saxParser = (SAXParserImpl) factory.newSAXParser();
    saxParser.parse(inputSource, this);

    return sqlStatementsList;
  }

}
