/*
 * Gives the lined handler a resumable write position by opening a RandomAccessWriter at
 * startPointer instead of appending. The position is read and restored as a Long through
 * getInnerStatus and setInnerStatus, so writing can continue from a saved offset in the same file.
 */
package com.sydalia.api.dataloader.outputmanager.filehandlerimp;

import com.sydalia.api.dataloader.outputmanager.OutputHandler;
import com.sydalia.api.dataloader.outputmanager.TransFileHandler;
import com.sydalia.api.sharedutil.utilities.RandomAccessWriter;

import java.io.IOException;

public class TransLinedFileHandler extends LinedFileHandler implements
								TransFileHandler {
    protected long startPointer = 0;

    public TransLinedFileHandler() {}

    protected TransLinedFileHandler(TransLinedFileHandler other) {
	super(other);
	// The copy inherits the source's start position as well as its configuration.
	startPointer = other.startPointer;
    }

    public OutputHandler createNew() {
        return new TransLinedFileHandler(this);
    }

    protected void openWriter() throws IOException {
	writer = new RandomAccessWriter(outputFile, startPointer);
    }

    protected void setPointer(long position) {
	startPointer = position;
    }

    protected long getPointer() {
	// Reads 0 while no writer is open, so the position must be taken before the writer is closed.
	long pointer = (writer == null) ? 0 :
			((RandomAccessWriter)writer).getPointer();
	return pointer;
    }

    public Object getInnerStatus() {
	return new Long(getPointer());
    }

    public void setInnerStatus(Object status) {
	// Takes only a Long such as getInnerStatus returns; other types cause a ClassCastException.
	setPointer(((Long)status).longValue());
    }
}
