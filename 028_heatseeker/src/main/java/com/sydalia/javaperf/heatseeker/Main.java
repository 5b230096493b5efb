/*
 * Drives a profiling tool from the command line: it connects to a runtime agent in a running JVM,
 * saves that agent's class instance data as serialized sample files, and later reads those files
 * back to export, convert or replay them. run reads the first argument as a command and passes the
 * rest of the mutable argument list to one handler. Each handler takes arguments from the front
 * with get, so the order of its get calls is its syntax. A sample file is a map keyed by strings,
 * and its "classInstanceData" entry holds a list of ClassInstanceData. collect writes these files,
 * load reads them, and export, exportXML and restore walk that list. The enable paths and restore
 * send pattern-based conditional changes to a live agent, using the connection arguments that
 * getConnectArguments parses and connect turns into a RuntimeAgent.
 */
package com.sydalia.javaperf.heatseeker;

import com.sydalia.javaperf.heatseeker.analyzer.Analyzer;
import com.sydalia.javaperf.heatseeker.console.Console;
import com.sydalia.javaperf.heatseeker.console.TabularContentWriter;
import com.sydalia.javaperf.runtime.CalleeAccumulatorType;
import com.sydalia.javaperf.runtime.CalleeConditionalType;
import com.sydalia.javaperf.runtime.CallerAccumulatorType;
import com.sydalia.javaperf.runtime.CallerConditionalType;
import com.sydalia.javaperf.runtime.ClassInstanceData;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.Instrumentation;
import com.sydalia.javaperf.runtime.InstrumentationSet;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceData;
import com.sydalia.javaperf.runtime.RuntimeAgent;
import com.sydalia.javaperf.util.Pattern;
import com.sydalia.javaperf.util.TypeUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Its one constructor is private, so the only way in is main, which builds a single throwaway
 * instance; the static fields at the bottom cache Class objects that classForName resolves on
 * first use.
 */
public class Main
{
    public static void main( String[] arguments )
        throws Exception
    {
        // The arguments go into a LinkedList because handlers remove from the front and run may
        // insert at index 0; the fixed-size list from Arrays.asList would throw
        // UnsupportedOperationException on either.
        new Main().run( new LinkedList( Arrays.asList( arguments ) ) );
    }

    private Main()
    {
    }

    private void run( List arguments )
        throws Exception
    {
        // An empty argument list makes get return null, so the command matches no flag and reaches
        // the final branch.
        String command = get( arguments );
        if ( "-h".equals( command ) )
        {
            help();
        }
        else if ( "-help".equals( command ) )
        {
            help();
        }
        else if ( "-export".equals( command ) )
        {
            export( arguments );
        }
        else if ( "-restore".equals( command ) )
        {
            restore( arguments );
        }
        else if ( "-export-xml".equals( command ) )
        {
            exportXML( arguments );
        }
        else if ( "-collect".equals( command ) )
        {
            collect( arguments );
        }
        else if ( "-console".equals( command ) )
        {
            console( arguments );
        }
        else if ( "-dump".equals( command ) )
        {
            dump( arguments );
        }
        else if ( "-enable".equals( command ) )
        {
            enable( arguments, true );
        }
        else if ( "-disable".equals( command ) )
        {
            enable( arguments, false );
        }
        else if ( "-analyze".equals( command ) )
        {
            analyze( arguments );
        }
        else
        {
            // Any unrecognised first argument is handed back to the console as its own first
            // argument, so "java -jar heatseeker.jar data.hsd" opens the console with data.hsd.
            arguments.add( 0, command );
            console( arguments );
        }
    }

    /**
     * Writes usage to standard error. Handlers call it whenever a required argument is missing or
     * a type name is unknown, and then return without doing anything else.
     */
    private void help()
        throws Exception
    {
        System.err.println( "Usage:" );
        System.err.println( "  To analyze two slices:" );
        System.err.println( "    java -jar heatseeker.jar -analyze [<end-file> <begin-file>]" );
        System.err.println();
        System.err.println( "  To start the HeatSeeker console:" );
        System.err.println( "    java -jar heatseeker.jar [< file>]" );
        System.err.println();
        System.err.println( "  To collect HeatSeeker data to a sample file:" );
        System.err.println( "    java -jar heatseeker.jar -collect "
            + "[<host> <port>|<jvmid>@<collector host>:port|<jvm-url>] < file> [options ...]" );
        System.err.println( "  Options:" );
        System.err.println( "    -interval <ms>" );
        System.err.println();
        System.err.println( "  To generate a thread dump on a JVM:" );
        System.err.println( "    java -jar heatseeker.jar -dump "
            + "[<host> <port>|<jvmid>@<collector host>:port|<jvm-url>]" );
        System.err.println();
        System.err.println( "  To export a sample file to comma-delimited form:" );
        System.err.println( "    java -jar heatseeker.jar -export <sample> <csv>" );
        System.err.println();
        System.err.println( "  To restore the conditional states from a sample file:" );
        System.err.println( "    java -jar heatseeker.jar -restore "
            + "[<host> <port>|<jvmid>@<collector host>:port|<jvm-url>] < file>" );
        System.err.println();
        System.err.println( "  To change a conditional:" );
        System.err.println( "    java -jar heatseeker.jar -enable "
            + "[<host> <port>|<jvmid>@<collector host>:port|<jvm-url>] <type> [<pattern> ...]" );
        System.err.println( "    java -jar heatseeker.jar -disable "
            + "[<host> <port>|<jvmid>@<collector host>:port|<jvm-url>] <type> [<pattern> ...]" );
        System.err.println( "  Pattern:" );
        System.err.println( "    <pattern> enables callee-side instrumentation (e.g.: com.*)" );
        System.err.println( "    <pattern>-><pattern> enables caller-side instrumentation (e.g.: *->java.sql.*)" );
        System.err.println( "  Type:" );
        System.err.println( "    correlation" );
        System.err.println( "    logging" );
    }

