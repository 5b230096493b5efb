package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.filters.FilterManager;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.AbstractStep;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.dataloader.steps.StepStatus;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.Collection;

/** Filter step is : <br>
 *  <br>
 * Configuration:<br>
 * <pre>
 * &lt;step type="filter-step&gt;&lt;comment/&gt;
 * 	&lt;filter-manager type="filter-manager type"&gt;
 * 		&lt;init&gt;
 *          &lt;/init&gt;
 *       &lt;/filter-manager&gt;
 *&lt;step&gt;
 * </pre>
 */
public class FilterStep extends AbstractStep{
    
    /**  The manager for the filters. */
    protected FilterManager filterManager;

    /**
     * @see com.sydalia.api.sharedutil.configuration.AbstractLifecycle
     * 
     * {@inheritDoc}
     */
    @Override
    public void init( Conf conf ){
        super.init( conf );
        // The filter manager is created from configuration; the step itself holds no filter rules.
        filterManager = (FilterManager)InstanceFactory.newInstance( conf.getConf( "filter-manager" ) );
    }

    /**
     * This method has the duty  of testing the line with the filtering manager and passing on only records that are not filtered.
     *
     * {@inheritDoc}
     * 
     */
    @Override
    public StepStatus doStep( Record record, Collection<Record> recordList )throws StepException{
        // Filtered records are dropped silently: they are not forwarded and the status is still
        // OK.
        if(!filterManager.isToBeFiltered( record ))
            recordList.add( record );

        return StepStatus.OK;
    }
}
