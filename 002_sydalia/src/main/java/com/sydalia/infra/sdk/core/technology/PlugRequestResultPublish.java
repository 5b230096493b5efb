/*
 * Accepts a publish reply: the text must start with "+SUCCESS" and contain a line break.
 * Everything from that line break on is parsed as XML, and the root element is handed to
 * PublishParser with the product code, technology code and server proxy. The reply
 * PlugDummyResponse writes when its publish flag is set has this shape.
 */
package com.sydalia.infra.sdk.core.technology;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.sdk.core.PublishParser;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import org.jdom.Element;

public class PlugRequestResultPublish extends PlugRequest {

	public PlugRequestResultPublish(GuiApi guiApi, TechnologyCode technologyCode, String productCode, String suffix, DbServer server)
	throws PssInternalException {

		super(guiApi, technologyCode, productCode, suffix, server);
	}


	protected void analyzeResult(String result)
	throws PssInternalException {

		if(result.startsWith("+SUCCESS")) {

			// A "+SUCCESS" reply with no line break holds no XML, so it is rejected.
			int newLine = result.indexOf('\n');
			if(newLine == -1)
				throw new InfraException(null, "missing newline in publish result:\n" + result);

			// The substring keeps the line break itself, for example "+SUCCESS\n<publish-plug-in>"
			// becomes "\n<publish-plug-in>".
			String publishList = result.substring(newLine);

			parsePublishList(publishList);

		}else
			throw new InfraException(null, "result not started with success" + result);
	}


	private void parsePublishList(String publishList)
	throws PssInternalException {

		// drop CRLF line breaks before parsing
		publishList = publishList.replaceAll("\r\n", "");
		Element publish = XmlBuilderTraced.loadString(publishList).getRoot();
		PublishParser parser = new PublishParser(publish, this.getProductCode(),
				this.getTechnologyCode(), getServer().getProxy());
		parser.parse();
	}
}
