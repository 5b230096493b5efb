package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.outputmanager.outputparser.OutputParserInterface;
import com.sydalia.api.dataloader.outputmanager.outputparser.OutputParserManager;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

/**
 * Create file name from the following parts separated by underscore(s):
 * 
 * prefix + 'fileNameFields' (a "timestamp" field gives "ts" + current time) + postfix
 * 
 * ex.
 * ts1156481509057_infra_618202.dat
 */
public class DefaultFileNameBuilder implements FileNameBuilder, Configurable
{
	//used for time stamp
	protected final String TIMESTAMP = "timestamp";
	//field separator
	protected final String FIELD_SEPARATOR = "_";
	//signature file extension
	protected String m_signatureFileExt;
	//data file extension
	protected String m_dataFileExt;
	//the prefix of file name (will be before all the fields)
	protected String fileNamePrefix;
	//the postfix of file name (will be after all the fields)
	protected String fileNamePostFix;
	//parser manager for parsing different fields
	protected OutputParserManager opm;
	//fields to be added to file name (will be separated by underscore(s))
	protected String [] fileNamefields;	
	
	public DefaultFileNameBuilder()
	{
	}
	
	public DefaultFileNameBuilder(String signatureFileExt,  String dataFileExt)
	{
		m_signatureFileExt = signatureFileExt;
		m_dataFileExt = dataFileExt; 
	}

	public void init(Conf conf)
	{
		m_signatureFileExt = conf.getString("signature-file-ext");
		m_dataFileExt = conf.getString("data-file-ext");
		fileNamefields = conf.getStringArray("fields-order", "name");
		fileNamePrefix = conf.getString("file-name-prefix", "");
		// A non-empty prefix gets its separator here, so getFileName can always append fields
		// straight after it. An empty prefix adds nothing.
		if (!fileNamePrefix.equals(""))
		{
			fileNamePrefix += FIELD_SEPARATOR;
		}
		
		fileNamePostFix = conf.getString("file-name-postfix", "");
		// The postfix also ends with a separator. getFileName strips exactly one trailing
		// character, so every part must end with one.
		if (!fileNamePostFix.equals(""))
		{
			fileNamePostFix += FIELD_SEPARATOR;
		}
			
		opm = (OutputParserManager)InstanceFactory.newInstance(conf.getConf("parser"));
	}
	
	public String getFileName(Record keyRecord, String fileExt)
	{
		String fileName = fileNamePrefix;
		// Each field is appended followed by "_". If "fields-order" is absent, the one default
		// field "name" is used.
		for (int i=0; i<fileNamefields.length; i++)
		{
			String curField = fileNamefields[i];
			// The match is case-insensitive, so "Timestamp" also yields "ts" plus the current
			// millis. Two names built in the same millisecond can be equal.
			if (curField.equalsIgnoreCase(TIMESTAMP))
			{
				fileName = fileName + "ts" + System.currentTimeMillis() + FIELD_SEPARATOR;
			}
			else
			{
				OutputParserInterface opi = opm.getParser(curField);
				// Each other field is resolved by the parser manager. Whatever parse returns is
				// appended as is, so a null result becomes the text "null".
				fileName = fileName + opi.parse(keyRecord) + FIELD_SEPARATOR;
			}
		}
		fileName += fileNamePostFix;
		//drop the trailing separator
		if (!fileName.equals(""))
		{
			// This drops the last "_". For example, "ts1156481509057_infra_618202_" becomes
			// "ts1156481509057_infra_618202". With no prefix, fields or postfix the name is empty,
			// and the result is just "." plus the extension.
			fileName = fileName.substring(0, fileName.length()-1);
		}
		fileName += "." + fileExt; 
		return fileName;
	}
	
	public String getDataFileName(Record keyRecord)
	{
		return getFileName(keyRecord, m_dataFileExt);
	}
	
    public String getSignFileName(String fileName)
    {
    	// This assumes fileName ends with the data extension. It swaps only that many trailing
    	// characters, so "a_1.dat" with "dat" becomes "a_1." plus the signature extension.
    	return fileName.substring(0, fileName.length() - m_dataFileExt.length()) + m_signatureFileExt;
    }
    
    protected String getFileName(String fileName, String srcExt, String dstExt)
    {
    	// This has the same suffix swap as getSignFileName, with any source and target extension.
    	// It throws if the name is shorter than srcExt.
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
}
