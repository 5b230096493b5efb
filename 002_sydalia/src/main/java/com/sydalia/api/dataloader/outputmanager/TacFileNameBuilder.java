/*
 * Builds file names from a configured technology code followed by each configured field's parsed
 * value, joined by underscores, and then the extension. The prefix, postfix and timestamp handling
 * of the base builder are not used here.
 */
package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.outputmanager.outputparser.OutputParserInterface;
import com.sydalia.api.sharedutil.configuration.Conf;

public class TacFileNameBuilder extends DefaultFileNameBuilder
{
	protected String technologyCode;
	
	public TacFileNameBuilder()
	{
		super();
	}
	
	public TacFileNameBuilder(String signatureFileExt,  String dataFileExt)
	{
		super(signatureFileExt, dataFileExt);
	}
	
	public void init(Conf conf)
	{
		super.init(conf);
		technologyCode = conf.getString("technology-code");
	}	
	
	public String getFileName(Record keyRecord, String fileExt)
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(technologyCode);
		// A field named timestamp goes to the parser manager like any other field. For example,
		// code X with fields parsing to 1 and 2 and extension dat gives X_1_2.dat.
		for (int i=0; i<fileNamefields.length; i++)
		{
			String curField = fileNamefields[i];
			OutputParserInterface opi = opm.getParser(curField);
			sb.append(FIELD_SEPARATOR + opi.parse(keyRecord));
		}
		return sb.append("." + fileExt).toString(); 
	}	
}
