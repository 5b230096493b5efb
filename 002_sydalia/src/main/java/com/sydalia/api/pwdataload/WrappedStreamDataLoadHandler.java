/*
 * Copies a data file as text: it decodes the file with the import encoding and re-encodes it into
 * the output stream with the export encoding, both read by init and defaulting to UTF-8.
 * initExport wraps the caller's stream in a writer and must run before export. A charset name the
 * platform does not support surfaces as a PWDataLoadException from initExport.
 */
package com.sydalia.api.pwdataload;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class WrappedStreamDataLoadHandler extends AbstractDataLoadHandler
{
	OutputStreamWriter osw;
	protected String streamImportEncoding;
	protected String streamExportEncoding;
	
	public void init(Conf conf) throws PWDataLoadException
	{
		super.init(conf);
		streamImportEncoding = conf.getString("stream-import-encoding", "UTF-8");
		streamExportEncoding = conf.getString("stream-export-encoding", "UTF-8");
	}	
	
	protected void initExport(OutputStream outputStream) throws PWDataLoadException
	{
		try
		{
			osw = new OutputStreamWriter(outputStream, streamExportEncoding);
		}
		catch(UnsupportedEncodingException uee)
		{
			throw new PWDataLoadException(uee);
		}
	}
	
	protected void export(File dataFile) throws PWDataLoadException
	{
		InputStreamReader isr = null;
		int data;
		try
		{
            Logger.finer( LoggerContextInterface.PW_DATA_LOAD_CONTEXT, new StringBuffer().append("Start loading file ").append(dataFile.getName()).toString() , null);
			isr = new InputStreamReader(new FileInputStream(dataFile), streamImportEncoding);
			// Each read returns one char as an int, or -1 at end of input; the writer encodes into
			// its own buffer.
			while((data = isr.read()) != -1)
			{
				osw.write(data);
			}
			// Flushing pushes this file's encoded bytes to the underlying stream; the writer stays
			// open for the next export.
			osw.flush();
			isr.close();
            Logger.finer( LoggerContextInterface.PW_DATA_LOAD_CONTEXT, new StringBuffer().append("End loading file ").append(dataFile.getName()).toString() , null);
		}
		catch(IOException ex)
		{
            try
            {
                if (isr != null)
                {
                    isr.close();
                    isr = null;
                }
            }
            catch (IOException ioe) {}

            String[] param = {dataFile.getName()};
            Logger.warning( "9080001", param, new Object[] {ex});
            throw new PWDataLoadException(ex);
		}
	}
}
