package com.sydalia.javaperf.instrument.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that facilitates the creation, manipulation and 
 * deletion of temporary files  
 */
public class TempOutputStream extends OutputStream {

    /** Name of the temporary file/file name base */
    private String _fileName;
    /** Extension of the temporary file name */
    private String _extension;
    /** Is this stream associated with a temporary file? */
    private boolean _isCreated;
    /** Temporary file being associated with stream */
    private File _outputFile;
    /** Has the stream been closed? */
    private boolean _isClosed;

    /**
     * Output stream to which content will be streamed
     */
    private FileOutputStream _outputStream;

    /**
     * Creates an output stream for a temporary file and associates this
     * stream with the supplied name.
     *
     * @param base Base name for the temporary file
     * @param extension the extension appended to the base name; "" for none.
     */
    public TempOutputStream(String base, String extension) {
        _fileName = base;
        _extension = extension;
        // True means the file name is base plus extension; with a null extension that is base
        // followed by "null".
        _isCreated = true;
        _outputFile = null;
        _isClosed = false;
        _outputStream = null;
    }

    /**
     * Creates an output stream for the supplied name with a
     * <code>null</code> extension.
     *
     * @param fileName Name for file being created
     */
    public TempOutputStream(String fileName) {
        this(fileName, null);
    }

    public void write(int b) throws IOException {
        openFile();
        _outputStream.write(b);
    }

    public void write(byte[] b, int offset, int length) throws IOException {
        openFile();
        _outputStream.write(b, offset, length);
    }

    public void write(byte[] b) throws IOException {
        openFile();
        _outputStream.write(b, 0, b.length);        
    }
    

    /**
     * Prevents further writes to this temporary file.
     */
    public void close() throws IOException {
        // Repeated calls do nothing. Fields are cleared, so write and flush afterwards throw.
        if (!_isClosed) {
            _isClosed = true;
            if (_outputStream != null) {
                _outputStream.close();
            }
            _fileName = null;
            _extension = null;
            _outputStream = null;
            if (!_isCreated) {
                _outputFile = null;
            }
        }
    }

    /**
     * Flushes the temporary file underlying this stream.
     */
    public void flush() throws IOException {
        // Even a flush before any write creates the file.
        openFile();
        _outputStream.flush();
    }

    /**
     * Obtains the temporary file associated with this instance.
     *
     * @return File object associated with this instance, or
     *         <code>null</code> if the file has not been opened yet.
     */
    public File getTemporaryFile() throws IOException {
        if (_isCreated) {
            return _outputFile;
        } else {
            return null;
        }
    }

    /**
     * Deletes the temporary file associated with this closed stream.
     *
     * @return Is the specified file successfully deleted
     */
    public boolean delete() {
        if (!_isClosed) {
            throw new IllegalStateException("Attempt to delete open temporary file!");
        }
        
        // False when nothing was ever written, as no file was created.
        boolean result = _isCreated && (_outputFile != null);
        if (result && !_outputFile.delete()) {
            return false;
        }
        return result;
    }

    /**
     * Creates the target file and then deletes the temporary file
     * associated with this stream.
     *
     * @param newFile Name of the new file that will be created
     * @return Were the temporary file and the new file operations
     *         performed??
     */
    public boolean renameTo(File newFile) {
        if (!_isClosed) {
            throw new IllegalStateException("Attempt to rename open temporary file!");
        }
        
        // Copies then deletes instead of renaming; if the copy fails the temporary file is kept.
        boolean result = _isCreated && (_outputFile != null);
        if (result) {
            if (!rawCopy(_outputFile, newFile)) {
                return false;
            }
            if (!_outputFile.delete()) {
                return false;
            }
        }
        return result;       
    }
    
    /**
     * Opens the temporary file and implicitly creates it
     */
    protected void openFile() throws IOException {
        if (_isClosed) {
            throw new IOException("Attempt to open closed temporary file!");
        }
        
        if (_outputStream == null) {
            if (_isCreated) {
                _outputFile = 
                    new File(_fileName + _extension);
                _fileName = null;
                _extension = null;
            } 
            if (_fileName != null) {
                _outputStream = new FileOutputStream(_fileName, true);
                //appends to the named file
            } else if (_outputFile != null) {
                _outputStream = new FileOutputStream(_outputFile);
                //writes to the temporary file
            } else {
                System.err.println("TempOutputStream: nothing to open");
            }
        }
    }

    /**
     * Copies src to dest.
     *
     * @param src The file that will be copied as input
     * @param dest the file that will be written as output.
     * @return true on success and false on failure.
     */
    protected static boolean rawCopy(File src, File dest)
    {
        boolean status = true;
        FileOutputStream out = null;
        FileInputStream in = null;
        
        try
        {
            out = new FileOutputStream(dest);
            in = new FileInputStream(src);
            
            // An empty source leaves dest created but empty and still reports success.
            if(in != null && (in.available() > 0))
            {
                int count;
                // The buffer is sized to what is available at first; reading repeats until end of
                // stream, so larger files still copy in full.
                byte[] data = new byte[in.available()];
                
                while((count = in.read(data)) > -1)
                {
                    out.write(data, 0 , count);
                }
            }
        }
        catch(IOException ioe)
        {
            status = false;
        }
        finally
        {
            try
            {
                if(out != null)
                    out.close();
                if(in != null)
                    in.close();
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        
        return status;
    }
}
