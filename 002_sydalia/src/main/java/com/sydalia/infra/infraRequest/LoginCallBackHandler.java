/*
 * Answers JAAS callbacks from the login modules with values fixed at construction, so no user
 * interaction is needed. Login.performLogin builds it with the user name, the decrypted password
 * and the client-authentication flag. Callbacks are handled in array order: status messages are
 * logged, name and password callbacks are filled, text input is skipped, and any other type stops
 * handling with an exception.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * JAAS callback handler. We are running in a server based environment, so we
 * can't pop up a dialog to elicit a response from the client; the user's name
 * and password are supplied through callbacks instead.
 */
public class LoginCallBackHandler implements CallbackHandler
{

    /**
     * A NameCallback whose prompt equals this text exactly, trailing space included, is answered
     * with the client-authentication flag instead of the user name.
     */
    public static final String CLEINT_AUTHENTICATED_PROMT = "client authenticated: ";
    private String m_user;
    /**
     * Clear-text password, as decrypted by Login.performLogin.
     */
    private String m_password;
    private boolean m_clientAuthentication;
    protected static Logger logger = LogService.loadLoggerUniqueComponent("com.sydalia.infra.infraRequest", "IN", "FP", null);

    /**
     * Constructor.
     *
     * @param user                 Who logs in
     * @param password             the user's password
     * @param clientAuthentication whether the client is already authenticated
     */
    public LoginCallBackHandler(String user, String password, boolean clientAuthentication)
    {
        m_user = user;
        m_password = password;
        m_clientAuthentication = clientAuthentication;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
    {
        // An exception thrown for one callback leaves the later callbacks in the array unfilled.
        for (int i = 0; i < callbacks.length; i++)
        {
            if (callbacks[i] instanceof TextOutputCallback)
            {
                TextOutputCallback toc = (TextOutputCallback) callbacks[i];
                switch (toc.getMessageType())
                {
                    case TextOutputCallback.INFORMATION:
                        // Each message type maps to a log level: INFORMATION to INFO, WARNING to
                        // WARNING and ERROR to SEVERE; the same prefix is logged at every level.
                        logger.log(Level.INFO, "1001950", "Login failed, reason: " + toc.getMessage(), new Object[]{toc.getMessage()});
                        break;
                    case TextOutputCallback.WARNING:
                        logger.log(Level.WARNING, "1001950", "Login failed, reason: " + toc.getMessage(), new Object[]{toc.getMessage()});
                        break;
                    case TextOutputCallback.ERROR:
                        logger.log(Level.SEVERE, "1001950", "Login failed, reason: " + toc.getMessage(), new Object[]{toc.getMessage()});
                        break;
                    default:
                        // Any other message type aborts handling with an IOException.
                        throw new IOException("Unsupported message type: " + toc.getMessageType());
                }
            }
            else if (callbacks[i] instanceof TextInputCallback)
            {
                // ignore this information -- no custom parameters
            }
            else if (callbacks[i] instanceof NameCallback)
            {
                NameCallback nc = (NameCallback) callbacks[i];
                if (nc.getPrompt().equals(CLEINT_AUTHENTICATED_PROMT))
                {
                    // The flag is passed as the string "true" or "false", so the module must parse
                    // it back to a boolean.
                    nc.setName(String.valueOf(m_clientAuthentication));
                }
                else
                {
                    nc.setName(m_user);
                }

            }
            else if (callbacks[i] instanceof PasswordCallback)
            {
                // just give the user what we've got
                PasswordCallback pc = (PasswordCallback) callbacks[i];
                // toCharArray returns a new array on every call, so a module that clears its copy
                // leaves m_password intact.
                pc.setPassword(m_password.toCharArray());
            }
            else
            {
                logger.log(Level.FINE, "-1", "Unrecognized Callback" + callbacks[i], null);
                // The calling login module receives this exception for any callback type it
                // requested that this handler cannot fill.
                throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback");
            }
        }
    }
}
