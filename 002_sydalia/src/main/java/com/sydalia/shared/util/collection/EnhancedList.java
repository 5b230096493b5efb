package com.sydalia.shared.util.collection;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.jdom.Element;

/**
 * A LinkedList with helpers to join into a string and split from one, keeping the order of the
 * items. With a field getter, the list answers the list requests of the GUI: it keeps the items
 * whose fields match the request's filters, sorts them by a field and cuts out a page, and it
 * prints the values of a field.
 * <p>
 * A request names a filter as &lt;filter column="FIELD"&gt;value&lt;/filter&gt; (the field's text
 * must equal the value, ignoring case), the sort field as &lt;sort&gt; with &lt;sort-direction&gt;
 * "desc" for a descending sort, and a page as &lt;number-of-records&gt; items a page and the
 * &lt;page-number&gt;, from 1.
 */
public class EnhancedList<MyType> extends LinkedList<MyType>
{
	public static final String FILTER = "filter";
	public static final String FILTER_COLUMN = "column";
	public static final String SORT = "sort";
	public static final String SORT_DIRECTION = "sort-direction";
	public static final String DESCENDING = "desc";
	public static final String NUMBER_OF_RECORDS = "number-of-records";
	public static final String PAGE_NUMBER = "page-number";
	public static final String ROWSET_INFO = "rowset-info";
	public static final String AFFECTED_ROWS = "affected-rows";

	private EnhancedListFieldInterface m_fieldGetter = null;
	private Set<String> m_numericFields = new HashSet<String>();
	/**
	 * Set only by the constructor taking a list and a field getter; filtering, sorting and paging
	 * write their result back into it.
	 */
	private List<MyType> m_original = null;

	public EnhancedList()
	{
	}

	public EnhancedList(Collection<? extends MyType> collection)
	{
		super(collection);
	}

	public EnhancedList(MyType[] array)
	{
		// Copies the array's items. A null array throws NullPointerException.
		super(Arrays.asList(array));
	}

	/**
	 * Only this constructor and the list-and-getter one set a field getter, which filtering,
	 * sorting and the value lists need.
	 */
	public EnhancedList(EnhancedListFieldInterface fieldGetter)
	{
		m_fieldGetter = fieldGetter;
	}

	/**
	 * Works on the items of the list, and leaves the list itself holding the items that filtering,
	 * sorting and paging keep, in their order.
	 */
	public EnhancedList(List<MyType> list, EnhancedListFieldInterface fieldGetter)
	{
		super(list);
		// The list's items were copied above; this reference is kept so the result can be written
		// back into it.
		m_original = list;
		m_fieldGetter = fieldGetter;
	}

	public List<MyType> getRaw()
	{
		// Returns this list itself, not a copy, so changes through the result change the list.
		return this;
	}

	public boolean addAll(MyType[] array)
	{
		return addAll(Arrays.asList(array));
	}

	public String toNiceString()
	{
		return EnhancedSet.toNiceString(this);
	}

	public String toNiceString(String separator)
	{
		return EnhancedSet.toNiceString(separator, this);
	}

	public static EnhancedList<String> fromNiceString(String stringList)
	{
		return fromNiceString(stringList, ",");
	}

	/**
	 * Every character of separator is a delimiter, empty tokens are skipped and tokens are
	 * trimmed, as in EnhancedSet.fromNiceString, but the order and repeats are kept.
	 */
	public static EnhancedList<String> fromNiceString(String stringList, String separator)
	{
		EnhancedList<String> list = new EnhancedList<String>();
		// Each character of separator splits, so "a; b,,c" with ";," gives [a, b, c]. A token of
		// only spaces is trimmed to "" and kept. A null string throws NullPointerException.
		StringTokenizer tokenizer = new StringTokenizer(stringList, separator);
		while (tokenizer.hasMoreTokens())
		{
			list.add(tokenizer.nextToken().trim());
		}
		return list;
	}

	/**
	 * @throws NumberFormatException when an item is not an integer
	 */
	public static EnhancedList<Integer> fromNiceInteger(String stringList)
	{
		EnhancedList<Integer> list = new EnhancedList<Integer>();
		for (String item : fromNiceString(stringList))
		{
			// An item that trimmed to "" throws NumberFormatException here.
			list.add(Integer.valueOf(item));
		}
		return list;
	}

	/**
	 * @param numericFields the fields that sort as numbers
	 */
	public void setNumericFields(Collection<String> numericFields)
	{
		// Copied, so later changes to the caller's collection have no effect.
		m_numericFields = new HashSet<String>(numericFields);
	}

