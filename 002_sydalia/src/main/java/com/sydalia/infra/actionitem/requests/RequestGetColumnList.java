package com.sydalia.infra.actionitem.requests;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * This class is responsible for handling the "get-column-list" request.
 * <p>
 * Formats:
 * <p>
 * The following query parameters (options) are used:
 * <ul> 
 * <li><b>session-id</b>: assigned by class
 * {@link com.sydalia.infra.session.control.RequestLogin RequestLogin}.
 * <li><b>column-name</b>: The name of the column to get.
 * </ul>
 * The returned response is XML.
 * If the specified column is a date/time column, then result is something
 * like: <code>
 * <rowset>
 *     <metadata>
 *         <column id="2" name="Start Date/Time" describe="yyyy-MM-dd HH:mm:ss"/> 
 *     </metadata>
 *     <row range-start="2005-08-26 19:54:23"/>
 *     <row>2005-08-26 19:54:32</row>
 *     <row>2005-08-26 19:54:47</row>
 *     <row range-end="2005-08-26 19:54:41"/>
 * </rowset> 
 * </code> otherwise: <code>
 * <rowset>
 *     <metadata>
 *         <column id="31" name="Action Item ID" describe="Action Item ID"/> 
 *     </metadata>
 *     <row>p1</row>
 *     <row>p3</row>
 *     <row>p5</row>
 * </rowset> </code>
 */
public class RequestGetColumnList implements InterfaceRequestStreaming
{
	public static final String REQUEST_TYPE = "get-column-list";
	
	public void writeStreamingResult(Element request, PrintStream out) throws Throwable
	{
		UserPermissionsManager permissionsManager = new UserPermissionsManager(request);
		// JDOM returns null when there is no column-name child, and that null is passed on
		// unchanged.
		String columnName = request.getChildText("column-name");
		// Items are loaded with the same arguments as get-table, so the values listed come from
		// the same items.
		ActionItems items = ActionItems.getItemsByRequest(request, false, permissionsManager);
		items.listByColumnName(out, request, columnName, permissionsManager);
	}
	
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

}
