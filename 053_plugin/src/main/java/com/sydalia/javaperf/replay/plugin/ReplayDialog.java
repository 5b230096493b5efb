/*
 * A small non-modal progress window shown over the replay frame while the executor runs. The
 * constructor builds, sizes, centres and shows it, and setProgress updates the bar as counts
 * arrive.
 */
package com.sydalia.javaperf.replay.plugin;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ReplayDialog extends JDialog
{
   private static final long serialVersionUID = 1L;
   protected JPanel panel;
   protected JProgressBar progressBar;

   /**
    * Constructor.
    */
   public ReplayDialog(Frame owner)
   {
      super(owner);
      setTitle("Replaying");

      panel = new JPanel();
      progressBar = new JProgressBar();

      panel.add(progressBar);
      getContentPane().add(panel);

      // pack runs first so center works with the dialog's real size.
      pack();
      center();

      setVisible(true);
      requestFocus();
   }

   /**
    * Centres over the parent where it fits, otherwise aligns with the parent's left or top edge; a
    * parent 800 wide at x 100 and a dialog 200 wide give x = 300 + 100 = 400. getLocationOnScreen
    * needs the parent to be showing.
    */
   public void center()
   {
      Container myParent = getParent();
      Point topLeft = myParent.getLocationOnScreen();
      Dimension parentSize = myParent.getSize();
      int x;
      int y;
      Dimension mySize = getSize();

      if (parentSize.width > mySize.width)
      {
         x = ( (parentSize.width - mySize.width) / 2) + topLeft.x;
      }
      else
      {
         x = topLeft.x;
      } //end if/else

      if (parentSize.height > mySize.height)
      {
         y = ( (parentSize.height - mySize.height) / 2) + topLeft.y;
      }
      else
      {
         y = topLeft.y;
      } //end if/else

      setLocation(x, y);
   }

   public void setProgress(long current, long total) {
      progressBar.setValue((int) current);
      progressBar.setMaximum((int) total);
   }

}
