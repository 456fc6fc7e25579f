package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {
  @BeforeClass
  public static void boot() throws Exception {
    Phone.start();
  }

  @Test
  public void splashThenMenu() throws Exception {
    Phone.waitFor(() -> MainCanvas.state == 1);
    Phone.press(Phone.DOWN);
    assertEquals(1, iApp.canvas.menuIndex);
    Phone.press(Phone.SOFT2);
    Phone.press(Phone.DOWN); Phone.press(Phone.DOWN); Phone.press(Phone.DOWN); Phone.press(Phone.DOWN);
    assertEquals(0, iApp.canvas.menuIndex);
    Phone.press(Phone.UP);
    assertEquals(4, iApp.canvas.menuIndex);
    RecordStore st = RecordStore.openRecordStore("ST", false);
    assertArrayEquals(new byte[] {1, 1}, st.getRecord(1));
    st.setRecord(1, new byte[] {0, 1}, 0, 2);
    st.closeRecordStore();
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> iApp.instance == null);
    Phone.start();
    assertEquals(0, MainCanvas.vibrateOn);
  }
}
