/*
 * Drives a running game through the emulator, one job per test. Each test starts a new game with
 * Game.start(), reaches a state with Phone key presses and holds, sometimes after setting fields
 * on g directly, then checks GameCanvas fields and record stores. Screen states are numbers: for
 * example, 11 is the walking map that waitMap waits for, and 12 is the dialog that FIRE pages
 * through. All tests share one static game, so a test that needs the save store S1 to be empty
 * deletes it first.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;
import static unnamed.Phone.*;

import javax.microedition.rms.RecordStore;

import mmae.util.RecordFile;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Each job of a running game, through iApp as the emulator starts it and keys as a player presses them. */
public class GameJobsTest {
  /**
   * Looks up the actor's id by name, then fetches the Actor for that id.
   */
  static Actor actor(String name) {
    return g.getActorById(g.findActorId(name));
  }

  static int records(String store) throws Exception {
    // Opening with create set to true makes a missing store count as 0 records instead of
    // throwing.
    RecordStore rs = RecordStore.openRecordStore(store, true);
    int n = rs.getNumRecords();
    rs.closeRecordStore();
    return n;
  }

  @Test
  public void newGameShowsTheAreaThenTheMapWithTheHero() throws Exception {
    Game.start();
    assertEquals("新手村", g.stageName);
    assertEquals("进入新手村", String.join("", GameCanvas.messageLines));
    assertEquals("/s1.pak", g.savedMapName);
    assertEquals(20, g.mapCols);
    // The hero is always actor 0. The first map starts him at (48, 48) among 8 actors.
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
    // Holding DOWN stops at mapY 84, and after moving down direction reads 1.
    assertEquals(84, hero.mapY);
    assertEquals(1, hero.direction);
    hold(RIGHT, 1500);
    assertTrue(hero.mapX > 100);
    assertTrue(g.mapOffsetX < 0);
    // moveX is the hero's screen x, which is his map x plus the negative scroll offset.
    assertEquals(hero.mapX + g.mapOffsetX, hero.moveX);
    hold(UP, 2500);
    assertEquals(4, hero.mapY);
    // The passer-by moves on its own while the hero walks.
    assertTrue(walker.mapX != walkerX || walker.mapY != walkerY);
  }

  @Test
  public void eventTilesAndTalkRunTheirScriptsAndGiftsLand() throws Exception {
    Game.start();
    Actor hero = GameCanvas.hero;
    // S1 is deleted so that the record count below proves the save script wrote it.
    RecordFile.delete("S1");
    // Low hp makes the full heal from the event tile visible.
    hero.hp = 10;
    hold(UP, 2500);
    waitMap();
    assertEquals(hero.maxHp, hero.hp);
    assertEquals("游戏已保存", String.join("", GameCanvas.textLines));
    assertEquals(1, records("S1"));
    // the two sign cells are one hotspot: crossing them shows the sign once
    int popups = 0;
    down(RIGHT);
    // Polls every 20 ms for 3 s while RIGHT is held. popups becomes 1 when the sign opens (state
    // 14) and 2 when the map returns (state 11), so a later state 14 means the sign opened a
    // second time.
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
    // With 16-pixel tiles, this means the hero walked past column 6.
    assertTrue(hero.mapX > 6 * 16);
    assertTrue(GameCanvas.textLines[0].startsWith("告示"));

    Game.start();
    hero = GameCanvas.hero;
    talkTo(3);
    assertEquals(12, g.screenState);
    assertEquals("村长", g.dialogSpeaker);
    // FIRE pages through the dialog until the screen leaves state 12.
    while (g.screenState == 12) {
      press(FIRE);
    }
    waitMap();
    // The elder's script gives 200 gold, item 0, one spell, one equipment piece and sets the
    // variable talked to 1.
    assertEquals(200, hero.gold);
    assertEquals("0", GameCanvas.inventory.elementAt(0));
    assertEquals(1, g.spellCount);
    assertEquals(1, g.equipCount);
    assertEquals(1, g.getVariable("talked"));
    // With talked now set, speaking again starts a different dialog.
    press(FIRE);
    assertEquals(12, g.screenState);
    assertTrue(GameCanvas.dialogLines[0].startsWith("村外有野狼"));
  }

