/*
 * Checks that entering a scene pack the game does not bundle fetches it over HTTP from a local
 * DownloadServer, stores it as a record store, reuses it on the next entry and deletes it from the
 * main menu. It also checks that, with the server stopped, the hero stays on his first map and a
 * message is shown. The server starts once for the class, and the JVM-wide proxy properties send
 * the game's HTTP requests to it.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;
import static unnamed.Phone.*;

import java.io.File;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import mmae.util.ResourcePack;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.DownloadServer;

/** A scene that is not in the jar comes from the download stand-in, through the JVM's HTTP proxy. */
public class DownloadTest {
  static DownloadServer server;

  @BeforeClass
  public static void serve() throws Exception {
    server = new DownloadServer(0, new File("target/packs"));
    System.setProperty("http.proxyHost", "127.0.0.1");
    // The port comes from the running server, so the proxy properties name whatever port it bound.
    System.setProperty("http.proxyPort", String.valueOf(server.port()));
  }

  @AfterClass
  public static void stop() {
    server.stop();
  }

  static boolean stored() throws Exception {
    String[] stores = RecordStore.listRecordStores();
    // listRecordStores returns null when the MIDlet has no stores at all, so null counts as not
    // stored.
    return stores != null && Arrays.asList(stores).contains("s2.pak");
  }

  /** Walks onto the door of the first scene. */
  static void door() {
    g.scrollToTile(17, 10);
    hold(RIGHT, 600);
  }

  static void waitScene(String pack) throws Exception {
    // This is Game.waitMap's map-ready condition, plus a check that the named pack is the one
    // loaded.
    waitFor(() -> pack.equals(g.savedMapName) && g.screenState == 11 && GameCanvas.scriptState == 5);
  }

  @Test
  public void aMissingSceneIsDownloadedStoredReopenedAndDeleted() throws Exception {
    Game.start();
    // Counts are taken relative to this value, so downloads made by earlier tests do not matter.
    int served = server.served;
    door();
    waitScene("/s2.pak");
    assertEquals(served + 1, server.served);
    assertTrue(stored());
    assertEquals(12, g.mapCols);
    assertEquals("林间小路", g.stageName);
    assertEquals(48, GameCanvas.hero.mapY);
    g.scrollToTile(3, 9);
    hold(UP, 300);
    waitScene("/s1.pak");
    door();
    waitScene("/s2.pak");
    // The second entry is read from the stored copy, so the server count stays at one download.
    assertEquals(served + 1, server.served);
    g.clearScene();
    waitFor(() -> MainCanvas.state == 1);
    // Key 42 on the main menu (state 1) removes the stored pack, and ResourcePack no longer finds
    // it.
    press(42);
    assertFalse(stored());
    assertNull(ResourcePack.find("/s2.pak"));
  }

  @Test
  public void withTheStandInDownTheHeroStaysOnHisMap() throws Exception {
    Game.start();
    iApp.canvas.unloadPaks();
    // The port is kept so the server can restart on the port the proxy properties still name, for
    // later tests and stop().
    String port = System.getProperty("http.proxyPort");
    server.stop();
    try {
      door();
      waitFor(() -> g.downloadFailed);
      assertEquals("下载场景失败，稍候请重试！", String.join("", GameCanvas.messageLines));
      waitScene("/s1.pak");
      assertNotNull(g.mapTiles);
      assertEquals(20, g.mapCols);
    } finally {
      server = new DownloadServer(Integer.parseInt(port), new File("target/packs"));
    }
  }
}
