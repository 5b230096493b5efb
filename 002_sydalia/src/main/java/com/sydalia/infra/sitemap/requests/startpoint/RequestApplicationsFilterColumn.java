/*
 * Writes the values of one named column across the environments a request selects, as a filter
 * list. writeStreamingResult reads column-name and hands the loaded environments to listFilter.
 * listFilter copies them into a new list, applies the request's filter, sort and paging settings
 * through EnhancedList, and prints the named field with empty values removed.
 */
package com.sydalia.infra.sitemap.requests.startpoint;

import com.sydalia.infra.parameters.list.ObjectWithParametersFieldGetter;
import com.sydalia.infra.sitemap.core.Application;
import com.sydalia.infra.sitemap.core.StartPointRoot;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class RequestApplicationsFilterColumn implements InterfaceRequestStreaming {

    public static final String REQUEST_TYPE = "get-environments-filter-list";

    public void writeStreamingResult(final Element request, final PrintStream fout) throws Throwable {

        // getChildText returns null when column-name is absent, and that null is passed on as the
        // field name.
        String columnName = request.getChildText("column-name");

        listFilter(fout, columnName, request, true, StartPointRoot.load(request).getEnvironments(request));
    }

    private void listFilter(OutputStream out, String fieldName, Element request, boolean removeEmpty,
            List<Application> items)
            throws PssInternalException {
        // Built from the request so the printed values follow the language it carries.
        UiLanguage language = new UiLanguage(request);

        // The copy gives EnhancedList its own list to work on, separate from the list passed in.
        LinkedList<Application> actionItemList = new LinkedList<Application>();
        actionItemList.addAll(items);
        EnhancedList<Application> enhancedList
                = new EnhancedList<Application>(actionItemList,
                        new ObjectWithParametersFieldGetter(null));
                enhancedList.handleFilterSortAndPaging(request, true, false, false);

                enhancedList.printList(out, fieldName, language, removeEmpty);
    }

    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

}