	/**
	 * Filters, sorts and cuts out the page that the request asks for, each when its flag is set.
	 * @return the rowset-info element, whose affected-rows is the number of items that passed the
	 * filters, before paging
	 */
	public Element handleFilterSortAndPaging(Element request, boolean filter, boolean sort, boolean paging) throws PssInternalException
	{
		if (filter)
		{
			// The filters apply one after the other, so an item must match all of them.
			for (Object filterXml : request.getChildren(FILTER))
			{
				String column = ((Element) filterXml).getAttributeValue(FILTER_COLUMN);
				String value = ((Element) filterXml).getTextTrim();
				for (Iterator<MyType> items = iterator(); items.hasNext();)
				{
					String field = m_fieldGetter.getFieldValue(items.next(), column);
					// An item whose field is null is always removed.
					if (field == null || !field.equalsIgnoreCase(value))
					{
						items.remove();
					}
				}
			}
		}
		// The total counts the items after filtering but before paging.
		int total = size();
		String sortColumn = request.getChildTextTrim(SORT);
		if (sort && sortColumn != null && sortColumn.length() > 0)
		{
			// Any direction other than "desc", in any case, and a missing one, sort ascending.
			boolean ascending = !DESCENDING.equalsIgnoreCase(request.getChildTextTrim(SORT_DIRECTION));
			// The last argument tells whether the sort column was named in setNumericFields.
			Collections.sort(this, new ListElementCompare<MyType>(m_fieldGetter, sortColumn, ascending, m_numericFields.contains(sortColumn)));
		}
		String pageSize = request.getChildTextTrim(NUMBER_OF_RECORDS);
		if (paging && pageSize != null && pageSize.length() > 0)
		{
			String pageNumber = request.getChildTextTrim(PAGE_NUMBER);
			int size = Integer.parseInt(pageSize);
			// Pages count from 1. Size 10 and page 3 start at item 20, and a missing page number
			// gives the first page. Page 0 or below gives a negative start, and subList then
			// throws.
			int first = (pageNumber == null || pageNumber.length() == 0 ? 0 : Integer.parseInt(pageNumber) - 1) * size;
			// A page past the end comes out empty: 25 items, size 10, page 5 gives subList(25,
			// 25). The page is copied because subList is a view of this list, which is cleared
			// next.
			List<MyType> page = new LinkedList<MyType>(subList(Math.min(first, size()), Math.min(first + size, size())));
			clear();
			addAll(page);
		}
		if (m_original != null)
		{
			// Runs after paging, so the caller's list ends up holding only the page.
			m_original.clear();
			m_original.addAll(this);
		}
		Element rowsetInfo = new Element(ROWSET_INFO);
		// Counts the filtered items before paging: 25 matches shown 10 to a page still report 25.
		rowsetInfo.addContent(new Element(AFFECTED_ROWS).setText(Integer.toString(total)));
		return rowsetInfo;
	}

	/**
	 * @return each distinct value of the field, but the empty one, in text order
	 */
	public List<String> createFilter(String fieldName, UiLanguage language) throws PssInternalException
	{
		return new LinkedList<String>(getValues(fieldName, true, true));
	}

	private Collection<String> getValues(String fieldName, boolean removeEmpty, boolean distinct) throws PssInternalException
	{
		// Distinct values sort in plain String order, so "B" comes before "a". Without distinct,
		// every value stays in list order.
		Collection<String> values = distinct ? new TreeSet<String>() : new LinkedList<String>();
		for (MyType item : this)
		{
			String value = m_fieldGetter.getFieldValue(item, fieldName);
			if (value == null)
			{
				// A null field counts as empty, so removeEmpty drops it as well.
				value = "";
			}
			if (!removeEmpty || value.length() > 0)
			{
				values.add(value);
			}
		}
		return values;
	}

	/**
	 * @return a rowset with a row for each distinct value of the field, in text order
	 */
	public Element getList(String fieldName, UiLanguage language, boolean removeEmpty) throws PssInternalException
	{
		return getList(fieldName, language, removeEmpty, true);
	}

	/**
	 * @return a rowset with a row for each value of the field: each distinct value once, in text
	 * order, when distinct is set; else every value, in list order
	 * @param language the language the field getter was made for
	 */
	public Element getList(String fieldName, UiLanguage language, boolean removeEmpty, boolean distinct) throws PssInternalException
	{
		Element rowset = new Element("rowset");
		for (String value : getValues(fieldName, removeEmpty, distinct))
		{
			// Each value element is named after the field, so the field name must be a valid XML
			// name or JDOM throws.
			rowset.addContent(new Element("row").addContent(new Element(fieldName).setText(value)));
		}
		return rowset;
	}

	public void printList(Element out, String fieldName, UiLanguage language, boolean removeEmpty) throws PssInternalException
	{
		out.addContent(getList(fieldName, language, removeEmpty));
	}

	public void printList(Element out, String fieldName, UiLanguage language, boolean removeEmpty, boolean distinct) throws PssInternalException
	{
		out.addContent(getList(fieldName, language, removeEmpty, distinct));
	}

	/**
	 * Writes the rowset of the distinct values of the field to the stream, as an xml document.
	 */
	public void printList(OutputStream out, String fieldName, UiLanguage language, boolean removeEmpty) throws PssInternalException
	{
		try
		{
			// The document is written as UTF-8 bytes, whatever the platform's default charset.
			out.write(new XmlPrinter(getList(fieldName, language, removeEmpty)).toString().getBytes("UTF-8"));
			out.flush();
		}
		catch (IOException e)
		{
			throw new InfraException(e, "error printing the list of " + fieldName);
		}
	}
}
