package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;

import org.jdom.Element;

public class AnalyzerJ2eeDebug extends AbstractRemoteIvpAnalyzer {

/**
Executed on the agent machine.
@throws PssInternalException if an error occurs
*/
public void analyzeOnLocalMachine() throws PssInternalException {
	// read the j2ee trace file 
	String file = "products/j2ee/config/J2CTrace.xml";
	// The shared trace file is checked first, then one file per instance taken from the display
	// instance name list.
	checkTrace(file);

	// read the instances' trace file
	String instances = this.getAgent().getDisplayInstanceName();
	for (String instance : EnhancedList.fromNiceString(instances).getRaw()) {
		file = "products/j2ee/config/"+instance+"/Trace.xml";
		checkTrace(file);
	}
}

private void checkTrace(String file) throws PssInternalException {
	// don't check if the file dont exist
	if (!(new File(file)).exists()) return;

	// load XML tree
	Element root = new XmlBuilder(file).getRoot();

	if (!isDebugOn(root)) return;

	UiMessage message = new UiMessage(11236, "debug is on");
	message.setParameter("file", file);
	addMessage(message);
}


/**
Returns true if debug is on
@param root the xml tree root
@throws PssInternalException if an error occurs
*/
private boolean isDebugOn(Element root) throws PssInternalException {
	// search subsystem-config
	Element subSystem = root.getChild("subsystem-config");
	if (subSystem == null) return false;

	// check level
	String level = subSystem.getChildText("level");
	// The level is trimmed and compared ignoring case, so " debug " counts as on.
	if (level != null) {
		level = level.trim();
		if (level.equalsIgnoreCase("DEBUG")) return true;
		if (level.equalsIgnoreCase("VERBOSE")) return true;
	}

	// check handler-ref
	for (Element handler : XmlUtility.getChildren(subSystem, "handler-ref")) {
		String name = handler.getChildText("name");
		if (name == null) continue;
		name = name.trim();
		if (name.equalsIgnoreCase("J2CDebugLog")) return true;
	}

	return false;
}
}
