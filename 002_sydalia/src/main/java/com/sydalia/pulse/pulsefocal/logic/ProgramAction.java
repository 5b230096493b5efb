/*
 * Action of type PF_PROGRAM that starts an external program when activated. The stored path is
 * split on whitespace, quoted pieces are rejoined into single arguments by joinApostrophes, and
 * the array is passed to Runtime.exec. activate closes the process's three streams at once and
 * neither reads output nor waits for exit. A start failure is logged as 3570009.
 */
package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.pulse.pulsefocal.control.FocalController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
*   This class runs a program when an action of type PF_PROGRAM is activated.
*/

public class ProgramAction extends Action
{
    /**
     * The full command line, program plus arguments, which is split at each activation.
     */
    protected String m_programPath;

    //------------------------------------------------------------------------
     public ProgramAction(String path, String instanceName, String MetricName, String serverMachineName)
     {
         super(instanceName, MetricName, serverMachineName);
         m_actionType = "PF_PROGRAM";
         m_programPath = path;
     }

    public String getProgramPath()
    {
        return m_programPath;
    }

    public void setProgramPath(String programPath)
    {
        m_programPath = programPath;
    }

    public void activate()
    {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        InputStream errorStream = null;
        Process process;
        
        // StringTokenizer's default delimiters are space, tab, newline, carriage return and form
        // feed, so a program path containing spaces must be quoted to stay one argument.
        StringTokenizer tok = new StringTokenizer(getProgramPath());
        String [] arprm;
        String [] goodAprm = null;
        arprm = new String[tok.countTokens()];
        int i=0;
        while (tok.hasMoreTokens())
        {
            arprm[i] = tok.nextToken();
            i++;
        }

        goodAprm = joinApostrophes(arprm);

        // Run program ...
        try
        {
            if (FocalController.rLogger.finerActive())
                FocalController.rLogger.finer("3570008: about to run the program: " + getProgramPath() + ", metric name:" + getMetricName() + ", instance name:" + getInstanceName() + ", server machine name:" + m_serverMachineName);

            // exec runs the array as program and arguments without a shell. A blank path yields an
            // empty array, which exec rejects with an exception that the catch logs.
            process = Runtime.getRuntime().exec(goodAprm);

            inputStream = process.getInputStream();
            outputStream = process.getOutputStream();
            errorStream = process.getErrorStream();

            // The streams are closed right after start without being read, so nothing the program
            // prints is captured.
            if (inputStream != null)
                inputStream.close();

            if (outputStream != null)
                outputStream.close();

            if (errorStream != null)
                errorStream.close();
        }
        catch (Exception e)
        {
            // Any stream obtained before the failure is closed here. Close errors are ignored so
            // the original exception is still logged.
            try
            {
                if (inputStream != null)
                inputStream.close();

                if (outputStream != null)
                outputStream.close();

                if (errorStream != null)
                errorStream.close();
            }
            catch(IOException eIo){}
            FocalController.rLogger.log(2, "3570009", new Object[] {getProgramPath(), getMetricName(), getInstanceName(), m_serverMachineName, getProgramPath()}, e);
        }
    }

    //-------------------------------------------------------------------------
    /**
        Joins tokens enclosed in double quotes into single arguments, stripping the quotes.
    **/
    private String[] joinApostrophes(String[] tokens) {

        String[] newTokens;
        String[] retVal;
        int originalSize = tokens.length;
        int index = 0;
        // Each input token yields at most one output entry, so the input length bounds the output.
        newTokens = new String[originalSize];
        String underConstruction = "";
        String current;
        int apostrophPos;
        int lastapostrophPos;
        boolean joining = false;
        try {
            for (int i = 0; i < originalSize; i++) {
                current = tokens[i];
                apostrophPos = current.indexOf("\""); // index of FIRST apostroph
                lastapostrophPos = current.lastIndexOf("\""); // index of LAST apostroph

                // Example: "/opt/my tools/run.sh" -v splits into ["/opt/my, tools/run.sh", -v].
                // The first token takes case 1b and starts underConstruction as /opt/my plus a
                // space. The second ends in a quote and takes case 2a, giving /opt/my
                // tools/run.sh. Then -v takes case 2c.
                if (apostrophPos == 0) {
                    // Case 1 (leading ")
                    // Case 1a (leading and trailing ")
                    if (lastapostrophPos == current.length() - 1) {
                        // A token made of a lone quote makes this substring(1, 0), which throws;
                        // the catch then returns the original tokens.
                        newTokens[index++] = current.substring(1, current.length() - 1);
                    } else {
                        // Case 1b (only leading ") : start joining
                        joining = true;
                        underConstruction = underConstruction + current.substring(1, current.length()) + " ";
                    }
                } else {
                    // Case 2 (no leading ")
                    if(apostrophPos == current.length() - 1) {
                        // Case 2a (trailing ") : end joining
                        joining = false;
                        // Reached when the first quote is the token's last character. This happens
                        // even when not joining, which just drops the trailing quote.
                        underConstruction = underConstruction + current.substring(0, current.length() - 1);
                        newTokens[index++] = underConstruction;
                        underConstruction = "";
                    } else {
                        // Case 2b (no leading or trailing ", while joining)
                        if (joining) {
                            underConstruction = underConstruction + current.substring(0, current.length()) + " ";
                        } else {
                            // Case 2c (not joining and no leading or trailing ")
                            newTokens[index++] = current;
                        }
                    }
                }
            } // for each token end
        } catch (RuntimeException e) {
            FocalController.rLogger.log(2, "3570019", new Object[]{tokens[0]});
            if (FocalController.rLogger.finerActive()) {
                String outputTokens = "Original Tokens:\n";
                for (int counter = 0; counter < tokens.length; counter++) {
                    outputTokens = outputTokens + "\t" + tokens[counter] + ", ";
                }
                FocalController.rLogger.finer("3570019:" + outputTokens);
            }
            // On failure the unjoined tokens are returned, so exec still runs with the plain
            // whitespace split.
            return tokens;
        }
        // Only filled slots are copied; text still held in underConstruction from an unclosed
        // quote is left out.
        retVal = new String[index];

        for (int c = 0; c < retVal.length; c++) {
            retVal[c] = newTokens[c];
        }



        if (FocalController.rLogger.finerActive()) {
            String outputTokens = "Reformated Tokens:\n";
            for (int counter = 0; counter < retVal.length; counter++) {
                outputTokens = outputTokens + "\t" + retVal[counter] + ", " ;
            }
            FocalController.rLogger.finer("3570019:" + outputTokens);
        }
        return retVal;
    }

}
