/*
 * Writes records through a LoadBuilder onto a file stream instead of as text lines. The header
 * step registers a rowset for the export table with the column titles, commit and duplicate flags,
 * and a sign file name. Each record then becomes one row, with values from the field parsers in
 * configured order. The builder is created on the first record and flushed and closed by
 * closeWriter.
 */
package com.sydalia.api.dataloader.outputmanager.filehandlerimp;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.outputmanager.OutputHandler;
import com.sydalia.api.dataloader.outputmanager.OutputterException;
import com.sydalia.api.dataloader.outputmanager.outputparser.OutputParserInterface;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.loader.LoadBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class LBFileHandler extends AbstractFileHandler {
	/**
	 * Set only between openWriter and closeWriter; writeRecord treats it as the "file is open"
	 * flag.
	 */
	LoadBuilder loadBuilder = null;

	protected boolean singleCommit;
	protected boolean ignoreDups;
	protected String exportTableName;
	/**
	 * Scratch list reused for every row; each handler copy gets its own.
	 */
	protected ArrayList<String> recordValues;

	public LBFileHandler() {
	}

	protected LBFileHandler(LBFileHandler other) {
		super(other);
		this.singleCommit = other.singleCommit;
		this.ignoreDups = other.ignoreDups;
		this.exportTableName = other.exportTableName;
		// Reads recOrder after super(other) has copied it; the length is only the list's starting
		// capacity.
		this.recordValues = new ArrayList<String>(this.recOrder.length);
	}

	public void init(Conf config) throws Exception {
		super.init(config);

		this.exportTableName = config.getString("export-table-name");
		Conf lbConf = config.getConf("load-builder-outputer-conf");
		this.singleCommit = lbConf.getBoolean("single-commit", true);
		this.ignoreDups = lbConf.getBoolean("ignore-duplicates", false);

		recordValues = new ArrayList<String>(recOrder.length);
	}

	public OutputHandler createNew() {
		return new LBFileHandler(this);
	}

	protected void writeHeader() throws IOException {
		// The sign file name here is built from the bare file name, while signFile builds one from
		// the absolute path.
		loadBuilder.addRowset(exportTableName, getListRecordNames(), false,
				false, singleCommit, ignoreDups, false, false, false,
				fileNameBuilder.getSignFileName(outputFile.getName()));
	}

	public void writeRecord(Record rec) throws OutputterException {
		if (outputFile == null) {
			outputFile = new File(getOutputDirectory() + File.separator
					+ getFileName(rec));
		}
		if (loadBuilder == null) {
			openFile();
		}

		try {
			loadBuilder.addRowToRowset(getListRecordValues(rec));
		} catch (Exception ioex) {
			throw new OutputterException(ioex);
		}
	}

	protected void openWriter() throws IOException {
		loadBuilder = new LoadBuilder(new FileOutputStream(outputFile, true),
				false);
	}

	public void closeWriter() throws IOException {
		if (loadBuilder != null) {
			loadBuilder.flushStream();
			loadBuilder.closeHandler();
			loadBuilder = null;
		}
	}

	/**
	 * Clearing and then adding by index rebuilds the row in recOrder positions. Returning a copy
	 * lets the caller keep its row while recordValues is reused for the next record.
	 */
	protected List<Object> getListRecordValues(Record rec)
			throws OutputterException {
		recordValues.clear();

		for (int i = 0; i < recOrder.length; i++) {
			OutputParserInterface opi = parserManager.getParser(recOrder[i]);
			recordValues.add(i, opi.parse(rec));
		}

		return new LinkedList<Object>(recordValues);
	}

	protected List<Object> getListRecordNames() {
		return new LinkedList<Object>(Arrays.asList(this.columnNames));
	}
}
