package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.record.recordTypes.RecordTypeSettings;
import com.sydalia.api.dataloader.parser.ParserInterface;
import com.sydalia.api.dataloader.parser.ParserManager;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * <p>Description: Class to process the input and generate the record object <BR>
 *  Properties:<BR>
 * record-separator: The string that separates between two different records. Must appear as a line by itself.<BR>
 * key-val-separator: The string that separates between the name of the field and its value.  */

public class FileRecordProcessor
    extends AbstractRecordProcessor
    implements Configurable
{
    protected String m_recordSeparator;
    protected String m_nameValSeparator = "=";
    protected ParserManager m_parserManager;
    protected Record m_record;
    private boolean m_afterSeparator = false;

    public FileRecordProcessor(Record record, ParserManager parserManager,
                               String recordSeparator, String nameValSeparator)
    {
        m_record = record;
        m_parserManager = parserManager;
        m_recordSeparator = recordSeparator;
        m_nameValSeparator = nameValSeparator;
    }

    public FileRecordProcessor()
    {
    }

    public void init(Conf conf)
            throws Exception {
        super.init(conf);
        m_nameValSeparator = conf.getString("key-val-separator");
        m_recordSeparator = conf.getString("record-separator");
    }

    public Record process(Object obj)
            throws Exception {
        return process( (BufferedReader) obj);
    }

    public Record process(BufferedReader br)
            throws Exception {
        try {
            String sLine;
            // Unless the previous record ended on a separator, skips up to the first separator
            // line; then skips past any repeated separators. A file that
            // ends before a separator makes equals throw NullPointerException.
            sLine = br.readLine();
            if (!m_afterSeparator) {
                while (!sLine.trim().equals(m_recordSeparator)) {
                    sLine = br.readLine();
                }
            }
            // Cleared until this record ends on a separator, so a record that fails leaves the
            // next call to skip its remaining lines.
            m_afterSeparator = false;
            while (sLine.trim().equals(m_recordSeparator)) {
                sLine = br.readLine();
            }
            RecordTypeSettings recordTypeSettings =
                    getRecordTypesManager().getRecordTypeSetting();
            Record newRecord = recordTypeSettings.getRecord();
            m_parserManager = recordTypeSettings.getParserManager();
            ParserInterface pi = null;
            // Ends at the next separator or the end of the stream; lines without the key/value
            // separator are ignored.
            while (sLine != null && ! (sLine.trim().equals(m_recordSeparator))) {
                int pos = 0;
                if ( (pos = sLine.indexOf(m_nameValSeparator)) != -1) {
                    String name = sLine.substring(0, pos).trim();
                    // pos + 1 assumes a one-character separator; a longer one would leave its tail
                    // in the value.
                    String val = sLine.substring(pos + 1).trim();
                    pi = m_parserManager.getParser(name);
                    try {
                        if (pi != null) {
                            pi.parse(newRecord, val);
                        } else {
                            Logger.warning("9010046", name);
                        }
                    } catch (Exception e) {
                        // The parser's own exception is replaced by this message, which names the
                        // field and value.
                        throw new InputManagementException(
                                new StringBuffer().append(
                                "record processing error - input field: ").append(
                                name).append(" val: ").append(val).toString());
                    }
                }
                sLine = br.readLine();
            }
            m_afterSeparator = sLine != null;
            return newRecord;
        } catch (IOException ioe) {

            try {
                br.close();
                br = null;
            } catch (IOException ioe1) {
                br = null;
            }

            throw new InputManagementException(ioe);
        }
    }

    /**
     * hasNext
     *
     * @param obj Object
     * @return boolean
     * @throws Exception
     */
    public boolean hasNext(Object obj) throws Exception {
        return hasNext( (BufferedReader) obj);
    }

    /**
     * Looks ahead for another separator line and rewinds so process can read it. The look-ahead
     * passes over the whole next record, so the mark keeps up to 1M characters for it; the reset
     * fails only for a longer record.
     */
    public boolean hasNext(BufferedReader br) throws Exception {
        boolean result = false;
        if (br.ready()) {
            br.mark(1 << 20);
            // Lines are trimmed here as in process, so a separator with spaces around it
            // matches in both.
            String sLine = br.readLine().trim();
            while (sLine != null) {
                if (sLine.equals(m_recordSeparator)) {
                    br.reset();
                    result = true;
                    break;
                }
                if (br.ready()) {
                    sLine = br.readLine().trim();
                } else {
                    sLine = null;
                }
            }
        }
        // The processor serves every file, so the next file starts as the first one did.
        m_afterSeparator &= result;
        return result;
    }
}