    /**
     * Makes a live JVM's conditionals match a saved sample. It disables logging and correlation
     * everywhere, then turns back on exactly the methods and call sites that were enabled in the
     * file. It reads the connection arguments first, then the sample file name.
     */
    private void restore( List arguments )
        throws Exception
    {
        String[] connectArguments = getConnectArguments( arguments );
        if ( connectArguments == null )
        {
            help();
            return;
        }
        String sampleFileName = get( arguments );
        if ( sampleFileName == null )
        {
            help();
            return;
        }
        // The file is loaded before any connection is made, so a missing or unreadable sample
        // throws before the live agent's state is touched.
        Map sample = load( new File( sampleFileName ) );
        try
        {
            List list = ( List )sample.get( "classInstanceData" );

            // Disable all.
            enable( connectArguments,
                    CalleeConditionalType.LOGGING, CallerConditionalType.LOGGING,
                    new LinkedList( Arrays.asList( new String[]{ "*", "*->*" } ) ),
                    false );
            // Correlation has no caller-side type, so callerType is null and only the callee
            // pattern "*" is sent; a "->" pattern here would make enable print help instead.
            enable( connectArguments,
                    CalleeConditionalType.CORRELATION, null,
                    new LinkedList( Arrays.asList( new String[]{ "*" } ) ),
                    false );

            // Check if there is data for classInstanceData.
            if ( list == null )
            {
                // Returning here leaves every conditional disabled, so a sample without class data
                // restores to the all-off state.
                return;
            }

            // Enable selectively.
            List loggingPatterns = new LinkedList();
            // Each pattern is the class name, a dot, the method name and its signature, so it
            // selects one exact method. Caller-side entries join two such names with "->", which
            // the pattern-based enable splits apart again.
            List correlationPatterns = new LinkedList();
            Iterator idata = list.iterator();
            while ( idata.hasNext() )
            {
                ClassInstanceData classData = ( ClassInstanceData )idata.next();
                InstrumentedClassInstanceData data = classData.getInstrumentedClassInstanceData();
                String className = classData.getClassName();

                // The same method index is used on classData and on its instrumented data, which
                // relies on both listing methods in the same order.
                int methodCount = classData.getMethodCount();
                for ( int method = 0; method < methodCount; method++ )
                {
                    String methodName = classData.getMethodName( method );
                    String signature = classData.getSignature( method );
                    int methodInBasis = -1;

                    // Callee-side.
                    if ( data != null )
                    {
                        // Only classes with instrumented data can carry enabled conditionals, so
                        // uninstrumented classes add no patterns.
                        if ( data.isConditionalEnabled( method, CalleeConditionalType.LOGGING ) )
                        {
                            loggingPatterns.add( className + "." + methodName + signature );
                        }
                        if ( data.isConditionalEnabled( method, CalleeConditionalType.CORRELATION ) )
                        {
                            correlationPatterns.add( className + "." + methodName + signature );
                        }
                    }

                    // Caller-side.
                    if ( data != null )
                    {
                        // Each callee index names one recorded call site of this method; its
                        // class, name and signature become the right-hand side of a caller
                        // pattern.
                        int calleeCount = data.getCalleeCount( method );
                        for ( int callee = 0; callee < calleeCount; callee++ )
                        {
                            String calleeClassName = data.getClassName( method, callee );
                            String calleeMethodName = data.getMethodName( method, callee );
                            String calleeSignature = data.getSignature( method, callee );
                            if ( data.isConditionalEnabled(
                                method, callee, CallerConditionalType.LOGGING ) )
                            {
                                loggingPatterns.add(
                                    className + "." + methodName + signature
                                    + "->" + calleeClassName + "." + calleeMethodName + calleeSignature );
                            }
                        }
                    }
                }
            }

            // Enable patterns.
            if ( loggingPatterns.size() > 0 )
            {
                // An empty list is never passed on. With no patterns, enable sets both process
                // flags, and for correlation the null caller type would then make it print help.
                enable( connectArguments,
                        CalleeConditionalType.LOGGING, CallerConditionalType.LOGGING,
                        loggingPatterns,
                        true );
            }
            // Correlation patterns go out separately because they need a different conditional
            // type and no caller type.
            if ( correlationPatterns.size() > 0 )
            {
                enable( connectArguments,
                        CalleeConditionalType.CORRELATION, null,
                        correlationPatterns,
                        true );
            }
        }
        finally
        {
        }
    }

    /**
     * Writes a sample file as a table. With two names it reads "sample csv". With three names the
     * middle one becomes the basis slice, e.g. "end.hsd begin.hsd out.csv" gives data from
     * end.hsd, basis from begin.hsd and output to out.csv. The output has slice information, then
     * method and call rows, then instrumentation sets, then the class hierarchy, with blank rows
     * between sections.
     */
    private void export( List arguments )
        throws Exception
    {
        String sampleFileName = get( arguments );
        if ( sampleFileName == null )
        {
            help();
            return;
        }
        String basisSampleFileName = null;
        String csvFileName = get( arguments );
        if ( csvFileName == null )
        {
            help();
            return;
        }
        // A third argument shifts the names: the value already read as the csv name is really the
        // basis, and the next argument is the output file.
        if ( arguments.size() > 0 )
        {
            basisSampleFileName = csvFileName;
            csvFileName = get( arguments );
        }

        Map data = load( new File( sampleFileName ) );
        // An empty map makes basis.get("classInstanceData") return null below, which
        // exportMethodData treats as no basis and so writes raw values.
        Map basis = new HashMap();
        if ( basisSampleFileName != null )
        {
            basis = load( new File( basisSampleFileName ) );
        }
        FileWriter out = null;
        try
        {
            out = new FileWriter( csvFileName );
            TabularContentWriter csv = new TabularContentWriter( out, 44 );

            if ( basisSampleFileName != null )
            {
                exportSliceInfo( "begin slice", basis, csv );
                exportSliceInfo( "end slice", data, csv );
            }
            else
            {
                exportSliceInfo( "slice", data, csv );
            }

            // The header names 20 columns. A method row of an instrumented class fills all 20. A
            // callee row stops after "Execution Time (Change)", its twelfth column.
            csv.startContent();
            csv.startRow();
            csv.column( "Caller Class" );
            csv.column( "Caller Method" );
            csv.column( "Call Type" );
            csv.column( "Callee Class" );
            csv.column( "Callee Method" );
            csv.column( "Indirect Caller" );
            csv.column( "Logging Enabled" );
            csv.column( "Correlation Enabled" );
            csv.column( "Invocation Count" );
            csv.column( "Invocation Count (Change)" );
            csv.column( "Execution Time" );
            csv.column( "Execution Time (Change)" );
            csv.column( "Data Collection Count" );
            csv.column( "Data Collection Count (Change)" );
            csv.column( "Data Collection Time" );
            csv.column( "Data Collection Time (Change)" );
            csv.column( "Instruction Count" );
            csv.column( "Branch Instruction Count" );
            csv.column( "Backward Branch Instruction Count" );
            csv.column( "Invoke Instruction Count" );
            csv.endRow();
            exportMethodData(
                ( List )data.get( "classInstanceData" ),
                ( List )basis.get( "classInstanceData" ),
                csv );

            // An empty row separates the method data from the instrumentation section.
            csv.startRow();
            csv.endRow();
            csv.startRow();
            csv.column( "Class" );
            csv.column( "Method" );
            csv.column( "Signature" );
            csv.column( "Instrumentation" );
            csv.endRow();
            exportInstrumentationSets( ( List )data.get( "classInstanceData" ), csv );

            // The hierarchy section uses only the end slice; the basis plays no part in it or in
            // the instrumentation section.
            csv.startRow();
            csv.endRow();
            csv.startRow();
            csv.column( "Class" );
            csv.column( "Relationship" );
            csv.column( "Class" );
            csv.column( "Length" );
            csv.column( "Length (Instrumented)" );
            csv.endRow();
            exportClassHierarchy( ( List )data.get( "classInstanceData" ), csv );

            csv.endContent();
        }
        finally
        {
            // Close errors are swallowed, so they cannot replace an exception thrown while
            // writing.
            if ( out != null )
            {
                try
                {
                    out.close();
                }
                catch ( IOException ignored )
                {
                }
            }
        }
    }

