package com.sydalia.infra.cli;

import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.cli.drivers.ScriptDriverFactory;
import com.sydalia.infra.i3focalpoint.I3FocalPointMain;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogThreadGroupExtension;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * The CLI script does all cli processing.
 */
public class CliScript implements Runnable {
    /** The done. */
    public static final String DONE = "CLI done.";
    private static final String ERROR = "Cli script aborted due to error:";

    /**
     * Null and unused until setUserIdForAuthenticationBypass is called. The flag below records
     * that call.
     */
    private Integer m_userIdForAuthenticationBypass;
    private boolean m_userIdWasSetForAuthenticationBypass = false;
    /**
     * Stays null until doWorkSafe has finished without error.
     */
    private String m_outputForAutomaticRun = null;
    private String[] m_arguments;

    /**
     * Main.
     *
     * @param arguments
     *        arguments
     *
     * @throws Exception
     *         Exception
     */
    public static void main(String[] arguments) throws Exception {
        runCli(arguments, true);
    }

    /**
     * Run CLI.
     * @param arguments
     * @param terminate
     * @throws Exception
     */
    public static void runCli(String[] arguments, boolean terminate) throws Exception {
        ThreadGroup logGroup = new LogThreadGroupExtension(CliLogger.ALIAS);
        CliScript script = new CliScript(arguments);

        // With terminate, the script runs on a new thread in the CLI log thread group, and run()
        // then ends the process. Without it, the script runs on the caller's thread and exceptions
        // reach the caller.
        if (terminate) {
            new Thread(logGroup, script).start();
        }
        else {
            try {
                script.doWork();
            }
            catch (Exception e) {
                 throw e;
            }
        }
    }

    /**
     * Instantiates a new cli script.
     *
     * @param arguments
     *        arguments
     */
    public CliScript(String[] arguments) {
        m_arguments = arguments;
    }

    public void setUserIdForAuthenticationBypass(int userId) {
        m_userIdForAuthenticationBypass = Integer.valueOf(userId);
        m_userIdWasSetForAuthenticationBypass = true;
    }

    /**
     * Run method; exits the process with 0 on success and 1 on error.
     */
    public void run() {
        // Exit code 0 means success and 1 means any error, including non-checked ones.
        try {
            doWork();
            System.exit(0);
        }
        catch (Throwable e) {
            handleError(e);
            System.exit(1);
        }
    }

    /**
     * Prints error to screen.
     *
     * @param e error
     * @throws com.sydalia.shared.util.exception.PssInternalException
     */
    private void printErrorToScreen(Throwable e) throws PssInternalException {
        System.err.println("\n" + ERROR);
        UiMessage message = PssInternalException.getError(e);

        String error;
        // A code of -1 means the error carries no message code.
        if (message.getCode() == -1) {
            // no message code, use the exception message stack
            error = PssInternalException.getMessageStackTrace(e, false);
        }
        else {
            // use the error message provided
            error = message.getTextSafe();
        }

        if (error != null) {
            System.err.println(error);
        }
        else {
            String errorText = ExceptionHandler.getMessageStack(e, true);
            System.err.println(errorText);
        }
    }

    /**
     * Logs error.
     *
     * @param e error
     */
    private void logError(Throwable e) {
        // trace parameters: index 0 holds the argument string and the exception's additional
        // parameters follow. For example, 2 additional values give an array of size 3.
        Object[] resourceParameters = new Object[] { e.getMessage()};
        String arguments = makeArgumentsString();
        //get additional parameters from the exception stack
        Object[] logData = PssInternalException.getAdditionalLogParameters(e);
        int size = 1;
        if (logData != null) {
            size += logData.length;
        }
        Object[] traceParameters = new Object[size];
        traceParameters[0] = "arguments for CLI are: " + arguments;
        //copy the additional parameters to the final trace parameters
        if (logData != null) {
            for (int i = 0; i < logData.length; i++) {
                traceParameters[i + 1] = logData[i];
            }
        }
        CliLogger.getLogger().log(
        Level.SEVERE,
        "1000167",
        "error in cli installation",
        resourceParameters,
        traceParameters,
        e);
    }

    /**
     * Make run arguments string.
     * @return run arguments string
     */
    private String makeArgumentsString() {
        // Each argument is followed by one space. For example, ["-action", "x"] gives "-action x
        // ".
        String result = "";

        for (int argument = 0; argument < m_arguments.length; argument++) {
            result += m_arguments[argument] + " ";
        }

        return result;
    }

    /**
     * Handle error - log the error and print it to stderr
     * @param e error
     */
    private void handleError(Throwable e) {
        // Logging and printing each have their own guard, so a logging failure still prints the
        // error and neither failure escapes run().
        try {
            logError(e);
        }
        catch (Throwable t) {
            System.err.println(ERROR + " Cannot log error");
            t.printStackTrace();
        }

        try {
            printErrorToScreen(e);
        }
        catch (Throwable t) {
            System.err.println(ERROR + " Cannot format error to screen");
            t.printStackTrace();
        }
    }

    public void doWork() throws PssInternalException {
        doWork(false);
    }

    public void doWork(boolean runInI3fp) throws PssInternalException {
        try {
            doWorkSafe(runInI3fp);
        }
        catch (PssInternalException e) {
            // Only PssInternalException is logged here. On the console path run() logs through
            // handleError instead, so the error is not logged twice.
            if (runInI3fp) {
                //in case we are run within I3FP use this (else, the console shall do that)
                logError(e);
            }
            throw e;
        }
    }

    /**
     * Do work
     * 
     * @param runInI3fp
     *          whether the operations occurs from within I3FP or from the commandline - in installed mode
     * @throws com.sydalia.shared.util.exception.PssInternalException
     */
    public void doWorkSafe(boolean runInI3fp) throws PssInternalException {
        //mark the current thread as the main thread
        MainThread.setMainThread(true);

        if (!runInI3fp) {
            CliLogger.infoToScreen("CLI starting.");
            CliLogger.getLogger().config("1000172", "starting", null);
        }

        //set up the logger
        I3FocalPointMain.loadLogger();        

        //handle the arguments
        Arguments arguments = new Arguments(m_arguments);
        // "action" is registered as valid before a driver is chosen from the arguments.
        arguments.addValidArgument("action");
        CliLogger.getLogger().config("1001900", "arguments are", new Object[]{arguments.toString()});

        //get a driver for the operation
        ScriptDriver driver = new ScriptDriverFactory().getDriver(arguments, true);
        // The bypass user is passed on only when it was set explicitly.
        if (m_userIdWasSetForAuthenticationBypass) {
            driver.setUserIdFroAuthenticationBypass(m_userIdForAuthenticationBypass);
        }
        driver.setArguments(arguments);

        //validate the arguments
        arguments.fixArgumentsByValidArguments();
        arguments.validate();

        //perform the driver action
        driver.doWork();
        driver.informOnFile();

        m_outputForAutomaticRun = driver.getOutputForAutomaticRun();

        if (!runInI3fp) {
            CliLogger.infoToScreen(DONE);
            CliLogger.getLogger().config("1000173", "done", null);
        }
    }

    public String getOutputForAutomaticRun() {
        return m_outputForAutomaticRun;
    }
}
