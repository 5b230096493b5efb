/*
 * Copies one zip archive into another entry by entry, dropping every entry whose name contains any
 * excluded text. Entries are streamed in order from the input and re-added with their copied
 * metadata, and each entry's data is moved through a 1024-byte buffer. Names in the output use
 * Cp437, with UTF-8 as a fallback. setExcludeList may be called before duplicate; by default the
 * list is empty and every entry is copied. Any failure, whether in reading, writing or closing,
 * becomes an InfraException naming the output file.
 */
package com.sydalia.shared.util.zip;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class ZipArchiveDuplicator {
	
	String m_inZipFile;
	String m_outZipFile;
	/**
	 * Each item is plain text matched anywhere in an entry name, not a pattern: "tmp" excludes
	 * both "tmp/a" and "a_tmp.sql".
	 */
	String [] m_exludeList = new String[0];
	
	public ZipArchiveDuplicator(String pui_zipFile, String puio_zipFile) 
	{
		m_inZipFile = pui_zipFile;
		m_outZipFile = puio_zipFile;
	}
	
	public void setExcludeList(String [] pui_exludeList)
	{
		m_exludeList = pui_exludeList;
	}

	public void duplicate() throws PssInternalException 
	{
        byte[] buf = new byte[1024];
        try				{
        				ZipArchiveInputStream in = new ZipArchiveInputStream( new FileInputStream(m_inZipFile));
        				ZipArchiveOutputStream out = new ZipArchiveOutputStream( new FileOutputStream(m_outZipFile));
        				out.setEncoding("Cp437");
        				// A name that Cp437 cannot encode is written in UTF-8 with the language
        				// encoding flag set, and gets a Unicode extra field as well.
        				out.setFallbackToUTF8(true);
        				out.setUseLanguageEncodingFlag(true);
        				out.setCreateUnicodeExtraFields(ZipArchiveOutputStream.UnicodeExtraFieldPolicy.NOT_ENCODEABLE);
        				ZipArchiveEntry entry = in.getNextZipEntry();
        				String name;
        				while (entry != null) {
        				    name = entry.getName();
        			    	// Skipped entries are never read, and getNextZipEntry moves past their
        			    	// data.
        			    	if (!excludeInSqlStandard(name)) 
        					{
        			    		ZipArchiveEntry newEntry = new ZipArchiveEntry(entry);
        			    		out.putArchiveEntry(newEntry);
        			    		int len;
        			    		// Within the current entry, read returns data only until that
        			    		// entry's end, so this loop copies exactly one entry's bytes.
        			    		while ((len = in.read(buf)) > 0) {
        			    			out.write(buf, 0, len);
        			    		}
        					}
        				    entry = in.getNextZipEntry();
        				}
        				in.close();
        				out.closeArchiveEntry();
        				out.close();
						}
		catch (Exception ex)	{throw new InfraException(ex,"Unable to produce "+m_outZipFile);}
	}
	
    /**
     * Returns true on the first excluded text found in the name; an empty list gives false.
     */
    private boolean excludeInSqlStandard(String pui_name) {
        for (String exlude : m_exludeList) {
            if (pui_name.indexOf(exlude) > -1) {
                return true;
            }
        }
        return false;
    }
}
