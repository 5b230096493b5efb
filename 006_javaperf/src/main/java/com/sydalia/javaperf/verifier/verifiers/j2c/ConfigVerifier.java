/*
 * Checks that every JVM instance returned by J2CUtils.findInstances has collector.xml, Custom.xml,
 * InstrumenterConfigList.xml and measurements.xml under config/<jvmId>/ in the indepth J2EE home.
 * Each missing file adds a J2C010 error with its relative path and sets the shared result field to
 * false without stopping the loop, so one run lists every gap. No instances gives SETUP002, and
 * any Throwable gives J2C001. configure must run first to create the J2CUtils.
 */
package com.sydalia.javaperf.verifier.verifiers.j2c;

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
			List list = j2cUtils.findInstances();
			if (list != null && !list.isEmpty())
			{
				Iterator iter = list.iterator();
				while (iter != null && iter.hasNext())
				{
					String jvmId = (String) iter.next();
					checkFile(jvmId, "collector.xml");
					checkFile(jvmId, "Custom.xml");
					checkFile(jvmId, "InstrumenterConfigList.xml");
					checkFile(jvmId, "measurements.xml");
				}
			}
			else
			{
				ErrorMessage error = new ErrorMessage("SETUP002");
			        super.messageContext.add(error);
				
			}
			if (this.result && list != null)
				super.messageContext.add(new TraceMessage("All JVM directories contain the collector.xml file"));
		}
		catch (Throwable t)
		{
			ErrorMessage error = new ErrorMessage("J2C001");
			error.putStackTrace("stacktrace", t);
			super.messageContext.add(error);
			this.result = false;			
		}
		finally 
		{
			// Runs on every path, so the message context's result always equals the returned one.
			super.messageContext.setResult(this.result);
		}
		return this.result;
	}
	
	/**
	 * Writes the result only on failure, so the true set at the start of verify survives unless
	 * some file is missing.
	 */
	private void checkFile(String jvmId, String fileName)
	{
		String jvmPath = "config/" + jvmId + "/" + fileName;
		File configListXML = new File(super.verifierContext.getIndepthJ2EEHome(), jvmPath);
		if (configListXML.exists() != true)
		{
			ErrorMessage error = new ErrorMessage("J2C010");
			error.put("file", jvmPath);
			super.messageContext.add(error);
			this.result = false;
		}		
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
