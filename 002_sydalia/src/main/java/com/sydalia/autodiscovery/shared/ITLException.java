/*
 * Exception that carries an integer status category next to its message, which is either given as
 * text or translated from a message id with parameters. Every constructor reaches the
 * three-argument one, which stores the status and also passes it to setInternalData under the
 * AD_STATUS_TYPE key. toString turns the status into a readable label and appends the message and
 * the cause's message.
 */
package com.sydalia.autodiscovery.shared;

import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.shared.util.exception.PssInternalException;

public class ITLException extends PssInternalException
{

    /**
     * Status categories 1 to 18; toString has one label for each, and any other value prints as an
     * undefined problem.
     */
    public static final int GENERAL_PROBLEM = 1;
    public static final int COMMUNICATION_PROBLEM = 2;
    public static final int LOGIN_PROBLEM = 3;
    public static final int TIMEOUT_PROBLEM = 4;
    public static final int COPY_FILE_PROBLEM = 5;
    public static final int CREATE_SESSION_PROBLEM = 6;
    public static final int UNKNOWN_HOST_PROBLEM = 7;
    public static final int SYNC_PROMPT_PROBLEM = 8;
    public static final int CREATE_INJECTOR_PROBLEM = 9;
    public static final int INJECT_FILE_PROBLEM = 10;
    public static final int CREATE_DIR_PROBLEM = 11;
    public static final int CHANGE_PERMISSIONS_PROBLEM = 12;
    public static final int ENCODE_DECODE_PROBLEM = 13;
    public static final int SET_SECONDARY_PROMPT_PROBLEM = 14;
    public static final int SECONDARY_PROMPTS_MISSING = 15;
    public static final int INVALID_SECONDARY_PROMPT = 16;
    public static final int FILE_NOT_EXISTS = 17;
    public static final int SCP_NOT_SUPPORTED_ON_OSF1 = 18;
    
    public final static String AD_STATUS_TYPE = "ad-status-type";

    static final long serialVersionUID = 42;

    /**
     * The GENERAL_PROBLEM initializer is always overwritten, since every constructor chain ends in
     * the three-argument constructor that assigns the status.
     */
    private int m_status = GENERAL_PROBLEM;

    public ITLException(String message, int status) {
        this(message, status, null);
    }

    public ITLException(String message, int status,
            Throwable cause) {
        super(message, cause);
        m_status = status;
        // The status is recorded twice, once in the field and once in the inherited internal data,
        // so it is readable through either.
        setInternalData(AD_STATUS_TYPE, m_status);
    }
    
	public ITLException(String messageId, Object params[],
			int status, Throwable cause) {
		// Translates the message id with the given parameters through the shared logger before
		// chaining, so the stored message is the translated text.
		this(ADLogger.sharedlogger.getMSGTranslation(messageId, null, params), status, cause);
	}
	
	public ITLException(String messageId, Object params[], int status) {
		this(ADLogger.sharedlogger.getMSGTranslation(messageId, null, params), status);
	}	


    public int getExceptionStatus() {
        return m_status;
    }

    public String toString()  {
        // getClass().getName() gives the runtime class, so subclasses print their own name in
        // front of the status.
        String returnedMsg = this.getClass().getName()
                + ". Status code:"
                + m_status
                + " Status msg:";

        switch (m_status) {
        case GENERAL_PROBLEM :
            returnedMsg = returnedMsg + "General problem";
            break;
        case COMMUNICATION_PROBLEM :
            returnedMsg = returnedMsg + "Communication problem";
            break;
        case LOGIN_PROBLEM :
            returnedMsg = returnedMsg + "Login problem";
            break;
        case TIMEOUT_PROBLEM :
            returnedMsg = returnedMsg + "timeout problem";
            break;
        case COPY_FILE_PROBLEM :
            returnedMsg = returnedMsg + "Copy file problem";
            break;
        case CREATE_SESSION_PROBLEM :
            returnedMsg = returnedMsg + "Create Session problem";
            break;
        case UNKNOWN_HOST_PROBLEM :
            returnedMsg = returnedMsg + "Unknown host problem";
            break;
        case SYNC_PROMPT_PROBLEM :
            returnedMsg = returnedMsg
                    + "Sync prompt problem";
            break;
        case CREATE_INJECTOR_PROBLEM :
            returnedMsg = returnedMsg
                    + "create file injector problem";
            break;
        case INJECT_FILE_PROBLEM :
            returnedMsg = returnedMsg
                    + "inject file problem";
            break;
        case CREATE_DIR_PROBLEM :
            returnedMsg = returnedMsg + "create directory problem";
            break;
        case CHANGE_PERMISSIONS_PROBLEM :
            returnedMsg = returnedMsg + "change permissions problem";
            break;
        case ENCODE_DECODE_PROBLEM :
            returnedMsg = returnedMsg + "encode-decode problem";
            break;
        case SET_SECONDARY_PROMPT_PROBLEM :
            returnedMsg = returnedMsg + "set secondary prompt problem";
            break;
        case SECONDARY_PROMPTS_MISSING :
            returnedMsg = returnedMsg + "secondary prompt missing problem";
            break;
        case INVALID_SECONDARY_PROMPT :
            returnedMsg = returnedMsg + "invalid secondary prompt problem";
            break;
        case FILE_NOT_EXISTS :
            returnedMsg = returnedMsg + "file does not exists problem";
            break;
        case SCP_NOT_SUPPORTED_ON_OSF1 :
            returnedMsg = returnedMsg + "scp not supported on osf1 problem";
            break;
        // Any value outside 1 to 18, for example 0 or 19, falls through to this label.
        default :
            returnedMsg = returnedMsg + "Undefine Session problem";
        }

        // Example: status 6, message "m" and a cause with message "c" give "<class>. Status code:6
        // Status msg:Create Session problem", then "m" and "c" on separate lines; without a cause
        // the last line is left out.
        returnedMsg += "\n" + this.getMessage();
        Throwable reasonEx = getCause();
        if (reasonEx != null) {
            returnedMsg += "\n" + reasonEx.getMessage();
        }
        return returnedMsg;

    }

    public String getStackTraceStr() {
        // Builds the stack trace text through StringUtils.getStackTraceStr, passing this
        // exception.
        String stackTrace = StringUtils.getStackTraceStr(this);
        return stackTrace;
    }
  
	
}
