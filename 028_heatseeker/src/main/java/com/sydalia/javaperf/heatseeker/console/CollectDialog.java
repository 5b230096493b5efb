/*
 * Asks for a host name and port and reports whether the user confirmed them. A caller may preset
 * the fields with setHostName and setPort, then calls userAccepts, which shows the dialog modally
 * and returns once OK or Cancel hides it. getHostName and getPort then read what was entered. The
 * two button handlers only set the accepted flag and hide the dialog.
 */
package com.sydalia.javaperf.heatseeker.console;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class CollectDialog extends ConsoleDialog
{
	private static final long serialVersionUID = 1L;
	
	private JTextField hostNameField;
	private JTextField portField;
	/**
	 * Set by ok and cancel just before the dialog hides, and read by userAccepts after the modal
	 * show returns.
	 */
	private boolean userAccepts;
	
	CollectDialog(Component owner)
	{
		super(owner, "Collect Data");
		
		Container container = this.getContentPane();
		container.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		
		Utilities.reset(constraints);
		constraints.anchor = GridBagConstraints.EAST;
		container.add(new JLabel("Host Name:"), constraints);
		
		hostNameField = new JTextField();
		hostNameField.setFont(UIManager.getInstance().getCourierFont());
		hostNameField.setColumns(64);
		
		Utilities.reset(constraints);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.weightx = 1.0D;
		container.add(hostNameField, constraints);
		
		Utilities.reset(constraints);
		constraints.anchor = GridBagConstraints.EAST;
		container.add(new JLabel("Port:"), constraints);
		
		portField = new JTextField();
		portField.setFont(UIManager.getInstance().getCourierFont());
		portField.setColumns(7);
		
		Utilities.reset(constraints);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.weightx = 1.0D;
		container.add(portField, constraints);
		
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
		});
		buttons.add(ok);
		
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				cancel();
			}
		});
		buttons.add(cancel);
		
		this.pack();
	}
	
	private void ok()
	{
		userAccepts = true;
		
		this.setVisible(false);
	}
	
	private void cancel()
	{
		userAccepts = false;
		
		this.setVisible(false);
	}
	
	public String getHostName()
	{
		return this.hostNameField.getText();
	}
	
	public void setHostName(String hostName)
	{
		this.hostNameField.setText(hostName);
	}
	
	/**
	 * Returns -1 when the text is empty or not an integer. Any parsable int, including a negative
	 * one, comes back unchanged, so callers must check the range themselves.
	 */
	public int getPort()
	{
		try
		{
			return Integer.parseInt(this.portField.getText());
		}
		catch (Exception ignored)
		{}
		
		return -1;
	}
	
	public void setPort(int port)
	{
		this.portField.setText(Integer.toString(port));
	}
	
	public boolean userAccepts()
	{
		// Because the dialog is made modal first, show blocks until ok or cancel hides it, so the
		// flag read next holds the user's answer.
		this.setModal(true);
		this.show();
		
		return this.userAccepts;
	}
}