  @Test
  public void gameMenuShowsStatusAndUsesItems() throws Exception {
    Game.start();
    Actor hero = GameCanvas.hero;
    hero.gold = 55;
    // Item 0 heals 50 hp. Item 5 returns the hero to the start point, which the later position
    // checks rely on.
    g.addItem(0, false);
    g.addItem(5, false);
    openTab(0);
    assertEquals(17, g.screenState);
    // Each status row is its label from GameData.statusLabels followed by the value.
    assertEquals(GameData.statusLabels[1] + 55, g.statusMenu.items[1]);
    assertEquals(GameData.statusLabels[2] + "300/300", g.statusMenu.items[2]);
    press(SOFT2);
    assertEquals(11, g.screenState);
    // The hero walks away first, so that returning to (48, 48) proves item 5 moved him.
    hold(RIGHT, 800);
    hero.hp = 100;
    openTab(1);
    assertEquals(24, g.screenState);
    press(FIRE);
    assertEquals(23, g.screenState);
    press(FIRE);
    // Using item 0 adds 50 hp to 100, giving 150, and removes it, which leaves only item 5.
    assertEquals(150, hero.hp);
    assertEquals("[5]", GameCanvas.inventory.toString());
    press(FIRE);
    press(FIRE);
    waitMap();
    assertEquals(48, hero.mapX);
    assertEquals(48, hero.mapY);
    assertEquals(0, GameCanvas.inventory.size());
  }

  @Test
  public void gameMenuEquipsByLevelAndListsSpells() throws Exception {
    Game.start();
    Actor hero = GameCanvas.hero;
    g.addEquip((byte) 0, false);
    g.addEquip((byte) 1, false);
    g.addSpell((byte) 2, false);
    int attack = hero.attack;
    openTab(2);
    assertEquals(30, g.screenState);
    // Equipment 0 needs level 3 and adds attackBonuses[0], which is 30.
    pick(g.equipChangeMenu, 0);
    press(FIRE);
    assertEquals(attack + 30, hero.attack);
    assertEquals(0, g.equippedWeapon);
    // Equipment 1 needs level 10, so the new hero is refused and attack is unchanged.
    pick(g.equipChangeMenu, 1);
    press(FIRE);
    assertEquals(attack + 30, hero.attack);
    assertTrue(g.messageShowing);
    assertEquals("等级不够，无法使用此装备！", String.join("", GameCanvas.messageLines));
    press(SOFT2);
    openTab(3);
    assertEquals(28, g.screenState);
    // The spell menu lists only the names of the spells the hero has, here spell 2.
    assertArrayEquals(new String[] {GameData.magicNames[2]}, g.spellMenu.items);
    press(SOFT2);
    assertEquals(11, g.screenState);
  }

  @Test
  public void systemMenuSavesTogglesAndLeaves() throws Exception {
    Game.start();
    RecordFile.delete("S1");
    openTab(4);
    // System menu rows follow mainMenuLabels: 0 save, 1 continue, 2 sound, 3 vibrate, 4 main menu,
    // 5 save and quit.
    pick(g.mainMenu, 1);
    assertEquals("游戏没有任何存档数据！", String.join("", GameCanvas.messageLines));
    press(SOFT2);
    openTab(4);
    pick(g.mainMenu, 0);
    waitMap();
    assertEquals(1, records("S1"));
    openTab(4);
    byte sound = MainCanvas.soundOn, vibrate = MainCanvas.vibrateOn;
    pick(g.mainMenu, 2);
    pick(g.mainMenu, 3);
    assertEquals(1 - sound, MainCanvas.soundOn);
    assertEquals(1 - vibrate, MainCanvas.vibrateOn);
    RecordStore st = RecordStore.openRecordStore("ST", false);
    // The settings store ST holds one record: the vibrate byte, then the sound byte.
    assertArrayEquals(new byte[] {MainCanvas.vibrateOn, MainCanvas.soundOn}, st.getRecord(1));
    st.closeRecordStore();
    assertTrue(g.mainMenu.items[2].endsWith(sound == 1 ? "关" : "开"));
    // Toggling both again puts the settings back as they were, before leaving to the main menu.
    pick(g.mainMenu, 2);
    pick(g.mainMenu, 3);
    pick(g.mainMenu, 4);
    assertEquals(1, MainCanvas.state);
    Game.start();
    RecordFile.delete("S1");
    openTab(4);
    // Save and quit writes S1 and goes to the main menu, after S1 was deleted just above.
    pick(g.mainMenu, 5);
    assertEquals(1, MainCanvas.state);
    assertEquals(1, records("S1"));
  }

