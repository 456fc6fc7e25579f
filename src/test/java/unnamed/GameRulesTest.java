/*
 * Checks the game rules directly on the shared game object g and the hero in GameCanvas, without
 * key presses: script variables and conditions, levelling, battle rolls, walkability and saving.
 * Game.start runs once for the class, so all tests share that state, and several tests put back
 * what they change.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the game's jobs rest on. */
public class GameRulesTest {
  @BeforeClass
  public static void boot() throws Exception {
    Game.start();
  }

  @Test
  public void scriptVariablesAndConditions() {
    // Command 8 sets a variable and, with a third field, applies that operator to it: 5 +3 is 8,
    // *2 is 16, -6 is 10, and /5 is 2.
    g.runScriptLine("8talked,5");
    assertEquals(5, g.getVariable("talked"));
    g.runScriptLine("8talked,3,+");
    g.runScriptLine("8talked,2,*");
    g.runScriptLine("8talked,6,-");
    g.runScriptLine("8talked,5,/");
    assertEquals(2, g.getVariable("talked"));
    g.runScriptLine("8nobody,1");
    assertEquals(-1, g.findVariable("nobody"));
    // Command 7 leaves talked at 2, and names are matched without regard to case.
    g.runScriptLine("7talked,9");
    assertEquals(2, g.getVariable("TALKED"));
    assertTrue(g.evalCondition("talked<3"));
    assertTrue(g.evalCondition("TALKED=2"));
    assertFalse(g.evalCondition("talked>2"));
    assertFalse(g.evalCondition("talked!2"));
    // A name with no operator is false.
    assertFalse(g.evalCondition("talked"));
    g.runScriptLine("8talked,0");
  }

  @Test
  public void levelUpFormula() {
    Actor hero = GameCanvas.hero;
    int level = hero.level, expNeeded = g.expNeeded;
    hero.level = 1;
    assertEquals(100, g.calcExpNeeded());
    hero.level = 3;
    g.expNeeded = 120;
    assertEquals(229, g.calcExpNeeded());
    hero.maxHp = 300;
    hero.maxMp = 100;
    hero.attack = 90;
    hero.defense = 30;
    g.equippedWeapon = 0;
    // levelUp reaches level 4 and stores the 229 just computed. The 300 hp becomes 384 and is
    // refilled, attack becomes 60*128/100+30 = 106 and defense becomes 30*128/102 = 37, in integer
    // division.
    g.levelUp();
    assertEquals(4, hero.level);
    assertEquals(229, g.expNeeded);
    assertEquals(384, hero.maxHp);
    assertEquals(384, hero.hp);
    assertEquals(126, hero.maxMp);
    assertEquals(60 * 128 / 100 + 30, hero.attack);
    assertEquals(30 * 128 / 102, hero.defense);
    g.equippedWeapon = -1;
    hero.level = level;
    g.expNeeded = expNeeded;
  }

  @Test
  public void damageStaysInItsBoundsAndNeverHeals() {
    Actor hero = GameCanvas.hero;
    // The enemy is found by its name and made the active actor.
    Actor wolf = g.getActorById(g.findActorId("野狼"));
    g.activeActorId = wolf.id;
    hero.attack = wolf.attack = 100;
    hero.defense = wolf.defense = 50;
    // The 300 rounds sample the random spread. With attack 100 and defense 50, mode 0 rolls hero
    // attack 80 to 119 and enemy defense 20 to 29, and the damage is their exact difference.
    for (int i = 0; i < 300; i++) {
      g.rollBattleStats(0);
      assertTrue(g.heroAttackRoll >= 80 && g.heroAttackRoll < 120);
      assertTrue(g.enemyAttackRoll >= 80 && g.enemyAttackRoll < 130);
      assertTrue(g.enemyDefenseRoll >= 20 && g.enemyDefenseRoll < 30);
      assertEquals(g.heroAttackRoll - g.enemyDefenseRoll, g.enemyDamage);
      g.rollBattleStats(1);
      assertEquals(0, g.heroAttackRoll);
      assertTrue(g.heroDefenseRoll >= 40 && g.heroDefenseRoll < 50);
      assertTrue(g.enemyDamage >= 0 && g.enemyDamage < 20);
      assertTrue(g.heroDamage >= 0);
    }
  }

  @Test
  public void walkabilityFollowsTheMapLayers() {
    // tileIndex takes pixels, 16 per tile. Tile 10,9 is open although layer 1 holds tile 3 there.
    assertFalse(g.isWalkable(g.tileIndex(0, 0)));
    assertTrue(g.isWalkable(g.tileIndex(2 * 16, 2 * 16)));
    assertFalse(g.isWalkable(g.tileIndex(14 * 16, 8 * 16)));
    assertTrue(g.isWalkable(g.tileIndex(10 * 16, 9 * 16)));
    assertEquals(3, g.tileAt(10, 9, 1));
    // A negative cell blocks the tile, while tileAt still reads 3.
    g.setMapCell(1, 2, 2, -3);
    assertFalse(g.isWalkable(g.tileIndex(2 * 16, 2 * 16)));
    assertEquals(3, g.tileAt(2, 2, 1));
    g.setMapCell(1, 2, 2, 0);
  }

  @Test
  public void saveAndLoadRoundTrip() throws Exception {
    Actor hero = GameCanvas.hero;
    g.addSpell((byte) 4, false);
    g.addSpell((byte) 2, false);
    g.addEquip((byte) 5, false);
    g.addEquip((byte) 2, false);
    g.equippedArmor = 5;
    g.addItem(3, false);
    g.addItem(5, false);
    hero.exp = 777;
    hero.hp = 11;
    hero.mp = 12;
    hero.attack = 13;
    hero.level = 14;
    g.runScriptLine("8wolf,3");
    g.saveGame();
    waitMap();
    hero.exp = hero.hp = hero.mp = hero.attack = hero.level = 0;
    g.resetState();
    g.runScriptLine("8wolf,0");
    g.loadGame();
    waitMap();
    assertEquals(777, hero.exp);
    assertEquals(11, hero.hp);
    assertEquals(12, hero.mp);
    assertEquals(13, hero.attack);
    assertEquals(14, hero.level);
    assertEquals(3, g.getVariable("wolf"));
    assertEquals(5, g.equippedArmor);
    assertArrayEquals(new byte[] {4, 2}, new byte[] {GameCanvas.spellIds[0], GameCanvas.spellIds[1]});
    assertArrayEquals(new byte[] {5, 2}, new byte[] {GameCanvas.equipIds[0], GameCanvas.equipIds[1]});
    assertEquals("[3, 5]", GameCanvas.inventory.toString());
    String map = g.savedMapName;
    // Without a map name, saving fails and shows its failure message, and the name is restored
    // afterwards.
    g.savedMapName = null;
    g.saveGame();
    assertEquals("游戏保存失败！", String.join("", GameCanvas.textLines));
    g.savedMapName = map;
  }
}