    /**
     * Writes a title row and a blank row, then one key/value row for each map entry except the
     * bulky class list. For files written by collect that means timestamp plus either hostName and
     * port, or url, sometimes with "url(alternate)". Rows follow the map's own iteration order.
     */
    private void exportSliceInfo( String name, Map data, TabularContentWriter csv )
        throws IOException
    {
        csv.startRow();
        csv.column( name );
        csv.endRow();

        csv.startRow();
        csv.endRow();

        // Values are printed with String.valueOf, so the timestamp appears as raw milliseconds
        // rather than a formatted date.
        Iterator ientry = data.entrySet().iterator();
        while ( ientry.hasNext() )
        {
            Map.Entry entry = ( Map.Entry )ientry.next();
            Object key = entry.getKey();
            if ( "classInstanceData".equals( key ) )
            {
                continue;
            }
            csv.startRow();
            csv.column( String.valueOf( key ) );
            csv.column( String.valueOf( entry.getValue() ) );
            csv.endRow();
        }

        csv.startRow();
        csv.endRow();
    }

    /**
     * Writes one row for each Instrumentation of each method of every instrumented class; classes
     * without instrumented data add no rows. Names and method indices here come from the
     * instrumented data itself, not from classData.
     */
    private void exportInstrumentationSets( List list, TabularContentWriter csv )
        throws IOException
    {
        if ( list == null )
        {
            return;
        }
        Iterator idata = list.iterator();
        while ( idata.hasNext() )
        {
            ClassInstanceData classData = ( ClassInstanceData )idata.next();
            InstrumentedClassInstanceData data = classData.getInstrumentedClassInstanceData();
            if ( data == null )
            {
                continue;
            }
            String className = data.getClassName();
            int methodCount = data.getMethodCount();
            for ( int method = 0; method < methodCount; method++ )
            {
                String methodName = data.getMethodName( method );
                String signature = data.getSignature( method );

                InstrumentationSet instrumentationSet = data.getInstrumentationSet( method );
                Iterator iinstrumentation = instrumentationSet.iterator();
                while ( iinstrumentation.hasNext() )
                {
                    Instrumentation instrumentation = ( Instrumentation )iinstrumentation.next();
                    csv.startRow();
                    csv.column( className );
                    csv.column( methodName );
                    csv.column( signature );
                    csv.column( instrumentation.toString( data, method, false ) );
                    csv.endRow();
                }
            }
        }
    }