  @Test
  public void hidingTheGameStopsItAndShowingItOpensTheSystemMenu() throws Exception {
    Game.start();
    // Showing another screen hides the canvas. Showing the canvas again must land on the system
    // menu, state 18.
    iApp.display.setCurrent(new javax.microedition.lcdui.Form("x"));
    waitFor(() -> iApp.display.getCurrent() != iApp.canvas);
    iApp.display.setCurrent(iApp.canvas);
    waitFor(() -> g.screenState == 18);
    assertNotNull(g.mainMenu);
  }

  @Test
  public void shopsSellForGoldAndBuyBackAtHalf() throws Exception {
    Game.start();
    Actor hero = GameCanvas.hero;
    hero.gold = 100;
    talkTo(5);
    assertEquals(20, g.screenState);
    pick(g.shopMenu, 0);
    pick(g.buyItemMenu, 0);
    // Item 0 costs drugPrices[0], which is 30, so gold goes from 100 to 70.
    press(FIRE);
    assertEquals(70, hero.gold);
    assertEquals("0", GameCanvas.inventory.elementAt(0));
    // Item 4 costs 400, which is more than 70, so gold and inventory stay and a message shows.
    pick(g.buyItemMenu, 4);
    press(FIRE);
    assertEquals(70, hero.gold);
    assertEquals("金币不足！", String.join("", GameCanvas.messageLines));
    press(SOFT2);
    pick(g.shopMenu, 1);
    // The sell menu is one titled row, so getHeight gives 23 + 15 + 16, and autoHeight centres it
    // on the screen.
    assertEquals((iApp.height - (23 + 15 + 16)) / 2, g.sellItemMenu.posY);
    pick(g.sellItemMenu, 0);
    press(FIRE);
    // Selling returns half of 30, so gold goes from 70 to 85.
    assertEquals(85, hero.gold);
    assertEquals(0, GameCanvas.inventory.size());
    press(SOFT2);
    press(SOFT2);
    waitMap();

    hero.gold = 2000;
    talkTo(7);
    assertEquals(33, g.screenState);
    pick(g.equipShopMenu, 0);
    pick(g.buyEquipMenu, 0);
    // Equipment 0 costs 1200, so gold goes from 2000 to 800. Equipment 1 costs 3000 and is
    // refused.
    press(FIRE);
    assertEquals(800, hero.gold);
    assertEquals(1, g.equipCount);
    pick(g.buyEquipMenu, 1);
    press(FIRE);
    assertEquals(800, hero.gold);
    assertEquals(1, g.equipCount);
    press(SOFT2);
    // Marking equipment 0 as the equipped weapon makes the shop refuse to sell it.
    g.equippedWeapon = 0;
    pick(g.equipShopMenu, 1);
    pick(g.sellEquipMenu, 0);
    press(FIRE);
    assertEquals("此装备正在使用中，无法卖出！", String.join("", GameCanvas.messageLines));
    assertEquals(1, g.equipCount);
    g.equippedWeapon = -1;
    pick(g.sellEquipMenu, 0);
    press(FIRE);
    // Sold unequipped, it returns half of 1200: 800 + 600 = 1400.
    assertEquals(1400, hero.gold);
    assertEquals(0, g.equipCount);
  }

