package com.sydalia.api.dataloader.inputmanagement.rowset;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.record.recordTypes.RecordTypeSettings;
import com.sydalia.api.dataloader.inputmanagement.InputManagementException;
import com.sydalia.api.dataloader.inputmanagement.OrderedRecordProcessor;
import com.sydalia.api.dataloader.parser.ParserInterface;
import com.sydalia.api.sharedutil.configuration.Conf;

import java.util.StringTokenizer;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Turns each row element's text into a Record. The fields are split by the separator and matched
 * by position to column names read from the file's columns header.
 */
public class RowsetRecordProcessor extends OrderedRecordProcessor
{
    /**
     * This is the default separator, used when "field-separator" is not configured.
     * StringTokenizer treats each character of the separator string as a delimiter.
     */
    public static final String PW_ROW_FIELDS_SEPARATOR = "^";
    protected static final String COLUMNS_ELEMENT = "columns";
    protected static final String COLUMN_ELEMENT = "column";
    protected static final String ROW_ELEMENT = "row";



    protected String fieldSeparator;
    protected StringTokenizer tokenizer;

    /**
     * This method is called when the ReecordProcessor is loaded and unstanciated.
     * Initialize the object with the required parameters.
     *
     * @param conf Configuration object for the current instance.
     *
     */
    public void init(Conf conf)
            throws Exception
    {
        super.init(conf);

        // The configured order holds only until initColumnsOrder runs, which overwrites it entry
        // by entry. The file header can therefore hold no more columns than this array has slots.
        m_columnOrder = conf.getStringArray("fields-order", "field");  //read the order of the fields

        fieldSeparator = conf.getString("field-separator", PW_ROW_FIELDS_SEPARATOR);
    }

    /**
     * Check if <row> tag is present
     *
     * @return Boolean indicating if the data stream contains more records to be processed.
     */

    public boolean hasNext(Object obj)
            throws Exception
    {
        XMLStreamReader xmlStreamReader = (XMLStreamReader) obj;
        return hasNext(xmlStreamReader);
    }

    public boolean hasNext(XMLStreamReader xmlStreamReader)
            throws Exception
    {
        // A row is available only when the reader currently sits on a row start element. Any other
        // position, including the end of the document, ends the iteration.
        return (xmlStreamReader.getEventType() == XMLStreamConstants.START_ELEMENT && xmlStreamReader.getName().toString().equals(ROW_ELEMENT));
    }

    /**
    * Load columns and set values from row
     *
     * @return Record
     */

    public Record process(Object obj)
            throws Exception
    {
        return process((XMLStreamReader)obj);
    }


    public Record process(XMLStreamReader xmlStreamReader)
            throws Exception
    {
        //get this thread record type settings - Record and ParserManager objects relevant to the current thread
        RecordTypeSettings recordTypeSettings = getRecordTypesManager().getRecordTypeSetting();
        Record newRecord = recordTypeSettings.getRecord();      //empty record related to the current thread
        m_parserManager = recordTypeSettings.getParserManager();  //parser manager related to the current thread

        // read record row string
        String rowFieldsStr = getRowFieldsString(xmlStreamReader);
        // Empty fields produce no token. StringTokenizer merges adjacent separators, so later
        // values shift onto earlier columns.
        this.tokenizer = new StringTokenizer(rowFieldsStr, fieldSeparator);
        ParserInterface pi = null;
        String rowFieldValueToken;

        int columnIndex = 0;

        // set row values into record fields
        while(tokenizer.hasMoreTokens())
        {
            rowFieldValueToken = tokenizer.nextToken();
            try
            {
                // There are no bounds checks here. A row with more tokens than columns throws
                // ArrayIndexOutOfBoundsException, which is then reported as a field error on the
                // same out-of-range index. Columns that have no parser are skipped silently.
                pi = m_parserManager.getParser(m_columnOrder[columnIndex]);
                if (pi != null)
                {
                    String fieldValue = getFieldPureValueFromToken(rowFieldValueToken);
                    pi.parse(newRecord, fieldValue);
                }
            }
            catch (Exception e)
            {
                // try to close the XMLReader
                boolean streamClosed = true;
                try
                {
                    // The reader is closed on any field error, so the rest of the file cannot be
                    // read after one bad row.
                    xmlStreamReader.close();
                }
                catch (XMLStreamException xse)
                {
                    streamClosed = false;
                }

                // clean the xmlReader object
                xmlStreamReader = null;

                // throw the exception with the relevant data
                String exceptionMsg = new StringBuffer()
                                            .append("record processing error - input field: ")
                                            .append(m_columnOrder[columnIndex]).toString();

                if (streamClosed == false)
                {
                    exceptionMsg = new StringBuffer().append(exceptionMsg)
                                            .append(". XML stream was not closed.").toString();
                }

                throw new InputManagementException(exceptionMsg);
            }

            columnIndex++;
        }

        // Make sure we have reached the </row> tag and set the reader pointer to next &lt;row&gt; or </rows> tag
        finishReadingElement(xmlStreamReader);

        return newRecord;
    }

