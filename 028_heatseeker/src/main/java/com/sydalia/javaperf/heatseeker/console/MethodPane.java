/*
 * Builds the method view of the console: a filterable master table of a slice's method models sits
 * above a tabbed set of detail panes for calls, callers, complexity, overrides, instrumentation
 * and data-collection statistics. Loading a slice through setSliceModel fills only the master
 * table and empties every detail pane. Choosing a method through setSelectedMethodModel, or
 * activating a row in the callee, caller, override or instrumentation tables, goes through
 * activate back into setSelectedMethodModel. That call refills the callee, caller, override and
 * instrumentation tabs and then tells the Console. Selecting rows in the master table feeds the
 * complexity and statistics tabs directly and recomputes the summary fields above the table. The
 * table panes are inner classes, so they reach their sibling panes and the Console through the
 * enclosing instance without extra wiring.
 */
package com.sydalia.javaperf.heatseeker.console;

import com.sydalia.javaperf.heatseeker.model.ClassModel;
import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import com.sydalia.javaperf.heatseeker.model.SliceModel;
import com.sydalia.javaperf.runtime.Instrumentation;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Container for the whole method view; it owns one instance of each detail pane and keeps them in
 * step with the master table's selection.
 */
class MethodPane extends JPanel
{
    private static final long serialVersionUID = 1;
    
    /**
     * Console that hosts this pane; setSelectedMethodModel reports every selection change to it,
     * including a change to null.
     */
    Console console;
    private SliceModel          sampleModel;
    /**
     * Master table of the slice's method models; its rows are cast to MethodModel by
     * getSelectedMethodModel, so it must only ever hold method models.
     */
    private MethodTablePane     methodTablePane;
    /**
     * Holds the six detail panes in the order they are added in the constructor, which is also the
     * order of the visible tabs.
     */
    private JTabbedPane tabs;
    private MethodCalleeTablePane methodCalleeTablePane;
    private MethodCallerTablePane methodCallerTablePane;
    private MethodComplexityTablePane
                                 methodComplexityTablePane;
    private MethodOverridesTablePane
                                 methodOverridesTablePane;
    private MethodInstrumentationTablePane
                                 methodInstrumentationTablePane;
    private MethodStatisticsPane methodStatisticsPane;

    /**
     * Builds every pane up front, so the detail panes exist before any slice or selection arrives,
     * and setSliceModel can clear them without null checks.
     */
    MethodPane(Console console)
    {
        this.console = console;
        
        this.setLayout(new BorderLayout());

        methodTablePane = new MethodTablePane();
        tabs = new JTabbedPane();
        // Each tab pane is created and stored in its field within the same call, so the fields and
        // the tabs always refer to the same instances.
        tabs.addTab("Calls", methodCalleeTablePane = new MethodCalleeTablePane());
        tabs.addTab("Callers", methodCallerTablePane = new MethodCallerTablePane());
        tabs.addTab("Complexity", methodComplexityTablePane = new MethodComplexityTablePane());
        tabs.addTab("Overrides", methodOverridesTablePane = new MethodOverridesTablePane());
        tabs.addTab("Instrumentation", methodInstrumentationTablePane = new MethodInstrumentationTablePane());
        tabs.addTab("Statistics", methodStatisticsPane = new MethodStatisticsPane());
        // The master table goes on top and the tabs below; the 0.8 proportion is meant to give the
        // master table most of the height.
        JSplitPane splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, methodTablePane, tabs);
        splitter.setDividerLocation(0.8);

