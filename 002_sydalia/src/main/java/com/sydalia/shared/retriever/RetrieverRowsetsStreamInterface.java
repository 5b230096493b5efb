package com.sydalia.shared.retriever;

import java.util.HashMap;

/**
 * Receives the answer of a retrieve request as it is parsed from the stream: each rowset as it
 * starts, each row, and each rowset's error block.
 */
public interface RetrieverRowsetsStreamInterface {

	/**
	 * The rows and the error block given after this call belong to the rowset with this id.
	 */
	public void setNextRowset(String rowsetId);

	/**
	 * @param row the row's column values by column name
	 */
	public void setNextRow(HashMap row, int rowOrdinal, boolean isFirst) throws Exception;

	/**
	 * @param errorReturnCode 0 when the rowset succeeded
	 */
	public void setErrorBlock(int errorReturnCode, String description, int externalReturnCode, String externalDescription) throws Exception;
}
