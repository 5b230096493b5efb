/*
 * Lays out a single-row form with host and port fields, two slice option check boxes and a Collect
 * button. Collect reads the current field values and passes them to Console.collect. The check
 * boxes and the button are visible only when Configuration.isAdministrator was true at
 * construction. activate copies a Server's host and port into the fields.
 */
package com.sydalia.javaperf.heatseeker.console;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class ConsoleActionPane extends JPanel {
	private static final long serialVersionUID = 1L;
	private Console console;
	private JTextField hostNameField;
	private JTextField portField;
	private JCheckBox rollCurrentSliceToBeginSliceField;
	private JCheckBox discardCurrentSliceField;

	ConsoleActionPane(Console console) {
		this.console = console;
		Configuration cfg = Configuration.getInstance();
		setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		Utilities.reset(constraints);
		// 13 is GridBagConstraints.EAST, which right-aligns each label against its field.
		constraints.anchor = 13;
		add(new JLabel("Host Name:"), constraints);
		hostNameField = new JTextField("localhost");
		hostNameField.setFont(UIManager.getInstance().getCourierFont());
		Utilities.reset(constraints);
		// 17 is WEST and fill 2 is HORIZONTAL. Weight 3.0 here against 1.0 for the port field
		// gives the host field three quarters of any extra width shared between the two.
		constraints.anchor = 17;
		constraints.fill = 2;
		constraints.weightx = 3.0D;
		add(hostNameField, constraints);
		Utilities.reset(constraints);
		constraints.anchor = 13;
		add(new JLabel("Port:"), constraints);
		portField = new JTextField("20765");
		portField.setFont(UIManager.getInstance().getCourierFont());
		Utilities.reset(constraints);
		constraints.anchor = 17;
		constraints.fill = 2;
		constraints.weightx = 1.0D;
		add(portField, constraints);
		rollCurrentSliceToBeginSliceField = new JCheckBox(
				"Roll current to begin");
		// Visibility is fixed once, here. Changing the user property later does not show or hide
		// these controls.
		rollCurrentSliceToBeginSliceField.setVisible(cfg.isAdministrator());
		Utilities.reset(constraints);
		constraints.anchor = 17;
		add(rollCurrentSliceToBeginSliceField, constraints);
		discardCurrentSliceField = new JCheckBox("Discard current slice");
		discardCurrentSliceField.setVisible(cfg.isAdministrator());
		Utilities.reset(constraints);
		constraints.anchor = 17;
		add(discardCurrentSliceField, constraints);
		JPanel buttons = new JPanel();
		// Axis 0 is BoxLayout.X_AXIS, so the buttons run horizontally.
		buttons.setLayout(new BoxLayout(buttons, 0));
		Utilities.reset(constraints);
		constraints.anchor = 17;
		add(buttons, constraints);
		JButton collectButton = new JButton("Collect");
		// When hidden, nothing in this pane can call collect. Callers can still set the check
		// boxes through the setters.
		collectButton.setVisible(cfg.isAdministrator());
		collectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				ConsoleActionPane.this.collect();
			}
		});
		buttons.add(collectButton);
		Utilities.reset(constraints);
		// gridwidth 0 is REMAINDER, so this glue ends the row and takes up leftover width, keeping
		// the controls packed to the left.
		constraints.gridwidth = 0;
		constraints.fill = 2;
		constraints.weightx = 1.0D;
		add(Box.createHorizontalGlue(), constraints);
	}

	/**
	 * Reads all four values at click time, so edits made just before clicking are used.
	 */
	private void collect() {
		this.console.collect(getHostName(), getPort(),
				getRollCurrentSliceToBeginSlice(), getDiscardCurrentSlice());
	}

	public String getHostName() {
		return this.hostNameField.getText();
	}

	public void setHostName(String hostName) {
		this.hostNameField.setText(hostName);
	}

	/**
	 * Falls back to 20765 when the text is empty, non-numeric, or outside int range. For example,
	 * "80a" returns 20765 and " 80" also fails to parse.
	 */
	public int getPort() {
		int port = 20765;
		try {
			port = Integer.parseInt(this.portField.getText());
		} catch (Exception ignored) {
		}
		return port;
	}

	public void setPort(int port) {
		this.portField.setText(Integer.toString(port));
	}

	public boolean getRollCurrentSliceToBeginSlice() {
		return this.rollCurrentSliceToBeginSliceField.isSelected();
	}

	public void setRollCurrentSliceToBeginSlice(
			boolean rollCurrentSliceToBeginSlice) {
		this.rollCurrentSliceToBeginSliceField
				.setSelected(rollCurrentSliceToBeginSlice);
	}

	public boolean getDiscardCurrentSlice() {
		return this.discardCurrentSliceField.isSelected();
	}

	public void setDiscardCurrentSlice(boolean discardCurrentSlice) {
		this.discardCurrentSliceField.setSelected(discardCurrentSlice);
	}

	/**
	 * Overwrites whatever the user typed. The check boxes are left as they are.
	 */
	public void activate(Server server) {
		setHostName(server.getHostName());
		setPort(server.getPort());
	}
}