    /**
     * Writes one row per method, then one row per recorded callee of that method. With a basis,
     * every accumulator has the matching basis value subtracted, so the table shows what happened
     * between the two slices. Classes are matched by name, methods by name and signature, and
     * callees by class, method name and signature, because indices need not line up between
     * samples. For example, an invocation count of 150 in the end slice and 100 in the basis is
     * written as 50.
     */
    private void exportMethodData( List list, List basis, TabularContentWriter csv )
        throws IOException
    {
        if ( list == null )
        {
            return;
        }
        // Keyed by class name, so if the basis lists two instrumented classes with the same name,
        // the later one wins.
        Map basisClasses = new HashMap();
        if ( basis != null )
        {
            Iterator idata = basis.iterator();
            while ( idata.hasNext() )
            {
                ClassInstanceData classData = ( ClassInstanceData )idata.next();
                InstrumentedClassInstanceData data = classData.getInstrumentedClassInstanceData();
                if ( data == null )
                {
                    continue;
                }
                basisClasses.put( data.getClassName(), data );
            }
        }
        Iterator idata = list.iterator();
        while ( idata.hasNext() )
        {
            ClassInstanceData classData = ( ClassInstanceData )idata.next();
            InstrumentedClassInstanceData data = classData.getInstrumentedClassInstanceData();
            String className = classData.getClassName();
            // A null basisData, from a class missing in the basis or uninstrumented there, leaves
            // methodInBasis at -1 and the raw totals are written.
            InstrumentedClassInstanceData basisData =
                ( InstrumentedClassInstanceData )basisClasses.get( className );

            int methodCount = classData.getMethodCount();
            for ( int method = 0; method < methodCount; method++ )
            {
                String methodName = classData.getMethodName( method );
                String signature = classData.getSignature( method );
                int methodInBasis = -1;
                if ( basisData != null )
                {
                    int basisMethodCount = basisData.getMethodCount();
                    // The methodInBasis == -1 test in the loop condition stops the search at the
                    // first match.
                    for ( int i = 0; methodInBasis == -1 && i < basisMethodCount; i++ )
                    {
                        if ( basisData.getMethodName( i ).equals( methodName )
                                && basisData.getSignature( i ).equals( signature ) )
                        {
                            methodInBasis = i;
                        }
                    }
                }
                csv.startRow();
                csv.column( className );
                csv.column( classData.getMethodName( method ) + classData.getSignature( method ) );
                // These four blanks fill Call Type, Callee Class, Callee Method and Indirect
                // Caller, which apply only to callee rows.
                csv.column( "" );
                csv.column( "" );
                csv.column( "" );
                csv.column( "" );
                if ( data != null )
                {
                    if ( data.isConditionalEnabled( method, CalleeConditionalType.LOGGING ) )
                    {
                        csv.column( "TRUE" );
                    }
                    else
                    {
                        csv.column( "" );
                    }
                    if ( data.isConditionalEnabled( method, CalleeConditionalType.CORRELATION ) )
                    {
                        csv.column( "TRUE" );
                    }
                    else
                    {
                        csv.column( "" );
                    }
                    long invocationCount =
                        data.getAccumulator( method, CalleeAccumulatorType.INVOCATION_COUNT );
                    long invocationCountChange =
                        data.getChangeInAccumulator( method, CalleeAccumulatorType.INVOCATION_COUNT );
                    long executionTime =
                        data.getAccumulator( method, CalleeAccumulatorType.EXECUTION_TIME );
                    long executionTimeChange =
                        data.getChangeInAccumulator( method, CalleeAccumulatorType.EXECUTION_TIME );
                    long dataCollectionCount =
                        data.getAccumulator( method, CalleeAccumulatorType.DATA_COLLECTION_COUNT );
                    long dataCollectionCountChange =
                        data.getChangeInAccumulator( method, CalleeAccumulatorType.DATA_COLLECTION_COUNT );
                    long dataCollectionTime =
                        data.getAccumulator( method, CalleeAccumulatorType.DATA_COLLECTION_TIME );
                    long dataCollectionTimeChange =
                        data.getChangeInAccumulator( method, CalleeAccumulatorType.DATA_COLLECTION_TIME );
                    // Subtraction happens only when the method was found in the basis. Both the
                    // totals and the per-slice change values are reduced by the basis figures,
                    // e.g. an execution time of 900 against a basis of 400 prints 500.
                    if ( methodInBasis >= 0 )
                    {
                        invocationCount -=
                            basisData.getAccumulator( methodInBasis, CalleeAccumulatorType.INVOCATION_COUNT );
                        invocationCountChange -=
                            basisData.getChangeInAccumulator( methodInBasis, CalleeAccumulatorType.INVOCATION_COUNT );
                        executionTime -=
                            basisData.getAccumulator( methodInBasis, CalleeAccumulatorType.EXECUTION_TIME );
                        executionTimeChange -=
                            basisData.getChangeInAccumulator( methodInBasis, CalleeAccumulatorType.EXECUTION_TIME );
                        dataCollectionCount -=
                            basisData.getAccumulator( methodInBasis, CalleeAccumulatorType.DATA_COLLECTION_COUNT );
                        dataCollectionCountChange -=
                            basisData.getChangeInAccumulator( methodInBasis, CalleeAccumulatorType.DATA_COLLECTION_COUNT );
                        dataCollectionTime -=
                            basisData.getAccumulator( methodInBasis, CalleeAccumulatorType.DATA_COLLECTION_TIME );
                        dataCollectionTimeChange -=
                            basisData.getChangeInAccumulator( methodInBasis, CalleeAccumulatorType.DATA_COLLECTION_TIME );
                    }
                    csv.column( Long.toString( invocationCount ) );
                    csv.column( Long.toString( invocationCountChange ) );
                    csv.column( Long.toString( executionTime ) );
                    csv.column( Long.toString( executionTimeChange ) );
                    csv.column( Long.toString( dataCollectionCount ) );
                    csv.column( Long.toString( dataCollectionCountChange ) );
                    csv.column( Long.toString( dataCollectionTime ) );
                    csv.column( Long.toString( dataCollectionTimeChange ) );
                    // Instruction counts are static properties of the method, so they are written
                    // without any basis subtraction.
                    csv.column( Integer.toString( data.getInstructionCount( method ) ) );
                    csv.column( Integer.toString( data.getBranchInstructionCount( method ) ) );
                    csv.column( Integer.toString( data.getBackwardBranchInstructionCount( method ) ) );
                    csv.column( Integer.toString( data.getInvokeInstructionCount( method ) ) );
                }
                else
                {
                    // Ten blanks cover the two enabled flags and the eight accumulator columns;
                    // the four instruction-count columns are left off this row entirely.
                    csv.column( "" );
                    csv.column( "" );
                    csv.column( "" );
                    csv.column( "" );
                    csv.column( "" );
                    csv.column( "" );
                    csv.column( "" );
                    csv.column( "" );
                    csv.column( "" );
                    csv.column( "" );
                }
                csv.endRow();
                if ( data != null )
                {
                    // Callee rows exist only for instrumented classes, and each one repeats the
                    // caller class and method so the table can be filtered by caller.
                    int calleeCount = data.getCalleeCount( method );
                    for ( int callee = 0; callee < calleeCount; callee++ )
                    {
                        csv.startRow();
                        csv.column( className );
                        csv.column( classData.getMethodName( method ) + classData.getSignature( method ) );
                        csv.column( String.valueOf( data.getCallType( method, callee ) ) );
                        String calleeClassName = data.getClassName( method, callee );
                        csv.column( calleeClassName );
                        String calleeMethodName = data.getMethodName( method, callee );
                        String calleeSignature = data.getSignature( method, callee );
                        csv.column( data.getMethodName( method, callee ) + data.getSignature( method, callee ) );
                        // A negative indirect caller value is written as an empty cell; zero or
                        // above is written as the number.
                        if ( data.getIndirectCaller( method, callee ) < 0 )
                        {
                            csv.column( "" );
                        }
                        else
                        {
                            csv.column( Integer.toString( data.getIndirectCaller( method, callee ) ) );
                        }
                        if ( data.isConditionalEnabled( method, callee, CallerConditionalType.LOGGING ) )
                        {
                            csv.column( "TRUE" );
                        }
                        else
                        {
                            csv.column( "" );
                        }
                        // The Correlation Enabled column stays blank on callee rows; in this code
                        // correlation is switched only on the callee side.
                        csv.column( "" );
                        int calleeInBasis = -1;
                        // A callee can be matched only once its caller method has been matched;
                        // otherwise calleeInBasis stays -1 and raw values are written.
                        if ( basisData != null && methodInBasis >= 0 )
                        {
                            int basisCalleeCount = basisData.getCalleeCount( methodInBasis );
                            for ( int i = 0; calleeInBasis == -1 && i < basisCalleeCount; i++ )
                            {
                                if ( basisData.getClassName( methodInBasis, i ).equals( calleeClassName )
                                        && basisData.getMethodName( methodInBasis, i ).equals( calleeMethodName )
                                        && basisData.getSignature( methodInBasis, i ).equals( calleeSignature ) )
                                {
                                    calleeInBasis = i;
                                }
                            }
                        }
                        long calleeInvocationCount =
                            data.getAccumulator( method, callee, CallerAccumulatorType.INVOCATION_COUNT );
                        long calleeInvocationCountChange =
                            data.getChangeInAccumulator( method, callee, CallerAccumulatorType.INVOCATION_COUNT );
                        long calleeExecutionTime =
                            data.getAccumulator( method, callee, CallerAccumulatorType.EXECUTION_TIME );
                        long calleeExecutionTimeChange =
                            data.getChangeInAccumulator( method, callee, CallerAccumulatorType.EXECUTION_TIME );
                        // As with methods, both totals and changes lose the basis values, e.g. 40
                        // calls now against 25 in the basis print 15.
                        if ( calleeInBasis >= 0 )
                        {
                            calleeInvocationCount -=
                                basisData.getAccumulator(
                                    methodInBasis, calleeInBasis, CallerAccumulatorType.INVOCATION_COUNT );
                            calleeInvocationCountChange -=
                                basisData.getChangeInAccumulator(
                                    methodInBasis, calleeInBasis, CallerAccumulatorType.INVOCATION_COUNT );
                            calleeExecutionTime -=
                                basisData.getAccumulator(
                                    methodInBasis, calleeInBasis, CallerAccumulatorType.EXECUTION_TIME );
                            calleeExecutionTimeChange -=
                                basisData.getChangeInAccumulator(
                                    methodInBasis, calleeInBasis, CallerAccumulatorType.EXECUTION_TIME );
                        }
                        csv.column( Long.toString( calleeInvocationCount ) );
                        csv.column( Long.toString( calleeInvocationCountChange ) );
                        csv.column( Long.toString( calleeExecutionTime ) );
                        csv.column( Long.toString( calleeExecutionTimeChange ) );
                        csv.endRow();
                    }
                }
            }
        }
    }

    /**
     * Walks breadth-first from every listed class, following superclasses and interfaces, so
     * classes reachable through extends or implements get rows even when they are not in the
     * sample list. Each class gets one row with its lengths before and after instrumentation, then
     * one row per extends or implements relation. visited starts with every listed class, so no
     * class is queued twice and cycles end; this relies on how ClassInstanceData defines equality
     * for the HashSet.
     */
    private void exportClassHierarchy( List list, TabularContentWriter csv )
        throws IOException
    {
        if ( list == null )
        {
            return;
        }
        List visit = new ArrayList( list );
        Set visited = new HashSet( list );
        Iterator idata = list.iterator();
        while ( visit.size() > 0 )
        {
            // Removing from the front of the list makes it a FIFO queue, which gives the
            // breadth-first order.
            ClassInstanceData classData = ( ClassInstanceData )visit.remove( 0 );
            InstrumentedClassInstanceData data = classData.getInstrumentedClassInstanceData();

            csv.startRow();
            csv.column( classData.getClassName() );
            csv.column( "" );
            csv.column( "" );
            if ( data != null )
            {
                csv.column( Integer.toString( data.getLengthBeforeInstrumentation() ) );
                csv.column( Integer.toString( data.getLengthAfterInstrumentation() ) );
            }
            else
            {
                csv.column( "" );
                csv.column( "" );
            }
            csv.endRow();

            ClassInstanceData superclass = classData.getSuperclass();
            if ( superclass != null )
            {
                csv.startRow();
                csv.column( classData.getClassName() );
                csv.column( "extends" );
                csv.column( superclass.getClassName() );
                // The relation row is written even when the superclass was already seen; only the
                // queueing is deduplicated.
                if ( !visited.contains( superclass ) )
                {
                    visited.add( superclass );
                    visit.add( superclass );
                }
                csv.endRow();
            }

            // The interfaces collection is copied into an array, and null entries in it are
            // skipped below.
            ClassInstanceData[] interfaces =
                ( ClassInstanceData[] )classData.getInterfaces().toArray( new ClassInstanceData[0] );
            int length = interfaces == null ? 0 : interfaces.length;
            for ( int i = 0; i < length; i++ )
            {
                if ( interfaces[i] == null )
                {
                    continue;
                }
                csv.startRow();
                csv.column( classData.getClassName() );
                csv.column( "implements" );
                csv.column( interfaces[i].getClassName() );
                if ( !visited.contains( interfaces[i] ) )
                {
                    visited.add( interfaces[i] );
                    visit.add( interfaces[i] );
                }
                csv.endRow();
            }
        }
    }

