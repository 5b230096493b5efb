/*
 * Runs an SQL patch script against the connection pool named pw, as a server action item whose
 * input map carries the script name. When the registry has no pw pool, doWork returns without
 * doing anything. Otherwise it resolves the name under ./infra/patch-scripts/, rejects any path
 * that does not resolve inside that folder, and hands the file to SQLScriptHandler. A handler
 * failure is rethrown as InfraException carrying the script path and the original message.
 */
package com.sydalia.shared.util.dbms;

import com.sydalia.infra.actionitem.core.ActionItemScriptServerClass;
import com.sydalia.shared.dbms.utils.SQLScriptHandler;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.jdom.Element;

public class RunScriptOnPW extends ActionItemScriptServerClass
{

	static public final String SERVICE_ID="in-run-sql-script-on-pw";

	
	protected void doWork(Map <String,String>input, OutputStream os) throws PssInternalException
	{
		Element mainTree = QuickRegistry.getTree("/registry/connection-pools/jdbc/pools/");
		Element pw = mainTree.getChild("pw");
		if (pw==null)
			return;
	
		String script = "./infra/patch-scripts/"+input.get("script");
		// Backslashes are turned into forward slashes before the folder check and the run.
		script = new EnhancedString(script).replaceAll("\\","/");
		if (!isInsideFolder("./infra/patch-scripts/",script))
		{
			InfraException ie = new InfraException(null,"Sql script "+script+" is not in the patch scripts folder");
			ie.setParameter("script",script);
			throw ie;
		}
		
		SQLScriptHandler scriptHandler = new SQLScriptHandler();
		try
		{
			scriptHandler.run("pw",script,"Dummy",true,false);
		}
		catch (Exception e)
		{
			InfraException ie = new InfraException(e,"Sql script "+script+" failed");
			ie.setErrorNumber(23040);
			ie.setParameter("script",script);
			ie.setParameter("error",e.getMessage());
			throw ie;
		}
	}

	private static boolean isInsideFolder(String folder, String path)
	{
		try
		{
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Canonical paths resolve ".." segments, so "../x.sql" is compared where it really
			// lands. The appended separator keeps a sibling such as "patch-scripts2" and the
			// folder itself from matching. An IOException counts as outside.
			return target.startsWith(base+File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

}
