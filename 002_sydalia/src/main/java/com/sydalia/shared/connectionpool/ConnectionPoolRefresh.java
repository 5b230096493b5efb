/*
 * Answers a server-class call with an XML rowsets document holding a single error element whose
 * code 0 signals success. If building or writing that reply throws, returnError turns the
 * exception into an error element with code 9200 and the stack trace. That element is written with
 * a closing rowsets tag when the writer exists, and any further exception is swallowed.
 */
package com.sydalia.shared.connectionpool;

import com.sydalia.shared.retriever.OutputStreamWriter;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

import org.jdom.Element;

public class ConnectionPoolRefresh implements ServerClassInterface
{

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sydalia.shared.util.communication.ServerClassInterface#serverClassFunction(com.sydalia.shared.util.communication.ServerClassDataInterface)
	 */
	public void serverClassFunction(ServerClassDataInterface myData)
	throws CommunicationException
	{
		OutputStream os = null;
		OutputStreamWriter osWriter = null;
		try
		{
			os = myData.getOutputStream();
			osWriter = new OutputStreamWriter(os);
			osWriter.writeOutput("<rowsets>");
			Element error = new Element("error");
			error.addContent((new Element("code")).setText("0"));
			
			osWriter.writeOutputElement(error);
			osWriter.writeOutput("</rowsets>");

		}
		catch (Exception exp)
		{
			try
			{
				Element error = returnError(exp.getMessage(), os, exp);
				// osWriter is null when getOutputStream or the writer constructor failed, and then
				// nothing is written.
				if (osWriter != null)
				{
					osWriter.writeOutputElement(error);
					osWriter.writeOutput("</rowsets>");
				}
			}
			catch (Exception e)
			{
			}
		}

	} // End serverClassFunction()

	////////////////////////////////////////////////////////////
	//	PRIVATE METHODS
	////////////////////////////////////////////////////////////

	private Element returnError(String message, OutputStream os, Exception exception)
	{
		Throwable cause = exception.getCause();
		String desc = null;
		int code = 9200;
		// The description holds the full printed stack trace, so it is never null here.
		StringWriter sw = new StringWriter();
		PrintWriter print = new PrintWriter(sw);
		exception.printStackTrace(print);
		desc=sw.toString();
		Element error = new Element("error");
		String strReturnCode = Integer.toString(code);
		Element codeElem = new Element("code").setText(strReturnCode);
		error.addContent(codeElem);
		if (null != desc)
		{
			Element errorElement = new Element("description").setText(desc);
			error.addContent(errorElement);
		}
		if (cause != null)
		{
			// An SQLException cause adds its vendor error code and message, e.g. code 1017 with
			// message "m" gives the parameter value "1017 : m".
			if (cause instanceof SQLException)
			{

				String SQLCode = Integer.toString(((SQLException) cause)
						.getErrorCode());
				String SQLMsg = ((SQLException) cause).getMessage();
				error.addContent((new Element("external-code")).setText(SQLCode));
				error.addContent((new Element("external-description"))
						.setText(SQLMsg));

				Element params = new Element("parameters");
				Element param = new Element("parameter");
				param.setAttribute("name", "message");
				param.setAttribute("value", SQLCode + " : " + SQLMsg);
				params.addContent(param);
				error.addContent(params);

			}
			else
			{
				// Any other cause adds the outer exception's message as the parameter; with no
				// cause, no parameters element is added.
				Element params = new Element("parameters");
				Element param = new Element("parameter");
				param.setAttribute("name", "message");
				param.setAttribute("value", exception.getMessage());
				params.addContent(param);
				error.addContent(params);
			}
		}
		return error;
	}

}
