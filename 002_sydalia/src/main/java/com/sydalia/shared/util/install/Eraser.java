/*
 * A background thread that prints a backspace and an asterisk every 10 ms until it is interrupted.
 */
package com.sydalia.shared.util.install;

import java.io.PrintStream;

class Eraser extends Thread {
  PrintStream out;

  public Eraser(PrintStream _out) {
    out = _out;
  }

  boolean finish = false;

  public void run() {
    while (!finish) {
      out.print("\b*");
      try {
        this.sleep(10);
      } catch (InterruptedException inte) {
        finish = true;
      }
    }
  }
}
