/*
 * Builds a settings form that shows the analysis settings held in AnalysisUtilities and writes
 * edited values back to them. The constructor reloads the policy configuration first, then fills
 * four text fields and a check box from the AnalysisUtilities getters. They sit in a GridBagLayout
 * grid of right-aligned labels and left-aligned inputs. OK parses and applies the values through
 * the matching setters and then hides the dialog; Cancel only hides it.
 */
package com.sydalia.javaperf.heatseeker.console;

import com.sydalia.javaperf.heatseeker.analyzer.AnalysisUtilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

class AnalysisSetupDialog extends ConsoleDialog {
    private static final long serialVersionUID = 1L;
    
    private Console console = null;
    private JTextField budgetField;
    private JCheckBox enableBudgetCheckBox;
    private JTextField budgetCutOffPctField;
    private JTextField topNCutOffPctField;
    private JTextField overheadBudgetPctField;
    
    AnalysisSetupDialog(Component owner, Console consoleowner) 
    {
        super(owner, "Analysis Setup");
        
        console = consoleowner;
        
        try
        {
            // Loading runs before any field is built, so the getters below report the loaded
            // policy. If loading throws, the trace is printed and the fields show whatever values
            // AnalysisUtilities already held.
            AnalysisUtilities.load_policy_config();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        
        Container container = this.getContentPane();
        container.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        
        Utilities.reset(constraints);
        // Each row is a label anchored east in its own cell, followed by an input whose REMAINDER
        // width ends the row and whose weightx of 1.0 lets the input column take spare width.
        constraints.anchor = GridBagConstraints.EAST;
        container.add(new JLabel("Invocation Budget:"), constraints);
        
        budgetField = new JTextField("" + AnalysisUtilities.getInvocationBudget());
        budgetField.setFont(UIManager.getInstance().getCourierFont());
        budgetField.setColumns(14);
        
        Utilities.reset(constraints);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0D;
        container.add(budgetField, constraints);
        
        enableBudgetCheckBox = new JCheckBox("Enable This Budget ?", AnalysisUtilities.isBudgetEnabled());        
        Utilities.reset(constraints);
        // gridx 1 puts the check box in the input column under the budget field, leaving the label
        // cell of that row empty.
        constraints.gridx = 1;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0D;
        container.add(enableBudgetCheckBox, constraints);
        
        Utilities.reset(constraints);
        constraints.anchor = GridBagConstraints.EAST;
        container.add(new JLabel("Per Method Invocation Budget Usage Cut-Off Percentage:"), constraints);
        
        budgetCutOffPctField = new JTextField("" + AnalysisUtilities.getBudgetCutOffPct());
        budgetCutOffPctField.setFont(UIManager.getInstance().getCourierFont());
        budgetCutOffPctField.setColumns(12);
        
        Utilities.reset(constraints);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0D;
        container.add(budgetCutOffPctField, constraints);
        
        Utilities.reset(constraints);
        constraints.anchor = GridBagConstraints.EAST;
        container.add(new JLabel("Analyze Top N Percentage of Method Calls:"), constraints);
        
        topNCutOffPctField = new JTextField("" + AnalysisUtilities.getTopNCutOffPct());
        topNCutOffPctField.setFont(UIManager.getInstance().getCourierFont());
        topNCutOffPctField.setColumns(12);
        
        Utilities.reset(constraints);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0D;
        container.add(topNCutOffPctField, constraints);
        
        Utilities.reset(constraints);
        constraints.anchor = GridBagConstraints.EAST;
        container.add(new JLabel(" Overhead Budget as Percentage of Response Time:"), constraints);
        
        overheadBudgetPctField = new JTextField("" + AnalysisUtilities.getInputOverheadBudgetPct());
        overheadBudgetPctField.setFont(UIManager.getInstance().getCourierFont());
        overheadBudgetPctField.setColumns(12);
        
        Utilities.reset(constraints);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0D;
        container.add(overheadBudgetPctField, constraints);
        
        // The buttons share one grid row as a horizontal BoxLayout panel anchored east, so OK and
        // Cancel sit together at the right edge.
        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        
        Utilities.reset(constraints);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.weightx = 1.0D;
        container.add(buttons, constraints);
        
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event) 
                {
                    ok();
                }
            }
        );
        buttons.add(ok);
        
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event) 
                {
                    cancel();
                }
            }
        );
        buttons.add(cancel);
        // pack sizes the dialog to its components' preferred sizes; the text field widths come
        // from their setColumns counts.
        this.pack();
    }
    
    /**
     * All fields are parsed before any value is applied. If one field fails to parse, nothing is
     * saved, the error is shown and the dialog stays open.
     */
    private void ok()
    {
        try
        {
            // Integer.parseInt accepts only a whole number within int range, so text such as 2.5
            // or 3000000000 fails here. The percentage fields take any text Double.parseDouble
            // accepts, including negative values.
            int budget = Integer.parseInt(budgetField.getText());
            double topNCutOffPct = Double.parseDouble(topNCutOffPctField.getText());
            double overheadBudgetPct = Double.parseDouble(overheadBudgetPctField.getText());
            double budgetCutOffPct = Double.parseDouble(budgetCutOffPctField.getText());
            AnalysisUtilities.setInvocationBudget(budget);
            AnalysisUtilities.setEnableBudget(enableBudgetCheckBox.isSelected());
            AnalysisUtilities.setTopNCutOffPct(topNCutOffPct);
            AnalysisUtilities.setInputOverheadBudgetPct(overheadBudgetPct);
            AnalysisUtilities.setBudgetCutOffPct(budgetCutOffPct);
        }
        catch (Exception ignore) 
        {
            ignore.printStackTrace();
            // The message carries the parser's exception text, for example For input string:
            // "abc", so the user can see which value was rejected.
            JOptionPane.showMessageDialog(this, "Invalid value: " + ignore.getMessage(),
                "Analysis Setup", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        this.setVisible(false);
    }
    
    /**
     * Hides the dialog without applying or resetting the fields, so reopening this same instance
     * shows the edited, unsaved text rather than the current settings.
     */
    private void cancel()
    {
        this.setVisible(false);
    }
}
