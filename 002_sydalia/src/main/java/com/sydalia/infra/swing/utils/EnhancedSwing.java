/*
 * Builds small arrow buttons for Swing panels and defines ArrowType, a four-value enumeration
 * built on a library Enum base class with its own values and valueOf. addArrowButton picks the
 * icon file from the arrow type's text, wires the listener and action command, and adds the button
 * to the given panel with the caller's constraints.
 */
package com.sydalia.infra.swing.utils;

import com.sydalia.shared.util.string.EnhancedString;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.sourceforge.retroweaver.runtime.java.lang.Enum;

public class EnhancedSwing {
	private static final boolean DEBUG = false;
	
	public static void showDebugBorder(JComponent component) {
	}
	
	public static void addArrowButton(JPanel buttonsPanel, ActionListener listener,
								String actionCommand, ArrowType arrowType, 
								GridBagConstraints constraints) {
		JButton button = new JButton();        	
    	button.addActionListener(listener);
    	// The icon path is images/arrow, then the type text lowered by EnhancedString.lower, then
    	// .gif, as a relative file path; a type whose text is UP gives images/arrowup.gif.
    	String iconFileName = new StringBuffer().append("images/arrow").
    														append(EnhancedString.lower(arrowType.toString())).append(".gif").toString();
    	button.setIcon(new ImageIcon(iconFileName));
    	button.setActionCommand(actionCommand);
    	// Fixed preferred size of 20 by 20, whatever the icon size.
    	button.setPreferredSize(new Dimension(20,20));
    	buttonsPanel.add(button,constraints);        	
	
	}
	/**
	 *  Direction of an arrow button
	 */
		public static final class ArrowType extends Enum {

		private ArrowType(String s, int i) {
			super(s, i);
		}

		public static final ArrowType UP = new ArrowType("UP",0);
		public static final ArrowType DOWN = new ArrowType("DOWN",1);
		public static final ArrowType LEFT = new ArrowType("LEFT",2);
		public static final ArrowType RIGHT = new ArrowType("RIGHT",3);
		/**
		 * Same order as the ordinals 0 to 3; values hands out a copy so callers cannot reorder
		 * this array.
		 */
		private static final ArrowType[] VALUES = {UP, DOWN, LEFT, RIGHT};
		private static final long serialVersionUID = 0L;
		private static Class arrowTypeClass;

		static {
			ArrowType[] types = values();
			Class clazz = arrowTypeClass;
			if (clazz == null) {
				clazz = (arrowTypeClass = (new ArrowType[0]).getClass().getComponentType());
			}
			Enum.setEnumValues(types, clazz);
		}

		public static ArrowType[] values() {
			return VALUES.clone();
		}

		/**
		 * Looks the name up through the Enum base, using the ArrowType class cached lazily in
		 * arrowTypeClass.
		 */
		public static ArrowType valueOf(String name) {
			Class clazz = arrowTypeClass;
			if (clazz == null) {
				clazz = (arrowTypeClass = (new ArrowType[0]).getClass().getComponentType());
			}
			return (ArrowType) Enum.valueOf(clazz, name);
		}
	}
}