    /**
     * Read between elements of the <code>xmlStreamReader</code> and returning text of the relevant row
     *
     * @param xmlStreamReader the reader positioned at the row element whose text is returned
     * @exception InputManagementException if the reader is not at a row element or reading fails
     * @return elements text of this reader
     */
    protected String getRowFieldsString(XMLStreamReader xmlStreamReader)
            throws InputManagementException
    {
        try
        {
            // Check the tag indicates we have a record to process
            if (xmlStreamReader.getEventType() == XMLStreamConstants.START_ELEMENT && xmlStreamReader.getName().toString().equals(ROW_ELEMENT))
            {
                return xmlStreamReader.getElementText();
            }
        }
        catch (XMLStreamException xse)
        {
            throw new InputManagementException(xse.getMessage());
        }

        throw new InputManagementException("Rowset processing error - illegal nodes structure found");
    }

    /**
     * @param rowFieldValueToken - field value retrieved with its length
     * @return field pure value, without its length
     * */
    protected String getFieldPureValueFromToken(String rowFieldValueToken)
    {
        // A token starts with one digit giving how many length digits follow, then the length,
        // then the value. For example, "3105abc..." has 1 length digit, the length "3", and the
        // value "105abc...". Put as "2" + "12" + "hello world!", the token "212hello world!"
        // yields "hello world!". The length itself is not checked. An empty token cannot occur,
        // but a non-digit first character gives -1, and the whole token is kept.
        int lengthOfLength = Character.digit(rowFieldValueToken.charAt(0), 10);
        return rowFieldValueToken.substring(lengthOfLength + 1);
    }

    /**
     * Check if the last tag was closed in the reader
     *
     */
    protected void finishReadingElement(XMLStreamReader xmlStreamReader)
            throws InputManagementException
    {
        int xmlEventType = xmlStreamReader.getEventType();

        try
        {
            // xmlEventType is read once before the loop and never updated. If the reader is not on
            // an END_ELEMENT when called, this loop runs to the end of the document.
            while (xmlStreamReader.hasNext() && xmlEventType != XMLStreamConstants.END_ELEMENT)
            {
                xmlStreamReader.next();
            }

            if (xmlEventType == XMLStreamConstants.END_ELEMENT)
            {
               // This step moves past the closing tag and any whitespace or comments that follow the row.
               xmlStreamReader.next();
               while (xmlStreamReader.hasNext() && (xmlStreamReader.isWhiteSpace() || xmlStreamReader.getEventType() == XMLStreamConstants.COMMENT))
               {
                   xmlStreamReader.next();
               }
            }
        }
        catch (XMLStreamException xse)
        {
            throw new InputManagementException(xse);
        }
    }

    // Loads columns order information from the header of the rowset file
    public void initColumnsOrder(XMLStreamReader xmlStreamReader)
            throws Exception
    {
        //get to columns tag
        while (xmlStreamReader.getEventType() != XMLStreamConstants.START_ELEMENT ||
                !xmlStreamReader.getName().toString().equals(COLUMNS_ELEMENT))
        {
            if (xmlStreamReader.hasNext())
            {
                xmlStreamReader.next();
            }
            else
            {
                throw new InputManagementException("Cannot find <columns> node");
            }
        }

        int columnIndex = 0;

        //read columns name from columns tag
        while (xmlStreamReader.hasNext())
        {
            // nextTag skips whitespace and comments, and throws on any other non-whitespace text
            // between tags.
            xmlStreamReader.nextTag();

            int eventType = xmlStreamReader.getEventType();
            if(eventType == XMLStreamConstants.START_ELEMENT)
            {
                String elementName = xmlStreamReader.getName().toString();
                if (elementName.equals(COLUMN_ELEMENT))
                {
                        m_columnOrder[columnIndex] = xmlStreamReader.getElementText();
                        columnIndex++;
                }
                else if (elementName.equals(ROW_ELEMENT))
                {
                    // Stops at the first row start element, leaving the reader positioned on it
                    // for hasNext.
                    break;
                }
                else
                {
                    throw new InputManagementException("Illegal rowset file structure");
                }
            }
            else if(eventType == XMLStreamConstants.END_ELEMENT)
            {
                String elementName = xmlStreamReader.getName().toString();
                if(elementName.equals(COLUMNS_ELEMENT))
                {
                    // After the columns end tag the reader moves past any whitespace or comments.
                    // Unless the next event is the first row start tag, hasNext will report no rows.
                    xmlStreamReader.next();
                    while (xmlStreamReader.hasNext() && (xmlStreamReader.isWhiteSpace() || xmlStreamReader.getEventType() == XMLStreamConstants.COMMENT))
                    {
                        xmlStreamReader.next();
                    }
                    break;
                }
                else
                {
                    throw new InputManagementException("Illegal rowset file structure");
                }
            }
        }
    }

    // Returns array of column names as they're stored in the rowset file settings
    String[] getColumnsOrder()
    {
        return m_columnOrder;
    }

    // Overrides array of column names as they're stored in the rowset file settings
    void setColumnsOrder(String[] columnOrder)
    {
        m_columnOrder = columnOrder;
    }



    // Returns column name by the columns array position
    // If column name with such index does not exist returns null
    public String getColumnName(int columnIndex)
    {
        if (m_columnOrder == null || columnIndex < 0 || columnIndex >= m_columnOrder.length)
            return null;

        return m_columnOrder[columnIndex];
    }
}
