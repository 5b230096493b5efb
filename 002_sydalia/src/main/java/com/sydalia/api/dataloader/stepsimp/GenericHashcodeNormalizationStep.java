package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.functions.FunctionInterface;
import com.sydalia.api.dataloader.functions.FunctionsManager;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.Iterator;

/** This is the generic hashcode normalization step. <br>
 *  <br>
 * Configuration:<br>
 * <pre>
 *  &lt;step type="generic-hashcode-normalization-step"&gt;
 *         &lt;comment&gt;&lt;/comment&gt;
 *   	&lt;normalization-repository type="..."&gt;
 *             &lt;init&gt;
 *                     ......
 *             &lt;/init&gt;
 *      &lt;/normalization-repository&gt;
 *     
 *     &lt;empty-value&gt;..&lt;/empty-value&gt;
 *     &lt;empty-pointer-id&gt;..&lt;/empty-pointer-id&gt;
 *     &lt;find-record-type&gt;..&lt;/find-record-type&gt;
 *     &lt;field-pointer&gt;..&lt;/field-pointer&gt;
 *     &lt;db-pointer-field&gt;..&lt;/db-pointer-field&gt;
 *     &lt;field-find-by&gt;..&lt;/field-find-by&gt;
 *     &lt;normalized-dbfields&gt;
 *     	&lt;field&gt;..&lt;/field&gt;
 *     &lt;/normalized-dbfields&gt;
 *     
 *   &lt;functions&gt;
 *   		...
 *   &lt;/functions&gt;	
 * &lt;/step&gt;
 *  </pre>
 *  
 * This is generic normalization step in charge of normalizing a normalized field from the line record.
 */
public class GenericHashcodeNormalizationStep extends AbstractHashcodeStep{

	/** Hold the group of functions. */
	FunctionsManager functionsManager;
	
	/**
     * {@inheritDoc}
     * 
     */
	@Override
	public void init(Conf conf){
		super.init(conf);
        Conf functionConf = conf.getConf( "functions" );
        functionsManager = (FunctionsManager)InstanceFactory.newInstance( functionConf );
	}
	
	/**
     * {@inheritDoc}
     * 
     */
	protected Record fillRecord( Record newRecord, Record baseRecord )throws StepException{
        // Functions read the input record and write into the reused normal record, which still
        // holds values left by the previous record unless they are overwritten.
        Iterator<FunctionInterface> functionIter = functionsManager.getIterator();
        while(functionIter.hasNext()){
            FunctionInterface fi = functionIter.next();
            fi.doFunc( baseRecord, newRecord );
        }
		return newRecord;
	}

}
