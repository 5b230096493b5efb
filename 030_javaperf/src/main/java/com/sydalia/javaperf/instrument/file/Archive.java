package com.sydalia.javaperf.instrument.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Archive provides a wrapper for zipped archives (.jar, .ear, .zip, etc) that hides the
 * intricate details and performance issues associated with reading archives
 * and writing to archives.
 * <P>
 * The zip file is opened (for reading) once in the Archive constructor.  When
 * an "OutputStream" is requested for an entry name, then that entry is removed
 * from the memory cache and set as the entry name to be written.  If the input
 * stream was returned earlier for entryName then it will continue to work
 * appropriately.  When the entry name is added, new, it needs to be written
 * to the Zip file.  Since only one entry (in a zipped archive) can be open at a time
 * we can't open up the reading and writing streams to that archive at the same
 * time.  Therefore, all files are temporarily stored out to disk (so that we can
 * somewhat randomly access them, if need be).
 * <P>
 * Information is cached in memory, however, so that the user is not hit
 * with filesystem latencies.
 * <P>
 * Methods on this are <b>NOT</b> synchronized and therefore this object
 * should be use in a single-threaded fashion or using an external locking
 * source.
 * <P>
 * @todo Clean up getArchivePool() and checkoutArchive stuff.
 */
public class Archive {

    /**
     * List of archives that are currently being manipulated.
     */
    private static Hashtable _currentArchives;

    /**
     * Temporary/static variable to access the archive pool.
     */
    private static Archive _theArchive;

    private Map   _entries;
    
    private ZipOutputStream _destinationStream;
    private TempOutputStream _tempDestinationStream;
    private ZipFile _source;

    /**
     * Default zipped-entry compression type.
     */
    private int _compression = ZipEntry.DEFLATED;

    /**
     * Flag that determines if an archive has been closed and is available for use.
     */
    private boolean _closed = false;

    /**
     * Flag set when an entry is modified.
     */
    private boolean _wasModified = false;

    /**
     * Boolean switch for compression
     */
     public static final boolean COMPRESSED = true;

    /**
     * Boolean switch for uncompressed data.
     */
     public static final boolean UNCOMPRESSED = false;

    /**
     * Boolean switch for append mode.
     */
    public static final boolean APPEND = true;

    /**
     * Boolean switch for overwrite mode.
     */
    public static final boolean OVERWRITE = false;

    /**
     * <i>Limited Use: </i> Grabs one instance of the archive pool.
     */
    public static Archive getArchivePool()
        throws IOException {

            // Not synchronized; callers must use the pool from one thread.
            if(_theArchive == null)
                _theArchive = new Archive();

            return _theArchive;
    }

    /**
     * <i>Limited Use: </i> Returns an Archive for a file.
     * <P>
     * @param file - the name of the file that is to be checked out from
     *        the archive pool.
     */
    public Archive checkoutArchive(String file)
        throws IOException {

            // Each file name maps to one Archive until the pool is closed, so repeated checkouts
            // share the same open archive and temp file. New entries in pooled archives are always
            // stored uncompressed.
            Archive archive = (Archive)_currentArchives.get(file);
            if(archive == null) {
                archive = new Archive(file, /*default:*/false);
                _currentArchives.put(file, archive);
            }
            return archive;
    }

