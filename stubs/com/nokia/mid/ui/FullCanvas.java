/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, firmware of the Nokia phone that no
 * registry serves: a Canvas that covers the whole screen, soft keys included.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
