/*
 * Exception type carrying an optional message, for failures while setting up JDBC.
 */
package com.sydalia.javaperf.i3installer;

public class JDBCSetupException extends Exception
{
    private static final long serialVersionUID = 1L;

    public JDBCSetupException()
    {
        super();
    }
    
    public JDBCSetupException(String msg)
    {
        super(msg);
    }
}
