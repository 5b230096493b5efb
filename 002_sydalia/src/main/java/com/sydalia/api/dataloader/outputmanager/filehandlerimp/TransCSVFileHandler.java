/*
 * Gives the CSV handler a resumable write position. Its writer is a RandomAccessWriter opened at
 * startPointer instead of an appending stream. getInnerStatus reports the current position as a
 * Long and setInnerStatus stores one, so a caller can save a position and later resume writing
 * from it.
 */
package com.sydalia.api.dataloader.outputmanager.filehandlerimp;

import com.sydalia.api.dataloader.outputmanager.OutputHandler;
import com.sydalia.api.dataloader.outputmanager.TransFileHandler;
import com.sydalia.api.sharedutil.utilities.RandomAccessWriter;

import java.io.IOException;

public class TransCSVFileHandler extends CSVFileHandler implements
								TransFileHandler {
    protected long startPointer = 0;

    public TransCSVFileHandler() {}

    protected TransCSVFileHandler(TransCSVFileHandler other) {
	super(other);
	// A copy starts writing at the same position as its source.
	startPointer = other.startPointer;
    }

    public OutputHandler createNew() {
        return new TransCSVFileHandler(this);
    }


    protected void openWriter() throws IOException {
	writer = new RandomAccessWriter(outputFile, startPointer);
    }

    protected void setPointer(long position) {
	this.startPointer = position;
    }

    protected long getPointer() {
	// With no open writer the position reads 0, so status taken after closeWriter is 0 rather than
	// the last position.
	long pointer = (writer == null) ? 0 :
	    ((RandomAccessWriter)writer).getPointer();
	return pointer;
    }

    public Object getInnerStatus() {
	return new Long(getPointer());
    }

    public void setInnerStatus(Object status) {
	// The status must be a Long such as getInnerStatus returns; any other type throws
	// ClassCastException and null throws NullPointerException.
	setPointer(((Long)status).longValue());
    }
}