    /**
     * Writes an XML configuration from a sample. Methods whose callee logging is enabled go under
     * custom-config, grouped by class. Each caller method that has at least one logged call site
     * gets an invocation-relationship element listing the invoked methods. It reads "sample xml"
     * from the arguments.
     */
    private void exportXML( List arguments )
        throws Exception
    {
        String sampleFileName = get( arguments );
        if ( sampleFileName == null )
        {
            help();
            return;
        }
        String xmlFileName = get( arguments );
        if ( xmlFileName == null )
        {
            help();
            return;
        }

        Map map = load( new File( sampleFileName ) );
        // The output file is opened before the class data is checked, so when the sample has no
        // class list the early return leaves an empty file.
        FileWriter out = new FileWriter( xmlFileName );
        PrintWriter printer = new PrintWriter( out );
        try
        {
            // Check if there is classInstanceData.
            List list = ( List )map.get( "classInstanceData" );
            if ( list == null )
            {
                // No class instance data.
                return;
            }

            // Print header.
            printer.println( "<?xml version='1.0'?>" );
            printer.println( "<instrumenter-config>" );
            printer.println( "  <custom-config>" );
            printer.println( "    <java-classes>" );
            Iterator idata = list.iterator();
            while ( idata.hasNext() )
            {
                ClassInstanceData classData = ( ClassInstanceData )idata.next();
                InstrumentedClassInstanceData data = classData.getInstrumentedClassInstanceData();
                if ( data == null )
                {
                    continue;
                }
                String className = classData.getClassName();
                // The class header is written lazily on the first logged method, so classes with
                // no logged methods produce no element; the closing tags below depend on the flag
                // having been cleared.
                boolean printClassHeader = true;
                int methodCount = classData.getMethodCount();
                for ( int method = 0; method < methodCount; method++ )
                {
                    String methodName = classData.getMethodName( method );
                    String signature = classData.getSignature( method );
                    if ( data.isConditionalEnabled( method, CalleeConditionalType.LOGGING ) )
                    {
                        if ( printClassHeader )
                        {
                            printClassHeader = false;
                            printer.println( "      <java-class>" );
                            printer.print( "        <class-name>" );
                            printer.print( className );
                            printer.println( "</class-name>" );
                            printer.println( "          <methods>" );
                        }
                        printMethod( className, methodName, signature, "            ", printer );
                    }
                }
                if ( !printClassHeader )
                {
                    printer.println( "          </methods>" );
                    printer.println( "      </java-class>" );
                }
            }
            printer.println( "    </java-classes>" );
            printer.println( "  </custom-config>" );
            printer.println( "  <calls-from-method-to-method>" );
            // A second pass over the same list builds the call-site section, because custom-config
            // must be closed before it can start.
            idata = list.iterator();
            while ( idata.hasNext() )
            {
                ClassInstanceData classData = ( ClassInstanceData )idata.next();
                InstrumentedClassInstanceData data = classData.getInstrumentedClassInstanceData();
                if ( data == null )
                {
                    continue;
                }
                String className = classData.getClassName();
                int methodCount = classData.getMethodCount();
                for ( int method = 0; method < methodCount; method++ )
                {
                    String methodName = classData.getMethodName( method );
                    String signature = classData.getSignature( method );
                    // This flag is reset for every method rather than every class, so each caller
                    // method gets its own invocation-relationship element, even within one class.
                    boolean printClassHeader = true;
                    int calleeCount = data.getCalleeCount( method );
                    for ( int callee = 0; callee < calleeCount; callee++ )
                    {
                        if ( data.isConditionalEnabled( method, callee, CallerConditionalType.LOGGING ) )
                        {
                            if ( printClassHeader )
                            {
                                printClassHeader = false;
                                printer.println( "    <invocation-relationship>" );
                                printer.println( "      <java-class>" );
                                printer.print( "        <class-name>" );
                                printer.print( className );
                                printer.println( "</class-name>" );
                                printer.println( "        <methods>" );
                                printMethod( className, methodName, signature, "          ", printer );
                                printer.println( "        </methods>" );
                                printer.println( "      </java-class>" );
                            }
                            printer.println( "      <invoked-method>" );
                            printer.print( "        " );
                            printer.print( data.getClassName( method, callee ) );
                            printer.print( "." );
                            printer.print( data.getMethodName( method, callee ) );
                            printer.print( "(" );
                            String separator = "";
                            // Each parameter descriptor is turned into a Java type name. Every
                            // leading '[' adds "[]", the base letter is mapped to a primitive
                            // name, and an 'L' descriptor keeps the text between its first and
                            // last characters. For example, "[[I" becomes "int[][]".
                            Iterator iparameter = Arrays.asList(
                                TypeUtilities.toExternalSignatureFormat(
                                    data.getSignature( method, callee ) ) ).iterator();
                            while ( iparameter.hasNext() )
                            {
                                StringBuffer buffer = new StringBuffer();
                                printer.print( separator );
                                // The separator is empty before the first parameter and a comma
                                // after it, so the list prints as "a,b,c" with no trailing comma.
                                separator = ",";
                                String parameter = ( String )iparameter.next();
                                while ( parameter.charAt( 0 ) == '[' )
                                {
                                    parameter = parameter.substring( 1 );
                                    buffer.append( "[]" );
                                }
                                switch ( parameter.charAt( 0 ) )
                                {
                                case 'B':
                                    buffer.insert( 0, "byte" );
                                    break;
                                case 'C':
                                    buffer.insert( 0, "char" );
                                    break;
                                case 'S':
                                    buffer.insert( 0, "short" );
                                    break;
                                case 'I':
                                    buffer.insert( 0, "int" );
                                    break;
                                case 'F':
                                    buffer.insert( 0, "float" );
                                    break;
                                case 'J':
                                    buffer.insert( 0, "long" );
                                    break;
                                case 'D':
                                    buffer.insert( 0, "double" );
                                    break;
                                case 'L':
                                    buffer.insert( 0, parameter.substring( 1, parameter.length() - 1 ) );
                                    break;
                                }
                                printer.print( buffer );
                            }
                            printer.println( ")" );
                            printer.println( "      </invoked-method>" );
                        }
                    }
                    if ( !printClassHeader )
                    {
                        printer.println( "    </invocation-relationship>" );
                    }
                }
            }
            printer.println( "  </calls-from-method-to-method>" );
            printer.println( "</instrumenter-config>" );
            printer.flush();
        }
        finally
        {
            if ( out != null )
            {
                try
                {
                    out.close();
                }
                catch ( IOException ignored )
                {
                }
            }
        }
    }

