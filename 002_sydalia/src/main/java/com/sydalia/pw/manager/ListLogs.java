/*
 * Prints a listing of known log files to standard output as text lines. A "+SUCCESS" or "+FAIL"
 * header is followed by one "+LOG <code> : <path>" line for each file whose name starts with a key
 * of the matching prefix map. Files come first from the logs folder, then from the Oracle log
 * folder of the installed sid. getHostSid must fill machine and sid before the Oracle prefixes and
 * folder path are built.
 */
package com.sydalia.pw.manager;

import com.sydalia.shared.dbms.utils.InstallParamsManager;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public class ListLogs
{
	private final static String HOST = "pw_server";
	private final static String SID = "sid";

	private String machine = null;
	private String sid = null;

	public void getList()
	{
		try
		{
			String ret = doWork();
			System.out.println(ret);
		}
		catch (Exception e)
		{
			// Any exception from the logs folder scan, such as listFiles returning null when the
			// folder is missing, replaces the whole output with the failure header.
			System.out.println(makeBADResult());
		}
	}

	private String doWork()
	{
		HashMap<String, String> prefixes = new HashMap<String, String>();
		HashMap<String, String> oraPrefixes = new HashMap<String, String>();
		initPrefixes(prefixes);
		String ret = makeOKResult();

		// get the pw logs list
		ret += getLogsList("logs", prefixes);

		// get the ora list
		try
		{
			// A failure anywhere in this block drops only the Oracle lines; the listing already
			// built from the logs folder is still returned with the success header.
			getHostSid();
			initOraPrefixes(oraPrefixes);
			ret += getLogsList("products" + File.separator + "oracle" + File.separator + sid + File.separator + "log", oraPrefixes);
		}
		catch (Throwable e)
		{
			// cannot access ora - but can still finish OK
		}

		return ret;
	}

	private void getHostSid() throws Exception
	{
		InstallParamsManager ipm = new InstallParamsManager();
		HashMap<String, String> params = ipm.getParams();
		machine = params.get(HOST);
		sid = params.get(SID);
		if ((machine != null) && (sid != null))
			return;
		// Both values must be present in the install parameters; otherwise the caller skips the
		// Oracle section.
		throw new Exception("cound not get sid/host info from pw installation parameters");
	}

	private void initPrefixes(HashMap<String, String> prefixes)
	{
		prefixes.put("pw.fp", "8350");
		prefixes.put("psin_pwfp_jvm", "8350");
		prefixes.put("pw.upgrade", "8363");
		prefixes.put("com.sydalia.pw.manager", "8350");
		prefixes.put("com.sydalia.pw.scheduler", "8352");
		prefixes.put("com.sydalia.pw.summary", "8353");
		prefixes.put("com.sydalia.pw.common", "8354");
		prefixes.put("com.sydalia.pw.purge", "8355");
		prefixes.put("com.sydalia.pw.loader", "8356");
		prefixes.put("com.sydalia.pw.install", "8357");
		prefixes.put("com.sydalia.pw.maintain", "8358");
		prefixes.put("com.sydalia.pw.retriever", "8359");
		prefixes.put("com.sydalia.shared.loader", "8356");
		prefixes.put("com.sydalia.shared.connectionpool", "8360");
		prefixes.put("com.sydalia.shared.ddml", "8361");
		prefixes.put("com.sydalia.shared.pres", "8362");
		prefixes.put("com.sydalia.shared.pw", "8362");
		prefixes.put("com.sydalia.shared.retriever", "8359");
		prefixes.put("com.sydalia.shared.util", "8363");
		prefixes.put("tuner_batch_jobs", "8369");
	}

	private void initOraPrefixes(HashMap<String, String> oraPrefixes)
	{
		oraPrefixes.put("db_structure_" + machine + "_" + sid, "8364");
		oraPrefixes.put("explain_" + machine + "_" + sid, "8365");
		oraPrefixes.put("statistics_" + machine + "_" + sid, "8366");
		oraPrefixes.put("schema_" + machine + "_" + sid, "8367");
		oraPrefixes.put("install.trc", "8368");
	}

	private String makeOKResult()
	{
		return ("+SUCCESS\n+ START\n");
	}

	private String makeBADResult()
	{
		return ("+FAIL\n+ START\n");
	}

	private String getLogsList(String folder, HashMap<String, String> inPrefixes)
	{
		File logs = new File(folder);
		File[] logFiles = logs.listFiles();
		String ret = "";
		for (int i = 0; i < logFiles.length; i++)
			ret += analyzeFile(logFiles[i].getName(), folder, inPrefixes);
		return ret;
	}

	private String analyzeFile(String fileName, String folder, HashMap<String, String> inPrefixes)
	{
		String prefix = getPrefix(fileName, inPrefixes);
		if (prefix == null)
			return ("");
		String name = inPrefixes.get(prefix);
		// For example logs/com.sydalia.pw.scheduler.log matches the key com.sydalia.pw.scheduler
		// and yields "+LOG 8352 : logs/com.sydalia.pw.scheduler.log" where the separator is "/".
		return ("+LOG " + name + " : " + folder + File.separator + fileName + "\n");
	}

	/**
	 * Returns the first key found that the name starts with; HashMap order is unspecified, so if
	 * two keys both matched, either could be chosen.
	 */
	private String getPrefix(String name, HashMap<String, String> inPrefixes)
	{
		Iterator<String> keys = inPrefixes.keySet().iterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			if (name.startsWith(key))
				return (key);
		}
		return (null);
	}

	public static void main(String[] args) throws Exception
	{
	}

}