        this.add(splitter, BorderLayout.CENTER);
    }
    
    public Console getConsole()
    {
        return console;
    }
    
    /**
     * Replaces the slice shown in the view. Either branch empties all six detail panes, so no
     * details from a previous method or slice remain on screen after a reload.
     */
    public void setSliceModel(SliceModel sampleModel)
    {
        this.sampleModel = sampleModel;

        if (sampleModel == null)
        {
            methodTablePane.setDataObjects(null);
            methodCalleeTablePane.setDataObjects(null);
            methodCallerTablePane.setDataObjects(null);
            methodComplexityTablePane.setDataObjects(null);
            methodOverridesTablePane.setDataObjects(null);
            methodInstrumentationTablePane.setDataObjects(null);
            methodStatisticsPane.setDataObjects(null);
        }
        else
        {
            // Only the master table receives data from the slice; the detail panes stay empty
            // until a method is selected.
            methodTablePane.setDataObjects(sampleModel.getMethodModels());
            methodCalleeTablePane.setDataObjects(null);
            methodCallerTablePane.setDataObjects(null);
            methodComplexityTablePane.setDataObjects(null);
            methodOverridesTablePane.setDataObjects(null);
            methodInstrumentationTablePane.setDataObjects(null);
            methodStatisticsPane.setDataObjects(null);
        }
    }

    /**
     * Returns whatever row the master table reports as selected, cast to MethodModel; the cast
     * holds because that table is only ever filled with method models.
     */
    public MethodModel getSelectedMethodModel()
    {
        return (MethodModel)methodTablePane.getSelectedDataObject();
    }

    /**
     * Central selection path: marks the method in the master table, refills the detail tabs that
     * depend on a single method, and then notifies the Console. The activate methods of the nested
     * panes all end up here.
     */
    public void setSelectedMethodModel(MethodModel methodModel)
    {
        methodTablePane.setSelectedDataObject(methodModel);

        // A null selection clears only the callee, caller and override tabs; the complexity,
        // instrumentation and statistics tabs keep whatever they last showed.
        if (methodModel == null)
        {
            methodCalleeTablePane.setDataObjects(null);
            methodCallerTablePane.setDataObjects(null);
            methodOverridesTablePane.setDataObjects(null);
        }
        else
        {
            // The model's invocation collections are copied into new lists, so the tables work on
            // their own lists rather than on the model's collections.
            methodCalleeTablePane.setDataObjects(new ArrayList<DataObject>(methodModel.getMethodInvocationModels()));
            methodCallerTablePane.setDataObjects(new ArrayList<DataObject>(methodModel.getCallerMethodInvocationModels()));
            // Override rows are rebuilt on every selection by walking the class hierarchy in both
            // directions; see getAllOverridingMethodModels.
            methodOverridesTablePane.setDataObjects(this.getAllOverridingMethodModels(methodModel));
            // The instrumentation tab gets one row per instrumentation entry of the method, or an
            // empty list when the method has none.
            methodInstrumentationTablePane.setDataObjects(getInstrumentation(methodModel));
        }

        // The Console is told last, after every tab of this view has been updated.
        this.console.setSelectedMethodModel(methodModel);
    }

    /**
     * Builds the rows for the Overrides tab. Rows labelled "overridden by" come first, then rows
     * labelled "overrides". Within each group the order follows the HashSet, and duplicates
     * reached along more than one path appear once. Example: if class A declares m and its
     * subclass B also has m, selecting A.m gives one row, B.m "overridden by", while selecting B.m
     * gives A.m "overrides".
     */
    private List getAllOverridingMethodModels(MethodModel methodModel)
    {
        List methodModels = new ArrayList();

        // Find all method models overriding the given method.
        Set overridingMethodModels = new HashSet();
        getOverridingMethodModels(methodModel, overridingMethodModels);

        // Each subtype method becomes a wrapper that shows the "overridden by" label in column id
        // 4 and the wrapped method's values in every other column.
        Iterator iterator = overridingMethodModels.iterator();
        while (iterator.hasNext())
        {
            methodModels.add(new MethodOverrideDataObject((MethodModel)iterator.next(), "overridden by"));
        }

        // Find all method models overridden by the given method.
        overridingMethodModels.clear();
        // The same set is reused for the upward walk; it was cleared just before, so subtype
        // results cannot leak into the "overrides" group.
        getOverridesMethodModels(methodModel, overridingMethodModels);

        iterator = overridingMethodModels.iterator();
        while (iterator.hasNext())
        {
            // Each supertype method is wrapped with the "overrides" label, after all the
            // "overridden by" rows.
            methodModels.add(new MethodOverrideDataObject((MethodModel)iterator.next(), "overrides"));
        }

        return methodModels;
    }

    /**
     * Collects the methods with the same name and signature in every subtype of the method's
     * class. A method with no class model yields nothing.
     */
    private void getOverridingMethodModels(MethodModel methodModel, Set overridingMethodModels)
    {
        // Find the class model with the method.
        ClassModel classModel = methodModel.getClassModel();
        // Without an owning class there is no hierarchy to walk, so the set is left untouched.
        if (classModel == null)
        {
            return;
        }

        // Recursively find all overriding classes.
        getOverridingMethodModels(methodModel, classModel, overridingMethodModels);

        // The method model itself is not an override.
        overridingMethodModels.remove(methodModel);
    }

    /**
     * Depth-first walk down the hierarchy from classModel. The recursion only ends at classes with
     * no extending or implementing classes, so the class graph is expected to be acyclic. The
     * starting class matches the method itself, which the caller removes afterwards.
     */
    private void getOverridingMethodModels(MethodModel methodModel, ClassModel classModel, Set overridingMethodModels)
    {
        if (classModel == null)
        {
            return;
        }

        // Add the overriding method model, if any.
        MethodModel overridingMethodModel = classModel.getMethodModel(methodModel.getMethodName(),
                                                                      methodModel.getSignature());
        // A class with no method of that name and signature adds nothing, but its own subtypes are
        // still searched, so an override two levels down is found.
        if (overridingMethodModel != null)
        {
            overridingMethodModels.add(overridingMethodModel);
        }

        // Recursively find all extending classes for classes and (implemented)
        // interfaces, adding their method models, if any.
        Iterator extendingClassModelIterator = classModel.getExtendingClassModels().iterator();
        // Follows subclasses of classes and subinterfaces of interfaces.
        while (extendingClassModelIterator.hasNext())
        {
            ClassModel extendingClassModel = (ClassModel)extendingClassModelIterator.next();
            getOverridingMethodModels(methodModel, extendingClassModel, overridingMethodModels);
        }

        // Recursively find all implementing classes for interfaces,
        // adding their method models, if any.
        Iterator implementingClassModelIterator = classModel.getImplementingClassModels().iterator();
        // Follows the classes that implement an interface; for a plain class this list is expected
        // to be empty.
        while (implementingClassModelIterator.hasNext())
        {
            ClassModel implementingClassModel = (ClassModel)implementingClassModelIterator.next();
            getOverridingMethodModels(methodModel, implementingClassModel, overridingMethodModels);
        }
    }

    /**
     * Mirror of the downward search: collects methods with the same name and signature in every
     * supertype and implemented interface of the method's class, then drops the method itself.
     */
    private void getOverridesMethodModels(MethodModel methodModel, Set overridingMethodModels)
    {
        // Find the class model with the method.
        ClassModel classModel = methodModel.getClassModel();
        if (classModel == null)
        {
            return;
        }

        // Recursively find all overridden classes.
        getOverridesMethodModels(methodModel, classModel, overridingMethodModels);

        // The method model itself is not an override.
        overridingMethodModels.remove(methodModel);
    }

    /**
     * Depth-first walk up the hierarchy. Interfaces are visited before the superclass chain, and
     * the walk ends when getExtendsClassModel returns null, which the null check at the top
     * catches.
     */
    private void getOverridesMethodModels(MethodModel methodModel, ClassModel classModel, Set overridingMethodModels)
    {
        if (classModel == null)
        {
            return;
        }

        // Add the overridden method model, if any.
        MethodModel overridingMethodModel = classModel.getMethodModel(methodModel.getMethodName(),
                                                                      methodModel.getSignature());
        if (overridingMethodModel != null)
        {
            overridingMethodModels.add(overridingMethodModel);
        }

        // Recursively find all implemented classes or interfaces,
        // adding their method models, if any.
        Iterator implementsClassModelIterator = classModel.getImplementsClassModels().iterator();
        // Each implemented interface is searched along with its own supertypes, so a method
        // declared only on a superinterface is still reported.
        while (implementsClassModelIterator.hasNext())
        {
            ClassModel implementsClassModel = (ClassModel)implementsClassModelIterator.next();
            getOverridesMethodModels(methodModel, implementsClassModel, overridingMethodModels);
        }

        // Recursively find all extended classes for classes, adding their
        // method models, if any. 
        getOverridesMethodModels(methodModel, classModel.getExtendsClassModel(), overridingMethodModels);
    }

    /**
     * Wraps each entry of the method's instrumentation set as a table row. A null method or a null
     * set gives an empty list, so the table can always be filled with the result.
     */
    private List getInstrumentation(MethodModel methodModel)
    {
        List instrumentation = new ArrayList();
        if (methodModel == null)
        {
            return instrumentation;
        }

        Set instrumentationSet = methodModel.getInstrumentationSet();
        if (instrumentationSet == null)
        {
            return instrumentation;
        }

        Iterator iterator = instrumentationSet.iterator();
        while (iterator.hasNext())
        {
            // Each row keeps both the method and one instrumentation entry, so activating the row
            // can lead back to the method.
            instrumentation.add(new MethodInstrumentationDataObject(methodModel, (Instrumentation)iterator.next()));
        }

        return instrumentation;
    }

    /**
     * Single entry point the nested panes use to act on a method; it is the same as selecting it
     * through setSelectedMethodModel.
     */
    private void activate(MethodModel methodModel)
    {
        setSelectedMethodModel(methodModel);
    }

    /**
     * Opens a call edge. With no caller the callee itself is selected; otherwise the caller
     * becomes the selected method and the matching invocation row is highlighted in the Calls tab.
     */
    public void select(MethodModel caller, MethodModel callee)
    {
        if (caller == null)
        {
            setSelectedMethodModel(callee);
        }
        else
        {
            // The caller must be selected first, because that call refills the Calls tab with the
            // invocation rows searched below.
            setSelectedMethodModel(caller);

            Iterator iterator = caller.getMethodInvocationModels().iterator();
            while (iterator.hasNext())
            {
                MethodInvocationModel methodInvocationModel = (MethodInvocationModel)iterator.next();
                // Invocations are matched by equality of their callee model, and only the first
                // match is selected; if none matches, no row is highlighted in the Calls tab.
                if (methodInvocationModel.getCalleeModel().equals(callee))
                {
                    methodCalleeTablePane.setSelectedDataObjects(new DataObject[] { methodInvocationModel });
                    break;
                }
            }
        }
    }

    /**
     * Master table of method models with substring filters for class and method names, summary
     * fields for the selected rows, and actions that change per-method correlation and logging
     * settings.
     */
    class MethodTablePane extends DataObjectTablePane
    {
        private static final long serialVersionUID = 1;

        /**
         * Explicit handle on the enclosing view.
         */
        final MethodPane methodPane = MethodPane.this;
        
        private JTextField   classNameFilterField;

        /**
         * Parsed class-name filter tokens; null means no class filtering. Set only by filter().
         */
        private String[]     classNameFilter;

        private JTextField   methodNameFilterField;

        /**
         * Parsed method-name filter tokens with the same null rule as classNameFilter.
         */
        private String[]     methodNameFilter;

        private JTextField   countField;

        private JTextField   invocationCountField;

        private JTextField   executionTimeField;

        private JTextField   internalTimeField;

        private JTextField   maxInvocationCountField;

        private JTextField   maxExecutionTimeField;

        private JTextField   maxInternalTimeField;

        private JTextField   maxAverageResponseTimeField;

        /**
         * Whether the alternate column set is shown; toggled by the Special Columns action and
         * read by updateTableColumns.
         */
        private boolean      specialColumns;

        /**
         * Lays out, row by row, the filter inputs and buttons, two rows of read-only summary
         * fields, and the table that takes all remaining space. Components end a grid row where
         * gridwidth is REMAINDER.
         */
        MethodTablePane()
        {
            UIManager uiManager = UIManager.getInstance();

            this.setLayout(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();

            // The one constraints object is reused for every component, so it is reset before each
            // add to keep one component's settings from carrying into the next.
            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Class Filter:"), constraints);

            // Filter text uses the Courier font from UIManager, unlike the read-only summary
            // fields.
            classNameFilterField = new JTextField();
            classNameFilterField.setFont(uiManager.getCourierFont());
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(classNameFilterField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Method Filter:"), constraints);

            methodNameFilterField = new JTextField();
            methodNameFilterField.setFont(uiManager.getCourierFont());
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(methodNameFilterField, constraints);

            // The Filter and Clear buttons share one horizontal box that closes the first grid
            // row.
            JPanel buttons = new JPanel();
            buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
            Utilities.reset(constraints);
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(buttons, constraints);

            JButton filterButton = new JButton("Filter");
            filterButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent event)
                    {
                        // Filtering only happens on this button press; typing in the fields alone
                        // changes nothing.
                        filter();
                    }
                });
            buttons.add(filterButton);

            JButton clearButton = new JButton("Clear");
            clearButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent event)
                    {
                        clearFilter();
                    }
                });
            buttons.add(clearButton);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Methods:"), constraints);

            // Summary fields are not editable; select() writes into them on every selection
            // change.
            countField = new JTextField();
            countField.setEditable(false);
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(countField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Invocations:"), constraints);

            invocationCountField = new JTextField();
            invocationCountField.setEditable(false);
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(invocationCountField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Execution Time:"), constraints);

            executionTimeField = new JTextField();
            executionTimeField.setEditable(false);
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(executionTimeField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Internal Time:"), constraints);

            internalTimeField = new JTextField();
            internalTimeField.setEditable(false);
            Utilities.reset(constraints);
            // REMAINDER here ends the first row of summary fields after Internal Time, so the max
            // fields start a new row.
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(internalTimeField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Avg Response Time (Max):"), constraints);

            maxAverageResponseTimeField = new JTextField();
            maxAverageResponseTimeField.setEditable(false);
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(maxAverageResponseTimeField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Invocations (Max):"), constraints);

            maxInvocationCountField = new JTextField();
            maxInvocationCountField.setEditable(false);
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(maxInvocationCountField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Execution Time (Max):"), constraints);

            maxExecutionTimeField = new JTextField();
            maxExecutionTimeField.setEditable(false);
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(maxExecutionTimeField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Internal Time (Max):"), constraints);

            maxInternalTimeField = new JTextField();
            maxInternalTimeField.setEditable(false);
            Utilities.reset(constraints);
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(maxInternalTimeField, constraints);

            // The table starts with the normal column set (specialColumns false);
            // updateTableColumns swaps it later.
            DataObjectTable table = this.createDataObjectTable(Configuration.getInstance().getMethodTableColumns(false));
            Utilities.reset(constraints);
            // The table is added last and takes every remaining row and column, with weights 1.0
            // so it absorbs any resizing.
            constraints.gridheight = GridBagConstraints.REMAINDER;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            this.add(new JScrollPane(table), constraints);

            sortID = 16;
        }

        /**
         * Re-reads both text fields, stores the parsed tokens, then asks the pane to filter and
         * sort its rows again so the new tokens take effect at once.
         */
        private void filter()
        {
            classNameFilter = getFilter(classNameFilterField.getText());
            methodNameFilter = getFilter(methodNameFilterField.getText());

            filterAndSortDataObjects();
        }

        /**
         * Splits filter text into tokens. Null text, or text made only of delimiters, gives null,
         * which turns that filter off. Example: "Foo, -Test" gives the tokens Foo and -Test.
         */
        private String[] getFilter(String filter)
        {
            if (filter == null)
            {
                return null;
            }

            // Comma, space, semicolon and colon all separate tokens, and the delimiters themselves
            // are not returned.
            StringTokenizer tokens = new StringTokenizer(filter, ", ;:");
            int tokenCount = tokens.countTokens();
            // Zero tokens yield null instead of an empty array, so matches() treats the filter as
            // absent.
            if (tokenCount <= 0)
            {
                return null;
            }

            String[] filters = new String[tokenCount];
            for (int filterIndex = 0; filterIndex < tokenCount; filterIndex++)
            {
                // Each token is trimmed of surrounding whitespace before it is stored.
                filters[filterIndex] = tokens.nextToken().trim();
            }

            return filters;
        }

        /**
         * Empties both fields and then runs filter(), so both filters go back to null and every
         * row is shown again.
         */
        private void clearFilter()
        {
            classNameFilterField.setText("");
            methodNameFilterField.setText("");

            filter();
        }

        /**
         * Row filter for the table: returns the input list itself when there is no list or neither
         * filter is set, and otherwise a new list keeping only rows that pass both the class and
         * the method filter.
         */
        protected List filter(List dataObjects)
        {
            if (dataObjects != null &&
                (classNameFilter != null ||
                 methodNameFilter != null))
            {
                // Sized to the input, since at most every row is kept.
                List residual = new ArrayList(dataObjects.size());
                Iterator iterator = dataObjects.iterator();
                while (iterator.hasNext())
                {
                    DataObject dataObject = (DataObject)iterator.next();
                    // Column ids 1 and 2 supply the class and method names matched against the two
                    // filters; both are cast to String.
                    String className = (String)dataObject.getValue(1);
                    String methodName = (String)dataObject.getValue(2);
                    // Column id 19 supplies the instrumented flag that the *, -* and +* tokens
                    // test.
                    boolean instrumented =
                        dataObject.getBoolean(19);

                    // Keep the row only if both the class and the method filter accept it.
                    if (matches(className, classNameFilter, instrumented) &&
                        matches(methodName, methodNameFilter, instrumented))
                    {
                        residual.add(dataObject);
                    }
                }

                return residual;
            }
            else
            {
                return dataObjects;
            }
        }

        /**
         * Token rules, checked in order: a "-" token that occurs in the text rejects it; a "+"
         * token that occurs accepts it; a plain token that occurs accepts it; "-*" rejects
         * instrumented rows, while "+*" and "*" reject rows that are not instrumented. With no
         * decision, the result is true if any token began with -, + or *. Example with tokens
         * -Test and Foo: FooTest is rejected, FooBar is accepted, and Baz is also accepted because
         * of the "-" token.
         */
        private boolean matches(
            String  string,
            String[] filters,
            boolean instrumented)
        {
            // A null token array means this filter is off, so every string passes.
            if (filters == null)
            {
                return true;
            }

            int filterCount = filters.length;
            // Stays false while only plain tokens are seen, so a filter made only of plain tokens
            // keeps a row just when one token occurs in it.
            boolean defaultValue = false;
            for (int filterIndex = 0; filterIndex < filterCount; filterIndex++)
            {
                // Any include, exclude or wildcard pattern accepts by default.
                char prefix = filters[filterIndex].charAt(0);
                if (prefix == '-' ||
                    prefix == '+' ||
                    prefix == '*')
                {
                    defaultValue = true;
                }

                // Does the pattern exclude all instrumented methods?
                if (prefix == '-' &&
                    filters[filterIndex].equals("-*") &&
                    instrumented)
                {
                    // The instrumented row is rejected at once, whatever later tokens say.
                    return false;
                }

                // Does the pattern exclude us?
                if (prefix == '-' &&
                    string.indexOf(filters[filterIndex].substring(1)) >= 0)
                {
                    // A "-" exclusion wins over any later token; it only wins over earlier tokens
                    // if they did not already accept the row.
                    return false;
                }

                // Does the pattern include only instrumented methods?
                if (prefix == '+' &&
                    filters[filterIndex].equals("+*") &&
                    !instrumented)
                {
                    // The row is rejected at once when it is not instrumented.
                    return false;
                }

                // Does the pattern include us?
                if (prefix == '+' &&
                    string.indexOf(filters[filterIndex].substring(1)) >= 0)
                {
                    // A "+" token that occurs accepts at once, even if a later "-" token would
                    // reject the row.
                    return true;
                }

                // Does the wildcard reject non-instrumented methods?
                if (filters[filterIndex].equals("*") &&
                    !instrumented)
                {
                    // A bare "*" rejects rows that are not instrumented; an instrumented row
                    // carries on to the remaining tokens.
                    return false;
                }

                // Does the pattern match us?
                if (string.indexOf(filters[filterIndex]) >= 0)
                {
                    // Plain substring match, case sensitive, with the whole token including any
                    // prefix.
                    return true;
                }
            }

            // We haven't been excluded ...
            return defaultValue;
        }

        /**
         * Called with the master table's current selection. It refills the complexity and
         * statistics tabs from the selection, recomputes the summary fields, and opens the method
         * when exactly one row is selected.
         */
        public void select(DataObject[] selectedDataObjects)
        {
            // With nothing selected, these five detail panes are emptied; the instrumentation tab
            // is left as it was.
            if (selectedDataObjects == null || selectedDataObjects.length == 0)
            {
                methodCalleeTablePane.setDataObjects(null);
                methodCallerTablePane.setDataObjects(null);
                methodComplexityTablePane.setDataObjects(null);
                methodOverridesTablePane.setDataObjects(null);
                methodStatisticsPane.setDataObjects(null);
            }
            else
            {
                methodCalleeTablePane.setDataObjects(null);
                methodCallerTablePane.setDataObjects(null);
                // The complexity and statistics tabs show the selected rows themselves, while
                // callers, callees and overrides wait for a single method to be activated below.
                methodComplexityTablePane.setDataObjects(Arrays.asList(selectedDataObjects));
                methodOverridesTablePane.setDataObjects(null);
                methodStatisticsPane.setDataObjects(Arrays.asList(selectedDataObjects));
            }

            // Totals and maxima start at zero, so the fields show zeros when there are no rows to
            // walk.
            int count = 0;
            long invocationCount = 0;
            long executionTime = 0;
            long internalTime = 0;
            long maxInvocationCount = 0;
            long maxExecutionTime = 0;
            long maxInternalTime = 0;
            double maxAverageResponseTime = 0;
            // The rows summed come from selectIterator for this selection, not from
            // selectedDataObjects directly.
            Iterator iterator = selectIterator(selectedDataObjects);
            while (iterator.hasNext())
            {
                DataObject dataObject = (DataObject)iterator.next();
                long rowInvocationCount =
                    dataObject.getLong(10);
                long rowExecutionTime =
                    dataObject.getLong(13);
                long rowInternalTime =
                    dataObject.getLong(16);
                double averageResponseTime = 0.0;
                // Rows with zero invocations keep an average of 0.0 instead of dividing by zero.
                if (rowInvocationCount > 0)
                {
                    // Average response time of one row, for example 500 execution time over 4
                    // invocations gives 125.0; only the largest such average is kept.
                    averageResponseTime = (double)rowExecutionTime / (double)rowInvocationCount;
                }

                count++;
                invocationCount += rowInvocationCount;
                executionTime += rowExecutionTime;
                internalTime += rowInternalTime;
                maxInvocationCount = Math.max(maxInvocationCount, rowInvocationCount);
                maxExecutionTime = Math.max(maxExecutionTime, rowExecutionTime);
                maxInternalTime = Math.max(maxInternalTime, rowInternalTime);
                maxAverageResponseTime = Math.max(maxAverageResponseTime, averageResponseTime);
            }

            countField.setText(Integer.toString(count));
            invocationCountField.setText(Long.toString(invocationCount));
            executionTimeField.setText(Long.toString(executionTime));
            internalTimeField.setText(Long.toString(internalTime));
            maxInvocationCountField.setText(Long.toString(maxInvocationCount));
            maxExecutionTimeField.setText(Long.toString(maxExecutionTime));
            maxInternalTimeField.setText(Long.toString(maxInternalTime));
            // The largest average is written with exactly three decimals, so 125.0 becomes 125.000
            // and one third becomes 0.333; ties at the last place round down.
            maxAverageResponseTimeField.setText(new BigDecimal(maxAverageResponseTime).setScale(3, BigDecimal.ROUND_HALF_DOWN).toString());

            // Only a selection of exactly one row opens that method; multi-row selections only
            // update the summaries and the two tabs above.
            if (selectedDataObjects != null &&
                selectedDataObjects.length == 1)
            {
                activate(selectedDataObjects[0]);
            }
        }

        /**
         * Activating a row opens it as the selected method; rows here are cast to MethodModel.
         */
        public void activate(DataObject dataObject)
        {
            MethodPane.this.activate((MethodModel)dataObject);
        }

        /**
         * Builds the row menu actions. Special Columns is always present; Call Correlation and
         * Logging are added only when rows are selected, and their check state is taken from the
         * first selected row.
         */
        public List getActions(DataObject[] dataObjects)
        {
            List actions = new ArrayList();
            // Flips this pane's specialColumns flag and rebuilds the columns right away.
            actions.add(new DataObjectTable.CheckBoxAction(
                "Special Columns",
                specialColumns)
                {
                    private static final long serialVersionUID = 1;

                    protected void set(boolean state)
                    {
                        specialColumns = state;

                        updateTableColumns();
                    }
                });

            // A null array is treated as an empty selection.
            int dataObjectCount = dataObjects != null ? dataObjects.length : 0;
            if (dataObjectCount > 0)
            {
                // The initial check state comes from column id 34 of the first selected row only,
                // even when several rows are selected.
                actions.add(new DataObjectTable.CheckBoxAction(
                    "Call Correlation",
                    dataObjects[0].getBoolean(34))
                    {
                        private static final long serialVersionUID = 1;

                        // The steps run in this order: model flags, then the runtime agent, then
                        // table events. The columns are then rebuilt and the rows filtered and sorted
                        // again, so both the shown columns and the row order reflect the new
                        // setting.
                        protected void set(boolean state)
                        {
                            // One state is applied to every selected method, so a mixed selection
                            // ends up uniform.
                            boolean callCorrelated = state;
                            // Each selected row is cast to MethodModel; the master table only
                            // holds method models.
                            for (int index = 0; index < dataObjects.length; index++)
                            {
                                MethodModel methodModel =
                                    (MethodModel)dataObjects[index];

                                // Update the internal settings.
                                methodModel.setCorrelationEnabled(callCorrelated);
                            }

                            // Update the runtime agent.
                            new MethodPane$4(MethodTablePane.this, "Call Correlation",
                                             callCorrelated, dataObjects).set(callCorrelated);

                            // Update the table.
                            DataObjectTableModel.fireAllTableDataChanged();

                            // Repaint the method table.
                            methodTablePane.updateTableColumns();
                            // Rows are filtered and sorted again after the columns are rebuilt, so
                            // the order reflects the changed correlation setting.
                            methodTablePane.filterAndSortDataObjects();
                            methodTablePane.revalidate();
                            methodTablePane.repaint();
                        }
                    });

                // Logging uses the same pattern as Call Correlation: the check state comes from
                // the first row's column id 35, and setting it updates every selected method
                // before the table data is refreshed.
                actions.add(new DataObjectTable.CheckBoxAction(
                    "Logging",
                    dataObjects[0].getBoolean(35))
                    {
                        private static final long serialVersionUID = 1;

                        protected void set(boolean state)
                        {
                            boolean loggingRequested = state;
                            // The same state is written to each selected method before anything
                            // else is updated.
                            for (int index = 0; index < dataObjects.length; index++)
                            {
                                MethodModel methodModel =
                                    (MethodModel)dataObjects[index];

                                // Update the internal settings.
                                methodModel.setLoggingEnabled(loggingRequested);
                            }

                            // Update the runtime agent.
                            new MethodPane$6(MethodTablePane.this, "Logging",
                                             loggingRequested, dataObjects).set(loggingRequested);

                            // Update the table.
                            DataObjectTableModel.fireAllTableDataChanged();
                        }
                    });
            }

            return actions;
        }

        /**
         * Replaces the table's columns with the set from Configuration that matches the current
         * specialColumns flag.
         */
        private void updateTableColumns()
        {
            table.setColumns(Configuration.getInstance().getMethodTableColumns(specialColumns));
        }
    }

    /**
     * Calls tab: one row per invocation made by the selected method, with the same summary fields
     * as the master table but no filters. Rows are MethodInvocationModel objects, as the casts in
     * activate and in the Logging action show.
     */
    class MethodCalleeTablePane extends DataObjectTablePane
    {
        private static final long serialVersionUID = 1;

        final MethodPane methodPane = MethodPane.this;
        
        private JTextField countField;

        private JTextField invocationCountField;

        private JTextField executionTimeField;

        private JTextField internalTimeField;

        private JTextField maxInvocationCountField;

        private JTextField maxExecutionTimeField;

        private JTextField maxInternalTimeField;

        private JTextField maxAverageResponseTimeField;

        private boolean    specialColumns;

        /**
         * Same layout as the master table minus the filter row: two rows of read-only summary
         * fields, then the table filling the rest.
         */
        MethodCalleeTablePane()
        {
            UIManager.getInstance();

            this.setLayout(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Methods:"), constraints);

            countField = new JTextField();
            countField.setEditable(false);
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(countField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Invocations:"), constraints);

            invocationCountField = new JTextField();
            invocationCountField.setEditable(false);
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(invocationCountField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Execution Time:"), constraints);

            executionTimeField = new JTextField();
            executionTimeField.setEditable(false);
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(executionTimeField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Internal Time:"), constraints);

            internalTimeField = new JTextField();
            internalTimeField.setEditable(false);
            Utilities.reset(constraints);
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(internalTimeField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Avg Response Time (Max):"), constraints);

            maxAverageResponseTimeField = new JTextField();
            maxAverageResponseTimeField.setEditable(false);
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(maxAverageResponseTimeField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Invocations (Max):"), constraints);

            maxInvocationCountField = new JTextField();
            maxInvocationCountField.setEditable(false);
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(maxInvocationCountField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Execution Time (Max):"), constraints);

            maxExecutionTimeField = new JTextField();
            maxExecutionTimeField.setEditable(false);
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(maxExecutionTimeField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Internal Time (Max):"), constraints);

            maxInternalTimeField = new JTextField();
            maxInternalTimeField.setEditable(false);
            Utilities.reset(constraints);
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(maxInternalTimeField, constraints);

            // The table starts with the normal callee column set; updateTableColumns swaps it when
            // Special Columns is toggled.
            DataObjectTable table = this.createDataObjectTable(Configuration.getInstance().getMethodCalleeTableColumns(false));
            Utilities.reset(constraints);
            constraints.gridheight = GridBagConstraints.REMAINDER;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            this.add(new JScrollPane(table), constraints);

            sortID = 13;
        }

        /**
         * Recomputes the summary fields from the rows selectIterator yields; unlike the master
         * table, it never opens a method or touches other tabs.
         */
        public void select(DataObject[] selectedDataObjects)
        {
            int count = 0;
            long invocationCount = 0;
            long executionTime = 0;
            long internalTime = 0;
            long maxInvocationCount = 0;
            long maxExecutionTime = 0;
            long maxInternalTime = 0;
            double maxAverageResponseTime = 0;
            Iterator iterator = selectIterator(selectedDataObjects);
            while (iterator.hasNext())
            {
                DataObject dataObject = (DataObject)iterator.next();
                long rowInvocationCount =
                    dataObject.getLong(10);
                long rowExecutionTime =
                    dataObject.getLong(13);
                long rowInternalTime =
                    dataObject.getLong(16);
                double averageResponseTime = 0.0;
                if (rowInvocationCount > 0)
                {
                    // Per-row average of execution time over invocations; rows without invocations
                    // count as 0.0, and only the largest average is shown.
                    averageResponseTime = (double)rowExecutionTime / (double)rowInvocationCount;
                }

                count++;
                invocationCount += rowInvocationCount;
                executionTime += rowExecutionTime;
                internalTime += rowInternalTime;
                maxInvocationCount = Math.max(maxInvocationCount, rowInvocationCount);
                maxExecutionTime = Math.max(maxExecutionTime, rowExecutionTime);
                maxInternalTime = Math.max(maxInternalTime, rowInternalTime);
                maxAverageResponseTime = Math.max(maxAverageResponseTime, averageResponseTime);
            }

            countField.setText(Integer.toString(count));
            invocationCountField.setText(Long.toString(invocationCount));
            executionTimeField.setText(Long.toString(executionTime));
            internalTimeField.setText(Long.toString(internalTime));
            maxInvocationCountField.setText(Long.toString(maxInvocationCount));
            maxExecutionTimeField.setText(Long.toString(maxExecutionTime));
            maxInternalTimeField.setText(Long.toString(maxInternalTime));
            // Three decimals with ties rounded down, as in the master table.
            maxAverageResponseTimeField.setText(new BigDecimal(maxAverageResponseTime).setScale(3, BigDecimal.ROUND_HALF_DOWN).toString());
        }

        /**
         * Activating a call row opens the called method, not the invocation itself.
         */
        public void activate(DataObject dataObject)
        {
            MethodPane.this.activate(((MethodInvocationModel)dataObject).getCalleeModel());
        }

        /**
         * Builds the row menu: Hide when rows are selected, then a null entry, Special Columns,
         * and Logging when rows are selected.
         */
        public List getActions(DataObject[] dataObjects)
        {
            List actions = new ArrayList();

            int dataObjectCount = dataObjects != null ? dataObjects.length : 0;
            if (dataObjectCount > 0)
            {
                // Initial state comes from column id 26 of the first selected row only.
                actions.add(new DataObjectTable.CheckBoxAction(
                    "Hide",
                    dataObjects[0].getBoolean(26))
                {
                    private static final long serialVersionUID = 1;

                    protected void set(boolean state)
                    {
                        for (int index = 0; index < dataObjects.length; index++)
                        {
                            // The flag is written into column id 26 of every selected row.
                            dataObjects[index].setBoolean(
                                26,
                                state);
                        }

                        // Refreshes all tables so the changed flag shows everywhere.
                        DataObjectTableModel.fireAllTableDataChanged();
                    }
                });
            }

            // A null entry is placed between the row-specific Hide action and the column toggle.
            actions.add(null);

            // Flips this pane's own specialColumns flag, which is independent of the master
            // table's flag, and rebuilds the callee columns.
            actions.add(new DataObjectTable.CheckBoxAction(
                "Special Columns",
                specialColumns)
                {
                    private static final long serialVersionUID = 1;

                    protected void set(boolean state)
                    {
                        specialColumns = state;

                        updateTableColumns();
                    }
                });

            if (dataObjectCount > 0)
            {
                // Logging here acts on the called methods: each invocation row is mapped to its
                // callee model before the setting is written.
                actions.add(new DataObjectTable.CheckBoxAction(
                    "Logging",
                    dataObjects[0].getBoolean(35))
                    {
                        private static final long serialVersionUID = 1;

                        protected void set(boolean state)
                        {
                            boolean loggingRequested = state;
                            // The state is applied to the callee model of every selected row; two
                            // calls to the same method set it twice to the same value.
                            for (int index = 0; index < dataObjects.length; index++)
                            {
                                MethodModel methodModel =
                                    ((MethodInvocationModel)dataObjects[index]).getCalleeModel();

                                // Update the internal settings.
                                methodModel.setLoggingEnabled(loggingRequested);
                            }

                            // Update the runtime agent.
                            new MethodPane$10(MethodCalleeTablePane.this, "Logging",
                                              loggingRequested, dataObjects).set(loggingRequested);

                            // Update the table.
                            DataObjectTableModel.fireAllTableDataChanged();
                        }
                    });
            }

            return actions;
        }

        /**
         * Plain delegation to the base pane; values come unchanged from the invocation row.
         */
        public Object getValue(DataObject dataObject,
                               int        id)
        {
            return super.getValue(dataObject, id);
        }

        /**
         * Swaps between the normal and special callee column sets from Configuration.
         */
        private void updateTableColumns()
        {
            table.setColumns(Configuration.getInstance().getMethodCalleeTableColumns(specialColumns));
        }
    }

    /**
     * Callers tab: one row per invocation that calls the selected method, with summary fields, a
     * row-menu, and comparisons done by MethodInvocationCallerComparator.
     */
    private class MethodCallerTablePane extends DataObjectTablePane
    {
        private static final long serialVersionUID = 1;
        
        private JTextField countField;

        private JTextField invocationCountField;

        private JTextField executionTimeField;

        private JTextField internalTimeField;

        private JTextField maxInvocationCountField;

        private JTextField maxExecutionTimeField;

        private JTextField maxInternalTimeField;

        private JTextField maxAverageResponseTimeField;

        private boolean    specialColumns;

        MethodCallerTablePane()
        {
            UIManager.getInstance();

            this.setLayout(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Methods:"), constraints);

            countField = new JTextField();
            countField.setEditable(false);
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(countField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Invocations:"), constraints);

            invocationCountField = new JTextField();
            invocationCountField.setEditable(false);
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(invocationCountField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Execution Time:"), constraints);

            executionTimeField = new JTextField();
            executionTimeField.setEditable(false);
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(executionTimeField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Internal Time:"), constraints);

            internalTimeField = new JTextField();
            internalTimeField.setEditable(false);
            Utilities.reset(constraints);
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(internalTimeField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Avg Response Time (Max):"), constraints);

            maxAverageResponseTimeField = new JTextField();
            maxAverageResponseTimeField.setEditable(false);
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(maxAverageResponseTimeField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Invocations (Max):"), constraints);

            maxInvocationCountField = new JTextField();
            maxInvocationCountField.setEditable(false);
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(maxInvocationCountField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Execution Time (Max):"), constraints);

            maxExecutionTimeField = new JTextField();
            maxExecutionTimeField.setEditable(false);
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(maxExecutionTimeField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Internal Time (Max):"), constraints);

            maxInternalTimeField = new JTextField();
            maxInternalTimeField.setEditable(false);
            Utilities.reset(constraints);
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(maxInternalTimeField, constraints);

            // The table starts with the normal caller column set.
            DataObjectTable table = this.createDataObjectTable(Configuration.getInstance().getMethodCallerTableColumns(false));
            Utilities.reset(constraints);
            constraints.gridheight = GridBagConstraints.REMAINDER;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            this.add(new JScrollPane(table), constraints);

            sortID = 13;
        }

        /**
         * Same summary computation as the Calls tab: counts, sums, maxima and the largest per-row
         * average, written into the read-only fields.
         */
        public void select(DataObject[] selectedDataObjects)
        {
            int count = 0;
            long invocationCount = 0;
            long executionTime = 0;
            long internalTime = 0;
            long maxInvocationCount = 0;
            long maxExecutionTime = 0;
            long maxInternalTime = 0;
            double maxAverageResponseTime = 0;
            Iterator iterator = selectIterator(selectedDataObjects);
            while (iterator.hasNext())
            {
                DataObject dataObject = (DataObject)iterator.next();
                long rowInvocationCount =
                    dataObject.getLong(10);
                long rowExecutionTime =
                    dataObject.getLong(13);
                long rowInternalTime =
                    dataObject.getLong(16);
                double averageResponseTime = 0.0;
                if (rowInvocationCount > 0)
                {
                    averageResponseTime = (double)rowExecutionTime / (double)rowInvocationCount;
                }

                count++;
                invocationCount += rowInvocationCount;
                executionTime += rowExecutionTime;
                internalTime += rowInternalTime;
                maxInvocationCount = Math.max(maxInvocationCount, rowInvocationCount);
                maxExecutionTime = Math.max(maxExecutionTime, rowExecutionTime);
                maxInternalTime = Math.max(maxInternalTime, rowInternalTime);
                maxAverageResponseTime = Math.max(maxAverageResponseTime, averageResponseTime);
            }

            countField.setText(Integer.toString(count));
            invocationCountField.setText(Long.toString(invocationCount));
            executionTimeField.setText(Long.toString(executionTime));
            internalTimeField.setText(Long.toString(internalTime));
            maxInvocationCountField.setText(Long.toString(maxInvocationCount));
            maxExecutionTimeField.setText(Long.toString(maxExecutionTime));
            maxInternalTimeField.setText(Long.toString(maxInternalTime));
            maxAverageResponseTimeField.setText(new BigDecimal(maxAverageResponseTime).setScale(3, BigDecimal.ROUND_HALF_DOWN).toString());
        }

        /**
         * Activating a caller row opens the calling method.
         */
        public void activate(DataObject dataObject)
        {
            MethodPane.this.activate(((MethodInvocationModel)dataObject).getCallerModel());
        }

        /**
         * Overrides two column ids for invocation rows; every other id falls through to the base
         * pane.
         */
        public Object getValue(DataObject dataObject,
                               int        id)
        {
            // Column id 19 shows whether the caller is instrumented, taken from the caller model.
            if (id == 19)
            {
                return ((MethodInvocationModel)dataObject).getCallerModel().isInstrumented() ? Boolean.TRUE : Boolean.FALSE;
            }
            else if (id == 22)
            {
                // Column id 22 is always false in this table.
                return Boolean.FALSE;
            }
            else
            {
                return super.getValue(dataObject, id);
            }
        }

        /**
         * Builds the row menu: Hide when rows are selected, then a null entry and Special Columns;
         * unlike the Calls tab there is no Logging action.
         */
        public List getActions(DataObject[] dataObjects)
        {
            List actions = new ArrayList();

            int dataObjectCount = dataObjects != null ? dataObjects.length : 0;
            if (dataObjectCount > 0)
            {
                // Hide reads column id 26 from the first selected row and writes the new state to
                // every selected row.
                actions.add(new DataObjectTable.CheckBoxAction(
                    "Hide",
                    dataObjects[0].getBoolean(26))
                {
                    private static final long serialVersionUID = 1;

                    protected void set(boolean state)
                    {
                        for (int index = 0; index < dataObjects.length; index++)
                        {
                            dataObjects[index].setBoolean(
                                26,
                                state);
                        }

                        DataObjectTableModel.fireAllTableDataChanged();
                    }
                });
            }

            // A null entry separates the Hide action from the column toggle, as in the Calls tab.
            actions.add(null);

            actions.add(new DataObjectTable.CheckBoxAction(
                "Special Columns",
                specialColumns)
                {
                    private static final long serialVersionUID = 1;

                    protected void set(boolean state)
                    {
                        specialColumns = state;

                        updateTableColumns();
                    }
                });

            return actions;
        }

        private void updateTableColumns()
        {
            table.setColumns(Configuration.getInstance().getMethodCallerTableColumns(specialColumns));
        }

        /**
         * Sorting by any column is delegated to MethodInvocationCallerComparator, built with this
         * pane, the column id and the sort order.
         */
        protected Comparator getComparator(int id,
                                           int order)
        {
            return new MethodInvocationCallerComparator(this, id, order);
        }

    }

    /**
     * This class displays some method complexity statistics.
     */
    private class MethodComplexityTablePane extends DataObjectTablePane
    {
        private static final long serialVersionUID = 1;
        
        private JTextField countField;

        private JTextField instructionCountField;

        private JTextField invokeCountField;

        private JTextField branchCountField;

        private JTextField backwardBranchCountField;

        /**
         * Layout: row count plus four complexity fields, with the last two each ending their own
         * row, and the table filling the rest.
         */
        MethodComplexityTablePane()
        {
            UIManager.getInstance();

            this.setLayout(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Methods:"), constraints);

            countField = new JTextField();
            countField.setEditable(false);
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(countField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Instruction Count:"), constraints);

            instructionCountField = new JTextField();
            instructionCountField.setEditable(false);
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(instructionCountField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Invoke Count:"), constraints);

            invokeCountField = new JTextField();
            invokeCountField.setEditable(false);
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(invokeCountField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Branch Count:"), constraints);

            branchCountField = new JTextField();
            branchCountField.setEditable(false);
            Utilities.reset(constraints);
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(branchCountField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Backward Branch Count:"), constraints);

            backwardBranchCountField = new JTextField();
            backwardBranchCountField.setEditable(false);
            Utilities.reset(constraints);
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(backwardBranchCountField, constraints);

            DataObjectTable table = this.createDataObjectTable(Configuration.getInstance().getMethodComplexityTableColumns());
            Utilities.reset(constraints);
            constraints.gridheight = GridBagConstraints.REMAINDER;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            this.add(new JScrollPane(table), constraints);

            sortID = 16;
        }

        /**
         * Sums the four complexity columns over the rows selectIterator yields and shows the
         * totals; the max counters stay at zero and are not shown.
         */
        public void select(DataObject[] selectedDataObjects)
        {
            int count = 0;
            long instructionCount = 0;
            long invokeCount = 0;
            long branchCount = 0;
            long backwardBranchCount = 0;
            long instructionCountMax = 0;
            long invokeCountMax = 0;
            long branchCountMax = 0;
            long backwardBranchCountMax = 0;
            Iterator iterator = selectIterator(selectedDataObjects);
            while (iterator.hasNext())
            {
                DataObject dataObject = (DataObject)iterator.next();

                count++;
                // Column ids 27 to 30 are read as ints and added into long totals.
                instructionCount += dataObject.getInt(27);
                invokeCount += dataObject.getInt(28);
                branchCount += dataObject.getInt(29);
                backwardBranchCount += dataObject.getInt(30);
            }

            countField.setText(Integer.toString(count));
            instructionCountField.setText(Long.toString(instructionCount));
            invokeCountField.setText(Long.toString(invokeCount));
            branchCountField.setText(Long.toString(branchCount));
            backwardBranchCountField.setText(Long.toString(backwardBranchCount));
        }
    }

    /**
     * This class displays the method overrides table.
     */
    private class MethodOverridesTablePane extends DataObjectTablePane
    {
        private static final long serialVersionUID = 1;

        /**
         * The overrides pane has only a table, filled by setSelectedMethodModel with
         * MethodOverrideDataObject rows.
         */
        MethodOverridesTablePane()
        {
            UIManager.getInstance();

            this.setLayout(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();

            DataObjectTable table = this.createDataObjectTable(Configuration.getInstance().getMethodOverridesTableColumns());
            Utilities.reset(constraints);
            constraints.gridheight = GridBagConstraints.REMAINDER;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            this.add(new JScrollPane(table), constraints);

            sortID = 16;
        }

        /**
         * Activating an override row opens the wrapped method, moving the whole view to that
         * method.
         */
        public void activate(DataObject dataObject)
        {
            MethodPane.this.activate(((MethodOverrideDataObject)dataObject).getMethodModel());
        }
    }

    /**
     * This data object wraps a method model, providing a modifier
     * for its override property. 
     */
    private static class MethodOverrideDataObject extends DataObject
    {
        /**
         * Wrapper rows let the overrides table show a method under a direction label without
         * changing the method model.
         */
        private static final long serialVersionUID = 1;

        private MethodModel methodModel;
        /**
         * Holds the label "overridden by" or "overrides", which is shown in column id 4.
         */
        private String      modifiers;

        MethodOverrideDataObject(MethodModel methodModel,
                                 String      modifiers)
        {
            this.methodModel = methodModel;
            this.modifiers   = modifiers;
        }

        public MethodModel getMethodModel()
        {
            return methodModel;
        }

        /**
         * Column id 4 returns the label; every other id returns the wrapped method's own value.
         */
        public Object getValue(int id)
        {
            if (id == 4)
            {
                return modifiers;
            }
            else
            {
                return methodModel.getValue(id);
            }

        }
    }

    /**
     * This class displays the method instrumentation table.
     */
    private class MethodInstrumentationTablePane extends DataObjectTablePane
    {
        /**
         * The instrumentation pane has only a table, filled by setSelectedMethodModel with
         * MethodInstrumentationDataObject rows.
         */
        private static final long serialVersionUID = 1;
        
        MethodInstrumentationTablePane()
        {
            UIManager.getInstance();

            this.setLayout(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();

            DataObjectTable table = this.createDataObjectTable(Configuration.getInstance().getMethodInstrumentationTableColumns());
            Utilities.reset(constraints);
            constraints.gridheight = GridBagConstraints.REMAINDER;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            this.add(new JScrollPane(table), constraints);
        }

        /**
         * Activating a row re-selects the method the instrumentation entry belongs to.
         */
        public void activate(DataObject dataObject)
        {
            MethodPane.this.activate(((MethodInstrumentationDataObject)dataObject).getMethodModel());
        }
    }

    /**
     * This data object wraps a method instrumentation property. 
     */
    private static class MethodInstrumentationDataObject extends DataObject
    {
        private static final long serialVersionUID = 1;

        /**
         * The owning method supplies every column except id 36; instrumentation supplies that one.
         */
        private MethodModel    methodModel;
        private Instrumentation instrumentation;

        MethodInstrumentationDataObject(MethodModel     methodModel,
                                        Instrumentation instrumentation)
        {
            this.methodModel    = methodModel;
            this.instrumentation = instrumentation;
        }

        public MethodModel getMethodModel()
        {
            return methodModel;
        }

        /**
         * Column id 36 returns the instrumentation entry as text; every other id comes from the
         * owning method.
         */
        public Object getValue(int id)
        {
            if (id == 36)
            {
                methodModel.getInstrumentedClassInstanceData();

                return instrumentation.toString();
            }
            else
            {
                return methodModel.getValue(id);
            }
        }
    }

    /**
     * This class displays some data collection statistics.
     */
    private class MethodStatisticsPane extends JPanel
    {
        /**
         * Shows total, count and average data-collection figures for the rows handed to
         * setDataObjects.
         */
        private static final long serialVersionUID = 1;
        
        private JTextField dataCollectionCountField;

        private JTextField dataCollectionTimeField;

        private JTextField dataCollectionTimeAverageField;

        /**
         * Three labelled fields in a single grid row, using the Courier font.
         */
        MethodStatisticsPane()
        {
            UIManager uiManager = UIManager.getInstance();

            this.setLayout(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Data Collection Count:"), constraints);

            dataCollectionCountField = new JTextField();
            dataCollectionCountField.setFont(uiManager.getCourierFont());
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(dataCollectionCountField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Data Collection Time:"), constraints);

            dataCollectionTimeField = new JTextField();
            dataCollectionTimeField.setFont(uiManager.getCourierFont());
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(dataCollectionTimeField, constraints);

            Utilities.reset(constraints);
            constraints.anchor = GridBagConstraints.WEST;
            this.add(new JLabel("Data Collection Time (Avg.):"), constraints);

            dataCollectionTimeAverageField = new JTextField();
            dataCollectionTimeAverageField.setFont(uiManager.getCourierFont());
            Utilities.reset(constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            this.add(dataCollectionTimeAverageField, constraints);
        }

        /**
         * Sums column id 40 as the collection count and id 37 as the collection time over the
         * given rows. A null list leaves all three fields at zero.
         */
        private void setDataObjects(List dataObjects)
        {
            long dataCollectionCount = 0;
            long dataCollectionTime = 0;
            if (dataObjects != null)
            {
                Iterator iterator = dataObjects.iterator();
                while (iterator.hasNext())
                {
                    DataObject dataObject = (DataObject)iterator.next();
                    // Count and time are read per row and summed as longs.
                    long rowDataCollectionCount =
                        dataObject.getLong(40);
                    long rowDataCollectionTime =
                        dataObject.getLong(37);

                    dataCollectionCount += rowDataCollectionCount;
                    dataCollectionTime += rowDataCollectionTime;
                }
            }

            dataCollectionCountField.setText(Long.toString(dataCollectionCount));
            dataCollectionTimeField.setText(Long.toString(dataCollectionTime));

            // The average stays 0.0 when no collections were counted, which avoids a division by
            // zero.
            double average = 0.0;
            if (dataCollectionCount > 0)
            {
                // Example: a total time of 300 over 4 collections gives 75.0.
                average = (double)dataCollectionTime / (double)dataCollectionCount;
            }

            // Shown with three decimals and ties rounded down, so 75.0 becomes 75.000.
            dataCollectionTimeAverageField.setText(new BigDecimal(average).setScale(3, BigDecimal.ROUND_HALF_DOWN).toString());
        }
    }
}
