package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.inputmanagement.GlobalDataManager;
import com.sydalia.api.sharedutil.utilities.ApiException;

/** This Step tweak the LineRecord/Record by filling in the necessary data from the Global data manager. <br>
 *  
 * <br> Configuration :<br>
 *  <pre>
 *<code>
 *   &lt;step type="copy-global-data-step"/&gt;
 *          &lt;comment/&gt;	
 *   		&lt;functions&gt;
 *   			.....
 *   		&lt;/functions&gt;
 *   &lt;/step&gt;
 *</code>
 *</pre> 
 */
public class CopyFromGlobalDataRecordStep extends FunctionStep{

	/**
	 * Gets the global data record as the input record.
	 *  
	 * @param record the Record
	 * {@inheritDoc}
	 */
	@Override
	protected Record getInputRecord( Record record ){
		try{
			// When no global data exists, the input record becomes null and the functions receive
			// a null input.
			return GlobalDataManager.getGlobalData();
		}catch( ApiException exception ){
			// No global data record for this input process.
		}
		return null;
	}
}
