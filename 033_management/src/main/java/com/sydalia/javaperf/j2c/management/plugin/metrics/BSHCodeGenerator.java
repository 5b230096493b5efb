/*
 * Builds the text of a BeanShell script template whose evaluate method walks the current table for
 * a metric and copies each row's key and column-1 value into the results. MetricsCommandProcessor
 * stores this string as the script property of each new metric whose class name ends in BSHMetric.
 */
package com.sydalia.javaperf.j2c.management.plugin.metrics;

public class BSHCodeGenerator
{
	private static final String NEWLINE = "\n";
    
    public static String getCode()
    {
        StringBuffer codeBuffer = new StringBuffer();
        
        // Each appended line is followed by a newline, so the returned script keeps one statement
        // per line.
        codeBuffer.append("     void evaluate(metric, context, database, results) {"); codeBuffer.append(NEWLINE);
        codeBuffer.append("         trace.log(TraceLevel.VERBOSE, \"evaluate\", new Object[]{metric.getMetricDescriptor().getMetricName()});"); codeBuffer.append(NEWLINE);
        codeBuffer.append("         irow = database.getCurrentTable(metric.getMetricDescriptor().getMetricName()).iterator();"); codeBuffer.append(NEWLINE);
        codeBuffer.append("         while (irow.hasNext()) {"); codeBuffer.append(NEWLINE);
        codeBuffer.append("             row = irow.next();"); codeBuffer.append(NEWLINE);
        codeBuffer.append("             key = row.getKey();"); codeBuffer.append(NEWLINE);
        codeBuffer.append("             value = row.getObject(1);"); codeBuffer.append(NEWLINE);
        // The BEGIN and END markers around a blank line mark where the value variable may be
        // changed before it is written back into the result row.
        codeBuffer.append("             //--BEGIN CUSTOM CODE"); codeBuffer.append(NEWLINE);
        codeBuffer.append("             //--TODO: update the value variable as required before submitting the result..."); codeBuffer.append(NEWLINE);
        codeBuffer.append("             "); codeBuffer.append(NEWLINE);
        codeBuffer.append("             //--END CUSTOM CODE"); codeBuffer.append(NEWLINE);
        codeBuffer.append("             row = results.add(key);"); codeBuffer.append(NEWLINE);
        codeBuffer.append("             row.setObject(1, value);"); codeBuffer.append(NEWLINE);
        codeBuffer.append("         }"); codeBuffer.append(NEWLINE);
        codeBuffer.append("     }"); codeBuffer.append(NEWLINE);
        
        return codeBuffer.toString();
    }
}
