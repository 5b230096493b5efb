/*
 * Derives a scaled period from three record fields named in configuration: page views times the
 * time period divided by a counter, or the raw period when the counter is zero or negative.
 */
package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

public class PeriodSumOutputParser implements OutputParserInterface{	
	public String pageViewFieldName;
	public String counterFieldName;	
	public String timePeriodFieldName;
	
	public void init(Conf conf){		
		pageViewFieldName = conf.getString("page-view-field-name");
		counterFieldName = conf.getString("counter-field-name");
		timePeriodFieldName = conf.getString("name");		
	}
	
	public String parse(Record record) {
		String result=null;
		double pageView = record.getDoubleValue(pageViewFieldName);
		double counter = record.getDoubleValue(counterFieldName);
		long timePeriod = record.getLongValue(timePeriodFieldName);
		if (counter>0){
			// The cast truncates toward zero: pageView 3, timePeriod 10 and counter 4 give 3 * 2.5
			// = 7.5, which prints as "7".
			result = String.valueOf((long)(pageView * (((double)timePeriod)/counter)));
		}
		else{
			result = String.valueOf(timePeriod);
		}
		
		return result;
		
	}
}
