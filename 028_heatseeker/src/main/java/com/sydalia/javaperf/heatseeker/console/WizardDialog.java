/*
 * Shows a wizard in a modal dialog, with a help pane on the left and, on the right, the current
 * page above a row of Back, Next, Finish and Cancel buttons. start builds the dialog. Its
 * constructor lays out the components and pushes the wizard's first page. start then sizes the
 * dialog and shows it, and because the dialog is modal the call blocks until the dialog is hidden.
 * push loads the page's help URL into the help pane, sets the title and places the page component
 * in the center of the page panel.
 */
package com.sydalia.javaperf.heatseeker.console;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.UIManager;

/**
 * A <code>WizardDialog</code> is used by a <code>Wizard</code> to display
 * a series of pages and to manage interactions between each pages.
 */
public class WizardDialog extends JDialog
{
  private static final long serialVersionUID = 1L;

  private Console console;
  private Wizard wizard;

  private JEditorPane helpPane;
  private JPanel pagePane;

  private Action backAction;
  private Action nextAction;
  private Action finishAction;
  private Action cancelAction;

  /**
   * Start a wizard dialog.
   * @param console the <code>Console</code> where the <code>Wizard</code> was launched
   * @param wizard the <code>wizard</code> to display in the dialog
   */
  public static void start(Console console, Wizard wizard)
  {
    WizardDialog wizardDialog = new WizardDialog(console, wizard);

    Toolkit toolkit = wizardDialog.getToolkit();
    Dimension sizeOfScreen = toolkit.getScreenSize();

    // The dialog center will be on the center of the screen and its width and
    // height will be half of the width and height of the screen.
    int x = sizeOfScreen.width >> 2;
    int y = sizeOfScreen.height >> 2;
    int width = x << 1;
    int height = y << 1;

    // Doubling the quarter offsets gives half the screen, so the margins are equal on every side;
    // a 1920x1080 screen yields x=480, y=270, width 960, height 540.
    wizardDialog.setBounds(x, y, width, height);

    // Modality is set before show, so show blocks the caller until cancel hides the dialog.
    wizardDialog.setModal(true);
    wizardDialog.show();
  }

  private WizardDialog(Console console, Wizard wizard)
  {
    this.wizard = wizard;
    this.console = console;

    helpPane = new JEditorPane();
    // The read-only pane takes the look-and-feel control colour so help text blends with the
    // dialog background.
    helpPane.setBackground(UIManager.getColor("control"));
    helpPane.setEditable(false);

    pagePane = new JPanel(new BorderLayout());

    JPanel buttons = new JPanel();
    buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));

    // The glue is added before any button, so it takes the spare width and pushes the buttons to
    // the right edge.
    buttons.add(Box.createHorizontalGlue());
    pagePane.add(buttons, BorderLayout.SOUTH);

    backAction =
      new AbstractAction("< Back")
      {
        private static final long serialVersionUID = 1L;

      	public void actionPerformed(ActionEvent event)
        {
          back();
        }
      };
    buttons.add(new JButton(backAction));

    nextAction =
      new AbstractAction("Next >")
      {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent event)
        {
          next();
        }
      };
    buttons.add(new JButton(nextAction));

    finishAction =
      new AbstractAction("Finish")
      {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent event)
        {
          finish();
        }
      };
    buttons.add(new JButton(finishAction));

    cancelAction =
      new AbstractAction("Cancel")
      {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent event)
        {
          cancel();
        }
      };
    buttons.add(new JButton(cancelAction));

    // Help goes on the left and the page panel on the right; each resize puts the divider at 30%
    // of the current width, e.g. 300 pixels for a 1000-pixel-wide pane.
    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(helpPane), pagePane);
    splitPane.addComponentListener(
      new ComponentAdapter()
      {
        public void componentResized(ComponentEvent event)
        {
          JSplitPane nsplitPane = ((JSplitPane)event.getComponent());
          int width = nsplitPane.getWidth();
          nsplitPane.setDividerLocation((int)((double)width * 0.30));
        }
      });

    setContentPane(splitPane);
    pack();

    // pack runs before the first page is pushed, and start later replaces the packed size with
    // setBounds.
    push(wizard.start());
  }

  private void push(Page page)
  {
    try
    {
      // setPage runs first, so if it throws the title is left unchanged and the error goes to the
      // console, while the page component below is still added.
      helpPane.setPage(page.getHelpURL());
      setTitle(wizard.getTitle() + " - " + page.getTitle());
    }
    catch (Throwable ignored)
    {
      console.throwableUnexpected(ignored);
    }

    pagePane.add(page.getComponent(), BorderLayout.CENTER);
  }

  private void back()
  {
  }

  private void next()
  {
  }

  private void finish()
  {
  }

  private void cancel()
  {
    // Hiding the dialog ends the blocking modal show in start.
    setVisible(false);
  }
}
