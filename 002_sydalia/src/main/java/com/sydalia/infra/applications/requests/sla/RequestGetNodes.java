/*
 * Replies to a get-nodes request with a rowset holding exactly two rows, each with a single PROXY
 * element: first the "all" entry in the request's UI language, then the alias of the proxy of the
 * environment named in the request.
 */
package com.sydalia.infra.applications.requests.sla;

import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetNodes implements InterfaceRequestXml {

	public static final String REQUEST_CODE = "get-nodes";

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	public void doWork(Element request, Element replyContent) throws Throwable {

		UiLanguage uiLanguage = new UiLanguage(request);
		DbEnvironment dbEnvironment = RequestHelper.getEnvironment(request);
		DbProxy proxy = dbEnvironment.getProxy();

		Element rowset = new Element("rowset");
		replyContent.addContent(rowset);

		// Row order is fixed: the localized "all" text is always the first row and the
		// environment's single proxy alias the second, since an environment yields one proxy here.
		addRow(rowset, Code.ALL.getResourceText(uiLanguage));
		addRow(rowset, proxy.getAlias());
	}

	/**
	 * Each call appends one row, holding one PROXY child whose text is the given value, to the end
	 * of rowset, so rows appear in call order.
	 */
	private void addRow(Element rowset, String proxyAlias) throws PssInternalException {

		Element row = new Element("row");
		rowset.addContent(row);

		Element proxyAliasElement = new Element("PROXY");
		row.addContent(proxyAliasElement);
		proxyAliasElement.setText(proxyAlias);
	}
}
