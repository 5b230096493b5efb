/*
 * Writes each record as a block of "title=value" lines, one per configured field, after a
 * separator block. init builds both separators once by adding newlines, so writeRecord only has to
 * join them. The file opens lazily in append mode on the first record, and no header is written.
 * If writing a record fails, the current file is closed and deleted before the error is thrown.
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
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class LinedFileHandler extends AbstractFileHandler {
    protected Writer writer = null;
    protected String fieldSeparator;
    protected String recordSeparator;
    protected String outputEncoding; // the encoding of the output file

    public LinedFileHandler() {
    }

    protected LinedFileHandler(LinedFileHandler other) {
        super(other);

        fieldSeparator = other.fieldSeparator;
        recordSeparator = other.recordSeparator;
        outputEncoding = other.outputEncoding;
    }

    public void init(Conf config) throws Exception {
        super.init(config);

        // Each field line ends with the configured field separator; with the default empty string
        // every line ends in just "\n".
        this.fieldSeparator = config.getString("field-separator", "");
	this.fieldSeparator = new StringBuffer().append(fieldSeparator).append("\n")
	    .toString();
	this.recordSeparator = config.getString("record-separator",
			                        "--------------------");
	// The record separator is doubled over two lines, so with the default of twenty dashes every
	// record starts with two dash lines.
	this.recordSeparator = new StringBuffer().append(recordSeparator)
	    .append("\n").append(recordSeparator).append("\n").toString();
        this.outputEncoding = config.getString("output-encoding");
    }

    public OutputHandler createNew() {
        return new LinedFileHandler(this);
    }

    protected void writeHeader() throws IOException {
        // Intentionally left blank
    }

    // Each field is written on its own line as <column>=<value>

    public void writeRecord(Record rec) throws OutputterException {
        if (outputFile == null) {
            outputFile = new File(outputDirectory + File.separator +
					      getFileName(rec));
        }
        if (writer == null) {
            openFile();
        }
	try {
	    StringBuffer output = new StringBuffer();
	    output.append(recordSeparator);
	    for (int i = 0; i < recOrder.length; i++) {
		OutputParserInterface outputParser =
		    parserManager.getParser(recOrder[i]);
		// columnNames and recOrder share indexes, so the title and the parsed value here belong to
		// the same field.
		output.append(columnNames[i]);
		output.append("=");
		output.append(outputParser.parse(rec));
		output.append(fieldSeparator);
	    }
            writer.write(output.toString());
	} catch (IOException ioex) {
	  try {
	    deleteFile();
	  } catch (Exception ex) {}
	  throw new OutputterException(ioex);
	} catch (Throwable t) {
	  try {
	    deleteFile();
	  } catch (Exception ex) {}
	  throw new OutputterException(new IOException(t));
	}
    }

    protected void openWriter() throws IOException {
      // FileWriter uses the platform default charset, while the other branch applies the
      // configured encoding; both append.
      Writer fWriter = (outputEncoding == null || outputEncoding.length() == 0)
          ? new FileWriter(outputFile.getCanonicalPath(), true)
          : new OutputStreamWriter(new FileOutputStream(outputFile.getCanonicalPath(), true), outputEncoding);
      writer = new BufferedWriter(fWriter);
    }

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
