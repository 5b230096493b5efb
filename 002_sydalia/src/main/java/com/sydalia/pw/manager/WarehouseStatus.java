/*
 * Holds the focal point's process-wide status in a lazily created singleton and answers status
 * requests with it. setStatus clears the diagnostic, while setFaultStatus records FAULT together
 * with a diagnostic.
 */
package com.sydalia.pw.manager;

import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;

import java.io.InputStream;
import java.io.PrintStream;

public class WarehouseStatus implements ServerClassInterface
{
	public static final String 	STOP_STATUS = "STOP";
	public static final String 	STARTING_STATUS = "STARTING";
	public static final String 	START_STATUS = "START";
	private static final String FAULT_STATUS = "FAULT";
	public static final String	PW_DB_IS_DOWN = "8225 : PW DB not responding";

	private String m_status = STOP_STATUS;
	private String m_diagnostic = null;
	private static WarehouseStatus singelton = null;

	public static synchronized WarehouseStatus getInstance()
	{
		if (singelton == null)
			singelton = new WarehouseStatus() ;
		return singelton;
	}

	public void setStatus(String newStatus)
	{
		m_status = newStatus;
		m_diagnostic = null;
	}

	public void setFaultStatus(String diagnostic)
	{
		m_status = FAULT_STATUS;
		m_diagnostic = diagnostic;
	}

	public boolean isFaultStatus()
	{
		// Compares references; true only after setFaultStatus has assigned the FAULT constant.
		return m_status == FAULT_STATUS;
	}

	private void printStatus(PrintStream ps)
	{
		ps.println("+SUCCESS");
		ps.println("+" + m_status);
		if (m_status == FAULT_STATUS)
			ps.println("+" + m_diagnostic);
	}

 	/**
 	 * Drains the request, then writes "+SUCCESS", "+" plus the status, and, for FAULT only, a
 	 * third line with the diagnostic.
 	 */
 	public void serverClassFunction( ServerClassDataInterface myData ) throws Exception {
        byte[] b = new byte[1000] ;
	    InputStream is = myData.getInputStream();
	    while (is.read(b) != -1);

	    WarehouseStatus ws = WarehouseStatus.getInstance();
        PrintStream ps = new PrintStream(myData.getOutputStream());
        ws.printStatus(ps);
    }

}
