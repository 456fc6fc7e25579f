/*
 * Drives the main menu through the emulator that Phone starts, pressing keys as a player does and
 * reading MainCanvas.state: 0 for the splash, 1 for the menu, 3 for help and 4 for about. Each
 * test starts at the menu. The exit tests start the MIDlet again so that the next test has one.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's jobs, through iApp as the emulator starts it and keys as a player presses them. */
public class MainMenuTest {
  static boolean splashFirst;

  @BeforeClass
  public static void boot() throws Exception {
    Phone.start();
    // This is read straight after start, before the splash gives way to the menu.
    splashFirst = MainCanvas.state == 0 && iApp.canvas.splashImage != null;
  }

  @Before
  public void atMainMenu() throws Exception {
    Phone.waitFor(() -> MainCanvas.state == 1);
  }

  @Test
  public void splashThenMainMenu() {
    assertTrue(splashFirst);
    assertNull(iApp.canvas.splashImage);
    assertNotNull(iApp.canvas.mainImage);
    assertEquals(5, GameData.mainMenuItems.length);
  }

  @Test
  public void upAndDownMoveThroughTheItemsAndWrap() {
    int start = iApp.canvas.menuIndex;
    // Five presses down return to the start, and up steps back one item from there.
    for (int i = 1; i <= 5; i++) {
      Phone.press(Phone.DOWN);
      assertEquals((start + i) % 5, iApp.canvas.menuIndex);
    }
    Phone.press(Phone.UP);
    assertEquals((start + 4) % 5, iApp.canvas.menuIndex);
  }

  @Test
  public void helpAndAboutOpenScrollAndReturnOnASoftKey() throws Exception {
    Phone.choose(2);
    assertEquals(3, MainCanvas.state);
    assertTrue(iApp.canvas.helpMenu.items.length > 12);
    // Two presses down scroll the help to page column 2, and up brings it back to 1.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    assertEquals(2, iApp.canvas.helpMenu.pageCol);
    Phone.press(Phone.UP);
    assertEquals(1, iApp.canvas.helpMenu.pageCol);
    Phone.press(Phone.SOFT2);
    assertEquals(1, MainCanvas.state);
    Phone.choose(3);
    assertEquals(4, MainCanvas.state);
    assertTrue(iApp.canvas.aboutMenu.items[0].length() > 0);
    Phone.press(Phone.SOFT1);
    assertEquals(1, MainCanvas.state);
  }

  @Test
  public void exitEndsTheMidlet() throws Exception {
    Phone.choose(4);
    Phone.waitFor(() -> iApp.instance == null);
    Phone.start();
  }

  @Test
  public void settingsAreMadeOnAndReadBackOnTheNextStart() throws Exception {
    // The settings store made on the first start holds 1, 1. With the first byte set to 0, the
    // next start reads vibration off and sound on, because the in-memory record store survives the
    // restart.
    RecordStore st = RecordStore.openRecordStore("ST", false);
    assertArrayEquals(new byte[] {1, 1}, st.getRecord(1));
    st.setRecord(1, new byte[] {0, 1}, 0, 2);
    st.closeRecordStore();
    Phone.choose(4);
    Phone.waitFor(() -> iApp.instance == null);
    Phone.start();
    assertEquals(0, MainCanvas.vibrateOn);
    assertEquals(1, MainCanvas.soundOn);
  }
}