    /**
     * Writes one method element at the given indent: the name on its own line, then one param
     * element per parameter. It uses the same descriptor-to-type mapping as the invoked-method
     * output in exportXML, e.g. "[J" becomes "long[]".
     */
    private void printMethod( String className, String methodName, String signature, String indent, PrintWriter out )
    {
        out.print( indent );
        out.println( "<method>" );
        out.print( indent );
        out.println( "  <name>" );
        out.print( indent );
        out.print( "    " );
        out.println( methodName );
        out.print( indent );
        out.println( "  </name>" );
        out.print( indent );
        out.println( "  <params>" );
        Iterator iparameter = Arrays.asList(
            TypeUtilities.toExternalSignatureFormat( signature ) ).iterator();
        while ( iparameter.hasNext() )
        {
            out.print( indent );
            out.print( "    <param>" );
            String parameter = ( String )iparameter.next();
            StringBuffer buffer = new StringBuffer();
            // Each loop turn strips one array dimension and appends "[]", so the brackets come
            // after the base type once it is inserted at position 0.
            while ( parameter.charAt( 0 ) == '[' )
            {
                parameter = parameter.substring( 1 );
                buffer.append( "[]" );
            }
            switch ( parameter.charAt( 0 ) )
            {
            case 'B':
                buffer.insert( 0, "byte" );
                break;
            case 'C':
                buffer.insert( 0, "char" );
                break;
            case 'S':
                buffer.insert( 0, "short" );
                break;
            case 'I':
                buffer.insert( 0, "int" );
                break;
            case 'F':
                buffer.insert( 0, "float" );
                break;
            case 'J':
                buffer.insert( 0, "long" );
                break;
            case 'D':
                buffer.insert( 0, "double" );
                break;
            case 'L':
                buffer.insert( 0, parameter.substring( 1, parameter.length() - 1 ) );
                break;
            }
            out.print( buffer );
            out.println( "</param>" );
        }
        out.print( indent );
        out.println( "  </params>" );
        out.print( indent );
        out.println( "</method>" );
    }

