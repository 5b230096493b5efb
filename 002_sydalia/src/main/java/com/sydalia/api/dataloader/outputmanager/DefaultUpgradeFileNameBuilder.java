package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.shared.util.string.EnhancedString;

/**
 * Upgrade topic file name format:
 * /path/[topic-file-name-prefix][0 fillered counter (5 characters wide)].[extension]
 * For example: upgrade_00001.ufd 
 */
public class DefaultUpgradeFileNameBuilder implements FileNameBuilder, Configurable
{
	//field separator
	protected final String FIELD_SEPARATOR = "_";
	//signature file extension
	protected String m_signatureFileExt;
	//data file extension
	protected String m_dataFileExt;
	//the prefix of file name (will be before all the fields)
	protected String m_fileNamePrefix;
	//Number of produced files in current session
	protected int m_fileNameNumerator;
	
	public DefaultUpgradeFileNameBuilder()
	{
	}
	
	public DefaultUpgradeFileNameBuilder(String signatureFileExt,  String dataFileExt)
	{
		m_signatureFileExt = signatureFileExt;
		m_dataFileExt = dataFileExt;
		m_fileNamePrefix = "";
		// The counter restarts at 0 for each instance, so numbering is per session and names
		// repeat across sessions.
		m_fileNameNumerator = 0; 
	}

	public void init(Conf conf)
	{
		m_signatureFileExt = conf.getString("signature-file-ext");
		m_dataFileExt = conf.getString("data-file-ext");
		// The prefix is lower-cased. A non-empty prefix gets "_" appended, for example "upgrade_".
		m_fileNamePrefix = EnhancedString.lower(conf.getString("file-name-prefix", ""));
		m_fileNamePrefix = EnhancedString.lower(conf.getString("file-name-prefix", ""));
		if (!m_fileNamePrefix.equals(""))
		{
			m_fileNamePrefix += FIELD_SEPARATOR;
		}
	}
	
	public String getFileName(Record keyRecord, String fileExt)
	{
		String fileName = m_fileNamePrefix;
		// Every call advances the counter, including calls made only to derive a name. Each call
		// therefore yields a new number.
		fileName += getStringNumber();
		fileName += "." + fileExt; 
		return fileName;
	}
	
	public String getDataFileName(Record keyRecord)
	{
		return getFileName(keyRecord, m_dataFileExt);
	}
	
    public String getSignFileName(String fileName)
    {
    	// This assumes fileName ends with the data extension, and replaces that suffix with the
    	// signature extension.
    	return fileName.substring(0, fileName.length() - m_dataFileExt.length()) + m_signatureFileExt;
    }
    
    protected String getFileName(String fileName, String srcExt, String dstExt)
    {
    	return fileName.substring(0, fileName.length() - srcExt.length()) + dstExt;
    }

	public String getSignatureFileExt()
    {
    	return m_signatureFileExt;
    }

	public String getDataFileExt()
    {
    	return m_dataFileExt;
    }	
	
	/**
	 * Fill left the number with '0's
	 * @return file name's numerator (5 characters wide)
	 */
	private  String getStringNumber()
	{
		// The counter is increased before formatting, so the first name uses 00001.
		m_fileNameNumerator++;
		char[] ret = String.valueOf("00000").toCharArray();
		char[] str = String.valueOf(m_fileNameNumerator).toCharArray();
		for(int i = 0; i < str.length; i++)
		{
			// This right-aligns the digits in a 5-character zero field, so 42 becomes "00042".
			// Numbers over 99999 give a negative index and throw.
			ret[5-str.length+i]= str[i];	
		}
		return new String(ret);
	}	
}
