/*
 * Starts the MIDlet: the constructor builds the single MainCanvas and fixes the screen at 176 by
 * 208, and startApp shows the canvas. The static fields are shared, and MainCanvas and Menu read
 * width, height and the two resource packs from them.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import mmae.util.ResourcePack;

public class iApp
  extends MIDlet
{
  public static MainCanvas canvas;
  public static Display display;
  public static iApp instance;
  public static int screenWidth;
  public static int screenHeight;
  public static int width;
  public static int height;
  public static Random random = new Random();
  public static ResourcePack resources;
  public static ResourcePack maPak;
  
  public iApp()
  {
    instance = this;
    // Built before the size fields are set, so width and height read 0 during its
    // constructor.
    canvas = new MainCanvas();
    screenWidth = 176;
    screenHeight = 208;
    width = screenWidth;
    height = screenHeight;
    
    display = Display.getDisplay(this);
  }
  
  public final void startApp()
    throws MIDletStateChangeException
  {
    display.setCurrent(canvas);
  }
  
  public final void pauseApp() {}
  
  public final void destroyApp(boolean unconditional)
  {
    MainCanvas.stopMusic();
  }
  
  /**
   * Stops music through destroyApp, tells the platform the MIDlet has ended, then clears instance.
   */
  public static final void exit()
  {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }
}
