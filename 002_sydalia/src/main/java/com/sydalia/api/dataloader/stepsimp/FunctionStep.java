package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.functions.FunctionInterface;
import com.sydalia.api.dataloader.functions.FunctionsManager;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.AbstractStep;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.dataloader.steps.StepStatus;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.Collection;
import java.util.Iterator;

/** This Step takes a group of functions that tweaks the LineRecord/Record. <br>
 *  
 * <br> Configuration :<br>
 *  <pre>
 *<code>
 *   &lt;step type="function-step"&gt;&lt;comment/&gt;		
 *   		&lt;functions&gt;
 *   			.....
 *   		&lt;/functions&gt;
 *   &lt;/step&gt;
 *</code>
 *</pre> 
 */
public class FunctionStep extends AbstractStep{

    /** The group of  functions. */
    protected FunctionsManager functionManager;
    
    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void init( Conf conf ){
        super.init( conf );
        Conf functionConf = conf.getConf( "functions" );
        functionManager = (FunctionsManager)InstanceFactory.newInstance( functionConf );
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public StepStatus doStep( Record record, Collection<Record> recordCol )throws StepException{
        // The input and output records are chosen by overridable hooks; the original record is
        // forwarded either way.
        runFunction( getInputRecord( record ), getOutputRecord( record ) );
        recordCol.add( record );
        return StepStatus.OK;
    }

    /**
     * Run Functions method.<br>
     * 
     * @param inputRec the input Record
     * @param outputRec the outputed Record
     */
    public void runFunction( Record inputRec, Record outputRec ){
        Iterator<FunctionInterface> functionIter = functionManager.getIterator();
        // Functions run in the manager's iteration order, so a later function sees changes made by
        // earlier ones when input and output are the same record.
        while(functionIter.hasNext()){
            FunctionInterface fi = functionIter.next();
            fi.doFunc( inputRec, outputRec );
        }
    }

    /**
     * get Input Record the functions read from.<br>
     *  
     * @param record the Record
     * @return The input Record
     */
    protected Record getInputRecord( Record record ){
        return record;
    }

    /**
     * get Output Record.<br>
     *  The record the functions write to.<br>
     *  
     * @param record the Record
     * @return The outputed Record
     */
    protected Record getOutputRecord( Record record ){
        return record;
    }
}
