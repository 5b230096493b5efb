/*
 * Writes each record as one delimited text line with fields in configured order. Fields are
 * separated by a tab and lines end in CR LF unless configured otherwise. The file opens lazily in
 * append mode on the first record, and the header line of column titles comes first when enabled.
 * Output goes through a buffered writer, so data reaches the file when the buffer fills or
 * closeWriter flushes it.
 */
package com.sydalia.api.dataloader.outputmanager.filehandlerimp;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.outputmanager.OutputHandler;
import com.sydalia.api.dataloader.outputmanager.OutputterException;
import com.sydalia.api.dataloader.outputmanager.outputparser.OutputParserInterface;
import com.sydalia.api.sharedutil.configuration.Conf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class CSVFileHandler extends AbstractFileHandler {
    protected Writer writer = null;
    protected String fieldSeparator;
    protected String recordSeparator;
    protected String outputEncoding; // the encoding of the output file

    public CSVFileHandler() {
    }

    /**
     * outputEncoding is copied and used for writing. Without it the platform default charset is
     * used.
     */
    protected CSVFileHandler(CSVFileHandler other) {
        super(other);

        fieldSeparator = other.fieldSeparator;
        recordSeparator = other.recordSeparator;
        outputEncoding = other.outputEncoding;
    }

    public void init(Conf config) throws Exception {
        super.init(config);

        this.fieldSeparator = config.getString("field-separator", "\t");
        this.recordSeparator = config.getString("record-separator",
							        "\r\n");
        // A missing or empty value leaves openWriter on the platform default charset.
        this.outputEncoding = config.getString("output-encoding");
    }

    public OutputHandler createNew() {
        return new CSVFileHandler(this);
    }

    /**
     * Joins the titles with the field separator and no trailing separator; titles A, B, C with a
     * tab give "A\tB\tC" followed by the record separator.
     */
    protected void writeHeader() throws IOException {
        StringBuffer output = new StringBuffer();
        for (int i = 0; i < columnNames.length; i++) {
            output.append(columnNames[i]);
            if (i < columnNames.length - 1) {
                output.append(fieldSeparator);
            }
        }
        output.append(recordSeparator);
        writer.write(output.toString());
    }

    public void writeRecord(Record rec) throws OutputterException {
        // The file name comes from the first record written to a file; later records go to the
        // same file until it is signed or deleted.
        if (outputFile == null) {
            outputFile = new File(outputDirectory + File.separator +
					      getFileName(rec));
        }
        if (writer == null) {
            openFile();
        }
        StringBuffer output = new StringBuffer();
        for (int i = 0; i < recOrder.length; i++) {
	  // Each field's text comes from the parser registered under its name, written as parsed with
	  // no quoting.
	  OutputParserInterface outputParser = parserManager.getParser(recOrder[i]);
          output.append(outputParser.parse(rec));
          if(i < recOrder.length - 1)
            output.append(fieldSeparator);
        }

        output.append(recordSeparator);

        try {
            writer.write(output.toString());
        }
        catch (IOException ioex) {
            throw new OutputterException(ioex);
        }
    }

    protected void openWriter() throws IOException {
      // Append mode makes a reopen of the same path after a close continue the file rather than
      // truncate it.
      FileOutputStream fStream = new FileOutputStream(outputFile.getCanonicalPath(), true);
      // An unknown encoding name throws UnsupportedEncodingException, an IOException, which
      // openFile wraps in an OutputterException.
      Writer fWriter = outputEncoding == null || outputEncoding.length() == 0 ? new OutputStreamWriter(fStream)
                                              : new OutputStreamWriter(fStream, outputEncoding);
      writer = new BufferedWriter(fWriter);
    }

    /**
     * Errors on flush or close are swallowed, and writer is reset to null in every case so the
     * next writeRecord reopens the file.
     */
    protected void closeWriter() {
        if (writer == null) {
            return;
        }
        try {
            writer.flush();

            writer.close();
        }
        catch (IOException ioe) {
            //what can we do...
        }
        finally {
           writer = null;
        }
    }
}
