/*
 * Copies a data file's raw bytes into an output stream that initExport must set before export
 * runs. init reads the copy buffer size from "stream-buffer-size", defaulting to 10*1024 bytes.
 * Bytes pass through unchanged, with no character decoding.
 */
package com.sydalia.api.pwdataload;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamDataLoadHandler extends AbstractDataLoadHandler
{
	protected OutputStream os;
	protected long bufIniSize;
	
	public void init(Conf conf) throws PWDataLoadException
	{
		super.init(conf);
		bufIniSize = conf.getLong("stream-buffer-size", 10*1024);
	}	

	protected void initExport(OutputStream outputStream) throws PWDataLoadException
	{
		os = outputStream;
	}
	
	protected void export(File dataFile) throws PWDataLoadException
	{
		InputStream is = null;
		byte[] buf = new byte[(int)bufIniSize];
		try
		{
            Logger.finer( LoggerContextInterface.PW_DATA_LOAD_CONTEXT, new StringBuffer().append("Start loading file ").append(dataFile.getName()).toString() , null);
			is = new FileInputStream(dataFile);
			int bufSize;
			// read returns how many bytes it filled, often fewer than the buffer on the last
			// chunk, so only that count is written; -1 marks end of file.
			while((bufSize = is.read(buf)) != -1)
			{
				os.write(buf, 0, bufSize);
			}
			is.close();
            Logger.finer( LoggerContextInterface.PW_DATA_LOAD_CONTEXT, new StringBuffer().append("End loading file ").append(dataFile.getName()).toString() , null);
		}
		catch(IOException ex)
		{
            // The input is closed quietly before the failure is logged and wrapped; the output
            // stream is left to its owner.
            try
            {
                if (is != null)
                {
                    is.close();
                    is = null;
                }
            }
            catch (IOException ioe) {}

            String[] param = {dataFile.getName()};
            Logger.warning( "9080001", param, new Object[] {ex});
            throw new PWDataLoadException(ex);
		}
	}
}
