package com.sydalia.api.retriever.format;

import com.sydalia.api.retriever.query.InfoObject;

import org.jdom.Element;

/**
 * this holds the necessary info for the top n formatter.
 * 
 */
public class TopNFormatInfo extends AFormatInfo {

  /**
   * -1 is the value when setTopN was never called. parseFromXml does not set it.
   */
  private int m_topN = -1 ;

	/* (non-Javadoc)
	 * @see com.sydalia.api.retriever.format.AFormatInfo#parseFromXml(org.jdom.Element)
	 */
	public boolean parseFromXml(Element queryFormatterElement) {
		// Nothing is read from the XML, so this always succeeds. The count has to come from
		// setTopN.
		return true ;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.api.retriever.query.InfoObject#createCopy()
	 */
	public InfoObject createCopy() {
  	TopNFormatInfo result = new TopNFormatInfo() ;
  	
  	result.m_topN = this.m_topN ;
  	
  	return result ;
	}

  /* (non-Javadoc)
   * @see com.sydalia.api.retriever.FocalPoint.Dumpable#dump(int)
   */
  public String dump(int Indent) {
    return "" ;
  }

  
  /**
   * gets the topN to give back from the query results.
   * @return topN.
   */
  public int getTopN(){
  	return m_topN ;
  }

  /**
   * sets the topN to give back from the query results.
   * @param topN.
   */
  public void setTopN(int topN){
  	m_topN = topN ;
  }


}
