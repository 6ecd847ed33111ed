/*
 * Runs the game as a MIDlet: the constructor loads shared images, the first startApp creates and
 * starts one GameCanvas, and later starts show it again with the state that pauseApp saved.
 */
package melteren;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.Resources;

public class MelteRen extends MIDlet {
  public GameCanvas canvas;
  public int savedState;
  
  public MelteRen() {
    System.gc();
    // Built before any canvas exists, so the static image table is filled before the player or
    // canvas reads it.
    new Resources();
    System.gc();
  }
  
  public final void showCanvas() {
    if (canvas == null) {
      canvas = new GameCanvas(this);
      Display display = Display.getDisplay(this);
      display.setCurrent(canvas);
      canvas.start();
    } else {
      canvas.state = savedState;
      Display display = Display.getDisplay(this);
      display.setCurrent(canvas);
    }
  }
  
  public final void destroyApp(boolean unconditional) {
    canvas.closeStore();
    Display display = Display.getDisplay(this);
    display.setCurrent(null);
    this.notifyDestroyed();
  }
  
  public final void pauseApp() {
    // A game in play resumes paused; any other state is kept for resume while the canvas idles in
    // STATE_INIT.
    if (canvas.state == GameCanvas.STATE_PLAY) {
      savedState = GameCanvas.STATE_PAUSE;
      canvas.state = GameCanvas.STATE_PAUSE;
    } else {
      savedState = canvas.state;
      canvas.state = GameCanvas.STATE_INIT;
    }
    this.notifyPaused();
  }
  
  public final void startApp() {
    System.gc();
    showCanvas();
  }
}
