/*
 * Modal dialog that shows a throwable's stack trace as preformatted HTML in a label, above an OK
 * button that only hides the dialog. The constructor lays out the label and button with an empty
 * pre block and packs. show(Throwable) then replaces the label text, centres the dialog on the
 * screen at its new preferred size and displays it. The notice field is the state shared between
 * these two steps.
 */
package com.sydalia.javaperf.heatseeker.console;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * Used to display errors to the user.
 */

class ErrorDialog
    extends ConsoleDialog
{
    private static final long serialVersionUID = 1L;

    ErrorDialog(Component owner)
    {
        super(owner, "ERROR");
        setModal(true);

        Container   container = getContentPane();

        container.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        
        // An empty pre block gives the label HTML content and a size before any error is known.
        StringWriter noticeText = new StringWriter();
        PrintWriter  out        = new PrintWriter(noticeText);
        out.println("<html>");
        out.println("<body bgcolor='white' color='black'>");
        out.println("<pre>");
        out.println("</pre>");
        out.println("</body>");
        out.println("</html>");
        out.close();
        notice = new JLabel(noticeText.toString());

        Utilities.reset(constraints);
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the label ends its row; the
        // button's gridheight of 0 makes it the last row.
        constraints.gridwidth = 0;
        constraints.fill      = GridBagConstraints.BOTH;
        container.add(notice, constraints);

        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                setVisible(false);
            }
        });
            
        Utilities.reset(constraints);
        constraints.gridheight = 0;
        constraints.gridwidth  = 0;
        constraints.anchor     = GridBagConstraints.CENTER;
        container.add(ok, constraints);
        
        pack();

        Color white = new Color(255, 255, 255);
        setBackground(white);
        container.setBackground(white);
        ok.setBackground(white);
    }

    /**
     * Displays an error message along with the stack back-trace.
     *
     * @param error The error whose stack trace is shown.
     */
    
    public void show(Throwable error)
    {
        StringWriter noticeText = new StringWriter();
        PrintWriter  out = new PrintWriter(noticeText);
        out.println("<html>");
        out.println("<body bgcolor='white' color='black'>");
        out.println("<pre>");
        // The trace is written inside the pre block, so its line breaks and indentation are kept.
        error.printStackTrace(out);
        out.println("</pre>");
        out.println("</body>");
        out.println("</html>");
        out.close();
        notice.setText(noticeText.toString());

        Dimension sizeOfScreen = getToolkit().getScreenSize();
        Dimension size         = getPreferredSize();
        // Shifting right by one halves the spare space, so a 600-pixel-wide dialog on a 1920-pixel
        // screen is placed at x = 660.
        setBounds((sizeOfScreen.width  - size.width)   >> 1,
                  (sizeOfScreen.height - size.height)  >> 1,
                  size.width,
                  size.height);
        // This calls the inherited no-argument show, which blocks until OK hides the dialog
        // because the dialog is modal.
        super.show();
    }

    private JLabel notice;
}
