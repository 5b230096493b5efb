package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.record.recordTypes.RecordTypeSettings;
import com.sydalia.api.dataloader.parser.ParserInterface;
import com.sydalia.api.dataloader.parser.ParserManager;
import com.sydalia.api.sharedutil.configuration.Conf;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Extension to OrderedRecordProcessor with CSV features
 */
public class CSVFileRecordProcessor
    extends OrderedRecordProcessor {

  protected String fieldSeparator;
  protected String recordSeparator = "\r\n";
  protected StringTokenizer tokenizer;
  /**
   * Holds the 4 characters that hasNext reads ahead.
   */
  protected char[] buff = new char[4];

  /**
   * @param record a Record to be used as template for parsing
   * @param parserManager ths ParserManager holding the parsers for each field.
   */
  public CSVFileRecordProcessor(Record record, ParserManager parserManager) {
    this.m_record = record;
    m_parserManager = parserManager;
  }

  public CSVFileRecordProcessor() {

  }

  public void init(Conf conf)
      throws Exception {
    super.init(conf);
    fieldSeparator = conf.getString("field-separator", "\t");

  }

  public Record process(Object obj)
      throws Exception {
    return process((BufferedReader) obj);
  }

  /**
   * Parse the record.
   *
   * @param br BufferedReader to read from.
   * @return the parsed Record
   * @throws Exception
   */
  public Record process(BufferedReader br)
      throws Exception {

    try {

      // The record type settings are fetched again for every line, so the parser manager given to
      // the constructor is replaced here.
      String sLine = br.readLine();

      RecordTypeSettings recordTypeSettings = getRecordTypesManager().getRecordTypeSetting();
      Record newRecord = recordTypeSettings.getRecord();
      m_parserManager = recordTypeSettings.getParserManager();

      // Separators are returned as tokens so that an empty column keeps later values on their
      // own columns.
      tokenizer = new StringTokenizer(sLine, fieldSeparator, true);

      ParserInterface pi = null;
      int i = 0;
      boolean afterSeparator = true;

      while (tokenizer.hasMoreTokens()) {
        String token = tokenizer.nextToken();
        if (token.length() == 1 && fieldSeparator.indexOf(token.charAt(0)) >= 0) {
          if (afterSeparator) {
            i++;
          }
          afterSeparator = true;
          continue;
        }
        afterSeparator = false;
        try {

          // Fields map to m_columnOrder by position; a line with more fields than columns fails
          // with an error naming the column.
          pi = m_parserManager.getParser(m_columnOrder[i]);

          if (pi != null) {
            // A field without a parser is consumed and skipped.
            pi.parse(newRecord, token);
          }

        } catch (Exception e) {

          throw new InputManagementException(
              "record processing error - input field: " + m_columnOrder[i]);
        }

        i++;
      }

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

  public boolean hasNext(Object obj)
      throws Exception {
    return hasNext((BufferedReader) obj);
  }

  /**
   * Check if there is more data not parsed from source.
   *
   * @param br BufferedReader to read from.
   * @return true if there is more data.
   * @throws Exception
   */
  public boolean hasNext(BufferedReader br)
      throws Exception {

    boolean result = false;

    // ready() only reports that a read will not block, so a slow stream can look exhausted. The
    // mark of 300 leaves room for the 4 peeked characters to be undone by reset().
    if (br.ready()) {
      br.mark(300);
      if (br.read(buff, 0, 4) > -1) {
        br.reset();
        result = true;
      }
    }

    return result;
  }

}
