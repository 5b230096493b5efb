package com.sydalia.infra.parameters.list;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.collection.EnhancedListFieldInterface;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.jdom.Element;

/**
 * A list of objects with parameters that answers the list requests of the GUI, printing xml: a
 * request with a column-name asks for the values of that column, after the filters; any other
 * asks for the rows, filtered, sorted and paged as EnhancedList reads the request, followed by
 * the rowset-info. A complex item is a parameter that holds a comma separated list of values:
 * each value counts on its own when filtering and when listing the column's values.
 */
public class ObjectWithParametersList<MyType extends InterfaceObjectWithParameters> extends LinkedList<MyType> {
	public static final String COLUMN_NAME = "column-name";

	private Object m_configuration = null;
	private Object m_internalData = null;
	private String m_rowsElement = "rowset";
	private String m_rowElement = "row";

	/**
	 * @param configuration what the objects build their parameters for, such as the ui language
	 */
	public void setConfiguration(Object configuration) {
		m_configuration = configuration;
	}

	/**
	 * @param internalData what objects with an extension get for printing it
	 */
	public void setInternalData(Object internalData) {
		m_internalData = internalData;
	}

	public void setRowsElement(String rowsElement) {
		m_rowsElement = rowsElement;
	}

	public void setRowElement(String rowElement) {
		m_rowElement = rowElement;
	}

	/**
	 * @param numParameters the parameters that sort as numbers, or null
	 * @param cdata the parameters printed as CDATA, or null
	 * @param complexItems the parameters that hold comma separated lists, or null
	 * @param extraItems items printed after the page, neither filtered nor sorted, or null
	 * @param request the filter, sort and paging request; null lists every item
	 */
	public void handleListOrFilterRequest(Element request, PrintStream out, List<String> numParameters, Set<String> cdata, List<String> complexItems,
			Collection<? extends InterfaceObjectWithParameters> extraItems) throws PssInternalException {
		// An empty request has no filter and no column-name, so every item passes and the rows are
		// listed.
		if (request == null) {
			request = new Element("request");
		}
		// Parameters are built once per item here and shared by the filters, the column values and
		// the sort. Items that are equal share one entry.
		final HashMap<Object, Parameters> parameters = new HashMap<Object, Parameters>();
		for (MyType item : this) {
			parameters.put(item, item.getParameters(m_configuration));
		}
		List<MyType> items = new LinkedList<MyType>();
		for (MyType item : this) {
			if (matchesFilters(request, parameters.get(item), complexItems)) {
				items.add(item);
			}
		}
		// This is null only when there is no column-name child. An empty one still lists values,
		// for the column "".
		String column = request.getChildTextTrim(COLUMN_NAME);
		if (column != null) {
			// TreeSet sorts the values case-sensitively and drops repeats. For example, complex
			// values "a, b" and "b,c" list a, b, c.
			TreeSet<String> values = new TreeSet<String>();
			for (MyType item : items) {
				values.addAll(getValues(parameters.get(item), column, complexItems));
			}
			XmlStreamWriter.printXmlTagStart(out, m_rowsElement, null);
			for (String value : values) {
				XmlStreamWriter.printXmlTagStart(out, m_rowElement, null);
				// Each value is its own row with one element. No rowset-info follows in this
				// answer.
				XmlStreamWriter.printXmlElement(out, column, value, null, cdata != null && cdata.contains(column));
				XmlStreamWriter.printXmlTagEnd(out, m_rowElement);
			}
			XmlStreamWriter.printXmlTagEnd(out, m_rowsElement);
			return;
		}
		// Sorting reads the same parameters the filters saw, not freshly built ones.
		EnhancedList<MyType> page = new EnhancedList<MyType>(items, new EnhancedListFieldInterface() {
			public String getFieldValue(Object item, String fieldName) throws PssInternalException {
				return parameters.get(item).getParameterValue(fieldName, false);
			}
		});
		if (numParameters != null) {
			page.setNumericFields(numParameters);
		}
		// EnhancedList reads the request again and returns the rowset-info, which is printed after
		// all the rows.
		Element rowsetInfo = page.handleFilterSortAndPaging(request, false, true, true);
		XmlStreamWriter.printXmlTagStart(out, m_rowsElement, null);
		for (MyType item : page) {
			printItem(m_rowElement, m_internalData, item, out, cdata);
		}
		// Extra items come after the page, even an empty one, and are not counted in the
		// rowset-info built above.
		if (extraItems != null) {
			for (InterfaceObjectWithParameters item : extraItems) {
				printItem(m_rowElement, m_internalData, item, out, cdata);
			}
		}
		out.print(new XmlPrinter(rowsetInfo).toString());
		XmlStreamWriter.printXmlTagEnd(out, m_rowsElement);
	}

	private static boolean matchesFilters(Element request, Parameters parameters, List<String> complexItems) throws PssInternalException {
		// Every filter must match. A filter on a parameter the item lacks never matches.
		for (Object filterXml : request.getChildren(EnhancedList.FILTER)) {
			String column = ((Element) filterXml).getAttributeValue(EnhancedList.FILTER_COLUMN);
			String wanted = ((Element) filterXml).getTextTrim();
			boolean found = false;
			for (String value : getValues(parameters, column, complexItems)) {
				// Only the wanted text is trimmed here. Complex values were trimmed in getValues,
				// but plain values are compared as they are.
				found = found || value.equalsIgnoreCase(wanted);
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	private static Collection<String> getValues(Parameters parameters, String column, List<String> complexItems) throws PssInternalException {
		List<String> values = new LinkedList<String>();
		String value = parameters.getParameterValue(column, false);
		// A missing parameter gives no values, so it fails every filter on it and adds nothing to
		// a column listing.
		if (value == null) {
			return values;
		}
		if (complexItems != null && complexItems.contains(column)) {
			// Tokens are trimmed one by one: "a, ,b" gives "a", "" and "b", while "a,,b" gives
			// only "a" and "b".
			StringTokenizer tokens = new StringTokenizer(value, ",");
			while (tokens.hasMoreTokens()) {
				values.add(tokens.nextToken().trim());
			}
		} else {
			values.add(value);
		}
		return values;
	}

	/**
	 * Prints the item as an element of the row name with a child for each parameter, followed by
	 * the item's extension when it has one.
	 */
	public void printItem(String rowName, Object internalData, InterfaceObjectWithParameters item, PrintStream out, Set<String> cdata) throws PssInternalException {
		// Parameters are built again here rather than taken from the map, so extra items, which
		// are not in it, print too.
		Parameters parameters = item.getParameters(m_configuration);
		XmlStreamWriter.printXmlTagStart(out, rowName, null);
		for (String name : parameters.getOrdered()) {
			XmlStreamWriter.printXmlElement(out, name, parameters.getParameterValue(name, true), null, cdata != null && cdata.contains(name));
		}
		// The extension goes inside the row element, after the parameters.
		if (item instanceof ObjectWithParametersAndExtensionInterface) {
			((ObjectWithParametersAndExtensionInterface) item).printExtension(out, internalData);
		}
		XmlStreamWriter.printXmlTagEnd(out, rowName);
	}
}
