/*
 * Checks that every JVM ID returned by J2CUtils.getConfiguredJVMIDs has an
 * InstrumenterConfigList.xml under config/<jvmId>/ in the indepth J2EE home. Each missing file
 * adds an INSTR004 error. SETUP002 is added when no IDs come back, and INSTR001 with the stack
 * trace is added for anything thrown. configure must run before verify, because it builds the
 * J2CUtils that verify reads.
 */
package com.sydalia.javaperf.verifier.verifiers.instrument;

import com.sydalia.javaperf.verifier.AbstractVerifier;
import com.sydalia.javaperf.verifier.VerifierContext;
import com.sydalia.javaperf.verifier.VerifierException;
import com.sydalia.javaperf.verifier.diagnostics.ErrorMessage;
import com.sydalia.javaperf.verifier.diagnostics.TraceMessage;
import com.sydalia.javaperf.verifier.utils.J2CUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

public class ConfigVerifier extends AbstractVerifier
{

	public boolean verify() 
		throws VerifierException
	{		
		try 
		{		
			this.result = true;
			List list = j2cUtils.getConfiguredJVMIDs();
			if (list != null && !list.isEmpty())
			{
				Iterator iter = list.iterator();
				while (iter != null && iter.hasNext())
				{
					String jvmId = (String) iter.next();
					// The path stays relative so the error reports it as written; the next line
					// resolves it against the indepth J2EE home. A missing file does not stop the
					// loop, so one run reports every absent file.
					String jvmPath = "config/" + jvmId + "/InstrumenterConfigList.xml";
					File configListXML = new File(super.verifierContext.getIndepthJ2EEHome(), jvmPath);
					if (configListXML == null || configListXML.exists() != true)
					{
						ErrorMessage error = new ErrorMessage("INSTR004");
						error.put("file", jvmPath);
						super.messageContext.add(error);
						this.result = false;
					}
				}
			}
			else
			{
				ErrorMessage error = new ErrorMessage("SETUP002");
			        super.messageContext.add(error);
				
			}
			if (this.result && list != null)
				super.messageContext.add(new TraceMessage("All JVM directories contain the InstrumenterConfigList.xml file"));
		}
		catch (Throwable t)
		{
			ErrorMessage error = new ErrorMessage("INSTR001");
			error.putStackTrace("stacktrace", t);
			super.messageContext.add(error);
			this.result = false;			
		}
		finally 
		{
			// Runs on success, on error and on every caught Throwable, so the message context ends
			// up with the same result that verify returns.
			super.messageContext.setResult(this.result);
		}
		return this.result;
	}

	public void configure(Node verifierNode, VerifierContext ctx) 
		throws VerifierException
	{
		super.configure(verifierNode, ctx);
		try 
		{
			j2cUtils = new J2CUtils(ctx);
		}
		catch (Exception e) 
		{
			throw new VerifierException("An Error occured searching for JVMIDs: " + e.getMessage(), e);
		}
	}

	private J2CUtils j2cUtils;
}
