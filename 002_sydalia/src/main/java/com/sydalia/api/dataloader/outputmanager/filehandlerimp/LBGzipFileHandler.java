/*
 * Writes rows like its parent, but the LoadBuilder writes into a gzip-compressed stream and is
 * created with a configured pool name. The header registers the rowset through the shorter
 * addRowset form, with no ignore-duplicates flag and no sign file name.
 */
package com.sydalia.api.dataloader.outputmanager.filehandlerimp;

import com.sydalia.api.dataloader.outputmanager.OutputHandler;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.loader.LoadBuilder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class LBGzipFileHandler extends LBFileHandler {

    protected String poolName;

    public LBGzipFileHandler() {
    }

    protected LBGzipFileHandler(LBGzipFileHandler other) {
        super(other);
        this.poolName = other.poolName;
    }

    protected void openWriter() throws IOException {
      // Unlike the parent, this stream does not open in append mode, so opening an existing path
      // overwrites it. A gzip file is complete only once its stream has been finished or closed.
      loadBuilder = new LoadBuilder(new GZIPOutputStream(
                                        new FileOutputStream(outputFile)),
                                    poolName);
    }

    public void init(Conf config) throws Exception {
        super.init(config);

        poolName = config.getString("pool-name");
    }

    protected void writeHeader() throws IOException {
        loadBuilder.addRowset(exportTableName, getListRecordNames(), false,
                              false, singleCommit, false);
    }

    public OutputHandler createNew() {
        return new LBGzipFileHandler(this);
    }

}
