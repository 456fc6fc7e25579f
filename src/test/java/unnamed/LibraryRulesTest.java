/*
 * Checks the engine helpers the game relies on, once the emulator is up: text wrapping, token
 * splitting, resource pack lookup and record files.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import mmae.util.RecordFile;
import mmae.util.ResourcePack;
import mmae.util.Tools;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the engine library that the jobs rest on. */
public class LibraryRulesTest {
  @BeforeClass
  public static void boot() throws Exception {
    Phone.start();
  }

  @Test
  public void wrapTextBreaksAtNewlinesAndAtTheWidth() {
    assertArrayEquals(new String[] {"ab", "", "c"}, Tools.wrapText("ab\n\nc", 1000));
    // A width of exactly three of these characters breaks the text after every third one.
    int w = Tools.textWidth("一二三");
    String[] lines = Tools.wrapText("一二三四五六七", w);
    assertArrayEquals(new String[] {"一二三", "四五六", "七"}, lines);
  }

  @Test
  public void tokensCountFromOneAndEndWithTheSeparator() {
    // Pieces count from 1 and must end with the separator, so a third piece is null.
    assertEquals("a", Tools.token("a,bc,", 1, ","));
    assertEquals("bc", Tools.token("a,bc,", 2, ","));
    assertNull(Tools.token("a,bc,", 3, ","));
    assertEquals(12, Tools.parseInt(" 12 "));
  }

  @Test
  public void packsFindEntriesWithOrWithoutTheSlashAndMissOthers() throws Exception {
    ResourcePack pack = new ResourcePack("/co.pak");
    assertTrue(pack.indexOf("/h.i") >= 0);
    assertEquals(pack.indexOf("/h.i"), pack.indexOf("h.i"));
    assertEquals(-1, pack.indexOf("/none.i"));
    assertNull(pack.loadImage("/none.i"));
    assertEquals(8, pack.loadImage("h.i").getWidth());
    // offsets point past the local header to the entry's first byte.
    assertEquals('M', pack.data[pack.offsets[pack.indexOf("/bg.o")]]);
    assertNull(ResourcePack.find("/none.pak"));
  }

  @Test
  public void recordFilesWriteReadAndDelete() throws Exception {
    RecordFile file = new RecordFile();
    file.open("T1");
    file.writeText("场景");
    assertEquals(1, file.count());
    assertEquals("场景", file.readText(1));
    file.close();
    RecordFile.delete("T1");
    // This gives 0 unless T1 is still listed.
    assertEquals(0, RecordStore.listRecordStores() == null ? 0
        : java.util.Arrays.asList(RecordStore.listRecordStores()).indexOf("T1") + 1);
  }
}
