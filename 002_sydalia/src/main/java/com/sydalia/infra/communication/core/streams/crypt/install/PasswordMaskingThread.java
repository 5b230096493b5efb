package com.sydalia.infra.communication.core.streams.crypt.install;

/**
 * thread that run loop showing "\r         \r" ,i.e. repeatedly
 * this thread is used by ConsolePasswordInput when taking the input from
 * the user to help mask out the input string
 *
 */
public class PasswordMaskingThread extends Thread
{
    /**
     * The flag is not volatile, so the loop may not see quit() at once.
     */
    private boolean m_stop = false;

    /**
     * Begin masking...clear the console line repeatedly
     */
    public void run()
    {

        while (!m_stop)
        {
            try
            {
                // attempt masking at this rate
                this.sleep(5);
            }
            catch (InterruptedException iex)
            {
            }
            // The flag is checked again after the sleep so that no clear is printed once quit()
            // has been called.
            if (!m_stop)
            {
                // The carriage returns move back to the line start and spaces overwrite the echoed
                // characters, up to eight of them.
                System.out.print("\r        \r");
            }
            System.out.flush();
        }
    }

    /**
     * stop work
     */
    public void quit()
    {
        m_stop = true;
    }
}
