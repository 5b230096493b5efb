package com.sydalia.infra.communication.core.streams.crypt.install;

import java.io.IOException;

/**
 * reads a line from the console while a masking thread clears the echoed characters. the final string is returned
 *
 */
public class ConsolePasswordInput
{

    /**
     * reads the string from the console while masking the keyed string
     * @return string entered by user
     * @throws IOException
     */
    public static String getPassword() throws IOException
    {
        PasswordMaskingThread thread = new PasswordMaskingThread();
        thread.start();
        String pass = "";
        for (;;)
        {
            char c = (char) System.in.read();
            // The masking thread stops as soon as the first key arrives, so only the wait before
            // the first key is masked.
            thread.quit();
            if (c == '\r')
            {
                // Finished typing, so read extra '\n'
                c = (char) System.in.read();
                // A '\r' not followed by '\n' is dropped along with the next byte, and reading
                // goes on.
                if (c == '\n')
                {
                    break;
                }
            }
            else if (c == '\n')
            {
                break;
            }
            else
            {
                pass += c;
            }
        }
        return pass;
    }
}
