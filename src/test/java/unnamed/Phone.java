package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless host and presses keys as a player does. */
final class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

  /** The first call starts the emulator; a later one starts the MIDlet again in it. */
  static void start() throws Exception {
    // A phone starts each MIDlet in a new VM; here the statics it leaves behind are cleared.
    if (iApp.canvas != null) {
      iApp.canvas.stopped = true;
    }
    iApp.instance = null;
    iApp.canvas = null;
    MainCanvas.state = -1;
    MainCanvas.idleTicks = 0;
    if (MIDletBridge.getMicroEmulator() == null) {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.iApp"});
    } else {
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }
    waitFor(() -> MainCanvas.state == 0 && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
        && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == iApp.canvas);
  }

  /** Presses and releases on one display, which stays when the key ends the MIDlet. */
  static void press(int key) {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(key);
    display.keyReleased(key);
    pause(120);
    handled();
  }

  static void down(int key) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
  }

  static void up(int key) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    pause(120);
    handled();
  }

  /**
   * The emulator hands keys to the MIDlet on its event thread, in turn with callSerially: waits
   * (2 s at most, as when the key ended the MIDlet) until the game has handled the keys sent.
   */
  static void handled() {
    CountDownLatch done = new CountDownLatch(1);
    iApp.display.callSerially(done::countDown);
    try {
      done.await(2, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Holds a key down for ms milliseconds. */
  static void hold(int key, long ms) {
    down(key);
    pause(ms);
    up(key);
  }

  /** Chooses an item of the main menu. */
  static void choose(int item) {
    while (iApp.canvas.menuIndex != item) {
      press(DOWN);
    }
    press(FIRE);
  }

  /** From the main menu, item 0 or 1; back at the map of the scene. */
  static GameCanvas play(int item) throws Exception {
    waitFor(() -> MainCanvas.state == 1);
    choose(item);
    waitFor(() -> MainCanvas.state == 2 && MainCanvas.game.screenState == 11 && GameCanvas.scriptState == 5);
    return MainCanvas.game;
  }

  static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      pause(20);
    }
  }

  static void pause(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
