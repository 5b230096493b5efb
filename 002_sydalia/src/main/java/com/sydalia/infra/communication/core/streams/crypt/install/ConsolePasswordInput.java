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
            int r = System.in.read();
            if (r == -1)
            {
                break;
            }
            char c = (char) r;
            // The masking thread keeps running until the line is finished, so every keyed
            // character is masked.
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
        thread.quit();
        return pass;
    }
}