    /**
     * Reads the connection arguments, the output file name and optional "-interval <ms>" pairs.
     * With no interval it saves one sample to the named file. With an interval it loops forever,
     * saving a new timestamped file each round and sleeping between rounds; only an exception
     * thrown out of a round ends the loop.
     */
    private void collect( List arguments )
        throws Exception
    {
        String[] connectArguments = getConnectArguments( arguments );
        if ( connectArguments == null )
        {
            help();
            return;
        }
        String filename = get( arguments );
        if ( filename == null )
        {
            help();
            return;
        }
        File file = new File( filename ).getAbsoluteFile();

        String option;

        int interval = -1;
        // The loop continues only while the next argument is exactly "-interval", and the last one
        // wins. The first other argument is taken by get and dropped. A value that is not a number
        // throws NumberFormatException.
        while ( null != ( option = get( arguments ) )
                && "-interval".equals( option ) )
        {
            String value = get( arguments );
            if ( value == null )
            {
                help();
                return;
            }
            interval = Integer.parseInt( value );
        }

        String fileName = file.getName();
        int indexOfDot = fileName.lastIndexOf( "." );
        String prefix;
        String suffix;
        // Without a dot, ".hsd" is appended. Otherwise the name splits at the last dot, keeping
        // the dot in the suffix, e.g. "archive.tar.gz" gives prefix "archive.tar" and suffix
        // ".gz".
        if ( indexOfDot < 0 )
        {
            prefix = fileName;
            suffix = ".hsd";
        }
        else
        {
            prefix = fileName.substring( 0, indexOfDot );
            suffix = fileName.substring( indexOfDot );
        }
        // The file was made absolute above, so a parent usually exists; the current directory is
        // the fallback.
        File dir = file.getParentFile();
        if ( dir == null )
        {
            dir = new File( "." );
        }

        // The default of -1 means a single collection with the file name unchanged. An interval of
        // 0 still loops, with back-to-back collections.
        if ( interval < 0 )
        {
            collect( new File( dir, prefix + suffix ), connectArguments, System.currentTimeMillis() );
            return;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyyMMdd_HHmmss" );
        // One Date is reused and reset to each round's timestamp, so the file stamp and the stored
        // "timestamp" value agree.
        Date date = new Date( 0 );
        while ( true )
        {
            long timestamp = System.currentTimeMillis();
            date.setTime( timestamp );
            // Each round reconnects and writes its own file, named prefix + yyyyMMdd_HHmmss +
            // suffix, e.g. "run.hsd" becomes "run" + stamp + ".hsd".
            collect(
                new File( dir, prefix + dateFormat.format( date ) + suffix ),
                connectArguments,
                timestamp );
            // The sleep comes after the collection, so the time between file stamps is the
            // interval plus the collection time.
            Thread.sleep( interval );
        }
    }

    /**
     * Opens a new connection and streams all class instance data through a listener. It then
     * serializes a map holding that list, the connection details and the timestamp into the file.
     * A negative timestamp is replaced by the current time.
     */
    private void collect( File file, String[] connectArguments, long timestamp )
        throws Exception
    {
        if ( timestamp < 0 )
        {
            timestamp = System.currentTimeMillis();
        }

        // Connect.
        RuntimeAgent runtimeAgent = connect( connectArguments );

        // Collect.
        Map data = new HashMap();
        // The list is final so the anonymous listener can add to it; it fills during
        // getClassInstanceData, before the map is written.
        final List classInstanceData = new LinkedList();
        runtimeAgent.getClassInstanceData(
            new RuntimeAgent.GetClassInstanceDataListener()
            {
                // The expected total is stored so progress can show "step of count" and print the
                // final step.
                public void receivedClassInstanceDataCount( int count )
                {
                    this.count = count;
                }

                public void receivedClassInstanceData( ClassInstanceData data )
                {
                    classInstanceData.add( data );

                    step++;

                    // Progress is printed on steps 1, 11, 21 and so on, and on the last step; if
                    // the count never arrives, only the every-tenth rule applies.
                    if ( step % 10 == 1 || step == count )
                    {
                        // Padding with spaces and cutting to 75 characters, then ending with a
                        // carriage return, lets each update overwrite the previous line
                        // completely; longer messages are truncated.
                        String out =
                            step + " of " + count + " (" + data.getClassName() + ")"
                            + "                                                                           ";
                        System.err.print( out.substring( 0, 75 ) );
                        System.err.print( "\r" );
                    }
                }

                private int step = 0;
                private int count = 0;
            } );

        FileOutputStream out = null;
        try
        {
            // Convert data.
            data.put( "classInstanceData", classInstanceData );
            // Stored next to the data so exportSliceInfo can show where a sample came from. By
            // this point connect has already parsed any port, so a bad port has failed before this
            // call.
            putConnectArguments( data, connectArguments );
            data.put( "timestamp", new Long( timestamp ) );

            // Save data.
            out = new FileOutputStream( file );
            // The sample is written uncompressed; load also accepts gzip-compressed files, so
            // either form can be read back.
            ObjectOutputStream objectOut = new ObjectOutputStream( out );
            objectOut.writeObject( data );
            objectOut.flush();
            objectOut.close();
            // Clearing out after a successful close stops the finally block from closing it a
            // second time.
            out = null;
        }
        catch ( Throwable ignored )
        {
            // Failures while building or writing the map are printed rather than thrown, so the
            // interval loop keeps running and a partial file may remain; connection failures
            // happen before the try and still propagate.
            ignored.printStackTrace();
        }
        finally
        {
            if ( out != null )
            {
                out.close();
            }
        }
    }

    /**
     * Gives every remaining argument, including one pushed back by run, to the console as its own
     * argument array.
     */
    private void console( List arguments )
        throws Exception
    {
        String[] narguments = ( String[] )arguments.toArray( new String[0] );
        Console.main( narguments );
    }

    /**
     * An optional leading dash option picks the dump: "-handles" selects the handle manager dump,
     * and any other dash option is taken and ignored, leaving the thread dump. The chosen public
     * no-argument RuntimeAgent method is then looked up by name and invoked on the connected agent
     * through reflection.
     */
    private void dump( List arguments )
        throws Exception
    {
        String type = "generateThreadDump";
        String argument = peek( arguments );
        if ( argument != null && argument.startsWith( "-" ) )
        {
            argument = get( arguments );
            if ( "-handles".equals( argument ) )
            {
                type = "generateHandleManagerDump";
            }
        }
        String[] connectArguments = getConnectArguments( arguments );
        if ( connectArguments == null )
        {
            help();
            return;
        }
        // The RuntimeAgent class is resolved once and cached in runtimeAgentClass; getMethod finds
        // a public method with no parameters by name.
        RuntimeAgent runtimeAgent = connect( connectArguments );
        ( runtimeAgentClass != null
            ? runtimeAgentClass
            : ( runtimeAgentClass = Main.classForName( "com.sydalia.javaperf.runtime.RuntimeAgent" ) ) )
              .getMethod( type )
              .invoke( runtimeAgent );
    }

    /**
     * Reads the connection arguments, a type name ("correlation" or "logging", in any case) and
     * then patterns. Correlation has no caller-side type, so any "->" pattern given with it ends
     * in help.
     */
    private void enable( List arguments, final boolean enabled )
        throws Exception
    {
        String[] connectArguments = getConnectArguments( arguments );
        System.err.println( "Read connect args '" + connectArguments + "'" );
        if ( connectArguments == null )
        {
            help();
            return;
        }
        System.err.println( "Connect args OK" );

        String typeName = get( arguments );
        System.err.println( "Read type args '" + typeName + "'" );
        if ( typeName == null )
        {
            help();
            return;
        }
        CalleeConditionalType type;
        CallerConditionalType callerType;
        System.err.println( "typeName args OK" );
        // Logging sets both callee and caller types, so plain and "->" patterns are both allowed.
        if ( "correlation".equalsIgnoreCase( typeName ) )
        {
            type = CalleeConditionalType.CORRELATION;
            callerType = null;
        }
        else if ( "logging".equalsIgnoreCase( typeName ) )
        {
            type = CalleeConditionalType.LOGGING;
            callerType = CallerConditionalType.LOGGING;
        }
        else
        {
            help();
            return;
        }

        enable( connectArguments, type, callerType, arguments, enabled );
    }

    /**
     * Splits the pattern arguments into callee patterns and caller/callee pattern pairs and checks
     * that a conditional type exists for each side in use. Then each side sends its patterns over
     * its own connection and prints the per-method counts the agent reports back. The arguments
     * list is used up along the way.
     */
    private void enable(
        final String[] connectArguments,
        final CalleeConditionalType type, final CallerConditionalType callerType,
        List arguments, final boolean enabled )
        throws Exception
    {
        // The listeners' int parameter named enabled hides this boolean inside their bodies, so
        // this copy is how they print the requested state.
        final boolean finalEnabled = enabled;

        List calleePatterns = new LinkedList();
        boolean processCalleePatterns = false;

        List callerPatterns = new LinkedList();
        boolean processCallerPatterns = false;


        // With no patterns, both flags are set while both lists stay empty, so empty pattern
        // arrays are sent for both sides; with correlation, the null caller type sends this case
        // to help instead.
        if ( arguments.size() == 0 )
        {
            processCalleePatterns = true;
            processCallerPatterns = true;
        }
        else
        {
            String pattern;
            while ( null != ( pattern = get( arguments ) ) )
            {
                int index;
                // Every double and single quote is removed anywhere in the pattern, e.g.
                // "'*->java.sql.*'" becomes "*->java.sql.*", so shell quoting that reaches the
                // program does no harm.
                while ( ( index = pattern.indexOf( "\"" ) ) >= 0 )
                {
                    pattern = pattern.substring( 0, index ) + pattern.substring( index + 1 );
                }
                while ( ( index = pattern.indexOf( "'" ) ) >= 0 )
                {
                    pattern = pattern.substring( 0, index ) + pattern.substring( index + 1 );
                }

                // The first "->" splits the pattern into a caller side and a callee side, e.g.
                // "*->java.sql.*" gives the pair "*" and "java.sql.*".
                index = pattern.indexOf( "->" );
                if ( index < 0 )
                {
                    calleePatterns.add( new Pattern( pattern ) );
                    processCalleePatterns = true;
                }
                else
                {
                    callerPatterns.add( new Pattern[] { new Pattern( pattern.substring( 0, index ) ),
                                                      new Pattern( pattern.substring( index + 2 ) ) } );
                    processCallerPatterns = true;
                }
            }
        }

        // Both checks run after every pattern has been parsed and before any connection is made,
        // so an invalid combination changes nothing on the agent.
        if ( processCalleePatterns && type == null )
        {
            help();
            return;
        }
        if ( processCallerPatterns && callerType == null )
        {
            help();
            return;
        }

        if ( processCalleePatterns )
        {
            Pattern[] patterns = ( Pattern[] )calleePatterns.toArray( new Pattern[0] );
            // Each reported method prints its name and a count line, e.g. not = 3 and enabled = 2
            // prints "2 of 5 enabled" when enabling.
            RuntimeAgent runtimeAgent = connect( connectArguments );
            runtimeAgent.setCalleeConditionalEnabled(
                patterns, type, enabled,
                new RuntimeAgent.SetCalleeConditionalEnabledListener2()
                {
                    public void receivedMethodData( String className,
                                                    String methodName,
                                                    String signature,
                                                    int not,
                                                    int enabled )
                    {
                        System.err.println( className + "." + methodName + signature );
                        System.err.println( "  " + enabled + " of " + ( not + enabled ) + " " + ( finalEnabled ? "enabled" : "disabled" ) );
                    }
                } );
        }

        if ( processCallerPatterns )
        {
            // Each element is a two-entry array of caller pattern and callee pattern, matching the
            // pairs built above.
            Pattern[][] patterns = ( Pattern[][] )callerPatterns.toArray( new Pattern[0][] );
            RuntimeAgent runtimeAgent = connect( connectArguments );
            runtimeAgent.setCallerConditionalEnabled(
                patterns, callerType, enabled,
                new RuntimeAgent.SetCallerConditionalEnabledListener2()
                {
                    public void receivedMethodData( String className,
                                                    String methodName,
                                                    String signature,
                                                    String classNameOfCallee,
                                                    String methodNameOfCallee,
                                                    String signatureOfCallee,
                                                    int not,
                                                    int enabled )
                    {
                        System.err.println( className + "." + methodName + signature );
                        System.err.println( "  call to " + classNameOfCallee + "." + methodNameOfCallee + signatureOfCallee );
                        System.err.println( "  " + enabled + " of " + ( not + enabled ) + " " + ( finalEnabled ? "enabled" : "disabled" ) );
                    }
                } );
        }
    }

    /**
     * Gives all remaining arguments to the analyzer unchanged.
     */
    private void analyze( List arguments )
        throws Exception
    {
        String[] narguments = ( String[] )arguments.toArray( new String[0] );
        Analyzer.main( narguments );
    }

    /**
     * Reads a sample file. It accepts a plain serialized stream or a gzip-compressed one, chosen
     * by peeking at the first two bytes. When the first object is a map, that map is returned as
     * it is. When it is null, the rest is read as records: a name, a type given as a Class object,
     * then either list elements ending at a null or a single value. A null name ends the records.
     */
    private Map load( File file )
        throws IOException, ClassNotFoundException
    {
        FileInputStream fileIn = null;
        BufferedInputStream bufferedIn = null;
        GZIPInputStream zipIn = null;
        ObjectInputStream objectIn = null;
        try
        {
            fileIn = new FileInputStream( file );
            bufferedIn = new BufferedInputStream( fileIn, 1048576 );
            byte[] header = new byte[2];
            // mark and reset put the two peeked bytes back, so the stream chosen below reads the
            // file from its first byte.
            bufferedIn.mark( 2 );
            bufferedIn.read( header );
            bufferedIn.reset();
            // Plain serialization stream magic; anything else is read as gzip.
            if ( ( header[0] & 0xFF ) == 0xAC && ( header[1] & 0xFF ) == 0xED )
            {
                objectIn = new ObjectInputStream( bufferedIn );
            }
            else
            {
                zipIn = new GZIPInputStream( bufferedIn );
                objectIn = new ObjectInputStream( zipIn );
            }
            // A first object that is neither a map nor null throws ClassCastException here.
            Map data = ( Map )objectIn.readObject();
            if ( data == null )
            {
                data = new HashMap();

                Object name;
                while ( ( name = objectIn.readObject() ) != null )
                {
                    Object type = objectIn.readObject();
                    // The type marker is compared with a lazily cached Class for List. Matching
                    // records read elements until a null and are stored as an ArrayList.
                    if ( ( listClass != null
                        ? listClass
                        : ( listClass = Main.classForName( "java.util.List" ) ) )
                        .equals( type ) )
                    {
                        List elements = new LinkedList();
                        Object element;
                        while ( ( element = objectIn.readObject() ) != null )
                        {
                            elements.add( element );
                        }
                        data.put( name, new ArrayList( elements ) );
                    }
                    else if ( long.class.equals( type )
                              || ( longClass != null
                                   ? longClass
                                   : ( longClass = Main.classForName( "java.lang.Long" ) ) )
                                   .equals( type ) )
                    {
                        Object value = objectIn.readObject();
                        data.put( name, value );
                    }
                    else if ( ( stringClass != null
                        ? stringClass
                        : ( stringClass = Main.classForName( "java.lang.String" ) ) )
                        .equals( type ) )
                    {
                        Object value = objectIn.readObject();
                        data.put( name, value );
                    }
                }
            }
            return data;
        }
        finally
        {
            // The streams are closed from the outermost inward; close skips nulls, and closing a
            // stream already closed through its wrapper has no further effect here.
            close( objectIn );
            close( zipIn );
            close( bufferedIn );
            close( fileIn );
        }
    }

    /**
     * Closes quietly, so cleanup in a finally block cannot replace an exception already being
     * thrown.
     */
    private void close( InputStream in )
    {
        if ( in != null )
        {
            try
            {
                in.close();
            }
            catch ( IOException ignored )
            {
            }
        }
    }

    /**
     * Returns one element when the first argument holds "@" or ":" (the "jvmid@host:port" or URL
     * form), otherwise the host and the next argument as the port. For example, "server 9000"
     * gives two elements and "7@collector:7000" gives one. Returns null when a needed argument is
     * missing.
     */
    private String[] getConnectArguments( List arguments )
    {
        String hostOrURL = get( arguments );
        if ( hostOrURL == null )
        {
            return null;
        }
        if ( hostOrURL.indexOf( "@" ) >= 0 || hostOrURL.indexOf( ":" ) >= 0 )
        {
            return new String[] { hostOrURL };
        }
        String port = get( arguments );
        if ( port == null )
        {
            return null;
        }
        return new String[] { hostOrURL, port };
    }

    private RuntimeAgent connect( String[] connectArguments )
        throws IOException
    {
        if ( connectArguments == null )
        {
            return null;
        }
        if ( connectArguments.length == 2 )
        {
            return RuntimeAgent.connect(
                InetAddress.getByName( connectArguments[0] ),
                Integer.parseInt( connectArguments[1] ),
                ClientType.ICU );
        }
        String url = connectArguments[0];
        int index = url.indexOf( "@" );
        if ( index < 0 )
        {
            return RuntimeAgent.connect( url, ClientType.ICU );
        }
        String jvmid = url.substring( 0, index );
        String hostAndPort = url.substring( index + 1 );
        return RuntimeAgent.connect(
            "jvm:j2c://" + hostAndPort + "/" + jvmid + "/" + "com.sydalia.javaperf.runtime.RuntimeAgent",
                ClientType.ICU );
    }

    /**
     * Follows the same three cases as connect, so the sample records the address actually used.
     * For the jvmid form it stores the built URL under "url" and the typed text under
     * "url(alternate)".
     */
    private void putConnectArguments( Map data, String[] connectArguments )
    {
        if ( connectArguments == null )
        {
            return;
        }
        if ( connectArguments.length == 2 )
        {
            data.put( "hostName", connectArguments[0] );
            data.put( "port", new Integer( connectArguments[1] ) );
            return;
        }
        String url = connectArguments[0];
        int index = url.indexOf( "@" );
        if ( index < 0)
        {
            data.put( "url", url );
            return;
        }
        String jvmid = url.substring( 0, index );
        String hostAndPort = url.substring( index + 1 );
        data.put( "url",
            "jvm:j2c://" + hostAndPort + "/" + jvmid + "/" + "com.sydalia.javaperf.runtime.RuntimeAgent" );
        data.put( "url(alternate)", url );
    }

    /**
     * Removes and returns the first argument, or returns null when the list is empty or null;
     * handlers rely on this null to detect missing arguments.
     */
    private String get( List arguments )
    {
        String argument = null;
        if ( arguments != null && arguments.size() > 0 )
        {
            argument = ( String )arguments.remove( 0 );
        }
        return argument;
    }

    /**
     * Returns the first argument without removing it, so dump can check for an option before
     * deciding whether to take it.
     */
    private String peek( List arguments )
    {
        String argument = null;
        if ( arguments != null && arguments.size() > 0 )
        {
            argument = ( String )arguments.get( 0 );
        }
        return argument;
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError carrying it as the
     * cause, so callers can use the result inside expressions without a try block.
     */
    static Class classForName( String className )
    {
        try
        {
            return Class.forName( className );
        }
        catch ( ClassNotFoundException e )
        {
            throw ( NoClassDefFoundError )new NoClassDefFoundError().initCause( e );
        }
    }

    /**
     * Each of these holds a Class that classForName resolves the first time it is needed, then
     * reuses; they are set without synchronization.
     */
    static Class runtimeAgentClass;
    static Class listClass;
    static Class longClass;
    static Class stringClass;
}
