/*
 * Builds one record per call by reading fields from a raw input stream in a fixed, configured
 * column order, each field consumed by the parser registered under its name. The record type and
 * parser set are fetched afresh from the record-types manager on every call, so m_parserManager is
 * overwritten each time. Any failure closes the stream and rethrows as InputManagementException,
 * so the stream cannot be reused afterwards.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.record.recordTypes.RecordTypeSettings;
import com.sydalia.api.dataloader.parser.ParserInterface;
import com.sydalia.api.dataloader.parser.ParserManager;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.InputStream;

public abstract class OrderedRecordProcessor
        extends
        AbstractRecordProcessor
        implements Configurable
{
    protected ParserManager m_parserManager;
    protected Record m_record;
    protected String [] m_columnOrder;

    public OrderedRecordProcessor(Record record, ParserManager parserManager, String [] columnOrder)
    {
        m_record = record;
        m_parserManager = parserManager;
        m_columnOrder = columnOrder;
    }

    public OrderedRecordProcessor()
    {
    }

    public void init(Conf conf)
            throws Exception {
        super.init(conf);
        // Read from fields-order with key name; this array fixes the sequence in which parsers
        // consume the stream.
        m_columnOrder = conf.getStringArray("fields-order","name");
    }


    public Record process(Object obj)
            throws Exception {
        return process( (InputStream) obj);
    }

    public Record process(InputStream in)
            throws Exception {
        try {
            RecordTypeSettings recordTypeSettings =
                    getRecordTypesManager().getRecordTypeSetting();
            Record newRecord = recordTypeSettings.getRecord();
            m_parserManager = recordTypeSettings.getParserManager();
            ParserInterface pi = null;
            for (int i = 0; i < m_columnOrder.length; i++) {
                 pi = m_parserManager.getParser(m_columnOrder[i]);
                if (pi != null) {
                    pi.parse(newRecord, in);
                } else {
                    // A missing parser is only logged, so that column's bytes are not consumed and
                    // the next parser reads from where the previous one stopped.
                    Logger.severe("9010020", m_columnOrder[i]);
                }
            }
            return newRecord;
        } catch (Exception ioe) {

            try {
                in.close();
                in = null;
            } catch (Exception ioe1) {
                in = null;
            }

            throw new InputManagementException(ioe);
        }
    }
}
