/*
 * Loads an XML configuration from a fixed path, initializes logging and the transaction manager
 * from it, then builds the step configured as "site-domain-step" and a test record. It prints the
 * record's DomainID, sets DomainName, runs the step once and prints DomainID from the step's
 * output.
 */
package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.transaction.TransactionManager;
import com.sydalia.api.dataloader.steps.Step;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.Vector;

/** Manual test driver for the site domain step.
 * 
 */
public class App{

    /** Start method.<br>
     * 
     * @param args arguments
     * @throws Exception As Exception
     */
    public static void main( String[] args ) throws Exception{
        Conf conf = ConfFactory.createXMLConf( "X://Dev//Output//resources//configuration.xml" );
        Logger.init( conf.getConf( "logging" ) );
        // Logging and the transaction manager are set up before any step or record is created from
        // the same configuration.
        TransactionManager.init( conf.getConf( "transaction-manager" ) );

        Step step = (Step)InstanceFactory.newInstance( conf.getConf( "steps" ).getConf( "site-domain-step" ) );
        Record record = (Record)InstanceFactory.newInstance( conf.getConf( "data-records" ).getConf( "test-record" ) );

        System.out.println( new StringBuffer( "Domain id=" ).append( record.getLongValue( "DomainID" ) ).toString() );
        Vector<Record> resultSet = new Vector<Record>( 1 );
        record.setStringValue( "DomainName", "1-mysitenew-1" );
        step.doStep( record, resultSet );
        // Reads the first record the step added to resultSet; Vector.firstElement throws if the
        // step added none.
        System.out.println( new StringBuffer( "Domain id=" ).append( resultSet.firstElement().getLongValue( "DomainID" ) ).toString() );
    }
}
