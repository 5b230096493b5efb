package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.dataloader.steps.StepStatus;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Collection;

/** The domain step is of a normalization with the Basic normalization steps plus domain-name-step.<br> 
 * This step is  responsible on extracting domain name from the URL DB fields and do the normalization accordingly.<br>
 *  <br>
 * Configuration :<br>
 * <pre>
 * &lt;step type="basic-normalization-step"&gt;
 * 		&lt;normalization-repository type="repository type"&gt;
 * 			&lt;init&gt; ... init for repository type ... &lt;/init&gt;
 * 		&lt;/normalization-repository&gt;
 *
 * 		&lt;empty-value&gt;Empty Value&lt;/empty-value&gt;
 * 		&lt;empty-pointer-id type="Long&gt;0&lt;/empty-pointer-id&gt;
 * 		&lt;find-record-type type="exact-one&gt;&lt;/find-record-type&gt;
 *
 * 		&lt;field-pointer&gt;Pointer&lt;/field-pointer&gt;
 * 		&lt;db-pointer-field&gt;Domain_ID&lt;/db-pointer-field&gt;
 * 		&lt;field-find-by&gt;Domain_Name&lt;/field-find-by&gt;
 * 	        
 * 	        &lt;field-url&gt;url&lt;/field-url&gt;
 * 		&lt;field-normalized&gt;domain_name&lt;/field-normalized&gt;
 * &lt;/step&gt;
 * </pre>
 * 
 * This is normalization step in charge of converting the url/domain to a domain id.
 */
public class DomainStep extends BasicNormalizationStep{

	/** Field Search Name. */
	public String fieldURL;
	
	/**
	 * Get the domain name from the URL field, if not exist a new enter is created.
	 * 
	 * {@inheritDoc}
	 *
	 * The parsing algorithm is a little bit wired because the string received for the URL is not a standard URL string.<br>
	 * Note the space after / is because there are problem to write the string with one /<br>
	 * Note the user info field is ignored and the port field does not exist.<br>
	 * URL CompositionURL = scheme ":" hierarchical part <br>
	 * hierarchical part = "// / authority [ "/" path ] | path			// URL url.<br>
	 * <br>
	 * Decomposition: <br>
	 * |  scheme  |   protocol   | user infortmaion | domain | port |  urlPath | URI File Name | fragment |<br>
	 * | http: //       microsoft:password@www.microsoft.com:80            /homepage/1/homepage1.html #title<br>
	 * |  1       |   2          | 3                | 4      | 5    |  6       |                          | 7    |<br>
	 * Example:<br>
	 * |  1       |   2          | 3                | 4      | 5    |  6       | uri                      |file  |anchor|<br>
	 * | http: //       microsoft:password@www.microsoft.com:80            /homepage/1/homepage1.html #title<br>
	 */
	public StepStatus doStep( Record record, Collection<Record> recordList )throws StepException{
		// The extracted domain is written to the normalized field before the basic normalization
		// reads it.
		record.setStringValue( fieldNormalized, getDomainName( record ) );
		super.doStep( record, recordList );
		return StepStatus.OK;
	}

	/**
     * This method has the responsibility for getting the domain name.<br>
     * 1. The name is not with port <br>
     * 2. The name is in lower case <br>
     * 3. Remove the user name from the domain.
     * 4. Remove the port from the domain.  <br>
     * 5. Remove the uri<br>
	 * <br>
     * 
	 * @param record The Record to be processed
	 * @return The domain name portion of the original URL without any other part.
	 * @throws StepException If there are some special cases see description.
     */
	protected String getDomainName( Record record )throws StepException{

		String domainName = "";
		String url = null;
		int index = -1;
		
		url = record.getStringValue( fieldURL );

		// Without the "//" separator no domain can be extracted.
		index = url.indexOf( "//" );
		if( index != -1 ){
			// The domain ends at the first "/" or "?" after the "//", whichever comes first.
			int till = url.indexOf( "/", index + 2 );
			int pos = url.indexOf( "?", index + 2 );
			if( pos == -1 && till == -1 ) // Completely on the URL
				domainName = url.substring( index + 2 );
			else{
				till = ( till == -1 || ( till > pos && pos > -1 ) ) ? pos : till;
				domainName = url.substring( index + 2, till );
			}
		}

		// Detect Portion user@domain OR domain here.
		index = domainName.indexOf( "@" );
		if( index != -1 ){
			// user@domain case, remove user@ portion
			int pos = domainName.indexOf( ":", index + 1 );
			// The port is cut at the first ":" that comes after the "@".
			if( pos != -1 ) // remove port here.
				domainName = domainName.substring( index + 1, pos );
			else
				domainName = domainName.substring( index + 1 );
		}else{
			// domain case, remove port here.
			int pos = domainName.indexOf( ":" );
			// Here index is -1, so index + 1 is 0 and the start of the string is kept.
			if( pos != -1 )
				domainName = domainName.substring( index + 1, pos );
			else
				domainName = domainName.substring( index + 1 );
		}
		
		// Finally return the domain name
		return EnhancedString.lower( domainName );
	}

	/**
     * This method has the responsibility for getting the domain name with port.<br>
     * 1. The name  IS with port <br>
     * 2. The name is in lower case <br>
     * 3. Remove the user name from the domain.
     * 4. Remove the uri<br>
	 * <br>
     * 
	 * @param record The Record to be processed
	 * @return The domain name portion of the original URL without any other part.
	 * @throws StepException If there are some special cases see description.
     */
	protected String getDomainNameWithPort( Record record )throws StepException{

		String domainName = "";
		String url = null;
		int index = -1;

		url = record.getStringValue( fieldURL );

		// Without the "//" separator no domain can be extracted.
		index = url.indexOf( "//" );
		if( index != -1 ){
			// "uri" is the sequence that start with the first "/" after the "//"
			int uri = url.indexOf( "/", index + 2 );
			int pos = url.indexOf( "?", index + 2 );
			uri = ( uri == -1 || ( uri > pos && pos > -1 ) ) ? pos : uri;
			domainName = ( uri == -1 ) ? url.substring( index + 2 ) : url.substring( index + 2, uri );
		}

		// Detect Portion user@domain OR domain here.
		index = domainName.indexOf( "@" );
		if( index != -1 ){
			// user@domain case, remove user@ portion
			domainName = domainName.substring( index + 1 );
		}

		return EnhancedString.lower( domainName );
	}
}
