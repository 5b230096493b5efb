package com.sydalia.javaperf.ixp.interfaces;

import java.util.List;

/**
 * The result of a survey data query: the survey data found, of which the filters keep a page.
 */
public interface ISurveyQueryResult
{
	List getResults();

	void setResults(List results);

	/**
	 * With the total count, it places the page of results within the full result.
	 */
	void setStartResultIndex(int index);

	void setTotalResultCount(int count);
}