  /** Chooses a battle command (0 attack, 1 item, 2 defend, 3 flee) when the hero's turn comes. */
  static void command(int c) throws Exception {
    // The hero's turn is when the battle menu has its cursor and no scene is playing. LEFT and
    // RIGHT then move between commands.
    waitFor(() -> g.battleMenu.cursorEnabled && !g.sceneActive);
    while (g.battleMenu.selected != c) {
      press(g.battleMenu.selected < c ? RIGHT : LEFT);
    }
    press(FIRE);
  }

  static Actor fight() throws Exception {
    // Walking left from the start point meets the wolf, and activeActorId names the enemy the next
    // test checks.
    hold(LEFT, 1500);
    waitFor(() -> g.screenState == 19 && g.battleMenu.cursorEnabled);
    return g.getActorById(g.activeActorId);
  }

  @Test
  public void battleCommandsTakeTurns() throws Exception {
    Game.start();
    Actor hero = GameCanvas.hero;
    g.addSpell((byte) 0, false);
    g.addItem(0, false);
    Actor wolf = fight();
    assertEquals("野狼", wolf.name);
    // High hp keeps the wolf alive through every turn of this test.
    wolf.hp = wolf.maxHp = 1000;
    command(0);
    // After attack, fightMenu row 0 is a plain blow and row 1 is magic.
    pick(g.fightMenu, 0);
    command(0);
    assertTrue(wolf.hp < 1000);
    assertTrue(hero.hp < 300);
    int wolfHp = wolf.hp;
    // 10 mp is below magicCosts[0], which is 30, so the spell is refused.
    hero.mp = 10;
    pick(g.fightMenu, 1);
    press(FIRE);
    assertEquals(32, g.screenState);
    assertEquals("法力不足，无法使用此魔法！", String.join("", GameCanvas.messageLines));
    hero.mp = 100;
    press(FIRE);
    command(1);
    assertEquals(70, hero.mp);
    // The spell costs 30 mp (100 to 70) and takes exactly magicDamages[0], which is 100, from the
    // wolf.
    assertEquals(wolfHp - 100, wolf.hp);
    hero.hp = 100;
    press(FIRE);
    press(FIRE);
    assertEquals(0, GameCanvas.inventory.size());
    waitFor(() -> !g.sceneActive && g.battleMenu.cursorEnabled);
    // The item added 50 to 100 hp, and the wolf's next turn can only lower that.
    assertTrue(hero.hp <= 150);
    command(2);
    // Fleeing can fail, so it is retried up to 20 times until the map (state 11) returns.
    for (int i = 0; g.screenState != 11; i++) {
      assertTrue(i < 20);
      command(3);
      pause(300);
    }
    assertEquals(wolfHp - 100, wolf.hp);
  }

  @Test
  public void defeatedEnemyGivesExpLevelAndItsDeathScriptGifts() throws Exception {
    Game.start();
    Actor hero = GameCanvas.hero;
    // wolf.r gives its exp (E) after its height (HE) and ends without a line break
    Actor wolf = fight();
    // 5000 attack kills the wolf in one blow.
    hero.attack = 5000;
    // an enemy with an attack under 4 still drops gold: half of 3, and nothing more
    wolf.attack = 3;
    // A Random whose nextInt always returns 1 makes the rolls in this fight repeat the same way.
    iApp.random = new java.util.Random() {
      public int nextInt() {
        return 1;
      }
    };
    command(0);
    pick(g.fightMenu, 0);
    waitMap();
    // Normal randomness is restored so later tests do not get fixed rolls.
    iApp.random = new java.util.Random();
    // Integer maths: 250 * 81 / 100 = 202, so exp is 30 + 202 = 232, which reaches level 4.
    assertEquals(30 + 250 * 81 / 100, hero.exp);
    assertEquals(4, hero.level);
    // 1 gold is half of the wolf's attack of 3, using integer division. The wolf's death script
    // gives the other 100, spell 1, equipment 3, item 1 and sets wolf to 1.
    assertEquals(1 + 100, hero.gold);
    assertEquals(1, g.spellIds[0]);
    assertEquals(3, g.equipIds[0]);
    assertTrue(GameCanvas.inventory.contains("1"));
    assertEquals(-1, GameCanvas.actors.indexOf(wolf));
    assertEquals(1, g.getVariable("wolf"));
  }

