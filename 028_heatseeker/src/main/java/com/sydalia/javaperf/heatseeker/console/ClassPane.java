/*
 * Shows the class models of a SliceModel in a table, with totals for the current selection above
 * it: the class count, byte-code lengths before and after instrumentation, and the resulting
 * growth as a percentage. setSliceModel loads the table rows, and select recomputes the totals
 * from the selected rows. activate passes a chosen row to the Console as the selected ClassModel.
 * The summary fields are disabled, so they only display values.
 */
package com.sydalia.javaperf.heatseeker.console;

import com.sydalia.javaperf.heatseeker.model.ClassModel;
import com.sydalia.javaperf.heatseeker.model.SliceModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

class ClassPane extends DataObjectTablePane {
    private static final long serialVersionUID = 1L;
    
    private Console console;
    private SliceModel sliceModel;
    private JTextField countField;
    private JTextField byteCodeLengthField;
    private JTextField instrumentedByteCodeLengthField;
    private JTextField metricsByteCodeLengthField;
    private JTextField totalByteCodeLengthField;
    private JTextField byteCodeBloatField;

    ClassPane(Console console) {
        this.console = console;
        UIManager.getInstance();
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();

        Utilities.reset(constraints);
        // Anchor 17 is GridBagConstraints.WEST and fill 2 is HORIZONTAL, so each label sits at the
        // left of its cell and each field stretches across the spare width.
        constraints.anchor = 17;
        add(new JLabel("Classes:"), constraints);

        countField = new JTextField();
        countField.setEnabled(false);
        Utilities.reset(constraints);
        constraints.fill = 2;
        constraints.weightx = 1.0D;
        add(countField, constraints);

        Utilities.reset(constraints);
        constraints.anchor = 17;
        add(new JLabel("Byte Code Length:"), constraints);

        byteCodeLengthField = new JTextField();
        byteCodeLengthField.setEnabled(false);
        Utilities.reset(constraints);
        constraints.fill = 2;
        constraints.weightx = 1.0D;
        add(byteCodeLengthField, constraints);

        Utilities.reset(constraints);
        constraints.anchor = 17;
        add(new JLabel("Byte Code Length (Instrumented):"), constraints);

        instrumentedByteCodeLengthField = new JTextField();
        instrumentedByteCodeLengthField.setEnabled(false);
        Utilities.reset(constraints);
        constraints.fill = 2;
        constraints.weightx = 1.0D;
        add(instrumentedByteCodeLengthField, constraints);

        Utilities.reset(constraints);
        constraints.anchor = 17;
        add(new JLabel("Byte Code Length (Metrics Classes):"), constraints);

        metricsByteCodeLengthField = new JTextField();
        metricsByteCodeLengthField.setEnabled(false);
        Utilities.reset(constraints);
        constraints.fill = 2;
        constraints.weightx = 1.0D;
        add(metricsByteCodeLengthField, constraints);

        Utilities.reset(constraints);
        constraints.anchor = 17;
        add(new JLabel("Byte Code Length (Total Instrumented):"), constraints);

        totalByteCodeLengthField = new JTextField();
        totalByteCodeLengthField.setEnabled(false);
        Utilities.reset(constraints);
        constraints.fill = 2;
        constraints.weightx = 1.0D;
        add(totalByteCodeLengthField, constraints);

        Utilities.reset(constraints);
        constraints.anchor = 17;
        add(new JLabel("Byte Code Bloat:"), constraints);

        byteCodeBloatField = new JTextField();
        byteCodeBloatField.setEnabled(false);
        Utilities.reset(constraints);
        // gridwidth 0 is GridBagConstraints.REMAINDER, so the bloat field ends the row of label
        // and field pairs.
        constraints.gridwidth = 0;
        constraints.fill = 2;
        constraints.weightx = 1.0D;
        add(byteCodeBloatField, constraints);

        DataObjectTable table = createDataObjectTable(Configuration.getInstance().getClassDetailTableColumns());

        Utilities.reset(constraints);
        // gridheight and gridwidth of 0 (REMAINDER), fill 1 (BOTH) and both weights at 1.0 let the
        // table's scroll pane take the last row and all leftover space.
        constraints.gridheight = 0;
        constraints.gridwidth = 0;
        constraints.fill = 1;
        constraints.weightx = 1.0D;
        constraints.weighty = 1.0D;
        add(new JScrollPane(table), constraints);
    }

    public void setSliceModel(SliceModel sliceMdl) {
        sliceModel = sliceMdl;
        // A null model clears the table by passing null; otherwise the slice's class models are
        // copied into a new ArrayList.
        if (sliceModel != null) setDataObjects(new ArrayList(sliceModel.getClassModels()));
        else
            setDataObjects(null);
    }

    /**
     * Sums value IDs 5 and 6 of each selected row into the original and instrumented byte-code
     * lengths. Bloat is (total - original) / original * 100, where total equals the instrumented
     * length: 1000 original bytes and 1250 instrumented bytes give 25.000. With nothing selected,
     * or an original length of 0, bloat stays 0.0.
     */
    public void select(DataObject[] selected) {
        int count = 0;
        long byteCodeLength = 0L;
        long instrumentedByteCodeLength = 0L;

        Iterator iterator = selectIterator(selected);
        while (iterator.hasNext()) {
            DataObject dataObject = (DataObject) iterator.next();
            count++;
            // getInt yields an int per class, but the sums are longs, so totals across many
            // classes do not wrap at the int limit.
            byteCodeLength += dataObject.getInt(5);
            instrumentedByteCodeLength += dataObject.getInt(6);
        }
        long totalByteCodeLength = instrumentedByteCodeLength;
        double byteCodeBloat = 0.0D;
        if (byteCodeLength > 0L)
            byteCodeBloat = (double) (totalByteCodeLength - byteCodeLength) / byteCodeLength * 100.0D;

        countField.setText(Integer.toString(count));
        byteCodeLengthField.setText(Long.toString(byteCodeLength));
        instrumentedByteCodeLengthField.setText(Long.toString(instrumentedByteCodeLength));
        totalByteCodeLengthField.setText(Long.toString(totalByteCodeLength));
        // Rounding mode 1 is BigDecimal.ROUND_DOWN, so the percentage is cut to three decimals
        // rather than rounded: 12.34567 shows as 12.345.
        byteCodeBloatField.setText(new BigDecimal(byteCodeBloat).setScale(3, 1).toString());
    }

    /**
     * The cast assumes every row is a ClassModel, which holds for rows supplied by setSliceModel.
     */
    public void activate(DataObject selected) {
        console.setSelectedClassModel((ClassModel) selected);
    }
}
