package com.sydalia.infra.actionitem.requests;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * This class is responsible for handling the "get-table" request.
 * <p>
 * Formats:
 * <p>
 * The following query parameters (options) are used:
 * <ul> 
 * <li><b>session-id</b>: assigned by class
 * {@link com.sydalia.infra.session.control.RequestLogin RequestLogin}.
 * </ul>
 * The returned response is XML. The following response comes when using
 * column-ids: <code><pre> 
 * <rowset>
 *     <metadata>
 *         <column id="31" name="Action Item ID" describe="Action Item ID"/>
 *         <column id="21" name="Priority" describe="Priority"/>
 *     </metadata>
 *     <row id="100">
 *         <column id="31">100</column>
 *         <column id="21" color="#ff0000">9</column>
 *     </row>
 *     <row id="102">
 *         <column id="31">102</column>
 *         <column id="21" color="#ffff00">6</column>
 *     </row>
 * </rowset> 
 * </pre> </code> 
 * Note: dummy elements are added in output only for consistency with
 * anticipation that most will sort, filter and use column-ids, so that
 * the result will always be in the form of rowset. If only some of the
 * rows are returned in the sorted order, then this dummy list is
 * actually not necessary and just adds burden.
 *
 */
public class RequestGetActionItemsTable implements InterfaceRequestStreaming
{

	public static final String REQUEST_TYPE = "get-table";
	
	public InputStream getReturnedStream() throws Exception
	{
		return null;
	}
	
	/**
	 * Writes the action items as an XML rowset to out, in the form shown in the class comment.
	 */
	public void writeStreamingResult(Element request, PrintStream out) throws Throwable
	{
		UserPermissionsManager permissionsManager = new UserPermissionsManager(request);
		// Items are selected from the request options under the same permissions used for listing.
		ActionItems items = ActionItems.getItemsByRequest(request, false, permissionsManager);
		// The whole request goes to list, so its options can shape the rowset.
		items.list(request, out, permissionsManager);
	}

}