  @Test
  public void deadHeroGetsTheGameOverFormThatLeadsToTheMainMenu() throws Exception {
    Game.start();
    Actor hero = GameCanvas.hero;
    fight();
    // With 1 hp and no defense, the wolf's reply kills the hero.
    hero.hp = 1;
    hero.attack = 1;
    hero.defense = 0;
    command(0);
    pick(g.fightMenu, 0);
    waitFor(() -> iApp.display.getCurrent() instanceof Form);
    assertEquals("你倒下了……", String.join("", GameCanvas.textLines));
    // Fires the form's back command as the emulator would when the key is pressed.
    MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(g.backCommand, iApp.display.getCurrent());
    waitFor(() -> MainCanvas.state == 1 && iApp.display.getCurrent() == iApp.canvas);
    assertEquals(0, hero.hp);
  }

  @Test
  public void smsShopsAndTheFormStayUnpaid() throws Exception {
    Game.start();
    talkTo(9);
    assertEquals(37, g.screenState);
    // Confirming in the item SMS shop (state 37) adds nothing to the inventory.
    press(FIRE);
    press(DOWN);
    press(FIRE);
    assertEquals(0, GameCanvas.inventory.size());
    press(SOFT2);
    talkTo(11);
    assertEquals(38, g.screenState);
    // The equipment SMS shop (state 38) adds nothing either.
    press(FIRE);
    assertEquals(0, g.equipCount);
    press(SOFT2);
    assertEquals(11, g.screenState);
    // The script line "`" opens a Form, and its OK command leads back to the main menu.
    g.runScriptLine("`");
    waitFor(() -> iApp.display.getCurrent() instanceof Form);
    MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(g.okCommand, iApp.display.getCurrent());
    waitFor(() -> MainCanvas.state == 1 && iApp.display.getCurrent() == iApp.canvas);
  }

  @Test
  public void continueRestoresTheSavedGame() throws Exception {
    Game.start();
    Actor hero = GameCanvas.hero;
    talkTo(3);
    while (g.screenState == 12) {
      press(FIRE);
    }
    waitMap();
    hold(RIGHT, 1000);
    openTab(4);
    pick(g.mainMenu, 0);
    waitMap();
    // Values are recorded just after the save. Gold is then changed, so the check below proves it
    // came from the save.
    int x = hero.mapX, y = hero.mapY, offset = g.mapOffsetX, gold = hero.gold;
    hero.gold = 1;
    openTab(4);
    pick(g.mainMenu, 4);
    // Main menu row 1 continues from S1.
    g = play(1);
    hero = GameCanvas.hero;
    assertEquals(x, hero.mapX);
    assertEquals(y, hero.mapY);
    assertEquals(offset, g.mapOffsetX);
    assertEquals(gold, hero.gold);
    assertEquals("0", GameCanvas.inventory.elementAt(0));
    assertEquals(1, g.spellCount);
    assertEquals(1, g.equipCount);
    assertEquals(1, g.getVariable("talked"));
    assertEquals("/s1.pak", g.savedMapName);
  }

  @Test
  public void hiddenKeysGiveGoldAndRunTheMission() throws Exception {
    Game.start();
    Actor hero = GameCanvas.hero;
    // Seven presses of key 42, then a hold and key 48, give gold and show a text naming the exact
    // amount.
    for (int i = 0; i < 7; i++) {
      press(42);
    }
    hold(42, 800);
    press(48);
    waitMap();
    assertTrue(hero.gold > 0);
    assertEquals("得到：" + hero.gold + "金币", String.join("", GameCanvas.textLines));
    // Key 49 then shows the mission text.
    press(49);
    assertTrue(String.join("", GameCanvas.textLines).startsWith("任务"));
  }
}
