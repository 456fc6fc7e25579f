package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;
import static unnamed.Phone.*;

import javax.microedition.rms.RecordStore;

import mmae.util.RecordFile;

import org.junit.Test;

/** Each job of a running game, through iApp as the emulator starts it and keys as a player presses them. */
public class GameJobsTest {
  static Actor actor(String name) {
    return g.getActorById(g.findActorIndex(name));
  }

  static int records(String store) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(store, true);
    int n = rs.getNumRecords();
    rs.closeRecordStore();
    return n;
  }

  @Test
  public void newGameShowsTheAreaThenTheMapWithTheHero() throws Exception {
    Game.start();
    assertEquals("新手村", g.stageName);
    assertEquals("进入新手村", GameCanvas.messageLines[0]);
    assertEquals("/s1.pak", g.savedMapName);
    assertEquals(20, g.mapCols);
    assertSame(GameCanvas.hero, GameCanvas.actors.elementAt(0));
    assertEquals(48, GameCanvas.hero.mapX);
    assertEquals(48, GameCanvas.hero.mapY);
    assertEquals(8, GameCanvas.actors.size());
  }

  @Test
  public void walkingScrollsAndStopsAtWallsAndPeople() throws Exception {
    Game.start();
    Actor hero = GameCanvas.hero;
    Actor walker = actor("路人");
    int walkerX = walker.mapX, walkerY = walker.mapY;
    hold(DOWN, 1500);
    assertEquals(84, hero.mapY);
    assertEquals(1, hero.direction);
    hold(RIGHT, 1500);
    assertTrue(hero.mapX > 100);
    assertTrue(g.mapOffsetX < 0);
    assertEquals(hero.mapX + g.mapOffsetX, hero.moveX);
    hold(UP, 2000);
    assertEquals(4, hero.mapY);
    assertTrue(walker.mapX != walkerX || walker.mapY != walkerY);
  }

  @Test
  public void eventTilesAndTalkRunTheirScriptsAndGiftsLand() throws Exception {
    Game.start();
    Actor hero = GameCanvas.hero;
    RecordFile.delete("S1");
    hero.hp = 10;
    hold(UP, 2500);
    waitMap();
    assertEquals(hero.maxHp, hero.hp);
    assertEquals("游戏已保存", GameCanvas.textLines[0]);
    assertEquals(1, records("S1"));
    // the two sign cells are one hotspot: crossing them shows the sign once
    int popups = 0;
    down(RIGHT);
    for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; pause(20)) {
      if (g.screenState == 14 && popups == 0 || g.screenState == 11 && popups == 1) {
        popups++;
      }
      if (g.screenState == 14 && popups == 2) {
        fail("the sign showed twice");
      }
    }
    up(RIGHT);
    assertEquals(2, popups);
    assertTrue(hero.mapX > 6 * 16);
    assertTrue(GameCanvas.textLines[0].startsWith("告示"));

    Game.start();
    hero = GameCanvas.hero;
    talkTo(3);
    assertEquals(12, g.screenState);
    assertEquals("村长", g.dialogSpeaker);
    while (g.screenState == 12) {
      press(FIRE);
    }
    waitMap();
    assertEquals(200, hero.gold);
    assertEquals("0", GameCanvas.inventory.elementAt(0));
    assertEquals(1, g.spellCount);
    assertEquals(1, g.equipCount);
    assertEquals(1, g.getVariable("talked"));
    press(FIRE);
    assertEquals(12, g.screenState);
    assertTrue(GameCanvas.dialogLines[0].startsWith("村外有野狼"));
  }
}