    /**
     * <i>Limited Use: </i> Closes all archives currently in the pool (that are opened).
     * <P>
     * This is an archive pool cleanup routine which doesn't affect operation
     * of the master singleton (IE. the singleton can continue to be used after
     * this).
     */
     public void closeArchivePool() {

         // Cleanup all archives checked out of the pool
         for(Enumeration e = _currentArchives.keys(); e.hasMoreElements(); ) {
            String file = (String)e.nextElement();
            Archive archive = (Archive)_currentArchives.get(file);
            try {
                archive.close();
            } catch(ZipException ze) {
                ze.printStackTrace();
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
         }
         // Archives stay in _currentArchives after closing; a later checkout of the same name
         // returns the closed instance, whose operations throw.
         _theArchive = null;
    }

    /**
     * Private constructor for the Archive that allows access to a pool of files.
     */
    private Archive() {
        // Every pool construction replaces the static table, dropping any archives checked out
        // from an earlier pool.
        _currentArchives = new Hashtable();
    }


    /**
     * Creates a ZipFile object appropriate for manipulating the requested zip file.
     * <P>
     * @param filename - the name of the file to use that should be opened (and processed)
     * @param compress - true if the new entries should be compressed (such as "user/user.dtd") and
     * false if the new entries should be stored as is.
     */
    private Archive(String filename, boolean compress)
      throws IOException {
        
        _entries = new HashMap();
        try {
            _source            = new ZipFile(filename);
            Enumeration e = _source.entries();
    
            while(e.hasMoreElements()) {
                ZipEntry nextEntry = (ZipEntry)e.nextElement();
                _entries.put(nextEntry.getName(), nextEntry);
            }

        } catch(Exception e) {
            // Any open failure leaves _source null and is reported as an IOException.
            _source   = null;
            throw new IOException("Unable to open archive " + filename + ": " + e);
        }

        // The temp file is named after the source, so on close it can be renamed over the
        // original.
        _tempDestinationStream = new TempOutputStream(_source.getName(), ".tmp");
        _destinationStream = new ZipOutputStream(
            new CachedOutputStream(_tempDestinationStream));

        // Only DEFLATED entries use this level; the method set here is overridden per entry by
        // ArchiveOutputStream.
        _destinationStream.setLevel(Deflater.BEST_COMPRESSION);
        _compression = compress ? ZipEntry.DEFLATED : ZipEntry.STORED;
        _destinationStream.setMethod(
            compress ? ZipEntry.DEFLATED : ZipEntry.STORED);
    }

    public OutputStream getOutputStream(String entryName)
        throws IOException {
            return getOutputStream(entryName, /*default: */false);
    }

    /**
     * Obtains a OutputStream for writing to the zipped file at zipEntryName.
     * <P>
     * Obtaining an OutputStream to an entry marks the cached archive as modified.
     * @param entryName -- the entry to be written to.
     * @param append -- whether or not new data is to overwrite or append to any existing
     * data.
     */
    public OutputStream getOutputStream(String entryName, boolean append)
        throws IOException {
            // Only IOException propagates; any other exception is swallowed and the caller gets
            // null.
            try {
                // Only allow access if the file hasn't been closed.
                if (_closed) throw new IOException("Attempt to open a closed archive!");

                // Set the "was modified" property
                _wasModified = true;

                // Remove the entry from the list
                ZipEntry removed = (ZipEntry)_entries.remove(entryName);

                // The entry is created and will be written to the temporary file.
                ZipEntry entry = new ZipEntry(entryName);

                // Set the compression before returning access to the stream
                entry.setMethod((removed != null) ?
                    removed.getMethod() : _compression);

                // Create the output streams
                OutputStream out = new ArchiveOutputStream(entry);

                // Depending on whether or not we're appending the stream will
                // be created
                if (removed != null && append)
                    copyEntryToStream(entry, out);

                return out;
            } catch(IOException ioe) {
                throw ioe;
            } catch(Exception e) {
            }

            return null;
    }

    /**
     * Obtains an InputStream for an entry in the zipped archive.
     * <P>
     * @param entryName - the name of the entry that is to be read from.
     * @return An InputStream to read the entry's contents.
     */
    public InputStream getInputStream(String entryName)
        throws ZipException, IOException {
            try {
                // Only allow access if the file hasn't been closed.
                if (_closed) throw new IOException("Attempt to open a closed archive!");

                // Entries already handed out for writing or removed are gone from _entries, so
                // reading them afterwards fails with ZipException.
                ZipEntry entry = (ZipEntry)_entries.get(entryName);

                if (entry == null)
                    throw new ZipException(entryName + " doesn't exist.");

                InputStream in = _source.getInputStream(entry);

                return in;
            } catch(IOException ioe) {
                throw ioe;
            } catch(Exception e) {
            }

            return null;
    }

    /**
     * Removes the entry entryName from this archive.
     * <P>
     * Fails silently if the entry being removed doesn't exist.
     * @param entryName - the name of the entry to be removed.
     */
    public void remove(String entryName)
        throws IOException {
            if (_closed) throw new IOException("Attempt to remove a closed archive!");

            // Set the "was modified" property
            _wasModified = true;

            _entries.remove(entryName);
    }


    /**
     * Closes this archive.
     *<P>
     * This method MUST be called before the contained files can be used
     * by others (including the same object on the next call).  It ensures
     * that the data on disk is appropriately written.
     */
    public void close()
        throws IOException, ZipException {
        
            try {
                if (_closed) return;

                // Entries left untouched in _entries are copied into the temp zip only when
                // something changed; otherwise the original is kept as is.
                if(_source != null) {
                    if(_wasModified)
                        dumpRemainingEntries();

                    _source.close();
                }

                // The zip stream must be closed first to write the central directory before the
                // temp file is closed and renamed over the original.
                if (_wasModified) {
                    _destinationStream.close();
                    _tempDestinationStream.close();

                    // Make the new, real file
                    File newFile = new File(_source.getName());

                    // Remove the old file and rename.
                    if(!_tempDestinationStream.renameTo(newFile))
                        throw new IOException("Archive: Temporary file not renamed!");
                } else {
                    _tempDestinationStream.close();
                    _tempDestinationStream.delete();
                }

                // Mark the file as closed and ready for the data to disapear.
                _closed = true;
                // After cleanup all fields are null; the _closed check at the top makes a second
                // close a no-op.
                cleanup();
            } catch(ZipException e) {

                // If for some reason the 'rename' didn't work or something
                // else bad happen bail out.
                _tempDestinationStream.close();
                _tempDestinationStream.delete();

                throw e;
            }
    }

    /**
     * Restores the zipped archive to it's state at opening the archive.
     * <P>
     * Once this method is called the memory-representation of the container
     * disappears.
     */
    public void revert()
        throws IOException {

        if(_closed) return;

        // Assumes a successfully opened source; on an archive whose open failed this throws
        // NullPointerException.
        _source.close();

        if (_wasModified) _destinationStream.close();
        else _tempDestinationStream.close();

        // Remove the temporary file.
        _tempDestinationStream.delete();

        _closed = true;
        cleanup();
    }

    /**
     * Removes all memory intensive structures from the Archive.
     * <P>
     * No disk operations are performed at this point.
     */
    private void cleanup() {
            _entries = null;
            _source = null;
            _destinationStream = null;
            _tempDestinationStream = null;
    }

    /*
    * Writes the bits associated with entry to out.
    * <P>
    * Since when the method is called _source is guaranteed to be
    * the zipped archive on disk and not a temporary file.
    * @param entry - must be an entry that exists in this zipped container
    */
    private void copyEntryToStream(ZipEntry entry, OutputStream out)
        throws IOException {

        // Copy the base entry
        InputStream in = _source.getInputStream(entry);
        try {

            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            while((bytesRead = in.read(buffer, 0, buffer.length)) > 0)
                 out.write(buffer, 0, bytesRead);

            out.flush();
        } finally {
            if(in != null) in.close();
        }
    }

    /**
     * This method appends all of the entries remaining in <code>_entries</code>
     * to the temporary zip file from the main file.
     * <P>
     * Note: This method shouldn't be called except from the close() method.
     */
    private void dumpRemainingEntries() throws IOException {
        
            // Get an iterator for all the values left in the entry list.
            Iterator i = _entries.values().iterator();

            // Write all the entries on disk
            while(i.hasNext()) {
                ZipEntry current = (ZipEntry)i.next();
                // Removing while iterating keeps each entry from being written twice should close
                // be retried.
                i.remove();

                ZipEntry entry = new ZipEntry(current.getName());

                // Copy all data out to the new file
                entry.setMethod(current.getMethod());
                // Copying the original compressed size and CRC lets ZipOutputStream check the
                // re-read data against them; for STORED entries the uncompressed size is not set
                // here.
                entry.setCompressedSize(current.getCompressedSize());
                entry.setCrc(current.getCrc());
                entry.setComment(current.getComment());

                _destinationStream.putNextEntry(entry);
                // This copies uncompressed data read through ZipFile, which the zip stream
                // recompresses according to the entry method.
                copyEntryToStream(entry, _destinationStream);
                _destinationStream.closeEntry();
            }
    }


    /**
     * Used to correctly pipe information to a single entry in a zipped archive.
     * <P>
     * This class is embedded into Archive to write through its destination stream.
     */
    private class ArchiveOutputStream extends OutputStream {

        private final ZipEntry _outputEntry;
        private final CRC32    _crc;

        private OutputStream _out;
        private TempOutputStream _stream;

        public ArchiveOutputStream(ZipEntry entry) throws IOException {
            _outputEntry = entry;
            _crc         = new CRC32();

            // Use the entry's compression method for the destination stream
            _destinationStream.setMethod(_outputEntry.getMethod());

            // Deflated entries stream straight into the archive, so only one such stream may be
            // open at a time and it must be closed before another entry is started.
            if(_outputEntry.getMethod() == ZipEntry.DEFLATED) {
                _destinationStream.putNextEntry(_outputEntry);
                _out = _destinationStream;
            }
            else {
                // Stored entries are buffered until their size and CRC are known
                _stream = new TempOutputStream("Archive", ".tmp");
                _out = new CachedOutputStream(_stream);
            }
        }

        /**
         * Flush is a no-op so copyEntryToStream's flush does not push partial data into the shared
         * zip stream.
         */
        public void flush() { /*Ignored, not needed for this stream style*/ }

        public void write(int theByte) throws IOException {
            // Only single-byte writes are overridden, so bulk writes from OutputStream also pass
            // through here byte by byte and the CRC sees every byte.
            _crc.update(theByte);

            _out.write(theByte);
        }

        public void close() throws IOException {

            if(_outputEntry.getMethod() != ZipEntry.DEFLATED) {
                CachedOutputStream cacheStream = (CachedOutputStream)_out;

                // Stored entries need their CRC and size before the entry is written.
                _outputEntry.setCrc(_crc.getValue());
                _outputEntry.setSize(cacheStream.getBytesWritten());

                _destinationStream.putNextEntry(_outputEntry);

                // copyBufferTo returns false when the data overflowed to the temp file, which is
                // then streamed in 1 KB chunks and deleted.
                if(!cacheStream.copyBufferTo(_destinationStream)) {
                    InputStream in = new FileInputStream(_stream.getTemporaryFile());
                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    while((bytesRead = in.read(buffer)) > 0)
                        _destinationStream.write(buffer, 0, bytesRead);

                    in.close();
                    _stream.delete();
                }
            }

            // Ends the current entry in both modes; the stream must be closed before another
            // output stream is requested.
            _destinationStream.closeEntry();
        }
    }

    /**
     * Main method for testing.
     */
    public static void main(String[] args) {
        String ZIP_FILE = "ejb_basic_beanManaged.jar";
        String ENTRY_1 = "examples/ejb/basic/beanManaged/AccountHome.class";
        boolean overwrite = false;
        boolean append = true;
        try {
            Archive archive = Archive.getArchivePool().checkoutArchive(ZIP_FILE);
            OutputStream out = archive.getOutputStream(ENTRY_1, overwrite);
            out.write('a');
            out.write('b');
            out.close();

            Archive.getArchivePool().closeArchivePool();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
