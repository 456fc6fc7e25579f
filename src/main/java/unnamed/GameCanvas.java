/*
 * Runs the in-game side of a tile-map role-playing game on one full-screen MIDP canvas: map
 * scrolling and drawing, walking and collision, NPCs, an animated turn-based battle, shops, menus,
 * saving and loading, and a line-based script interpreter that drives all of these. Control is
 * split by the byte screenState: keyPressed and onMenuAction move between states, updateTick
 * advances timers, NPC movement, the battle step machine and one script line per call, and paint
 * draws what the current state shows. Each script line's first character selects a command in
 * runScriptLine; commands that wait for the player or an animation set scriptState to 4, and the
 * screen that finishes sets it back to 3. Scene packs hold map bytes, cell event names and images:
 * openScene opens or downloads one, and loadScene parses a map from it. The static actors Vector,
 * sprite cache and script queue are shared by all of these paths.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import mmae.io.DownloadListener;
import mmae.io.Downloader;
import mmae.util.RecordFile;
import mmae.util.ResourcePack;
import mmae.util.Tools;

public final class GameCanvas extends Canvas implements CommandListener, DownloadListener {

  // SMS gateway number and service codes
  String gatewayId = "900000";
  /**
   * The constructor's gateway check sets these three codes, and they are prefixed to outgoing SMS
   * bodies: the barrier code for the SMS shops and command 'a', the pass code for the ranking
   * command and command '2', and the resurge code for the revive command.
   */
  public String smsPassId;
  public String smsBarrierId;
  public String smsResurgeId;

  ChoiceGroup connectionGroup;
  /**
   * Pack opened by openScene. loadScene, tileAt, isWalkable, setMapCell and every scene-script
   * load read its data, so it must be open before any map command runs.
   */
  static ResourcePack scenePack;

  // number of cached sprite tile sets
  static byte loadedTileCount;

  /**
   * Number of slots in the sprite tile cache, so at most six distinct sheets can be cached between
   * clearImageCache calls.
   */
  static byte tileSlotCount = 6;

  /**
   * Sheet names parallel to tileImages; only the first loadedTileCount entries are valid.
   */
  static String[] tileNames = new String[tileSlotCount];

  /**
   * Cached frames per sheet. Each slot is replaced by the array Tools.splitImage returns, so the
   * 12 here is only an initial size.
   */
  static Image[][] tileImages = new Image[tileSlotCount][12];

  /**
   * Which shop is open: 1 item shop, 2 equipment shop, 3 SMS item shop, 4 SMS equipment shop.
   * addItem and addEquip read it to decide whether gold is charged.
   */
  public static int shopType;

  /**
   * Name field on the form built by the '`' script command.
   */
  TextField playerNameField;

  /**
   * Script command '`' replaces both commands with the form's own objects, and commandAction
   * compares against whichever object the field holds at that moment.
   */
  Command okCommand = new Command("确定", 4, 0);

  Command backCommand = new Command("返回", 2, 0);

  /**
   * Current screen, which selects key handling, per-tick work and drawing: 11 map, 12 dialog, 13
   * loading, 14 text popup, 15 scripted scroll, 16 tab icons, 17 status, 18 main menu, 19 battle,
   * 20 item shop, 21 buy item, 22 sell item, 23 confirm, 24 bag, 25 battle bag, 26 battle confirm,
   * 27 download, 28 spells, 30 change equipment, 31 fight, 32 battle spells, 33 equipment shop, 34
   * buy equipment, 35 sell equipment, 36 scripted walk, 37 SMS items, 38 SMS equipment.
   */
  byte screenState = 13; // 当前状态

  /**
   * Screen to return to after an item confirm: 19 when the item list was opened from battle, 24
   * from the field. keyPressed, onMenuAction and the battle-only ban on item type 5 all branch on
   * it.
   */
  byte returnState;

  // 战斗动画步骤与计数器
  static int battleStep;

  /**
   * Slide-in offset of the battle HUD, 0 to 20 in steps of 5. paintBattle draws the combatants
   * only once it reaches 20.
   */
  int introOffset;

  /**
   * Ticks of the hero's lunge in battle step 52; paintBattle shifts the hero by 10 - phaseTicks *
   * 20 pixels.
   */
  int phaseTicks;

  /**
   * Shake counter for the enemy in step 53; the shake flips sign on odd ticks.
   */
  int hurtTicks;

  /**
   * Counter for the enemy's counterattack in step 54; from tick 6 on, the enemy is drawn shifted
   * forward.
   */
  int enemyHitTicks;

  /**
   * Shake counter for the hero in step 55, which also lifts the damage number 2 pixels a tick.
   */
  int playerHitTicks;

  /**
   * Frame counter of the spell animation. It advances inside paintBattle, once per paint, not in
   * updateTick.
   */
  int effectTicks;

  /**
   * Counter for step 57; odd values make an enemy with negative HP blink.
   */
  int deathTicks;

  /**
   * True during step 52; paintBattle then draws the hero's lunge, or the flash image when a spell
   * is cast.
   */
  boolean attacking;

  /**
   * True during step 53, when paintBattle shakes the enemy and shows enemyDamage.
   */
  boolean playerHurt;

  /**
   * True during step 54; the enemy lunges once enemyHitTicks reaches 6.
   */
  boolean enemyRecoil;

  /**
   * True during step 55, when the hero shakes and heroDamage is shown.
   */
  boolean playerRecoil;

  /**
   * Set by step 56 and cleared when that step ends.
   */
  boolean enemyCasting;

  /**
   * Set by step 58. While it is true, paintBattle plays the spell animation instead of the HUD,
   * and ending step 52 waits for that animation instead of moving to step 53.
   */
  boolean spellEffectActive;

  /**
   * Per-round rolls filled by rollBattleStats; heroDamage and enemyDamage are their differences.
   */
  int heroAttackRoll;

  int heroDefenseRoll;

  int enemyAttackRoll;

  int enemyDefenseRoll;

  /**
   * Damage the hero takes when step 55 ends.
   */
  int heroDamage;

  /**
   * Damage the enemy takes when step 53 ends; applySpell overwrites the rolled value with the
   * spell's fixed damage.
   */
  int enemyDamage;

  /**
   * Spell chosen in battle; it selects the animation branch in paintBattle.
   */
  int spellIndex;

  /**
   * Tile images of the current map: tile byte n draws mapTiles[n - 1]. They are nulled during
   * battle and downloads to free memory, and loadMapTiles or reloadMapImage rebuilds them.
   */
  Image[] mapTiles;

  /**
   * Base-layer cache one tile wider and taller than the view; its top-left is tile (cachedTileX,
   * cachedTileY).
   */
  Image mapBuffer;

  /**
   * One tile-row strip that refreshMapCache uses to copy the cache onto itself, shifted right or
   * down.
   */
  Image rowBuffer;

  // 游戏中的所有Actor
  // 必须保证第一个是主角
  static Actor hero;

  /**
   * The hero sits at index 0, followed by NPCs in creation order. Ids come from nextActorId and
   * stop matching indexes once actors are removed, so use indexOfActor to convert between them.
   */
  static Vector actors = new Vector();

  /**
   * Compared with the requested tile image in loadScene; the map tiles are reloaded whenever it
   * does not equal that name.
   */
  String loadedSceneName = null;

  /**
   * Bytes per map cell: layer 0 is the base drawn into the cache, and layer 1 is drawn above the
   * actors.
   */
  byte layerCount = 2;

  // 横向与纵向滚屏距离
  int mapOffsetX;

  /**
   * Both offsets are zero or negative pixel shifts of the map on screen; tryScroll keeps them
   * between 0 and the screen size minus the map size.
   */
  int mapOffsetY;

  // 当前地图文件名
  String currentScene;

  // 当前地图事件文件名
  String[] mapEvents;

  // 地图数据的位置
  int mapDataOffset;

  // 地图的列数与行数
  int mapCols;

  /**
   * The map size in cells is read as signed bytes in loadScene, so each dimension must be at most
   * 127.
   */
  int mapRows;

  // 单块地图的宽与高
  int tileWidth;

  /**
   * Tile size in pixels from the map header. tileIndex and viewTileX/Y divide by these values, and
   * paint skips the map while either is 0.
   */
  int tileHeight;

  // 地图显示区域的列数与行数
  int viewCols;

  /**
   * Number of whole tiles that fit on screen; the caches and viewColsVisible/viewRowsVisible add
   * one more for a partly shown tile.
   */
  int viewRows;

  /**
   * The four held-direction flags are set in keyPressed and all cleared by any key release;
   * handleHeldKeys turns each set flag into one moveHero call per tick.
   */
  boolean moveUpHeld;

  boolean moveDownHeld;

  boolean moveLeftHeld;

  boolean moveRightHeld;

  /**
   * Set by battle step 50 (scripted scroll) so that keyPressed ignores every key until the scroll
   * ends.
   */
  boolean inputBlocked;

  /**
   * True while '*' is held; handleHeldKeys counts holdTicks from it.
   */
  boolean starHeld;

  int frameCounter;

  /**
   * True while a battle step runs. updateTick then calls updateBattleState, which repaints by
   * itself, instead of repainting directly.
   */
  boolean sceneActive;

  // 当前对话或战斗的 NPC
  int activeActorId;

  /**
   * Cell that canMoveActor tested last, or -1. After a blocked move it is the cell that blocked,
   * and the fire key on the map runs that cell's event.
   */
  int hoverTile;

  /**
   * True when canMoveActor's last refusal came from an unwalkable cell rather than the map edge or
   * another actor.
   */
  boolean blockedFlag;

  /**
   * Image drawn for the hero's attack when a spell is cast; it is loaded in step 58 and freed when
   * step 54 ends.
   */
  static Image flashImage;

  /**
   * Up to two spell images, loaded by applySpell and released when step 58 ends.
   */
  static Image[] effectImages = new Image[2];

  /**
   * Loaded from the scene pack on entering battle; paint falls back to a green gradient while it
   * is null.
   */
  static Image battleBackground;

  /**
   * Arrow drawn below the dialog text, bobbing with dialogArrowFrame.
   */
  static Image adImage;

  /**
   * Frame drawn behind each combatant's HP and MP lines.
   */
  static Image hpBarImage;

  // 地图数据读取位置
  int readPos;

  /**
   * Area name that enterArea shows in its 进入 message.
   */
  String stageName = "游戏";

  // 用于载地图时的等待画面字符
  String loadingDots = null;

  /**
   * Ticks spent on the loading screen; every fifth tick adds a dot.
   */
  int loadingTick;

  /**
   * Ticks that '*' has been held since the last key press; the '0' key converts it into gold after
   * the eight-press '*' sequence.
   */
  int holdTicks;

  /**
   * Shared downloader; this canvas is its listener and receives the onDownloadState callbacks.
   */
  static Downloader downloader = new Downloader();

  /**
   * Pack name last requested by openScene. The downloaded data is stored under a record name
   * derived from it, and command '6' copies it into savedMapName.
   */
  String sceneUrl = null;

  /**
   * Text for the download screen (state 27), drawn only when it is non-null.
   */
  String loadingText = null;

  /**
   * Five icons for the tab menu, loaded when the menu opens and released when it closes.
   */
  Image[] itemIcons;

  /**
   * Set when a download or its storage fails; updateTick acts on it once the error message times
   * out.
   */
  boolean downloadFailed;

  /**
   * Cell the hero's centre was on at the previous step, so a cell's event fires once on entering
   * the cell rather than on every step inside it.
   */
  int lastTile;

  /**
   * Tile image name of the current map, kept so that reloadMapImage and a failed download can
   * rebuild mapTiles.
   */
  String mapImageName;

  /**
   * Number of used entries in hotspotKeys.
   */
  byte hotspotCount;

  /**
   * Whether the previous step ended on a marked cell; moveHero uses it to skip a marked cell's
   * event while the hero moves between marked cells.
   */
  boolean onHotspot;

  /**
   * Cells marked by command 'R', stored as row * mapCols + column. loadScene resets the count, and
   * there is room for 30 cells.
   */
  int[] hotspotKeys = new int[30];

  /**
   * Pack name written to the save record; command '6' sets it from sceneUrl.
   */
  String savedMapName;

  /**
   * A single space, so openScene does not treat any non-blank pack name as already loaded;
   * loadGame resets it to force a reopen.
   */
  String loadedPackName = new String(" ");

  // 当前主角装备的武器
  int equippedWeapon = -1;

  // 当前主角装备的护甲
  int equippedArmor = -1;

  // 地图上人物ID的计数器
  int nextActorId;

  /**
   * Cursor position of the tab icon menu, restored each time the menu opens.
   */
  byte spellMenuSelection;

  /**
   * Set by loadGame so the next restoreSavedPosition (command 'I') moves the hero and map back to
   * the saved spot; it is cleared once used.
   */
  boolean savedPosPending;

  /**
   * Positions read by loadGame and applied by restoreSavedPosition after the saved scene has
   * loaded.
   */
  int savedMapX;

  int savedMapY;

  int savedHeroX;

  int savedHeroY;

  int savedScreenX;

  int savedScreenY;

  byte savedDirection;

  /**
   * Item type ids as decimal strings, one entry per unit and at most 30 entries; itemTypeOf parses
   * an entry back into its id.
   */
  static Vector inventory = new Vector();

  /**
   * Learned spell ids in learning order. resetState allocates 20 slots, and spellCount says how
   * many are in use.
   */
  static byte[] spellIds;

  /**
   * Owned equipment ids in 30 slots allocated by resetState. equipCount counts the used prefix,
   * which selling keeps contiguous.
   */
  static byte[] equipIds;

  byte spellCount;

  byte equipCount;

  /**
   * Experience threshold of the last level-up; calcExpNeeded derives the next threshold from it.
   */
  int expNeeded;

  /**
   * Stored in and restored from the save record.
   */
  int savedCounter;

  /**
   * Counts '*' presses for the gold code; an up key resets it.
   */
  int comboCount;

  /**
   * Menus are created when their screen opens, and several are nulled when it closes. keyPressed
   * and paint reach them through screenState, so a state must not be entered before its menu is
   * built.
   */
  Menu iconMenu;

  Menu statusMenu;

  Menu itemMenu;

  Menu mainMenu;

  Menu textPopup;

  Menu messagePopup;

  Menu battleMenu;

  Menu fightMenu;

  Menu buyItemMenu;

  Menu smsItemMenu;

  Menu smsEquipMenu;

  Menu sellItemMenu;

  Menu shopMenu;

  Menu equipShopMenu;

  /**
   * Shared yes/no dialog. Its title string records which action is pending, and keyPressed,
   * onMenuAction and paint all branch on that exact string.
   */
  Menu confirmMenu;

  Menu spellMenu;

  Menu equipChangeMenu;

  Menu spellBattleMenu;

  Menu buyEquipMenu;

  Menu sellEquipMenu;

  /**
   * Wrapped lines of the current dialog; dialogScroll indexes the first of the two lines shown.
   */
  static String[] dialogLines;

  String dialogSpeaker;

  /**
   * A value of 1 puts the dialog box near the top of the screen; any other value uses the lower
   * position.
   */
  int dialogLayout;

  /**
   * Cycles through 0 to 4 in state 12 to make the arrow bob.
   */
  int dialogArrowFrame;

  /**
   * Popup lifetime and elapsed time, both in the units of iApp.canvas.frameDelay, which updateTick
   * adds once per tick.
   */
  int textDuration;

  int textElapsed;

  /**
   * The overlay message is timed the same way, but unlike the popup it neither changes screenState
   * nor pauses the script.
   */
  int messageDuration;

  int messageElapsed;

  boolean messageShowing;

  int dialogScroll = 0;

  /**
   * Set from command '4' so the text popup is drawn on a black screen.
   */
  boolean blackout;

  /**
   * State 36 scripted walk: direction, steps done so far, and steps to take.
   */
  int moveDirection;

  int moveTick;

  int moveTotal;

  /**
   * 0 for the hero, an actor id for an NPC, or -1 when no walk is running. The NPC wander loop
   * compares it with list indexes to skip the walker.
   */
  int movingActorId;

  static String[] textLines;

  static String[] messageLines;

  /**
   * Pixels still to scroll on each axis and pixels per tick for battle step 50; each remainder
   * reaches zero only when it is a multiple of scrollSpeed.
   */
  int scrollDX;

  int scrollDY;

  int scrollSpeed;

  /**
   * Particles of spell 1's burst.
   */
  Particle[] particles;

  // 脚本引擎状态
  private static int scriptLine;

  /**
   * Queue of trimmed, non-empty script lines; scriptLine indexes the next line that stepScript
   * runs.
   */
  private static Vector scriptLines;

  /**
   * Script variables in definition order. The save record stores only their values in this order,
   * so scripts must define the same variables in the same order on every run.
   */
  public static Vector variables;

  // 脚本执行状态：3运行；4暂停；5结束
  public static int scriptState;

  /**
   * Path of the last loaded script; loadScene records it as currentScene so that a save can run it
   * again.
   */
  public static String currentScriptPath;

  /**
   * Forces refreshMapCache to rebuild the whole cache; loadScene sets it.
   */
  public boolean mapNeedsRedraw = true;

  /**
   * Tile at the top-left of mapBuffer. refreshMapCache compares it with the current view to decide
   * which row or column to redraw.
   */
  public int cachedTileX;

  public int cachedTileY;

  public GameCanvas(boolean loadSavedGame) {
    setFullScreenMode(true);

    // Picks the product letter and SMS service codes for the configured gateway; when no branch
    // matches, lang and the codes keep their earlier values.
    if (gatewayId.compareTo("90000000001") == 0) {
      iApp.canvas.lang = "F";
      smsPassId = "YXX15 ";
      smsBarrierId = "YXG15 ";
      smsResurgeId = "YXG15 ";
    } else if (gatewayId.compareTo("90000002") == 0) {
      iApp.canvas.lang = "N";
      smsPassId = "00010 ";
      smsBarrierId = "00002 ";
      smsResurgeId = "00001 ";
    } else if (gatewayId.compareTo("9000003") == 0) {
      iApp.canvas.lang = "D";
      smsPassId = "YXX15 ";
      smsBarrierId = "YXG15 ";
      smsResurgeId = "YXG15 ";
    }
    System.out.println("getwayID=" + gatewayId + "___productID=" + iApp.canvas.lang);
    System.out.println("smsPassID=" + smsPassId + "___smsBarrierID=" + smsBarrierId + "___smsResurgeID=" + smsResurgeId);
    // Registered before any openScene call can start a download.
    downloader.setListener(this);
    // Starts on the loading screen (state 13) with an area message; that screen stays until
    // another screen replaces it, for example through command 'I'.
    enterArea(stageName);

    // The hero gets id 0, which startMove and the hero walk command 'F' rely on through
    // movingActorId 0.
    hero = new Actor("/rl.r", 0);
    hero.state = 1;
    // Must follow hero creation because it reads hero.exp.
    resetLevelStats();

    adImage = iApp.resources.loadImage("/ad.i");
    hpBarImage = iApp.resources.loadImage("/hp.i");
    itemIcons = new Image[5];

    // Built once and reused by every confirm; only its title changes between uses.
    confirmMenu = new Menu(GameData.yesNoOptions, 48, 32, 2, 1);
    confirmMenu.title = " ";
    confirmMenu.cellWidth = 66;

    confirmMenu.setListener(this);
    confirmMenu.highlighted = false;

    // The gold item shop list is built once and reused across visits, while most other lists are
    // rebuilt each time they open.
    buyItemMenu = new Menu(GameData.drugShopItems, (iApp.width / 2) - 60, 20, 5, 1);
    buyItemMenu.cellWidth = 126;
    buyItemMenu.autoHeight();
    buyItemMenu.autoWidth();
    buyItemMenu.title = " ";
    buyItemMenu.setListener(this);

    // 短信购买道具菜单
    smsItemMenu = new Menu(GameData.smsItemNames, (iApp.width / 2) - 60, 20, 5, 1);
    smsItemMenu.cellWidth = 126;
    smsItemMenu.autoHeight();
    smsItemMenu.autoWidth();
    smsItemMenu.title = " ";
    smsItemMenu.setListener(this);

    // Allocates spellIds and equipIds before loadGame can fill them.
    resetState();
    screenState = 13;
    // Paints the loading screen before the blocking script run below.
    repaintNow();
    // Defines the script variables; loadGame then overwrites their values by position, so this
    // call must come before it.
    runInitialScript();
    if (!loadSavedGame) {
      // A new game runs the start script from the main resources.
      loadScript(iApp.resources, "/Start.spt");
      setScriptState(3);
      equippedWeapon = -1;

      // 装备上的护甲序号必须初始化为-1
      equippedArmor = -1;
      hero.gold = 0;
    } else {
      loadGame();
    }

    iApp.canvas.playMusic("/bg.o", -1);
  }

  /**
   * Writes the game state as one binary record in store "S1". The order is: variable count and
   * values, map offsets, hero level and stats, map and screen position, direction, savedCounter,
   * spell and equipment counts, worn items, inventory, spell and equipment ids, then the pack name
   * and scene script name. loadGame reads the fields in exactly this order, so both methods must
   * change together. Both outcomes show a popup, which switches to state 14 and pauses the script.
   */
  public final void saveGame() {
    // Drops the previous save before writing; loadGame reads the save back as record 1.
    RecordFile.delete("S1");
    RecordFile storage = new RecordFile();

    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
      dataOutputStream.writeShort(variables.size());
      for (int i = 0; i < variables.size(); i++) {
        dataOutputStream.writeInt(((Variable) variables.elementAt(i)).value);
      }

      dataOutputStream.writeShort(mapOffsetX);

      dataOutputStream.writeShort(mapOffsetY);

      dataOutputStream.writeShort(hero.level);
      dataOutputStream.writeInt(hero.exp);
      dataOutputStream.writeInt(hero.gold);
      dataOutputStream.writeInt(expNeeded);
      dataOutputStream.writeInt(hero.hp);
      dataOutputStream.writeInt(hero.maxHp);

      dataOutputStream.writeInt(hero.mp);
      dataOutputStream.writeInt(hero.maxMp);
      dataOutputStream.writeInt(hero.attack);
      dataOutputStream.writeInt(hero.defense);
      dataOutputStream.writeShort(hero.mapX);
      dataOutputStream.writeShort(hero.mapY);
      dataOutputStream.writeShort(hero.moveX);
      dataOutputStream.writeShort(hero.moveY);

      dataOutputStream.writeByte(hero.direction);
      dataOutputStream.writeInt(savedCounter);
      dataOutputStream.writeByte(spellCount);

      dataOutputStream.writeByte(equipCount);
      dataOutputStream.writeInt(equippedWeapon);
      dataOutputStream.writeInt(equippedArmor);
      dataOutputStream.writeShort(inventory.size());
      for (int i = 0; i < inventory.size(); i++) {
        // Each entry is a decimal item id written as one byte, so item ids must stay within byte
        // range.
        dataOutputStream.writeByte(stringToInt((String) inventory.elementAt(i)));
      }

      for (int i = 0; i < spellCount; i++) {
        dataOutputStream.writeByte(spellIds[i]);
      }
      for (int i = 0; i < equipCount; i++) {
        dataOutputStream.writeByte(equipIds[i]);
      }
      // Each name is one length byte followed by its bytes in the default encoding, matching the
      // reads in loadGame.
      dataOutputStream.writeByte(savedMapName.length());
      dataOutputStream.write(savedMapName.getBytes());
      dataOutputStream.writeByte(currentScene.length());
      dataOutputStream.write(currentScene.getBytes());

      // The store is opened only after every field has been serialised, so a failure while
      // building the data writes nothing.
      storage.open("S1");
      storage.write(byteArrayOutputStream.toByteArray());
      dataOutputStream.close();
      storage.close();
      showTextPopup("游戏已保存", 800);
    } catch (Exception e) {
      storage.close();
      showTextPopup("游戏保存失败！", 800);
    }
    System.gc();
  }

  /**
   * Drops every cached sprite sheet. The arrays are nulled before System.gc so the old images can
   * be collected; empty arrays of the same size then replace them, and the count restarts at 0.
   */
  public final static void clearImageCache() {
    tileNames = null;

    tileImages = null;

    System.gc();

    tileNames = new String[GameCanvas.tileSlotCount];

    tileImages = new Image[GameCanvas.tileSlotCount][12];

    GameCanvas.loadedTileCount = 0;
  }

  /**
   * Returns the frames of a sprite sheet: on first use the sheet is split into tileWidth by
   * tileHeight pieces and cached under its file name. The lookup is a linear scan of the first
   * loadedTileCount names. A sheet is read from the main resources when they contain the name, and
   * from the current scene pack otherwise.
   */
  public final static Image[] loadSpriteTiles(String pngName, int x, int y, int tileWidth, int tileHeight) {
    System.out.println("=========loadSpriteTiles( fileName ) = " + pngName);
    int index = -1;
    for (int i = 0; i < loadedTileCount; i++) {
      if (pngName.compareTo(tileNames[i]) == 0) {
        index = i;
        break;
      }
    }
    if (index == -1) {
      ResourcePack pack = iApp.resources;
      // indexOf is negative when the main pack lacks the name.
      if (iApp.resources.indexOf(pngName) < 0) {
        pack = scenePack;
      }
      // The name is recorded before the image loads, but the count only advances after a
      // successful split, so a failed split leaves this slot to be overwritten by the next sheet.
      tileNames[loadedTileCount] = pngName;
      Image image1 = pack.loadImage(pngName);
      try {
        System.out.println(tileImages);
        tileImages[loadedTileCount] = Tools.splitImage(image1, tileWidth, tileHeight, -1);
        loadedTileCount++;
      } catch (Exception e) {
        e.printStackTrace();
      }
      return (tileImages[loadedTileCount - 1]);
    } else {
      return (tileImages[index]);
    }
  }

  /**
   * Restores the state that saveGame wrote, then reloads the saved map through the script queue.
   * Values go straight into the hero and fields, while the saved positions are parked in the
   * saved* fields. Two queued lines run once the state becomes 3: 'M' reopens the saved pack and
   * '6' runs the saved scene script, whose map load resets the position; a later command 'I'
   * applies the parked values. When no record exists, a message is shown and the current script
   * resumes.
   */
  public final void loadGame() {
    RecordFile storage = new RecordFile();
    storage.open("S1");
    // A count of zero or less means there is no save.
    if (storage.count() <= 0) {
      showMessage("游戏没有任何存档数据！", 1000, (byte) 0);
      setScriptState(3);
      storage.close();
      return;
    }

    // 清除虚拟机运行状态
    clearScriptQueue();
    // Forces openScene to reopen the pack even when it is the one already open.
    loadedPackName = " ";
    // Shows the loading screen while the saved scene is rebuilt.
    enterArea("游戏");

    repaintNow();
    try {
      byte[] record = storage.read(1);
      ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
      DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
      int k = datainputstream.readShort();
      // Values are matched to variables by position, so the variables defined by Variable.spt must
      // be the same set, in the same order, as when the game was saved.
      for (int i = 0; i < k; i++) {
        Variable variable = (Variable) variables.elementAt(i);
        variable.value = datainputstream.readInt();
      }

      mapOffsetX = datainputstream.readShort();

      mapOffsetY = datainputstream.readShort();

      // 玩家经验与等级
      hero.level = datainputstream.readShort();
      hero.exp = datainputstream.readInt();
      hero.gold = datainputstream.readInt();
      expNeeded = datainputstream.readInt();
      hero.hp = datainputstream.readInt();
      hero.maxHp = datainputstream.readInt();
      hero.mp = datainputstream.readInt();
      hero.maxMp = datainputstream.readInt();
      hero.attack = datainputstream.readInt();
      hero.defense = datainputstream.readInt();
      hero.mapX = datainputstream.readShort();
      hero.mapY = datainputstream.readShort();
      hero.moveX = datainputstream.readShort();
      hero.moveY = datainputstream.readShort();
      hero.direction = datainputstream.readByte();
      savedCounter = datainputstream.readInt();

      spellCount = datainputstream.readByte();
      equipCount = datainputstream.readByte();
      equippedWeapon = datainputstream.readInt();
      equippedArmor = datainputstream.readInt();
      short itemCount = datainputstream.readShort();
      // The saved inventory replaces the current one rather than being added to it.
      inventory.removeAllElements();
      for (int i = 0; i < itemCount; i++) {
        inventory.addElement(intToString(datainputstream.readByte()));
      }
      // Ids go into the arrays that resetState allocated, which hold 20 spells and 30 pieces of
      // equipment.
      for (int i = 0; i < spellCount; i++) {
        spellIds[i] = datainputstream.readByte();
      }
      for (int i = 0; i < equipCount; i++) {
        equipIds[i] = datainputstream.readByte();
      }

      // 地图文件名长度
      byte mapNameLength = datainputstream.readByte();
      byte mapNameBytes[] = new byte[mapNameLength];
      datainputstream.read(mapNameBytes);
      savedMapName = new String(mapNameBytes);
      byte sceneLength = datainputstream.readByte();
      byte sceneBytes[] = new byte[sceneLength];
      datainputstream.read(sceneBytes);
      String s = new String(sceneBytes);
      // Parked here because loading the scene resets the map offsets and the hero position;
      // restoreSavedPosition copies them back afterwards.
      savedMapX = mapOffsetX;
      savedMapY = mapOffsetY;
      savedHeroX = hero.mapX;
      savedHeroY = hero.mapY;
      savedScreenX = hero.moveX;
      savedScreenY = hero.moveY;
      savedDirection = hero.direction;
      savedPosPending = true;
      // Restarts the emptied queue at its first line so that the two lines below run next.
      scriptLine = 0;

      // 'M' is command 77 (openScene), and '6' is command 54, which loads the named script from
      // the scene pack.
      queueScriptLine("M" + savedMapName);
      queueScriptLine("6" + s);

      datainputstream.close();
    } catch (Exception exception) {
    }
    storage.close();
    System.gc();
    // The queued lines start on the next stepScript call; a read failure above is ignored, and
    // whatever was read before it stays applied.
    setScriptState(3);
  }

  /**
   * Inventory entries pass through this method and intToString when they are written to and read
   * from the save record.
   */
  public final int stringToInt(String s) {
    return Tools.parseInt(s);
  }

  public final String intToString(int i) {
    return String.valueOf(i);
  }

  /**
   * Sets the stored threshold to four times the hero's current experience and empties the
   * inventory; calcExpNeeded ignores the stored value at level 1.
   */
  public final void resetLevelStats() {
    expNeeded = hero.exp * 4;
    inventory.removeAllElements();
  }

  /**
   * Returns the total experience needed for the next level. Level 1 needs 100; above that, the
   * stored threshold is scaled by (200 - 3 * level - level / 10) percent. After reaching level 2,
   * expNeeded is 100, so level 3 needs 100 * 194 / 100 = 194; at level 3 the next threshold
   * becomes 194 * 191 / 100 = 370. hero.exp is not reduced on level-up, so the comparison is
   * against total experience.
   */
  public final int calcExpNeeded() {
    if (hero.level == 1) {
      return 100;
    } else {
      return expNeeded * (200 - hero.level * 3 - hero.level / 10) / 100;
    }
  }

  /**
   * Raises the level and scales the stats by i percent, where i uses the new level. From level 1
   * to 2, i = 132 - 2 - 0 = 130, so maxHp 100 becomes 130, and HP and MP are refilled. Attack and
   * defense scale only their base part and then add the worn bonus back: attack 25 with a +5
   * weapon gives 20 * 130 / 100 + 5 = 31. MP and defense divide by 101 and 102, so they grow
   * slightly less.
   */
  public final void levelUp() {
    // The threshold is computed before the level changes, so calcExpNeeded sees the old level.
    expNeeded = calcExpNeeded();
    hero.level++;
    int i = 132 - hero.level - hero.level / 10;
    hero.maxHp = hero.maxHp * i / 100;
    hero.hp = hero.maxHp;
    hero.maxMp = hero.maxMp * i / 101;
    hero.mp = hero.maxMp;
    hero.attack = (hero.attack - equippedWeaponBonus()) * i / 100 + equippedWeaponBonus();
    hero.defense = (hero.defense - equippedArmorBonus()) * i / 102 + equippedArmorBonus();
  }

  /**
   * Makes pack s the current scene pack and returns whether it can be used now. A pack already
   * loaded returns at once. A stored pack replaces the old one after the map tiles and sprite
   * cache are freed. Otherwise the download screen (state 27) appears, the script pauses and a
   * download starts; onDownloadState later stores the data and calls openScene again.
   */
  public final boolean openScene(String s) {
    sceneUrl = s;
    if (loadedPackName.compareTo(s) == 0) // 判断地图已经加载
    {
      return true;
    }
    boolean flag = true;
    if (ResourcePack.find(s) != null) // 清除旧pack
    {
      mapTiles = null;
      clearImageCache();
      // The old pack is released before the new one is built so its data can be collected first.
      scenePack = null;
      System.gc();
      loadedPackName = s;
      scenePack = new ResourcePack(s);
    } else {
      flag = false;
    }
    if (!flag) // 没有地图时下载
    {
      screenState = 27;
      setScriptState(4);
      clearMapImage();
      // The pack name is appended to a fixed base address.
      downloader.download("http://download.example/scene/s40_ch_1_0_mbox" + s);
    } else {
      setScriptState(3);
    }
    return flag;
  }

  /**
   * Empties the progress held outside the hero: map offsets, spells, equipment and inventory. The
   * spell and equipment arrays are freshly allocated with 20 and 30 slots.
   */
  public final void resetState() {
    mapOffsetY = 0;
    mapOffsetX = 0;
    spellIds = new byte[20];

    equipIds = new byte[30];
    spellCount = 0;
    equipCount = 0;
    inventory.removeAllElements();
  }

  /**
   * Column of the leftmost visible tile. Offsets are zero or negative, so their absolute value is
   * the scrolled distance: an offset of -50 with 16-pixel tiles gives column 3. Returns 0 before
   * any map has set a tile width.
   */
  public final int viewTileX() {
    if (tileWidth <= 0) {
      return 0;
    } else {
      return Math.abs(mapOffsetX) / tileWidth;
    }
  }

  /**
   * Row counterpart of viewTileX, using the vertical offset and tile height.
   */
  public final int viewTileY() {
    if (tileHeight <= 0) {
      return 0;
    } else {
      return Math.abs(mapOffsetY) / tileHeight;
    }
  }

  /**
   * Columns to draw: one more than fit on screen, for the partly shown tile, except when the map's
   * right edge sits exactly on the screen edge. With a 176-pixel screen and 16-pixel tiles,
   * viewCols is 11, so 12 columns are drawn unless the map ends exactly at the screen edge.
   */
  public final int viewColsVisible() {
    if (mapCols * tileWidth + mapOffsetX == iApp.width) {
      return viewCols;
    } else {
      return viewCols + 1;
    }
  }

  /**
   * Row counterpart of viewColsVisible, using the map's bottom edge and the screen height.
   */
  public final int viewRowsVisible() {
    if (mapRows * tileHeight + mapOffsetY == iApp.height) {
      return viewRows;
    } else {
      return viewRows + 1;
    }
  }

  /**
   * Reads the tile byte of cell (x, y) on layer 0 or 1. Cells hold two interleaved bytes after the
   * four-byte header, so on a 20-column map cell (3, 2) is cell 43 and its layer-1 byte is at
   * mapDataOffset + 4 + 86 + 1. The absolute value drops the sign that isWalkable treats as
   * blocking.
   */
  public final byte tileAt(int x, int y, int layer) {
    int cell = y * mapCols + x;
    return (byte) (Math.abs(scenePack.data[mapDataOffset + cell * 2 + layer + 4]));
  }

  /**
   * Returns the signed byte at readPos and advances readPos; loadScene parses the map header and
   * events with it.
   */
  public final byte readByte() {
    byte value = scenePack.data[readPos];
    readPos++;
    return value;
  }

  /**
   * Parses map sceneId from the scene pack and resets the world for it. The record holds a header
   * (columns, rows, tile width, tile height), then columns * rows * layerCount tile bytes, then an
   * event count and, for each event, a two-byte cell index, a name length and the script name.
   * Actors other than the hero, hotspots and the sprite cache are cleared. Tile images load when
   * the name changed, and the cache buffers are sized to the view plus one tile. The script stays
   * paused until parsing ends.
   */
  public final boolean loadScene(String sceneId, String tilePng) {
    setScriptState(4);
    mapOffsetY = 0;
    mapOffsetX = 0;
    // Records the script that loaded this map; saveGame stores it so that loading a save can run
    // it again.
    currentScene = currentScriptPath;
    mapNeedsRedraw = true;
    mapEvents = null;
    actors.removeAllElements();

    System.gc();
    hotspotCount = 0;
    nextActorId = 0;
    // The hero goes back in first, which keeps it at index 0.
    actors.addElement(hero);
    hero.resetMotion();
    clearImageCache();

    try {
      // indexOf finds the map's entry in the pack, and its offset is where the header begins.
      readPos = mapDataOffset = scenePack.offsets[scenePack.indexOf(sceneId)];
      mapCols = readByte();
      mapRows = readByte();
      this.tileWidth = readByte();
      this.tileHeight = readByte();
      // Skips the tile bytes, which tileAt and isWalkable read in place later.
      readPos += mapCols * mapRows * layerCount;
      mapEvents = new String[mapCols * mapRows];

      int length = readByte();

      // 地图事件：位置、长度、脚本名
      for (int i = 0; i < length; i++) {
        // Big-endian cell index: << binds tighter than |, and & masks only the low byte, so the
        // bytes 1 and 44 give 256 + 44 = 300. Java evaluates the left read first, so the high byte
        // is the one read first.
        int key = readByte() << 8 | readByte() & 0xff;
        int eventLength = readByte();
        String eventScript = new String(scenePack.data, readPos, eventLength);
        readPos += eventLength;
        // Event scripts are stored without a leading slash; callers add one before calling
        // loadScript.
        mapEvents[key] = eventScript;
      }
    } catch (Exception e) {
    }

    mapImageName = tilePng;
    // Reloads the tile images unless loadedSceneName equals the requested name.
    if (loadedSceneName == null) {
      loadMapTiles(tilePng);
    } else if (loadedSceneName.compareTo(tilePng) != 0) {
      loadMapTiles(tilePng);
    }
    // Whole tiles on screen: a 176 by 208 screen with 16-pixel tiles gives 11 by 13.
    viewCols = iApp.width / tileWidth;
    viewRows = iApp.height / tileHeight;

    // The extra column and row hold the partly visible tiles while scrolling.
    mapBuffer = Image.createImage((viewCols + 1) * tileWidth, (viewRows + 1) * tileHeight);
    rowBuffer = Image.createImage((viewCols + 1) * tileWidth, tileHeight);
    setScriptState(3);
    return true;
  }

  /**
   * Frees the map tile images; loadMapTiles rebuilds them.
   */
  public final void clearMapImage() {
    mapTiles = null;
    System.gc();
  }

  /**
   * Splits the tile image into tileWidth by tileHeight tiles, taking the image from the scene pack
   * or, when that returns null, from the main resources. tileWidth and tileHeight must already
   * hold the map's values.
   */
  public final void loadMapTiles(String tilePng) {
    clearMapImage();
    Image image1;
    if ((image1 = scenePack.loadImage(tilePng)) == null) {
      image1 = iApp.resources.loadImage(tilePng);
    }
    mapTiles = Tools.splitImage(image1, tileWidth, tileHeight, -1);
  }

  /**
   * Routes one key press by screenState. On the map it sets movement flags, opens the tab menu or
   * interacts with what is ahead; in menus it passes the key to the open Menu and handles back and
   * confirm itself. In most states the codes -7 and 21 act as back, and -6, -5, 20, 22 and 53 (the
   * '5' key) act as confirm. While inputBlocked is set, every key is dropped.
   */
  public final void keyPressed(int keyCode) {
    // With absoluteKeys set, negative device codes are folded onto positive values before
    // matching.
    if (Tools.absoluteKeys) {
      keyCode = Math.abs(keyCode);
    }

    if (inputBlocked) {
      return;
    }

    switch (screenState) {
      // State 11, walking on the map.
      case 11: {
        switch (keyCode) {
          case -7:
          case 21: {
            // 打开图标菜单
            for (int i = 1; i <= 5; i++) {
              itemIcons[i - 1] = iApp.resources.loadImage("/i" + i + ".i");
            }
            iconMenu = new Menu(itemIcons, (iApp.width - 120) / 2, iApp.height - 45, 1, 5);
            iconMenu.descriptions = GameData.tabMenuItems;
            iconMenu.cellWidth = 24;
            iconMenu.cellHeight = 24;
            iconMenu.bordered = false;
            iconMenu.hasIcon = false;
            iconMenu.animated = true;
            iconMenu.reset();
            iconMenu.selected = spellMenuSelection;
            iconMenu.setListener(this);
            iconMenu.show();
            screenState = 16;
            break;
          }

          case -6:
          case -5:
          case 20:
          case 22:
          case 53: {
            // canMoveActor runs first. If the hero is blocked by an active actor, it has already
            // started that actor's touch script and set the state to 3, so this branch stops. The
            // rest runs only when the hero is blocked and no script is running.
            if ((canMoveActor(hero)) || (scriptState != 5)) {
              break;
            }
            // When the block is not terrain (the map edge or an inactive actor), the actor at
            // activeActorId, if any, gets face with the hero's direction, and its touch script
            // runs.
            if (!blockedFlag) {
              if (getActorById(activeActorId) != null) {
                getActorById(activeActorId).face(hero.direction);
                loadScript(scenePack, getActorById(activeActorId).touchScript);
                setScriptState(3);
              }
              break;
            }
            // When the block is terrain, the event of the cell that canMoveActor reported runs, if
            // that cell has one.
            if ((hoverTile >= 0) && (hoverTile < mapCols * mapRows) && (mapEvents[hoverTile] != null)) {
              loadScript(scenePack, "/" + mapEvents[hoverTile]);
              setScriptState(3);
            }
            break;
          }

          case -4:
          case 5:
          case 54: {
            // Movement keys only set flags; handleHeldKeys moves the hero once per tick while a
            // flag stays set.
            moveRightHeld = true;
            break;
          }

          case -3:
          case 2:
          case 52: {
            moveLeftHeld = true;
            break;
          }

          case -2:
          case 6:
          case 56: {
            moveDownHeld = true;
            break;
          }

          case -1:
          case 1:
          case 50: {
            // An up press breaks the '*' sequence counted for the gold code.
            comboCount = 0;
            moveUpHeld = true;
            break;
          }

          // '*' restarts the hold count and adds one to the sequence; handleHeldKeys counts
          // holdTicks while the key stays down.
          case 42: {
            holdTicks = 0;
            starHeld = true;
            comboCount = comboCount + 1;
            break;
          }

          // '0' after exactly eight '*' presses gives five gold per tick that the last '*' was
          // held, so a 20-tick hold pays 100. holdTicks is read before the reset below.
          case 48: {
            if (comboCount == 8) {
              giveGold(holdTicks * 5, true);
            }
            break;
          }

          // '1' runs the scene pack's mission script when the pack lists it at an index above 0
          // and '*' has been pressed since the last up key.
          case 49: {
            String missionScript = "/MISSIONX.s";
            if ((scenePack.indexOf(missionScript) > 0) && (comboCount > 0)) {
              loadScript(scenePack, missionScript);
              setScriptState(3);
            }
            break;
          }
        }
        // Every map key clears holdTicks, so a hold only counts until the next key press.
        holdTicks = 0;
        return;
      }
      // State 12, dialog. A confirm key scrolls two lines, or one line near the end, and closes
      // the dialog once the first shown line reaches the last line. With three lines: 0 goes to 1,
      // because 0 + 2 already reaches index 2; then 1 + 2 reaches 2, so the scroll becomes 2, the
      // dialog closes and the script resumes.
      case 12: {
        if ((keyCode != -6)
            && (keyCode != 53)
            && (keyCode != -2)
            && (keyCode != 56)
            && (keyCode != -5)
            && (keyCode != 20)
            && (keyCode != 6)
            && (keyCode != 20)
            && (keyCode != 22)) {
          break;
        }
        if (dialogScroll + 2 >= dialogLines.length - 1) {
          dialogScroll++;
        } else {
          dialogScroll += 2;
        }
        if (dialogScroll >= dialogLines.length - 1) {
          setScriptState(3);
          screenState = 11;
          return;
        }
        break;
      }

      // State 14: any key removes the black backdrop and resumes the script, while the popup stays
      // until updateTick's timer ends.
      case 14: {
        blackout = false;
        setScriptState(3);
        return;
      }

      // State 16: the icon menu keeps its cursor in spellMenuSelection so that it reopens on the
      // same icon; back closes the menu and frees the icons.
      case 16: {
        iconMenu.handleKey(keyCode);
        spellMenuSelection = (byte) iconMenu.getSelected();
        if ((keyCode != -7)
            && (keyCode != 21)) {
          break;
        }
        iconMenu = null;

        for (int i = 0; i < itemIcons.length; i++) {
          itemIcons[i] = null;
        }
        System.gc();
        screenState = 11;
        return;
      }
      // State 17, status screen: back or confirm closes it.
      case 17: {
        if ((keyCode != -7)
            && (keyCode != -6)
            && (keyCode != 53)
            && (keyCode != -5)
            && (keyCode != 21)
            && (keyCode != 22)
            && (keyCode != 20)) {
          break;
        }
        statusMenu = null;
        screenState = 11;
        return;
      }
      // State 18, main menu: back closes it, and choices arrive through onMenuAction.
      case 18: {
        mainMenu.handleKey(keyCode);
        if ((keyCode != -7)
            && (keyCode != 21)) {
          break;
        }
        mainMenu = null;
        screenState = 11;
        return;
      }
      // State 19, battle: keys reach the battle menu only while its cursor is enabled, and the
      // battle steps switch the cursor off during animations.
      case 19: {
        if ((battleMenu != null) && (battleMenu.cursorEnabled)) {
          battleMenu.handleKey(keyCode);
          return;
        }
        break;
      }
      // State 20, item shop menu: back returns to the map.
      case 20: {
        shopMenu.handleKey(keyCode);
        if ((keyCode == -7)
            || (keyCode == 21)) {
          shopMenu = null;
          screenState = 11;
          return;
        }
        break;
      }
      // State 21, buying items: the title follows the description of the entry under the cursor.
      // Back returns to the shop menu, and confirm opens the shared confirm titled 购买物品, which
      // onMenuAction reads.
      case 21: {
        buyItemMenu.handleKey(keyCode);
        buyItemMenu.title = GameData.itemDescriptions[buyItemMenu.getSelected()];
        if ((keyCode == -7)
            || (keyCode == 21)) {
          screenState = 20;
          shopMenu.show();
        }
        if ((keyCode == -6)
            || (keyCode == 53)
            || (keyCode == -5)
            || (keyCode == 22)
            || (keyCode == 20)) {
          confirmMenu.title = "购买物品";
          confirmMenu.reset();
          confirmMenu.show();
          screenState = 23;
          return;
        }
        break;
      }
      // State 22, selling items: confirm opens the confirm only while the inventory holds
      // something.
      case 22: {
        sellItemMenu.handleKey(keyCode);
        if ((keyCode == -7)
            || (keyCode == 21)) {
          screenState = 20;
          sellItemMenu = null;
          shopMenu.show();
        }
        if ((keyCode == 53 || keyCode == -6 || keyCode == -5 || keyCode == 22 || keyCode == 20) && (inventory
            .size() > 0)) {
          confirmMenu.title = "卖出物品";
          confirmMenu.reset();
          confirmMenu.show();
          screenState = 23;
          return;
        }
        break;
      }

      // States 23 and 26, confirm dialog: back reopens the list named by the confirm's title in
      // its own state, and the choice itself is handled in onMenuAction.
      case 23:
      case 26: {
        confirmMenu.handleKey(keyCode);
        if ((keyCode == -7)
            || (keyCode == 21)) {
          if (confirmMenu.title.compareTo("购买物品") == 0) {
            buyItemMenu.show();
            screenState = 21;
          } else if (confirmMenu.title.compareTo("卖出物品") == 0) {
            sellItemMenu.show();
            screenState = 22;
          } else if (confirmMenu.title.compareTo("使用物品") == 0) {
            // An item confirm opened from battle returns to the battle item list (state 25);
            // otherwise it returns to the field list (state 24).
            if (returnState == 19) {
              itemMenu.show();
              screenState = 25;
            } else {
              itemMenu.show();
              screenState = 24;
            }
          }
          if (confirmMenu.title.compareTo("购买装备") == 0) {
            buyEquipMenu.show();
            screenState = 34;
            return;
          }
          if (confirmMenu.title.compareTo("卖出装备") == 0) {
            sellEquipMenu.show();
            screenState = 35;
            return;
          }
          if (confirmMenu.title.compareTo("更换装备") == 0) {
            equipChangeMenu.show();
            screenState = 30;
            return;
          }
          break;
        }
        break;
      }

      // States 24 and 25, item list on the field or in battle; the description title is kept up to
      // date only outside battle.
      case 24:
      case 25: {
        itemMenu.handleKey(keyCode);
        if (itemMenu.getSelected() >= 0) {
          if (returnState != 19) {
            itemMenu.title = GameData.itemDescriptions[itemTypeOf(itemMenu.getSelected())];
          }
        }
        if ((keyCode == -7)
            || (keyCode == 21)) {
          // Back returns to the battle menu or to the map, depending on where the list was opened.
          if (returnState == 19) {
            battleMenu.show();
            screenState = 19;
          } else {
            screenState = 11;
          }
        }
        if ((keyCode == 53 || keyCode == -6 || keyCode == -5 || keyCode == 22 || keyCode == 20) && (itemMenu.items.length > 0)) {
          if (itemMenu.getSelected() >= 0) {
            if (returnState == 19) {
              // Item type 5 cannot be used in battle.
              if (itemTypeOf(itemMenu.getSelected()) == 5) {
                showMessage("此物品不能在战斗中使用！", 500, (byte) 0);
                return;
              }
            }
            confirmMenu.title = "使用物品";
            confirmMenu.reset();
            confirmMenu.show();
            // In battle the confirm uses state 26, so paint keeps the battle scene behind it.
            if (returnState == 19) {
              screenState = 26;
            } else {
              screenState = 23;
              return;
            }
          }
        }
        break;
      }

      // State 28, spell list: the title shows the description of the spell under the cursor.
      case 28: {
        spellMenu.handleKey(keyCode);
        if (spellMenu.getSelected() >= 0) {
          spellMenu.title = (GameData.magicDescs[spellIds[spellMenu.getSelected()]]);
        }
        if ((keyCode == -7)
            || (keyCode == 21)) {
          screenState = 11;
          return;
        }
        break;
      }

      // State 30, changing equipment: the title shows the item's description and required level.
      case 30: {
        equipChangeMenu.handleKey(keyCode);
        if (equipChangeMenu.getSelected() >= 0) {
          StringBuffer label = new StringBuffer();
          label.append((GameData.equipDescriptions[equipIds[equipChangeMenu.getSelected()]]));

          label = label.append(" Level:");
          label = label.append((GameData.equipLevels[equipIds[equipChangeMenu.getSelected()]]));
          equipChangeMenu.title = (label.toString());
        }

        if ((keyCode == -7)
            || (keyCode == 21)) {
          screenState = 11;
          return;
        }
        if (((keyCode == -6)
            || (keyCode == 53)
            || (keyCode == -5)
            || (keyCode == 22)
            || (keyCode == 20))
            && (equipChangeMenu.getSelected() >= 0)) {
          byte equipId;
          if ((equipId = equipIds[equipChangeMenu.getSelected()]) >= 0) {
            // A piece of equipment that is already worn cannot be selected for changing.
            if ((equipId == equippedWeapon) || (equipId == equippedArmor)) {
              showMessage("此装备正在使用中！", 500, (byte) 0);
            } else {
              confirmMenu.title = "更换装备";
              confirmMenu.reset();
              confirmMenu.show();
              screenState = 23;
            }
          }
          return;
        }
        break;
      }

      // State 31, fight submenu: back returns to the battle menu.
      case 31: {
        fightMenu.handleKey(keyCode);
        if ((keyCode == -7)
            || (keyCode == 21)) {
          battleMenu.show();
          screenState = 19;
          return;
        }
        break;
      }

      // State 32, battle spell list. Confirm checks MP against the spell's cost, then brings the
      // battle menu back, applies the spell and starts step 58.
      case 32: {
        spellBattleMenu.handleKey(keyCode);
        if ((keyCode == -7)
            || (keyCode == 21)) {
          fightMenu.show();
          screenState = 31;
          return;
        }
        if (((keyCode == 53)
            || (keyCode == -6)
            || (keyCode == -5)
            || (keyCode == 22)
            || (keyCode == 20))
            && (spellBattleMenu.getSelected() >= 0)) {
          spellIndex = spellIds[spellBattleMenu.getSelected()];
          if (hero.mp < (GameData.magicCosts[spellIndex])) {
            showMessage("法力不足，无法使用此魔法！", 400, (byte) 1);
            return;
          }
          battleMenu.show();
          screenState = 19;
          applySpell(spellIndex);
          beginBattleState(58);
          return;
        }
        break;
      }

      // State 33, equipment shop menu: back returns to the map.
      case 33: {
        equipShopMenu.handleKey(keyCode);
        if ((keyCode == -7)
            || (keyCode == 21)) {
          screenState = 11;
          return;
        }
        break;
      }

      // State 34, buying equipment: the title follows the cursor, and confirm opens the confirm
      // titled 购买装备.
      case 34: {
        buyEquipMenu.handleKey(keyCode);
        buyEquipMenu.title = GameData.equipDescriptions[buyEquipMenu.getSelected()];
        if ((keyCode == -7)
            || (keyCode == 21)) {
          screenState = 33;
          buyEquipMenu = null;
          equipShopMenu.show();
        }
        if ((keyCode == -6)
            || (keyCode == 53)
            || (keyCode == -5)
            || (keyCode == 22)
            || (keyCode == 20)) {
          confirmMenu.title = "购买装备";

          confirmMenu.reset();
          confirmMenu.show();
          screenState = 23;
          return;
        }
        break;
      }

      // State 35, selling equipment: confirm opens the confirm only while equipment is owned.
      case 35: {
        sellEquipMenu.handleKey(keyCode);
        if ((keyCode == -7)
            || (keyCode == 21)) {
          screenState = 33;
          sellEquipMenu = null;
          equipShopMenu.show();
        }
        if ((keyCode == 53 || keyCode == -6 || keyCode == -5 || keyCode == 22 || keyCode == 20) && (equipCount > 0)) {
          confirmMenu.title = "卖出装备";
          confirmMenu.reset();
          confirmMenu.show();
          screenState = 23;
        }
        break;
      }

      // State 37, SMS items; code 9 also closes this list.
      case 37: {
        smsItemMenu.handleKey(keyCode);
        smsItemMenu.title = GameData.smsItemDescriptions[smsItemMenu.getSelected()];

        if ((keyCode == -7)
            || (keyCode == 9)
            || (keyCode == 21)) {
          screenState = 11;
          return;
        }
        break;
      }

      // State 38, SMS equipment; code 9 also closes this list.
      case 38: {
        smsEquipMenu.handleKey(keyCode);
        smsEquipMenu.title = GameData.equipDescriptions[smsEquipMenu.getSelected()];
        if ((keyCode == -7)
            || (keyCode == 9)
            || (keyCode == 21)) {
          screenState = 11;
          return;
        }
        break;
      }
    }
  }

  /**
   * Any key release clears every movement flag and the '*' hold, so releasing one key also stops
   * movement from any other key still held down.
   */
  public final void keyReleased(int keyCode) {
    moveRightHeld = false;
    moveLeftHeld = false;
    moveDownHeld = false;
    moveUpHeld = false;
    starHeld = false;
    switch (keyCode) {
      case -4:
      case 5:
      case 54: {
        moveRightHeld = false;
        break;
      }

      case -3:
      case 2:
      case 52: {
        moveLeftHeld = false;
        return;
      }

      case -2:
      case 6:
      case 56: {
        moveDownHeld = false;
        return;
      }

      case -1:
      case 1:
      case 50: {
        moveUpHeld = false;
        return;
      }

      case 42: {
        starHeld = false;
        return;
      }
    }
  }

  /**
   * Lists learned spells by name, with at most five rows. battle == 0 gives the wide field list,
   * titled with the first spell's description or 没有任何魔法 when there are none; any other value gives
   * the compact battle list.
   */
  public final Menu buildSpellMenu(int battle) {
    String names[] = new String[spellCount];
    for (int i = 0; i < spellCount; i++) {
      names[i] = GameData.magicNames[spellIds[i]];
    }

    byte rows;
    if ((rows = spellCount) > 5) {
      rows = 5;
    }

    Menu menu;
    if (battle == 0) {
      (menu = new Menu(names, (iApp.width / 2 - 60), 20, rows, 1)).title = "没有任何魔法";

      if (spellCount > 0) {
        menu.title = GameData.magicDescs[spellIds[0]];
      }
      menu.cellWidth = 126;
    } else {
      (menu = new Menu(names, 50, 15, 4, 1)).cellWidth = 90;
    }

    return menu;
  }

  /**
   * Lists owned equipment in up to five rows; the title shows the first item's description and
   * required level, or 没有任何装备 when the list is empty.
   */
  public final Menu buildEquipMenu() {
    String names[] = new String[equipCount];
    for (int i = 0; i < equipCount; i++) {
      names[i] = GameData.equipNames[equipIds[i]];
    }

    byte rows;
    if ((rows = equipCount) > 5) {
      rows = 5;
    }

    Menu menu;
    (menu = new Menu(names, (iApp.width / 2 - 60), 20, rows, 1)).title = "没有任何装备";

    if (equipCount > 0) {
      StringBuffer stringbuffer = new StringBuffer();
      stringbuffer.append(GameData.equipDescriptions[equipIds[0]]);

      stringbuffer.append(" Level:");
      stringbuffer.append(GameData.equipLevels[equipIds[0]]);
      menu.title = stringbuffer.toString();
    }
    menu.cellWidth = 126;
    return menu;
  }

  /**
   * Builds an equipment list for mode i. Mode 1 shows every entry of equipNames except the last,
   * with its price; mode 2 shows owned equipment at half price for selling; mode 4 shows the SMS
   * equipment names for the same count as mode 1; other modes give that many null entries. Rows
   * are capped at five, so with six names, mode 1 lists five entries in five rows.
   */
  public final Menu buildShopMenu(int i) {
    int j = GameData.equipNames.length - 1;
    String[] as;
    if (i == 1) {
      as = new String[j];
      for (int k = 0; k < j; k++) {
        as[k] = GameData.equipNames[k] + " - " + GameData.equipPrices[k] + "元";
      }

    } else if (i == 2) // 卖出装备
    {
      j = equipCount;
      as = new String[j];
      for (int i1 = 0; i1 < j; i1++) {
        // Selling pays half the listed price, rounded down, so 45 becomes 22.
        as[i1] = GameData.equipNames[equipIds[i1]] + " - " + (GameData.equipPrices[equipIds[i1]] / 2) + "元";
      }

    } else if (i == 4) {
      as = new String[j];
      for (int j1 = 0; j1 < j; j1++) {
        as[j1] = GameData.smsEquipNames[j1];
      }

    } else {
      as = new String[j];
    }
    if (j > 5) {
      j = 5;
    }
    Menu menu = new Menu(as, (iApp.width / 2 - 60), 20, j, 1);

    if (i == 1 && equipCount > 0) {
      menu.title = (GameData.equipDescriptions[equipIds[0]]);
    }

    if (i == 2) {
      menu.title = "卖出装备";
    }
    if (i == 4 && equipCount > 0) {
      menu.title = (GameData.equipDescriptions[equipIds[0]]);
    }
    menu.cellWidth = 126;
    menu.setListener(this);
    menu.reset();
    return menu;
  }

  /**
   * Lists inventory entries by the name part of their drugShopItems entry (token 1 when split on
   * '-', trimmed). Mode 1 appends the half-price sale value. Mode 2 gives the narrow battle list
   * without a description title. Other modes show the first item's description, or 没有任何物品 when the
   * inventory is empty.
   */
  public final Menu buildItemSelectMenu(int mode) {
    String as[] = new String[inventory.size()];
    for (int j2 = 0; j2 < as.length; j2++) {
      int type = itemTypeOf(j2);
      as[j2] = Tools.token(GameData.drugShopItems[type], 1, "-").trim();
      if (mode == 1) {
        as[j2] += " - " + itemPriceOf(type) / 2 + "元";
      }
    }

    int rows;
    if ((rows = as.length) > 5) {
      rows = 5;
    }
    Menu menu;
    if (mode == 2) {
      (menu = new Menu(as, 36, 20, 4, 1)).cellWidth = 64;
    } else {
      (menu = new Menu(as, (iApp.width / 2 - 60), 20, rows, 1)).cellWidth = 126;
      menu.title = "没有任何物品";
      if (as.length > 0) {
        if (mode != 2) // mode : 0,使用物品 1，卖出物品
        {
          menu.title = GameData.itemDescriptions[itemTypeOf(0)];
        }
      }
    }
    menu.reset();
    return menu;
  }

  /**
   * Frees the battle background and battle menus and reloads the map tiles, returning from battle
   * to the map view.
   */
  public final void reloadMapImage() {
    battleBackground = null;
    spellBattleMenu = null;
    fightMenu = null;
    battleMenu = null;
    System.gc();
    loadMapTiles(mapImageName);
  }

  /**
   * Called by the menus when an entry is chosen; source identifies the menu. The method performs
   * the entry's action and sets the next screenState for the SMS shops, tab icons, main menu,
   * battle commands, shop lists and the confirm dialog. For the confirm dialog, index 0 carries
   * out the action named by the dialog's title.
   */
  public final void onMenuAction(Object source, int event, int index) {
    // 发送短信购道具
    if (source == smsItemMenu) {
      // Each entry sends an SMS through iApp.canvas.sendSms and grants the items only when the
      // send reports success. By then showTextPopup has switched to state 14, so addItem charges
      // no gold.
      switch (smsItemMenu.getSelected()) {
        case 0: {
          if (iApp.canvas.sendSms(gatewayId, smsBarrierId + iApp.canvas.lang + "2007 短信购买 得到5个活血药，继续游戏！")) {
            showTextPopup("得到5个活血药", 1000);
            for (int k2 = 0; k2 < 5; k2++) {
              addItem(0, false);
            }
          }
          break;
        }

        case 1: {
          if (iApp.canvas.sendSms(gatewayId, smsBarrierId + iApp.canvas.lang + "2007 短信购买 得到2个治疗药，继续游戏！")) {
            showTextPopup("得到2个治疗药", 1000);
            for (int l2 = 0; l2 < 2; l2++) {
              addItem(1, false);
            }
          }
          break;
        }

        case 2: {
          if (iApp.canvas.sendSms(gatewayId, smsBarrierId + iApp.canvas.lang + "2007 短信购买 得到5个回神药，继续游戏！")) {
            showTextPopup("得到5个回神药", 1000);
            for (int i3 = 0; i3 < 5; i3++) {
              addItem(2, false);
            }
          }
          break;
        }

        case 3: {
          if (iApp.canvas.sendSms(gatewayId, smsBarrierId + iApp.canvas.lang + "2007 短信购买 得到2个魔力水，继续游戏！")) {
            showTextPopup("得到2个魔力水", 1000);
            for (int j3 = 0; j3 < 2; j3++) {
              addItem(3, false);
            }

          }
          break;
        }

        case 4: {
          if (iApp.canvas.sendSms(gatewayId, smsBarrierId + iApp.canvas.lang + "2007 短信购买 得到1个万能药，继续游戏！")) {
            showTextPopup("得到1个万能药", 1000);
            addItem(4, false);
          }
          break;
        }

        case 5: {
          if (iApp.canvas.sendSms(gatewayId, smsBarrierId + iApp.canvas.lang + "2007 短信购买 得到1个回村符，继续游戏！")) {
            showTextPopup("得到1个回村符", 1000);
            addItem(5, false);
          }
          break;
        }
      }
      return;
    }
    // 发送短信购装备
    if (source == smsEquipMenu) {
      // Equipment already owned is refused before any SMS is sent; the popup shown on success
      // switches to state 14, so addEquip charges no gold.
      switch (smsEquipMenu.getSelected()) {
        case 0: {
          if (hasEquip(0)) {
            screenState = 11;
            showMessage("已有此装备！", 500, (byte) 0);
            break;
          }
          if (iApp.canvas.sendSms(gatewayId, smsBarrierId + iApp.canvas.lang + "2007 短信购买 得到1个青铜剑，继续游戏！")) {
            showTextPopup("得到一个青铜剑", 1000);
            addEquip((byte) 0, false);
          }
          break;
        }
        case 1: {
          if (hasEquip(1)) {
            screenState = 11;
            showMessage("已有此装备！", 500, (byte) 0);
            break;
          }
          if (iApp.canvas.sendSms(gatewayId, smsBarrierId + iApp.canvas.lang + "2007 短信购买 得到1个月痕剑，继续游戏！")) {
            showTextPopup("得到1个月痕剑", 1000);
            addEquip((byte) 1, false);
          }
          break;
        }
        case 2: {
          if (hasEquip(2)) {
            screenState = 11;
            showMessage("已有此装备！", 500, (byte) 0);
            break;
          }
          if (iApp.canvas.sendSms(gatewayId, smsBarrierId + iApp.canvas.lang + "2007 短信购买 得到1个封魔剑，继续游戏！")) {
            showTextPopup("得到1个封魔剑", 1000);
            addEquip((byte) 2, false);
          }
          break;
        }
        case 3: {
          if (hasEquip(3)) {
            screenState = 11;
            showMessage("已有此装备！", 500, (byte) 0);
            break;
          }
          if (iApp.canvas.sendSms(gatewayId, smsBarrierId + iApp.canvas.lang + "2007 短信购买 得到1个圆木盾，继续游戏！")) {
            showTextPopup("得到1个圆木盾", 1000);
            addEquip((byte) 3, false);
          }
          break;
        }
        case 4: {
          if (hasEquip(4)) {
            screenState = 11;
            showMessage("已有此装备！", 500, (byte) 0);
            break;
          }
          if (iApp.canvas.sendSms(gatewayId, smsBarrierId + iApp.canvas.lang + "2007 短信购买 得到1个魔石盾，继续游戏！")) {
            showTextPopup("得到1个魔石盾", 1000);
            addEquip((byte) 4, false);
          }
          break;
        }
        case 5: {
          if (hasEquip(5)) {
            screenState = 11;
            showMessage("已有此装备！", 500, (byte) 0);
            break;
          }
          if (iApp.canvas.sendSms(gatewayId, smsBarrierId + iApp.canvas.lang + "2007 短信购买 得到1个镇魔盾，继续游戏！")) {
            showTextPopup("得到1个镇魔盾", 1000);
            addEquip((byte) 5, false);
          }
          break;
        }
      }
      return;
    }
    if (source == iconMenu) {
      switch (index) {
        case 0: // 状态
        {
          String labels[] = new String[GameData.statusLabels.length];
          for (int a3 = 0; a3 < GameData.statusLabels.length; a3++) {
            labels[a3] = GameData.statusLabels[a3];
          }

          statusMenu = new Menu(labels, (iApp.width / 2 - 60), 20, 7, 1);
          statusMenu.setListener(this);
          statusMenu.cursorEnabled = false;
          statusMenu.cellWidth = 138;
          statusMenu.autoHeight();
          statusMenu.autoWidth();
          statusMenu.scrollX = -5;
          statusMenu.items[0] = GameData.statusLabels[0] + (hero.exp) + " (" + hero.level + "" + "级" + ")";

          statusMenu.items[1] = GameData.statusLabels[1] + hero.gold;
          statusMenu.items[2] = GameData.statusLabels[2] + hero.hp + "/" + hero.maxHp;
          statusMenu.items[3] = GameData.statusLabels[3] + hero.mp + "/" + hero.maxMp;
          String s1 = "空";
          if (equippedWeapon != -1) {
            s1 = GameData.equipNames[equippedWeapon];
          }
          statusMenu.items[4] = GameData.statusLabels[4] + s1;

          String s2 = "空";
          if (equippedArmor != -1) {
            s2 = GameData.equipNames[equippedArmor];
          }

          statusMenu.items[5] = GameData.statusLabels[5] + s2;
          statusMenu.items[6] = GameData.statusLabels[6] + (hero.attack) + "/" + (hero.defense);

          statusMenu.show();
          screenState = 17;
          break;
        }
        case 1: // 背包
        {
          itemMenu = buildItemSelectMenu(0);
          itemMenu.show();
          itemMenu.autoHeight();
          itemMenu.autoWidth();
          // returnState 24 marks the list as opened from the field.
          returnState = 24;
          screenState = 24;
          break;
        }
        case 2: // 装备
        {
          equipChangeMenu = buildEquipMenu();
          equipChangeMenu.autoHeight();
          equipChangeMenu.autoWidth();
          equipChangeMenu.reset();
          equipChangeMenu.show();
          screenState = 30;
          break;
        }
        case 3: // 法术
        {
          spellMenu = buildSpellMenu(0);
          spellMenu.autoHeight();
          spellMenu.autoWidth();
          spellMenu.reset();
          spellMenu.show();
          screenState = 28;
          break;
        }
        case 4: {
          // 主菜单
          String as[] = new String[GameData.mainMenuLabels.length];

          for (int k2 = 0; k2 < GameData.mainMenuLabels.length; k2++) {
            as[k2] = GameData.mainMenuLabels[k2];
          }

          mainMenu = new Menu(as, (iApp.width / 2 - 45), 20, 6, 1);
          mainMenu.setListener(this);
          mainMenu.cellWidth = 105;
          mainMenu.autoHeight();
          mainMenu.autoWidth();
          mainMenu.reset();
          // Appends the current on/off text to the music and vibration entries.
          refreshMenuLabels();

          mainMenu.show();
          screenState = 18;
          break;
        }
      }
      return;
    }
    if (source == mainMenu) {
      switch (index) {
        case 0: // 存档
        {
          saveGame();
          break;
        }
        case 1: // 读档
        {
          loadGame();
          break;
        }
        case 2: // 音乐
        {
          // Toggles the music setting, then rewrites the label to match.
          if (MainCanvas.soundOn == 1) {
            iApp.canvas.setMusic(false);
          } else {
            iApp.canvas.setMusic(true);
          }
          refreshMenuLabels();
          break;
        }
        case 3: // 震动
        {
          if (MainCanvas.vibrateOn == 1) {
            iApp.canvas.setVibrate(false);
          } else {
            iApp.canvas.setVibrate(true);
          }
          refreshMenuLabels();
          break;
        }
        // Entry 4 leaves for the main menu without saving.
        case 4: {
          clearScene();
          break;
        }
        case 5: // 退出
        {
          // Exit saves first and then leaves for the main menu.
          screenState = -1;
          saveGame();
          clearScene();
          return;
        }
      }
      return;
    }

    if (source == battleMenu) {
      switch (index) {
        case 0: // 攻击
        {
          fightMenu.show();
          screenState = 31;
          break;
        }
        case 1: // 道具
        {
          // Opening the bag rolls a round without a hero attack up front, so the enemy's counter
          // after an item uses the hero's defense at 80 to 99 percent.
          rollBattleStats(1);
          if (screenState == 19) {
            // In battle (state 19) the compact item list is used.
            itemMenu = buildItemSelectMenu(2);
          } else {
            itemMenu = buildItemSelectMenu(0);
          }
          itemMenu.show();
          returnState = 19;
          screenState = 25;
          break;
        }
        // Entry 2 skips the hero's attack: it rolls a defensive round and goes straight to the
        // enemy's turn (step 54).
        case 2: {
          rollBattleStats(1);
          beginBattleState(54);
          break;
        }
        case 3: // 逃走
        {
          // Fleeing fails when nextInt() is odd, about half the time; a failed attempt gives the
          // enemy a normal round against the hero's 40 to 59 percent defense.
          if (iApp.random.nextInt() % 2 != 0) {
            showMessage("撤退失败！", 300, (byte) 0);
            rollBattleStats(0);
            beginBattleState(54);
            break;
          }
          // A successful escape restores the map and turns the enemy, which stays on the map.
          reloadMapImage();
          if (getActorById(activeActorId).direction == hero.direction) {
            getActorById(activeActorId).face(hero.direction);
          } else {
            getActorById(activeActorId).setDirection(hero.direction);
          }

          screenState = 11;
          break;
        }
      }
      return;
    } else if (source == fightMenu) {
      switch (index) {
        case 0: {
          // 普通攻击
          rollBattleStats(0);
          // After both sides are rolled, the lunge (step 52) starts and the battle menu returns to
          // the front.
          beginBattleState(52);
          battleMenu.show();
          screenState = 19;
          break;
        }
        case 1: {
          // 魔法攻击
          spellBattleMenu.show();
          screenState = 32;
          break;
        }
      }
      return;
    } else if (source == shopMenu) {
      switch (index) {
        case 0: // 道具购买
        {
          // The same shop menu serves the gold shop (type 1) and the SMS shop (type 3).
          if (shopType == 1) {
            buyItemMenu.reset();
            buyItemMenu.title = GameData.itemDescriptions[0];
            buyItemMenu.show();
            screenState = 21;
          } else if (shopType == 3) {
            smsItemMenu.reset();
            smsItemMenu.title = GameData.smsItemDescriptions[0];
            smsItemMenu.show();
            screenState = 37;
          }
          break;
        }
        case 1: // 道具卖出
        {
          sellItemMenu = buildItemSelectMenu(1);
          sellItemMenu.autoHeight();
          sellItemMenu.autoWidth();
          sellItemMenu.setListener(this);
          sellItemMenu.title = "卖出物品";
          sellItemMenu.show();
          screenState = 22;
          break;
        }
      }
      return;
    } else if (source == equipShopMenu) {
      switch (index) {
        case 0: // 装备购买
        {
          // The equipment shop menu opens the gold list for type 2 and the SMS list for type 4.
          if (shopType == 2) {
            buyEquipMenu = buildShopMenu(1);
            buyEquipMenu.autoHeight();
            buyEquipMenu.autoWidth();
            buyEquipMenu.title = GameData.equipDescriptions[0];
            buyEquipMenu.show();
            screenState = 34;
          } else if (shopType == 4) {
            smsEquipMenu = buildShopMenu(4);
            buyEquipMenu.autoHeight();
            buyEquipMenu.autoWidth();
            smsEquipMenu.title = GameData.equipDescriptions[0];
            smsEquipMenu.show();
            screenState = 38;
          }

          break;
        }
        case 1: // 装备卖出
        {
          sellEquipMenu = buildShopMenu(2);
          sellEquipMenu.autoHeight();
          sellEquipMenu.autoWidth();
          sellEquipMenu.setListener(this);
          sellEquipMenu.title = "卖出装备";
          sellEquipMenu.show();
          screenState = 35;
          break;
        }
      }
      return;
    } else if (source == confirmMenu) {
      // 购买物品
      if (confirmMenu.title.compareTo("购买物品") == 0) {
        // screenState is set to 21 before addItem, because addItem checks funds and charges gold
        // only in state 21.
        buyItemMenu.show();
        screenState = 21;
        if (index == 0) {
          addItem(buyItemMenu.getSelected(), false);
        }
        return;
      }
      // 购买装备
      if (confirmMenu.title.compareTo("购买装备") == 0) {
        // screenState must be 34 before addEquip, which deducts the price only in that state.
        buyEquipMenu.show();
        screenState = 34;
        if (index == 0) {
          int k1;
          // The gold check happens here, because addEquip deducts the price without checking
          // funds.
          if (hero.gold < (GameData.equipPrices[k1 = buyEquipMenu.getSelected()])) {
            showMessage("金币不足！", 500, (byte) 0);
          } else {
            addEquip((byte) k1, false);
          }
        }
        return;
      }
      // 卖出装备
      if (confirmMenu.title.compareTo("卖出装备") == 0) {
        if (index == 0) {
          byte equipId = equipIds[sellEquipMenu.getSelected()];
          int oldCursor = 0;
          // Worn equipment cannot be sold.
          if (equipId == equippedWeapon || equipId == equippedArmor) {
            showMessage("此装备正在使用中，无法卖出！", 500, (byte) 0);
          } else {
            hero.gold = hero.gold + (GameData.equipPrices[equipId]) / 2;
            oldCursor = sellEquipMenu.selected;
            // 删除一件装备后后方的所有数据往前移动
            for (int k3 = sellEquipMenu.getSelected(); k3 < equipIds.length - 1; k3++) {
              equipIds[k3] = equipIds[k3 + 1];
            }

            // The list is rebuilt and the cursor clamped: selling the last of three items leaves
            // cursor 2 beyond the new last index 1, so the cursor moves to 1.
            equipCount = (byte) (equipCount - 1);
            sellEquipMenu = buildShopMenu(2);
            if (oldCursor > sellEquipMenu.items.length - 1) {
              sellEquipMenu.selected = oldCursor - 1;
            } else {
              sellEquipMenu.selected = oldCursor;
            }
          }
        }
        screenState = 35;
        sellEquipMenu.show();
        return;
      }
      // 卖出物品
      if (confirmMenu.title.compareTo("卖出物品") == 0) {
        if (index == 0) {
          int selected = sellItemMenu.getSelected();
          int type;
          if ((type = itemTypeOf(selected)) >= 0) {
            // The entry is removed before the rebuild so that the new list and the cursor clamp
            // see the shorter inventory.
            inventory.removeElementAt(selected);

            int oldCursor = sellItemMenu.selected;
            sellItemMenu = buildItemSelectMenu(1);
            if (oldCursor > sellItemMenu.items.length - 1) {
              sellItemMenu.selected = oldCursor - 1;
            } else {
              sellItemMenu.selected = oldCursor;
            }
            sellItemMenu.setListener(this);
            sellItemMenu.title = "卖出物品";
            sellItemMenu.show();

            // Half the item's price, rounded down, is paid after the list refreshes.
            hero.gold = hero.gold + itemPriceOf(type) / 2;
          }
        }
        screenState = 22;
        sellItemMenu.show();
        return;
      }

      // 更换装备
      if (confirmMenu.title.compareTo("更换装备") == 0) {
        if (index == 0) {
          byte equipId = equipIds[equipChangeMenu.getSelected()];
          // 需求等级
          if (hero.level >= (GameData.equipLevels[equipId])) {
            // An item with a positive attack bonus counts as a weapon, and anything else as
            // armour. The old item's bonus is removed before the new one is added, which keeps
            // hero.attack and hero.defense equal to base plus worn bonus.
            if (GameData.attackBonuses[equipId] > 0) {
              if (equippedWeapon >= 0) {
                hero.attack = hero.attack - GameData.attackBonuses[equippedWeapon];
              }
              hero.attack = hero.attack + GameData.attackBonuses[equipId];
              equippedWeapon = equipId;
            } else {
              if (equippedArmor >= 0) {
                hero.defense = hero.defense - GameData.defenseBonuses[equippedArmor];
              }
              hero.defense = hero.defense + GameData.defenseBonuses[equipId];
              equippedArmor = equipId;
            }
          } else {
            showMessage("等级不够，无法使用此装备！", 1500, (byte) 1);
          }
        }
        screenState = 30;
        equipChangeMenu.show();
        return;
      }
      // 使用物品
      if (confirmMenu.title.compareTo("使用物品") == 0) {
        // type stays -1 when nothing was used, which stops the enemy turn below.
        int type = -1;
        int selected;
        if (index == 0) {
          if ((selected = itemMenu.getSelected()) >= 0) {
            // 获取物品种类
            type = itemTypeOf(selected);
            // 使用失败：直接返回
            if (!useItem(type)) {
              return;
            }
            // The item is removed only after useItem reports success.
            inventory.removeElementAt(selected);

            int oldCursor = itemMenu.selected;
            itemMenu = buildItemSelectMenu(0);
            if (oldCursor > itemMenu.items.length - 1) {
              itemMenu.selected = oldCursor - 1;
            } else {
              itemMenu.selected = oldCursor;
            }
            itemMenu.setListener(this);
            itemMenu.show();

            if (inventory.size() > 0) {
              itemMenu.title = GameData.itemDescriptions[itemTypeOf(itemMenu.selected)];
            } else {
              itemMenu.title = "没有任何物品";
            }
          }
        }
        // Returns to the screen the list came from; in battle, using an item costs the turn and
        // starts the enemy's attack (step 54).
        screenState = returnState;
        if (screenState == 19) {
          battleMenu.show(); // 战斗
        } else {
          itemMenu.show(); // 菜单
        }
        if ((screenState == 19) && (type > -1)) {
          beginBattleState(54);
        }
      }
    }
  }

  /**
   * Adds to HP and caps the result at maxHp.
   */
  public final void healHp(int i) {
    hero.hp += i;
    if (hero.hp > hero.maxHp) {
      hero.hp = hero.maxHp;
    }
  }

  /**
   * Adds to MP and caps the result at maxMp.
   */
  public final void healMp(int i) {
    hero.mp += i;
    if (hero.mp > hero.maxMp) {
      hero.mp = hero.maxMp;
    }
  }

  /**
   * Attack bonus of the worn weapon, or 0 when none is worn (-1).
   */
  public final int equippedWeaponBonus() {
    if (equippedWeapon >= 0) {
      return (GameData.attackBonuses[equippedWeapon]);
    } else {
      return 0;
    }
  }

  /**
   * Defense bonus of the worn armour, or 0 when none is worn (-1).
   */
  public final int equippedArmorBonus() {
    if (equippedArmor >= 0) {
      return GameData.defenseBonuses[equippedArmor];
    } else {
      return 0;
    }
  }

  /**
   * Rolls one battle round for the actor at activeActorId. Each roll is a stat times a random
   * percentage: hero attack 80-119, hero defense 40-59 (80-99 and no attack when j is 1), enemy
   * attack 80-129, enemy defense 40-59. Damage is attack minus the other side's defense, and a
   * negative result becomes a random 0-19. Hero attack 50 at 100 percent against enemy defense 20
   * at 50 percent deals 50 - 10 = 40.
   */
  public final void rollBattleStats(int j) {
    if (j == 1) {
      // 主角本回合不攻击
      heroAttackRoll = 0;
      heroDefenseRoll = hero.defense * (80 + Math.abs(iApp.random.nextInt()) % 20) / 100;
    } else {
      heroAttackRoll = hero.attack * (80 + Math.abs(iApp.random.nextInt()) % 40) / 100;
      heroDefenseRoll = hero.defense * (40 + Math.abs(iApp.random.nextInt()) % 20) / 100;
    }
    enemyAttackRoll = (getActorById(activeActorId).attack) * (80 + Math.abs(iApp.random.nextInt()) % 50) / 100;
    enemyDefenseRoll = (getActorById(activeActorId).defense) * (40 + Math.abs(iApp.random.nextInt()) % 20) / 100;
    enemyDamage = heroAttackRoll - enemyDefenseRoll;
    heroDamage = enemyAttackRoll - heroDefenseRoll;
    if (enemyDamage < 0) {
      enemyDamage = Math.abs(iApp.random.nextInt() % 20);
    }
    if (heroDamage < 0) {
      heroDamage = Math.abs(iApp.random.nextInt() % 20);
    }
  }

  /**
   * Applies item type: 0 heals 50 HP, 1 heals 200 HP, 2 restores 50 MP, 3 restores 200 MP, 4 fills
   * both, and 5 runs /Return.spt; other types do nothing. Every type returns true.
   */
  public final boolean useItem(int type) {
    switch (type) {
      case 0:
        healHp(50);
        break;

      case 1:
        healHp(200);
        break;

      case 2:
        healMp(50);
        break;

      case 3:
        healMp(200);
        break;

      case 4:
        healHp(hero.maxHp);
        healMp(hero.maxMp);
        break;

      case 5: {
        // 回村符
        loadScript(iApp.resources, "/Return.spt");
        setScriptState(3);
        break;
      }
    }
    return true;
  }

  /**
   * Pays the spell's MP cost, sets the enemy's damage to the spell's fixed value and loads its
   * effect images; the defensive roll made first sets up the enemy's counterattack. Spell 1 loads
   * two images, one for the projectile and one for the particles.
   */
  public final void applySpell(int i) {
    rollBattleStats(1);
    hero.mp -= (GameData.magicCosts[i]);
    enemyDamage = (GameData.magicDamages[i]);
    switch (i) {
      case 0:
        effectImages[0] = iApp.resources.loadImage("/mg1.i");
        break;

      case 1:
        effectImages[0] = iApp.resources.loadImage("/mg2.i");
        effectImages[1] = iApp.resources.loadImage("/mg3.i");
        break;

      case 2:
        effectImages[0] = iApp.resources.loadImage("/mg6.i");
        break;

      case 3:
        effectImages[0] = iApp.resources.loadImage("/mg3.i");
        break;

      case 4:
        effectImages[0] = iApp.resources.loadImage("/mg5.i");
        break;

      case 5:
        effectImages[0] = iApp.resources.loadImage("/mg4.i");
        break;

      case 6: {
        effectImages[0] = iApp.resources.loadImage("/mg7.i");
        break;
      }
    }
  }

  /**
   * Enters battle step i, resetting the frame counter and marking a step as running so that
   * updateTick drives it. The steps are: 50 scripted map scroll, 51 battle intro, 52 hero lunge,
   * 53 enemy hit, 54 enemy counterattack, 55 hero hit, 56 enemy cast, 57 defeat and menu
   * slide-out, 58 hero spell. Steps 56 and 58 set up their effect and then chain straight into 52.
   */
  public final void beginBattleState(int i) {
    repaintNow();
    battleStep = i;
    frameCounter = 0;
    sceneActive = true;
    switch (i) {
      case 50: {
        inputBlocked = true;
        break;
      }

      case 51: {
        introOffset = 0;
        // Parks the battle menu below the screen so that step 51 can slide it up.
        battleMenu.posY = (iApp.height + 8);
        battleMenu.cursorEnabled = false;
        break;
      }

      case 52: {
        battleMenu.cursorEnabled = false;
        attacking = true;
        break;
      }

      case 53: {
        hurtTicks = 0;
        playerHurt = true;
        MainCanvas.vibrate();
        break;
      }

      case 54: {
        playerHurt = false;
        attacking = false;
        battleMenu.cursorEnabled = false;
        enemyHitTicks = 0;
        enemyRecoil = true;
        break;
      }

      case 55: {
        playerHitTicks = 0;
        playerRecoil = true;
        MainCanvas.vibrate();
        break;
      }

      case 56: {
        enemyCasting = true;
        effectTicks = 0;
        beginBattleState(52);
        return;
      }

      case 57: {
        deathTicks = 0;
        battleMenu.cursorEnabled = false;
        break;
      }

      case 58: {
        flashImage = iApp.resources.loadImage("/rf.i");
        spellEffectActive = true;
        effectTicks = 0;
        beginBattleState(52);
        return;
      }
    }
  }

  /**
   * Advances the running battle step by one tick and repaints; each step ends itself through
   * endBattleState after a fixed count or once a position is reached.
   */
  public final void updateBattleState() {
    frameCounter++;
    switch (battleStep) {
      case 50: {
        // Moves each remaining scroll distance toward zero by scrollSpeed; the step ends once both
        // reach zero exactly.
        if (scrollDX > 0) {
          scrollDX -= scrollSpeed;
          mapOffsetX -= scrollSpeed;
        }
        if (scrollDX < 0) {
          scrollDX += scrollSpeed;
          mapOffsetX += scrollSpeed;
        }
        if (scrollDY > 0) {
          scrollDY -= scrollSpeed;
          mapOffsetY -= scrollSpeed;
        }
        if (scrollDY < 0) {
          scrollDY += scrollSpeed;
          mapOffsetY += scrollSpeed;
        }

        if ((scrollDX == 0)
            && (scrollDY == 0)) {
          endBattleState(50);
        }

        repaintNow();
        break;
      }

      case 51: {
        // The first four ticks slide the HUD in (0, 5, 10, 15, 20). After that the menu rises 8
        // pixels a tick until it is above height - 60.
        if (introOffset < 20) {
          introOffset += 5;

          repaintNow();
          return;
        }
        if (battleMenu.posY < iApp.height - 60) {
          endBattleState(51);
        } else {
          battleMenu.posY -= 8;
        }
        repaintNow();
        break;
      }

      case 52: {
        // The post-increment ends the lunge on the fourth tick, when phaseTicks was 3.
        if (phaseTicks++ > 2) {
          endBattleState(52);
        }
        if ((enemyCasting)
            || (spellEffectActive)) {
          repaintNow();
        } else {
          repaintNow();
          return;
        }
        break;
      }
      case 53: {
        // Ends after four ticks, with hurtTicks running from 0 to 3.
        if (hurtTicks++ >= 3) {
          endBattleState(53);
        }
        repaintNow();
        break;
      }

      case 54: {
        // Lasts nine ticks; the enemy is drawn lunging from tick 6.
        if (enemyHitTicks++ >= 8) {
          endBattleState(54);
        }
        repaintNow();
        break;
      }

      case 55: {
        if (playerHitTicks++ >= 3) {
          endBattleState(55);
        }
        repaintNow();
        break;
      }

      // The battle menu slides down 8 pixels a tick until it is off screen.
      case 57: {
        deathTicks++;
        battleMenu.posY += 8;
        if (battleMenu.posY >= iApp.height + 8) {
          endBattleState(57);
        }
        repaintNow();
        break;
      }
    }
  }

  /**
   * Finishes step i and usually starts the next. Step 52 leads to 53, or waits for the spell
   * animation. Step 53 applies enemyDamage and goes to 57 on defeat or to 54 otherwise. Step 54
   * leads to 55. Step 55 applies heroDamage and the enemy's MP drain, then reopens the menu. Step
   * 58 leads to 53, and step 57 pays rewards and returns to the map.
   */
  public final void endBattleState(int i) {
    sceneActive = false;
    battleStep = -1;
    frameCounter = 0;
    switch (i) {
      case 50: {
        // End of a scripted scroll: input and the script resume on the map.
        inputBlocked = false;
        screenState = 11;
        setScriptState(3);
        return;
      }

      case 51: {
        battleMenu.cursorEnabled = true;
        return;
      }

      case 52: {
        attacking = false;
        phaseTicks = 0;
        // With a spell running, paintBattle ends step 58 when its animation finishes, and that
        // moves on to step 53.
        if (!spellEffectActive) {
          beginBattleState(53);
          return;
        }
        break;
      }

      case 53: {
        playerHurt = false;
        hurtTicks = 0;
        getActorById(activeActorId).hp = (getActorById(activeActorId).hp - enemyDamage);
        if (getActorById(activeActorId).hp <= 0) {
          beginBattleState(57);
        } else {
          beginBattleState(54);
        }
        return;
      }

      case 54: {
        flashImage = null;
        System.gc();
        enemyHitTicks = 0;
        enemyRecoil = false;
        beginBattleState(55);
        return;
      }

      case 55: {
        // The enemy loses a tenth of its max MP each round, floored at 0; maxMp 35 drains 3 per
        // round.
        int mpLose = getActorById(activeActorId).maxMp / 10;
        getActorById(activeActorId).mp = (getActorById(activeActorId).mp - mpLose);

        if (getActorById(activeActorId).mp < 0) {
          getActorById(activeActorId).mp = 0;
        }

        playerHitTicks = 0;
        playerRecoil = false;
        battleMenu.cursorEnabled = true;
        // When the hero survives, the step chain stops here and the battle menu takes input again.
        hero.hp = (hero.hp - heroDamage);
        if (hero.hp <= 0) {
          hero.hp = 0;
          beginBattleState(57);
        }
        return;
      }

      case 56: {
        enemyCasting = false;
        effectTicks = 0;
        beginBattleState(53);
        return;
      }

      case 57: {
        // 战斗结束
        reloadMapImage();
        if (hero.hp > 0) {
          // The experience gained is 80 to 119 percent of the enemy's value, so an enemy worth 50
          // gives 40 to 59.
          int enemyExp = getActorById(activeActorId).exp;
          int gainedExp = enemyExp * (80 + Math.abs(iApp.random.nextInt()) % 40) / 100;
          hero.exp = (hero.exp + gainedExp);

          String text = "经验增加：\n" + gainedExp;
          // A bare '4' is queued as command 52 with no arguments; the reward text follows as
          // another '4' line with 800 as its duration.
          queueScriptLine("4");

          // Gold comes on about half of the wins. Otherwise a drop needs nextInt() % 2 == 1, which
          // negative values never give, so drops come on about an eighth of the wins.
          if (Math.abs(iApp.random.nextInt()) % 2 == 1) {
            // 获得的金币和敌人的攻击力有关
            int half = getActorById(activeActorId).attack / 2;
            // Gold is half the enemy's attack plus a random part below a quarter of it, with the
            // divisor at least 1: attack 30 gives 15 plus 0 to 6.
            int gold = half + Math.abs(iApp.random.nextInt() % Math.max(half / 2, 1));
            giveGold(gold, false);

            text += "\n得到金币：\n" + gold;

          } else if (iApp.random.nextInt() % 2 == 1) {
            // 怪物掉落道具
            int item = Math.abs(iApp.random.nextInt()) % GameData.drugShopItems.length;
            addItem(item, false);

            text += "\n得到：" + GameData.drugNames[item];
          }

          queueScriptLine("4" + text + ",800");
          // Checked once per win, so one battle raises the hero at most one level.
          if (hero.exp >= calcExpNeeded()) {
            levelUp();
            queueScriptLine("4" + "升级至：" + (hero.level) + ",800)");
          }
          // A defeated enemy runs its death script if it has one, and loadScript then replaces the
          // queued reward lines; otherwise the enemy is removed from the map.
          if (getActorById(activeActorId).hp <= 0) {
            if (getActorById(activeActorId).deathScript != null) {
              loadScript(scenePack, getActorById(activeActorId).deathScript);
            } else {
              removeCurrentActor();
            }
          }

        } else {
          // The hero was defeated, so the game-over script runs from the main resources.
          loadScript(iApp.resources, "/GameOver.spt");
        }
        screenState = 11;
        setScriptState(3);
        break;
      }

      case 58: {
        spellEffectActive = false;
        effectTicks = 0;
        for (int k1 = 0; k1 < effectImages.length; k1++) {
          effectImages[k1] = null;
        }

        System.gc();
        beginBattleState(53);
        return;
      }
    }
  }

  /**
   * Removes the actor from the last touch or battle.
   */
  public final void removeCurrentActor() {
    removeActor(activeActorId);
  }

  /**
   * Moves the hero once per tick for each held direction, but only while no script runs (state 5);
   * when several flags are set, each one causes a move.
   */
  public final void handleHeldKeys() {
    if (scriptState != 5) {
      return;
    }

    if (moveDownHeld) {
      moveHero(3);
    }
    if (moveUpHeld) {
      moveHero(1);
    }

    if (moveRightHeld) {
      moveHero(2);
    }

    if (moveLeftHeld) {
      moveHero(4);
    }

    if (starHeld) {
      holdTicks++;
    }
  }

  /**
   * Main per-tick update: runs the overlay message timer, one script line, the work of the current
   * screen state, and then either the battle step or a plain repaint.
   */
  public final void updateTick() {
    if (messageShowing) {
      messageElapsed += iApp.canvas.frameDelay;
      if (messageElapsed >= messageDuration) {
        messageShowing = false;
        // After a download failure's message: with a map loaded, the script is abandoned and the
        // map tiles are restored; without one, the game returns to the main menu.
        if (downloadFailed) {
          if (currentScene != null) {
            setScriptState(5);
            scriptLines.removeAllElements();
            loadMapTiles(mapImageName);
            screenState = 11;
          } else {
            clearScene();
          }
          downloadFailed = false;
        }
      }
    }
    stepScript();
    switch (screenState) {
      case 11: {
        // NPCs start at index 1, after the hero.
        for (int i = 1; i < actors.size(); i++) {
          Actor npc = (Actor) actors.elementAt(i);
          // 跳过正在被脚本移动或不走动的NPC
          if ((movingActorId == i) || (!npc.roaming)) {
            continue;
          }
          // On about one tick in thirty an NPC may turn at random. When it is on screen it walks
          // one step, or rolls a new direction if blocked.
          randomWalk(npc, 30);
          if (isOnScreen(npc)) {
            if (canMoveActor(npc)) {
              advanceActor(npc);
            } else {
              randomWalk(npc, 1);
            }
          }
        }

        handleHeldKeys();
        break;
      }

      case 12: {
        if (dialogArrowFrame++ > 3) {
          dialogArrowFrame = 0;
        }
        break;
      }

      case 13: {
        loadingTick++;
        if (loadingTick % 5 == 0) {
          loadingDots += ".";
        }
        break;
      }

      case 14: {
        textElapsed += iApp.canvas.frameDelay;
        if (textElapsed >= textDuration) {
          blackout = false;
          textElapsed = 0;
          setScriptState(3);
          screenState = 11;
        }
        break;
      }

      case 36: {
        // Runs while moveTick is at most moveTotal, so moveTotal + 1 steps are taken before the
        // script resumes.
        if (moveTick++ <= moveTotal) {
          // The hero walks through moveHero, so events and collisions apply; an NPC steps only
          // when canMoveActor allows it and otherwise waits that tick.
          if (movingActorId == 0) {
            moveHero(moveDirection);
          } else {
            Actor mover = getActorById(movingActorId);
            if (canMoveActor(mover)) {
              advanceActor(mover);
            }
          }

        } else {
          setScriptState(3);
          screenState = 11;
          movingActorId = -1;
        }
        break;
      }
    }

    // A running battle step repaints itself; otherwise the screen is repainted every tick.
    if (sceneActive && (screenState != 13)) {
      updateBattleState();
    }
    if (!sceneActive) {
      repaintNow();
    }
  }

  /**
   * Draws one frame in layers chosen by screenState: a background for battle or download, then the
   * map, actors and upper map layer, then the menus, dialog or popup of the state, then any
   * overlay message, and finally the 菜单 label. The menu for the current state must exist, because
   * it is painted here.
   */
  public final void paint(Graphics g) {
    switch (screenState) {
      case 19:
      case 25:
      case 26:
      case 31:
      case 32: {
        if (battleBackground != null) {
          g.drawImage(battleBackground, 0, 0, 20);
          break;
        }
        // 没有战斗背景时画渐变
        for (int j1 = 0; j1 < iApp.height; j1 += 2) {
          g.setColor(0, 255 - j1 * 2, 0);
          g.fillRect(0, j1, iApp.width, 2);
        }
        break;
      }
      case 27: // 下载地图
      {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, iApp.width, iApp.height);
        g.setColor(255, 255, 255);
        if (loadingText != null) {
          g.drawString(loadingText, 10, 50, 20);
        }
        break;
      }
    }

    switch (screenState) {
      case 11:
      case 12:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 28:
      case 30:
      case 33:
      case 34:
      case 35:
      case 36:
      case 38: {
        try {
          // Skipped until a map has set the tile size.
          if ((tileWidth != 0) && (tileHeight != 0) && (screenState != 13)) {
            g.setColor(0);
            g.fillRect(0, 0, iApp.width, iApp.height);
            // Updates only the newly exposed row or column of the base-layer cache, then blits the
            // cache at the sub-tile offset.
            refreshMapCache();
            drawMapScroll(g);
            int depth[] = new int[actors.size()];
            int order[] = new int[actors.size()];
            if ((screenState != 19) && (screenState != 25) && (screenState != 26)) {
              for (int k2 = 0; k2 < depth.length; k2++) {
                // Depth is the actor's bottom edge (mapY + height); actors lower on the map are
                // drawn later and overlap those behind them.
                depth[k2] = (((Actor) actors.elementAt(k2)).mapY + ((Actor) actors.elementAt(k2)).height);
                order[k2] = k2;
              }

              // Actor的深度排序：从小到大
              for (int i1 = 0; i1 < actors.size() - 1; i1++) {
                int min = depth[i1];
                int minIndex = order[i1];
                int pos = i1;
                for (int l3 = i1 + 1; l3 < actors.size(); l3++) {
                  if (depth[l3] < min) {
                    min = depth[l3];
                    minIndex = order[l3];
                    pos = l3;
                  }
                }
                // Swaps the smallest remaining depth and its actor index into position i1, keeping
                // both arrays paired.
                depth[pos] = depth[i1];
                depth[i1] = min;
                order[pos] = order[i1];
                order[i1] = minIndex;
              }
              for (int k4 = 0; k4 < order.length; k4++) {
                Actor actor1 = (Actor) actors.elementAt(order[k4]);
                // Only actors that overlap the view are drawn.
                if (isOnScreen(actor1)) {
                  actor1.drawAnimated(g, mapOffsetX, mapOffsetY);
                }
              }
            }

            // 上层地图
            int l1 = viewTileX();
            int j5 = viewTileY();
            int l4 = viewColsVisible();
            int k5 = viewRowsVisible();
            // Layer-1 tiles above 0 are drawn over the actors directly on screen and are not
            // cached.
            for (int j4 = j5; j4 < j5 + k5; j4++) {
              for (int k3 = l1; k3 < l1 + l4; k3++) {
                byte tile;
                if (((j4 < mapRows) && (k3 < mapCols) && (j4 >= 0) && (k3 >= 0)) && ((tile = tileAt(k3, j4, 1)) > 0)) {
                  drawImageSafe(g, mapTiles[tile - 1], (k3 * tileWidth) + mapOffsetX, (j4 * tileHeight) + mapOffsetY, 0);
                }
              }
            }
          }
        } catch (Exception e) {
        }
        break;
      }
    }

    switch (screenState) {
      case 16:
        iconMenu.paint(g);
        break;
    }

    switch (screenState) {
      case 20:
        shopMenu.paint(g);
        break;
      case 33:
        equipShopMenu.paint(g);
        break;
      case 37:
        smsItemMenu.paint(g);
        break;
      case 38:
        smsEquipMenu.paint(g);
        break;
    }

    switch (screenState) {
      case 12: {
        int offset;
        // The dialog box sits 55 or 70 pixels lower depending on the key mode, or 70 pixels up
        // when dialogLayout is 1.
        if (Tools.absoluteKeys) {
          offset = 55;
        } else {
          offset = 70;
        }
        if (dialogLayout == 1) {
          offset = 0 - 70;
        }

        int speaker = findActorId(dialogSpeaker);
        int l2 = 0;
        // Without a matching actor, the name moves 20 pixels left into the portrait's space.
        if (speaker < 0) {
          l2 = 20;
        }
        Tools.drawText(g, dialogSpeaker, 25 - l2, 78 + offset, Tools.textColor, 0);
        if (speaker >= 0) {
          // 说话人头像
          Actor a2 = getActorById(speaker);
          g.setColor(0);
          g.drawRect(3, 75 + offset, 17, 17);
          g.setColor(Tools.textColor);
          g.fillRect(4, 76 + offset, 16, 16);

          // Clips drawing to the 16 by 16 portrait box, then restores the full-screen clip.
          g.setClip(4, 76 + offset, 16, 16);
          int i5;
          if ((i5 = 0 * a2.frameStep) >= a2.frames.length) {
            i5 = a2.frames.length - 1;
          }
          Tools.drawImage(g, a2.frames[i5], 4, 76 + offset);
          g.setClip(0, 0, iApp.width, iApp.height);
        }

        // 显示两行
        int i2 = 0;
        // Draws at most two lines, starting at dialogScroll and 19 pixels apart.
        for (int j5 = dialogScroll; j5 < dialogLines.length; j5++) {
          Tools.drawText(g, dialogLines[j5], 0, 95 + (j5 - dialogScroll) * 19 + offset, 0, Tools.textColor);

          if (++i2 >= 2) {
            break;
          }
        }

        // The arrow bobs down by dialogArrowFrame pixels.
        Tools.drawImage(g, adImage, (iApp.width - adImage.getWidth()) / 2, 118 + offset + dialogArrowFrame);
        break;
      }
      case 13: {
        g.setColor(0);
        g.fillRect(0, 0, iApp.width, iApp.height);
        g.setColor(255, 255, 255);
        g.setFont(MainCanvas.largeFont);
        StringBuffer loadString = new StringBuffer();
        loadString.append("正在加载");
        loadString.append(loadingDots);
        int xPos;
        xPos = (iApp.width - Tools.textWidth(loadString.toString())) / 2;
        g.setFont(MainCanvas.largeFont);
        g.drawString("正在加载" + loadingDots, xPos, 62, 20);
        break;
      }
      case 14:
        if (blackout) {
          g.setColor(0);
          g.fillRect(0, 0, iApp.width, iApp.height);
        }
        // The popup is drawn only when there is wrapped text.
        if (textLines.length > 0) {
          textPopup.paint(g);
        }
        break;
      case 17:
        statusMenu.paint(g);
        break;
      case 18:
        mainMenu.paint(g);
        break;
      case 19:
      case 25:
      case 26:
      case 31:
      case 32:
        paintBattle(g);
        // The fight submenu and the spell list are drawn over the battle scene, and the spell list
        // keeps the fight menu visible behind it.
        if (screenState == 31) {
          fightMenu.paint(g);
        }
        if (screenState == 32) {
          fightMenu.paint(g);
          spellBattleMenu.paint(g);
        }
        break;
      case 21:
        buyItemMenu.paint(g);
        Tools.drawText(g, "剩余金币：" + hero.gold, 2, 1, Tools.textColor, 0);
        break;
      case 22:
        sellItemMenu.paint(g);
        break;
      case 28:
        spellMenu.paint(g);
        break;
      case 30:
        equipChangeMenu.paint(g);
        break;
      case 34:
        buyEquipMenu.paint(g);
        Tools.drawText(g, "剩余金币：" + hero.gold, 2, 1, Tools.textColor, 0);
        break;
      case 35:
        sellEquipMenu.paint(g);
        break;
      case 38:
        smsEquipMenu.paint(g);
        Tools.drawText(g, "", 2, 1, Tools.textColor, 0);
        break;
    }

    switch (screenState) {
      case 24:
      case 25:
      case 26:
        itemMenu.paint(g);
        break;
    }

    switch (screenState) {
      // The confirm dialog is drawn over the list it belongs to, chosen by its title.
      case 23:
      case 26:
        if (confirmMenu.title.compareTo("购买物品") == 0) {
          buyItemMenu.paint(g);
          Tools.drawText(g, "剩余金币：" + hero.gold, 2, 1, Tools.textColor, 0);
        } else if (confirmMenu.title.compareTo("卖出物品") == 0) {
          sellItemMenu.paint(g);
        } else if (confirmMenu.title.compareTo("使用物品") == 0) {
          itemMenu.paint(g);
        }
        if (confirmMenu.title.compareTo("购买装备") == 0) {
          buyEquipMenu.paint(g);
          Tools.drawText(g, "剩余金币：" + hero.gold, 2, 1, Tools.textColor, 0);
        } else if (confirmMenu.title.compareTo("卖出装备") == 0) {
          sellEquipMenu.paint(g);
        } else if (confirmMenu.title.compareTo("更换装备") == 0) {
          equipChangeMenu.paint(g);
        }
        confirmMenu.paint(g);
        break;
    }

    // The overlay message is drawn over every state.
    if (messageShowing) {
      messagePopup.paint(g);
    }

    g.setColor(0xff0000);
    g.setFont(MainCanvas.smallFont);
    g.drawString("菜单", 5, iApp.height - 26, 20);
  }

  /**
   * Draws the battle: the hero and enemy posed for the current step, then either the spell
   * animation or the names, HP and MP lines and the battle menu. The spell animations advance
   * effectTicks once per paint and end step 58 themselves.
   */
  public final void paintBattle(Graphics g) {
    System.out.println("aaaa");
    if (introOffset >= 20) {
      if (attacking) {
        if (spellEffectActive) {
          Tools.drawImage(g, flashImage, 65, 45);
        } else {
          // The lunge offset is 10, -10, -30 and -50 pixels for phaseTicks 0 to 3.
          hero.paintShifted(g, 10 - phaseTicks * 20, 0);
        }
      } else if (playerRecoil) {
        // Hero shake: offsets 3, -2, 1 and 0 for playerHitTicks 0 to 3, while the damage number
        // rises 2 pixels a tick.
        int k = 3 - playerHitTicks;
        if (playerHitTicks % 2 == 1) {
          k = -k;
        }
        hero.paintShifted(g, k, 0);
        Tools.drawText(g, "-" + heroDamage, 90, 45 - playerHitTicks * 2 + 40, 0, Tools.textColor);
      } else {
        hero.paint(g);
      }
      if (playerHurt) {
        if (spellEffectActive) {
          Tools.drawImage(g, flashImage, 65, 45);
        }
        // The enemy shakes with the same 3, -2, 1, 0 pattern over hurtTicks; with a spell running,
        // the flash image is drawn as well.
        int i1 = 3 - hurtTicks;
        // 摇晃效果
        if (hurtTicks % 2 == 1) {
          i1 = -i1;
          if (spellEffectActive) {
            Tools.drawImage(g, flashImage, 65, 45);
          }
        }
        getActorById(activeActorId).paintShifted(g, i1, 0);
        Tools.drawText(g, "-" + enemyDamage, 20, 45 - hurtTicks * 2 + 40, 0, Tools.textColor);
      } else if ((enemyRecoil) && (enemyHitTicks >= 6)) {
        if (getActorById(activeActorId).hp > 0) {
          getActorById(activeActorId).paintShifted(g, (enemyHitTicks - 5) * 20, 0);
        }

      } else if (((getActorById(activeActorId).hp < 0) && (deathTicks % 2 == 1)) || (getActorById(activeActorId).hp > 0)) {
        // Otherwise the enemy is drawn while its HP is positive, and an enemy with negative HP
        // blinks on odd deathTicks.
        getActorById(activeActorId).paint(g);
      }

    }

    if (spellEffectActive) {
      updateParticles();
      switch (spellIndex) {
        case 0: {
          // Spell 0: one image flies left 10 pixels a tick for 12 ticks.
          drawImageSafe(g, effectImages[0], 90 - effectTicks * 10, 60, 0);
          if (effectTicks++ > 10) {
            endBattleState(58);
          }
          break;
        }

        case 1: {
          // Spell 1: the projectile flies during ticks 0-7, the burst is spawned at tick 8,
          // particles are drawn after that, and the effect ends after tick 23.
          if (effectTicks < 8) {
            drawImageSafe(g, effectImages[0], 80 - effectTicks * 10, 58, 0);
          } else if (effectTicks == 8) {
            spawnParticles(30, 60);
          } else {
            drawParticles(g, effectImages[1]);
          }

          if (effectTicks++ > 23) {
            endBattleState(58);
          }
          break;
        }

        case 2: {
          // Spell 2: three images fall 10 pixels a tick for 8 ticks.
          drawImageSafe(g, effectImages[0], 2, effectTicks * 10 - 4, 0);
          drawImageSafe(g, effectImages[0], 20, effectTicks * 10 + 12, 0);
          drawImageSafe(g, effectImages[0], 38, effectTicks * 10, 0);
          if (effectTicks++ > 6) {
            endBattleState(58);
          }
          break;
        }

        case 3: {
          // Spell 3: fixed offsets stagger ten images; odd-numbered images move on two paths, and
          // even-numbered ones rise.
          int offsets[] = {23, 45, 49, 11, 54, 23, 26, 27, 8, 39};
          for (int j1 = 0; j1 < 10; j1++) {
            if (j1 % 2 == 1) {
              drawImageSafe(g, effectImages[0], 60 - effectTicks * 15 + j1 * 10, 65, 0);
              drawImageSafe(g, effectImages[0], -3 + j1 * 8, effectTicks * 12 + offsets[j1], 0);
            } else {
              drawImageSafe(g, effectImages[0], 1 + j1 * 8, 80 - effectTicks * 12 + offsets[j1], 0);
            }
          }

          if (effectTicks++ > 10) {
            endBattleState(58);
          }
          break;
        }
        case 4: {
          drawImageSafe(g, effectImages[0], 10, effectTicks * 6 + 10, 0);
          drawImageSafe(g, effectImages[0], 22, effectTicks * 6 + 15, 0);
          drawImageSafe(g, effectImages[0], 34, effectTicks * 6 + 13, 0);
          if (effectTicks++ > 10) {
            endBattleState(58);
          }
          break;
        }
        case 5: {
          // Spell 5: the image flashes on even ticks for 10 ticks.
          if (effectTicks % 2 == 0) {
            drawImageSafe(g, effectImages[0], 15, 5, 0);
          }
          if (effectTicks++ > 8) {
            endBattleState(58);
          }
          break;
        }
        case 6: {
          int j = iApp.width;
          int xs[] = {
            j - 10, j + 20, j + 50, j + 80, j - 10, j + 20, j + 50, j + 80, j - 10, j + 20, j + 50, j + 80
          };

          int ys[] =
          {
            -60, -90, -120, -150, -20, -50, -80, -110, 20, -10, -40, -70
          };

          // Spell 6: twelve images start in a grid beyond the right edge and move 20 pixels left
          // and down per tick for 16 ticks.
          for (int k1 = 0; k1 < xs.length; k1++) {
            drawImageSafe(g, effectImages[0], xs[k1] - effectTicks * 20, ys[k1] + effectTicks * 20, 0);
          }

          if (effectTicks++ > 14) {
            endBattleState(58);
          }
          break;
        }
      }
    } else {
      Tools.drawText(g, getActorById(activeActorId).name, 17, introOffset - 17 + 25, Tools.textColor, 0);
      Tools.drawText(g, hero.name, iApp.width / 2 + 10 + 7, introOffset - 17 + 25, Tools.textColor, 0);

      drawImageSafe(g, hpBarImage, 17, introOffset - 1 + 25, 0);
      drawImageSafe(g, hpBarImage, iApp.width / 2 + 10 + 7, introOffset - 1 + 25, 0);

      if (introOffset >= 20) {
        // 生命与法力条
        int enemyHp = getActorById(activeActorId).hp * 10 / getActorById(activeActorId).maxHp;
        int enemyMp = getActorById(activeActorId).mp * 10 / getActorById(activeActorId).maxMp;
        if (enemyHp < 0) {
          enemyHp = 0;
        }
        int k2 = 30 - enemyHp * 3;
        // Hero HP and MP tenths are clamped at 0 so the lines stay within the bar.
        int heroHp = hero.hp * 10 / hero.maxHp;
        int i3 = 30 - enemyMp * 3;
        int heroMp = hero.mp * 10 / hero.maxMp;
        if (heroHp < 0) {
          heroHp = 0;
        }
        if (heroMp < 0) {
          heroMp = 0;
        }
        int j2 = 30 - heroHp * 3;
        int i4 = 30 - heroMp * 3;

        g.drawLine(56 - k2 + 8 + 7, 50, 71, 50);
        g.drawLine(121 - j2 + 30 + 7, 50, 158, 50);

        g.drawLine(56 - i3 + 8 + 7, 59, 71, 59);
        g.drawLine(121 - i4 + 30 + 7, 59, 158, 59);
      }
      battleMenu.paint(g);
    }
  }

  /**
   * Returns the id (not the list index) of the first actor whose name equals s, or -1.
   */
  public final int findActorId(String s) {
    for (int i = 0; i < actors.size(); i++) {
      if (s.compareTo(((Actor) actors.elementAt(i)).name) == 0) {
        return (((Actor) actors.elementAt(i)).id);
      }
    }

    return -1;
  }

  /**
   * Steps the hero one move in direction: it faces that way, fires the event of the cell under its
   * centre when that cell is newly entered, then walks if canMoveActor allows or otherwise tries a
   * sidestep.
   */
  public final void moveHero(int direction) {
    hero.face(direction);

    int tile =
            tileIndex(hero.mapX + hero.boxX + hero.boxWidth / 2, hero.mapY + hero.boxY + hero.boxHeight / 2);

    if ((mapEvents[tile] != null) && (lastTile != tile)) {
      boolean flag = true;
      // Moving from one marked cell to another does not refire the event; entering a marked cell
      // from an unmarked one does.
      if (isHotspotVisited(tile) && onHotspot) {
        flag = false;
      }
      if (flag) {
        loadScript(scenePack, "/" + mapEvents[tile]);
        setScriptState(3);
      }
    }
    if (isHotspotVisited(tile)) {
      onHotspot = true;
    } else {
      onHotspot = false;
    }
    // Updated before moving, so the next call compares against the cell at the start of this step.
    lastTile = tile;
    // canMoveActor also sets hoverTile and blockedFlag, which checkHotspotAt reads right after.
    if (canMoveActor(hero)) {
      moveHeroStep(direction);
      return;
    }
    checkHotspotAt(direction);
  }

  /**
   * After a terrain block, steps the hero sideways when the cell one step beyond the middle of its
   * leading edge is walkable. The side is chosen by comparing the hero's position with that cell's
   * edge. For direction 1 with centre x 40 and 16-pixel tiles, mapX is compared with 32: left of
   * it steps direction 2, otherwise direction 4. Blocks by actors or by the map edge leave the
   * hero in place.
   */
  public final void checkHotspotAt(int i) {
    if (!blockedFlag) {
      return;
    }
    int j = hero.mapX + hero.boxX;
    int k = hero.mapY + hero.boxY;
    int l = j + hero.boxWidth / 2;
    int i1 = k + hero.boxHeight / 2;
    int j1 = j + hero.boxWidth;
    int k1 = k + hero.boxHeight;
    switch (i) {
      case 1:
        if (isWalkable(tileIndex(l, k - hero.speed))) {
          int l1 = l / tileWidth * tileWidth;
          if (hero.mapX - l1 < 0) {
            moveHeroStep(2);
          } else {
            moveHeroStep(4);
          }
        }
        break;
      case 2:
        if (isWalkable(tileIndex(j1 + hero.speed, i1))) {
          int j2 = (i1 / tileHeight - 1) * tileHeight;
          if (hero.mapY - j2 < 0) {
            moveHeroStep(3);
          } else {
            moveHeroStep(1);
          }
        }
        break;
      case 3:
        // Direction 3 looks two steps ahead instead of one.
        if (isWalkable(tileIndex(l, k1 + hero.speed * 2))) {
          int i2 = l / tileWidth * tileWidth;
          if (hero.mapX - i2 < 0) {
            moveHeroStep(2);
          } else {
            moveHeroStep(4);
          }
        }
        break;
      case 4:
        if (isWalkable(tileIndex(j - hero.speed, i1))) {
          int k2 = (i1 / tileHeight - 1) * tileHeight;
          if (hero.mapY - k2 < 0) {
            moveHeroStep(3);
          } else {
            moveHeroStep(1);
          }
        }
        break;
    }
  }

  /**
   * Predicts one step of ac in its current direction and returns whether that step is allowed. The
   * step fails at the map edge, when any of nine points of the moved collision box (corners, edge
   * midpoints, centre) lands on an unwalkable cell, or when one of five box points falls inside
   * another actor. Side effects: hoverTile ends as the last cell tested, blockedFlag marks a
   * terrain block, and a touch starts the touch script of the bumped actor or of an NPC that walks
   * into the hero.
   */
  public final boolean canMoveActor(Actor ac) {
    hoverTile = -1;
    blockedFlag = false;
    int boxX = ac.mapX + ac.boxX;
    int boxY = ac.mapY + ac.boxY;
    int x = ac.mapX;
    int y = ac.mapY;

    // Direction 1 adds speed to y, 2 subtracts it from x, 3 subtracts it from y and 4 adds it to
    // x; advanceActor moves by the same rule.
    switch (ac.direction) {
      case 1:
        boxY += ac.speed;
        y += ac.speed;
        break;

      case 2:
        boxX -= ac.speed;
        x -= ac.speed;
        break;

      case 3:
        boxY -= ac.speed;
        y -= ac.speed;
        break;

      case 4:
        boxX += ac.speed;
        x += ac.speed;
        break;
    }
    // The edge test uses the sprite's full width and height, while the tile tests use the
    // collision box.
    if ((x < 0) || (y < 0) || (x + ac.width >= mapCols * tileWidth)
            || (y + ac.height >= mapRows * tileHeight)) {
      return false;
    }
    // Each failing point leaves hoverTile on that point's cell, and callers read it right after
    // the call.
    hoverTile = tileIndex(boxX + ac.boxWidth / 2, boxY);
    if (!isWalkable(hoverTile)) {
      blockedFlag = true;
      return false;
    }
    hoverTile = tileIndex(boxX + ac.boxWidth / 2, boxY + ac.boxHeight);
    if (!isWalkable(hoverTile)) {
      blockedFlag = true;
      return false;
    }
    hoverTile = tileIndex(boxX, boxY + ac.boxHeight / 2);
    if (!isWalkable(hoverTile)) {
      blockedFlag = true;
      return false;
    }
    hoverTile = tileIndex(boxX + ac.boxWidth, boxY + ac.boxHeight / 2);
    if (!isWalkable(hoverTile)) {
      blockedFlag = true;
      return false;
    }
    hoverTile = tileIndex(boxX, boxY);
    if (!isWalkable(hoverTile)) {
      blockedFlag = true;
      return false;
    }
    hoverTile = tileIndex(boxX + ac.boxWidth, boxY);
    if (!isWalkable(hoverTile)) {
      blockedFlag = true;
      return false;
    }
    hoverTile = tileIndex(boxX + ac.boxWidth, boxY + ac.boxHeight);
    if (!isWalkable(hoverTile)) {
      blockedFlag = true;
      return false;
    }
    hoverTile = tileIndex(boxX, boxY + ac.boxHeight);
    if (!isWalkable(hoverTile)) {
      blockedFlag = true;
      return false;
    }
    hoverTile = tileIndex(boxX + ac.boxWidth / 2, boxY + ac.boxHeight / 2);
    if (!isWalkable(hoverTile)) {
      blockedFlag = true;
      return false;
    }
    boolean flag = true;
    // Checks every other actor; equals identifies ac itself so that it is skipped.
    for (int i = 0; i < actors.size(); i++) {
      // 检查是否碰到其他实例
      if (((Actor) actors.elementAt(i)).equals(ac)) {
        continue;
      }
      if (((Actor) actors.elementAt(i)).contains(boxX, boxY)) {
        flag = false;
      } else if (((Actor) actors.elementAt(i)).contains(boxX + ac.boxWidth, boxY)) {
        flag = false;
      } else if (((Actor) actors.elementAt(i)).contains(boxX, boxY + ac.boxHeight)) {
        flag = false;
      } else if (((Actor) actors.elementAt(i)).contains(boxX + ac.boxWidth, boxY + ac.boxHeight)) {
        flag = false;
      } else if (((Actor) actors.elementAt(i)).contains(boxX + ac.boxWidth / 2, boxY + ac.boxHeight / 2)) {
        flag = false;
      }
      if (!flag) {
        // An active, living NPC that reaches the hero (index 0) becomes the active actor. Its
        // touch script loads only while the hero is alive, but the script state is set to running
        // either way.
        if (!ac.equals(hero)) {
          // NPC 碰到主角时触发
          if ((i == 0) && (ac.active) && (ac.hp > 0)) {
            activeActorId = ac.id;
            if (hero.hp > 0) {
              loadScript(scenePack, ac.touchScript);
            }
            setScriptState(3);
          }
        }
        // The hero bumping an active actor calls face on that actor with the hero's direction and
        // starts the actor's touch script.
        if (ac.equals(hero)) {
          activeActorId = ((Actor) actors.elementAt(i)).id;

          // 主角碰到NPC
          if ((getActorById(activeActorId) != null) && (getActorById(activeActorId).active)) {
            getActorById(activeActorId).face(hero.direction);
            if (hero.hp > 0) {
              loadScript(scenePack, getActorById(activeActorId).touchScript);
            }

            setScriptState(3);
          }
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Puts the HUD and the battle menu back at their start positions for step 51.
   */
  public final void resetBattleIntro() {
    introOffset = 0;
    battleMenu.posY = (iApp.height + 8);
  }

  // 主菜单中音乐与震动开关的显示
  public final void refreshMenuLabels() {
    // Entries 2 and 3 are rebuilt from the base labels each time, so repeated calls do not stack
    // the suffix.
    String s = "开";
    if (MainCanvas.soundOn == 0) {
      s = "关";
    }

    mainMenu.items[2] = GameData.mainMenuLabels[2] + s;

    String s1 = "开";
    if (MainCanvas.vibrateOn == 0) {
      s1 = "关";
    }

    mainMenu.items[3] = GameData.mainMenuLabels[3] + s1;
  }

  /**
   * With a chance of about one in i, turns ac to a random direction from 1 to 4. nextInt may be
   * negative, so the roll nextInt() % frameTotal + 1 can also give 0 or negative values, which
   * leave the direction unchanged. With i = 1 the first test always passes.
   */
  public final void randomWalk(Actor ac, int i) {
    int j1 = 0;
    if ((iApp.random.nextInt() % i) == 0) {
      j1 = iApp.random.nextInt() % ac.frameTotal + 1;
    }
    switch (j1) {
      case 1:
        ac.setDirection(1);
        return;

      case 2:
        ac.setDirection(2);
        return;

      case 3:
        ac.setDirection(3);
        return;

      case 4:
        ac.setDirection(4);
        return;
    }
  }

  /**
   * Moves ac by its speed in its direction and advances its walk frame, wrapping at frameStep;
   * actors without looping set do not move.
   */
  public final void advanceActor(Actor ac) {
    if (ac.looping) {
      switch (ac.direction) {
        case 1:
          ac.mapY += ac.speed;
          break;

        case 2:
          ac.mapX -= ac.speed;
          break;

        case 3:
          ac.mapY -= ac.speed;
          break;

        case 4:
          ac.mapX += ac.speed;
          break;
      }
      ac.frameIndex++;
      if (ac.frameIndex >= ac.frameStep) {
        ac.frameIndex = 0;
      }
    }
  }

  /**
   * A cell is walkable when its layer-0 byte is not 0 and neither layer byte is negative, so
   * setMapCell with a negative value blocks a cell while keeping its image. An index outside the
   * pack data throws and counts as walkable; bounds are left to canMoveActor's edge test.
   */
  public final boolean isWalkable(int cell) {
    try {
      if (scenePack.data[mapDataOffset + cell * 2 + 4] == 0) {
        return false;
      }
      for (int layer = 0; layer < layerCount; layer++) {
        if (scenePack.data[mapDataOffset + cell * 2 + layer + 4] < 0) {
          return false;
        }
      }
    } catch (Exception exception) {
      return true;
    }
    return true;
  }

  /**
   * Row-major cell of pixel (x, y): with 16-pixel tiles on a 20-column map, (40, 35) is row 2,
   * column 2, which is cell 42.
   */
  public final int tileIndex(int x, int y) {
    return y / tileHeight * mapCols + x / tileWidth;
  }

  /**
   * True when ac's rectangle overlaps the view, whose left and top edges are the absolute map
   * offsets.
   */
  public final boolean isOnScreen(Actor ac) {
    if ((ac.mapX + ac.width > Math.abs(mapOffsetX) && ac.mapY + ac.height > Math.abs(mapOffsetY) && ac.mapX < (Math.abs(mapOffsetX) + iApp.width))
            && (ac.mapY < Math.abs(mapOffsetY) + iApp.height)) {
      return true;
    } else {
      return false;
    }
  }

  // 判断主角是否越过屏幕中线，决定是否滚屏
  public final boolean isFacingEdge(int direction) {
    // Uses the hero's screen position (moveX, moveY), not its map position; any other direction
    // value counts as at the middle.
    int heroX = hero.moveX + hero.width / 2;
    int heroY = hero.moveY + hero.height / 2;
    int midX = iApp.width / 2;
    int midY = iApp.height / 2;
    if (direction == 2) {
      return heroX >= midX;
    }
    if (direction == 4) {
      return heroX <= midX;
    }

    if (direction == 3) {
      return heroY >= midY;
    }
    if (direction == 1) {
      return heroY <= midY;
    } else {
      return true;
    }
  }

  /**
   * Returns the actor with id i, or null when there is none, because elementAt(-1) throws and the
   * exception is caught.
   */
  public final Actor getActorById(int i) {
    try {
      int j = indexOfActor(i);
      return ((Actor) actors.elementAt(j));
    } catch (Exception exception) {
      return null;
    }
  }

  /**
   * List index of the actor with id i, or -1.
   */
  public final int indexOfActor(int i) {
    for (int j = 0; j < actors.size(); j++) {
      if (((Actor) actors.elementAt(j)).id == i) {
        return j;
      }
    }

    return -1;
  }

  /**
   * Scrolls the map by step in direction when there is room, returning false at the limit.
   * Directions 1 and 4 raise an offset until it reaches 0; directions 2 and 3 lower it while it
   * stays above screen size minus map size. With a 176-pixel screen and a 320-pixel map the limit
   * is -144: from -140 a step of 4 gives -144, and the next call returns false.
   */
  public final boolean tryScroll(int direction, int step) {
    switch (direction) {
      case 1: {
        if (mapOffsetY < 0) {
          mapOffsetY += step;
          return true;
        } else {
          return false;
        }
      }

      case 2: {
        if (mapOffsetX - step > iApp.width - mapCols * tileWidth - step) {
          mapOffsetX -= step;
          return true;
        } else {
          return false;
        }
      }

      case 3: {
        if (mapOffsetY - step > iApp.height - mapRows * tileHeight - step) {
          mapOffsetY -= step;
          return true;
        } else {
          return false;
        }
      }

      case 4: {
        if (mapOffsetX < 0) {
          mapOffsetX += step;
          return true;
        } else {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Moves the hero one step. Once its screen centre reaches the middle on that side and the map
   * can still scroll, the map scrolls and hero.moveStep is called; otherwise the hero moves on
   * screen within the screen bounds.
   */
  private void moveHeroStep(int direction) {
    if (isFacingEdge(direction)) {
      if (tryScroll(direction, hero.speed)) {
        hero.moveStep(direction);
        return;
      } else {
        hero.stepOnScreen(direction, 0, 0, iApp.width, iApp.height);
        return;
      }
    } else {
      hero.stepOnScreen(direction, 0, 0, iApp.width, iApp.height);
    }
  }

  /**
   * Places the view and hero as if walking from the map origin to tile (i, j). After the reset it
   * repeats moveHeroStep in directions 2 and 3, counting in hero.speed increments from hero.mapX
   * and hero.mapY, so the map scrolls just as it does during walking. From x 0 to tile column 5
   * with 16-pixel tiles is 80 pixels, which at speed 4 takes 20 steps.
   */
  public final void scrollToTile(int i, int j) {
    mapOffsetY = 0;
    mapOffsetX = 0;
    hero.resetMotion();

    for (int k = hero.mapX; k < i * tileWidth; k += hero.speed) {
      moveHeroStep(2);
    }

    for (int l = hero.mapY; l < j * tileHeight; l += hero.speed) {
      moveHeroStep(3);
    }
  }

  // 显示对话
  public final void showDialog(String name, String content, int position) {
    dialogScroll = 0;
    dialogSpeaker = name;
    dialogLayout = position;
    // Wrapped to the screen width minus 10 pixels; state 12 pauses the script until the reader
    // pages past the end.
    dialogLines = Tools.wrapText(content, iApp.width - 10);
    screenState = 12;
    setScriptState(4);
  }

  // 显示文字提示
  public final void showTextPopup(String s, int time) {
    textDuration = time;
    textLines = Tools.wrapText(s, iApp.width - 40);
    // Switches to state 14 and pauses the script; updateTick resumes it once time has elapsed.
    textPopup = buildTextMenu(textLines);
    screenState = 14;
    setScriptState(4);
  }

  /**
   * Centres the lines vertically at 17 pixels each, so three lines on a 208-pixel screen start at
   * y 78.
   */
  private Menu buildTextMenu(String lines[]) {
    Menu menu;
    (menu = new Menu(lines, 10, (iApp.height - lines.length * 17) / 2, lines.length, 1)).cellWidth = iApp.width - 26;
    menu.cursorEnabled = false;
    menu.scrollX = -5;
    return menu;
  }

  // 显示游戏提示
  public final void showMessage(String s, int time, byte centerText) {
    messageElapsed = 0;
    messageDuration = time;
    messageLines = Tools.wrapText(s, iApp.width - 32);

    messagePopup = buildTextMenu(messageLines);

    messagePopup.centerText = centerText;
    // Only starts the overlay; screenState and the script are left alone, and updateTick hides the
    // message after time.
    messageShowing = true;
  }

  // 让NPC或主角行走一段距离
  public final void startMove(int dir, int distance) {
    moveDirection = dir;
    moveTick = 0;

    // The mover's speed is read first, so movingActorId must name an existing actor.
    int i = getActorById(movingActorId).speed;

    // Only NPCs are turned here; the hero turns on each step inside moveHero.
    if (movingActorId != 0) {
      getActorById(movingActorId).direction = (byte) dir;
    }
    // Steps per tile are tileWidth / speed, so 3 tiles of 16 pixels at speed 4 give 12 steps.
    moveTotal = distance * (tileWidth / i);
    screenState = 36;
    setScriptState(4);
  }

  /**
   * Linear scan of the marked cells.
   */
  public final boolean isHotspotVisited(int cell) {
    for (int i = 0; i < hotspotCount; i++) {
      if (cell == hotspotKeys[i]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Marks cell (x, y); there are 30 slots, and loadScene clears them.
   */
  public final void markHotspot(int x, int y) {
    hotspotKeys[hotspotCount] = y * mapCols + x;
    hotspotCount++;
  }

  /**
   * Downloader callback, where state is 0 for connecting, 1 for finished, 2 for progress, and 3 or
   * 101 for failure. On finish, the data is saved in a record store named by
   * ResourcePack.recordName(sceneUrl), that name is written into the PAK record file, and
   * openScene runs again, so the pack now opens from storage and the script resumes. A
   * record-store error, such as a full store, marks the download failed; updateTick handles it
   * after the message times out.
   */
  public final void onDownloadState(int state, int progress) {
    switch (state) {
      case 0: {
        // The long duration keeps this message up until a later message replaces it.
        showMessage("游戏需要下载10K左右场景数据，这需要30秒左右。正在连接网络，请稍候...", 600000, (byte) 0);
        repaintNow();
        return;
      }

      case 1: {
        repaintNow();
        showMessage("下载完成，保存数据！", 1000, (byte) 1);
        try {
          // Other packs are unloaded before the new data is written.
          iApp.canvas.unloadPaks();
          RecordStore recordstore = RecordStore.openRecordStore(ResourcePack.recordName(sceneUrl), true);

          try {
            recordstore.addRecord(downloader.data, 0, downloader.data.length);
          } finally {
            recordstore.closeRecordStore();
          }
          RecordFile storage;
          (storage = new RecordFile()).open("PAK");

          storage.writeText(ResourcePack.recordName(sceneUrl));
          storage.close();
          downloader.data = null;
          System.gc();
          openScene(sceneUrl);
          showMessage("正在断开网络.", 1000, (byte) 0);
          downloadFailed = false;
          setScriptState(3);
        } catch (RecordStoreException recordstoreexception) {
          downloadFailed = true;
          showMessage("存储器满，下载失败，请清理存储器文件后重试！", 1000, (byte) 0);
        }
        repaintNow();
        return;
      }

      case 2: {
        showMessage("下载进度：" + downloader.progress() + "%", 1000, (byte) 1);
        return;
      }

      case 3:
      case 101: {
        showMessage("下载场景失败，稍候请重试！", 1000, (byte) 0);
        downloadFailed = true;
        break;
      }
    }
  }

  /**
   * Frees the map, events, sprite cache and pack data, then returns to the main menu.
   */
  public final void clearScene() {
    mapTiles = null;
    mapEvents = null;
    clearImageCache();
    scenePack.data = null;
    System.gc();
    iApp.canvas.showMainMenu();
  }

  /**
   * Adds money to the hero's gold, with an optional popup that pauses the script.
   */
  public final void giveGold(int money, boolean showPopup) {
    hero.gold = hero.gold + money;
    if (showPopup) {
      showTextPopup("得到：" + String.valueOf(money) + "金币", 800);
    }
  }

  /**
   * Creates an actor from sprite file name at tile (tx, ty) with the next id; loadScene resets the
   * id counter for each map.
   */
  public final void addActor(String name, int direction, int tx, int ty) {
    nextActorId++;
    setScriptState(4);

    Actor ac = new Actor(name, nextActorId);
    ac.setDirection(direction);
    ac.mapX = tx * tileWidth;
    ac.mapY = ty * tileHeight;
    actors.addElement(ac);
    setScriptState(3);
  }

  /**
   * Starts a scripted camera scroll by (x, y) pixels at speed pixels per tick, reusing battle step
   * 50 with input blocked; state 15 keeps the map drawn meanwhile.
   */
  public final void startScroll(int x, int y, int speed) {
    scrollDX = x;
    scrollDY = y;
    scrollSpeed = speed;
    screenState = 15;
    beginBattleState(50);
    setScriptState(4);
  }

  /**
   * Writes a tile byte into the loaded pack's map data using tileAt's layout, so the change lasts
   * while this pack stays loaded; a negative value blocks the cell.
   */
  public final void setMapCell(int layer, int x, int y, int val) {
    int cell = y * mapCols + x;
    scenePack.data[mapDataOffset + cell * 2 + layer + 4] = (byte) val;
  }

  /**
   * Removes the event script of cell (x, y), so that cell no longer fires an event.
   */
  public final void clearMapCell(int x, int y) {
    mapEvents[y * mapCols + x] = null;
  }

  /**
   * Opens a battle against the active actor. It stops the script queue, builds the battle, fight
   * and spell menus, frees the map tiles, loads the scene's battle background, and starts the
   * intro (step 51) in state 19.
   */
  public final void enterBattle(String s) {
    clearScriptQueue();
    battleMenu = new Menu(GameData.battleMenuItems, iApp.width / 2 - 76, iApp.height - 50, 1, 4);
    battleMenu.setListener(this);
    battleMenu.cellWidth = 36;
    battleMenu.highlighted = false;
    battleMenu.scrollX = -7;
    battleMenu.reset();

    fightMenu = new Menu(GameData.battleOptions, 6, 52, 2, 1);
    fightMenu.setListener(this);
    fightMenu.cellWidth = 44;
    fightMenu.reset();

    spellBattleMenu = buildSpellMenu(1);
    spellBattleMenu.reset();
    fightMenu.reset();

    clearMapImage();
    battleBackground = scenePack.loadImage("/fbg.i");

    battleMenu.show();
    resetBattleIntro();
    screenState = 19;
    beginBattleState(51);
  }

  /**
   * Removes the actor with the given id; activeActorId is cleared first, so later lookups of the
   * active actor return null.
   */
  public final void removeActor(int id) {
    activeActorId = -1;
    actors.removeElementAt(indexOfActor(id));
  }

  /**
   * Opens shop type 1 to 4, records the type in shopType, and shows that shop's menu in its state.
   */
  public final void openShop(int type) {
    if (type == 1) {
      shopType = 1;
      shopMenu = new Menu(GameData.tradeOptions, iApp.width / 2 - 40, 30, 2, 1);
      shopMenu.cellWidth = 76;
      shopMenu.setListener(this);
      shopMenu.reset();
      shopMenu.show();
      screenState = 20;
    } else if (type == 2) {
      shopType = 2;
      equipShopMenu = new Menu(GameData.equipOptions, iApp.width / 2 - 40, 30, 2, 1);
      equipShopMenu.cellWidth = 76;
      equipShopMenu.setListener(this);
      equipShopMenu.reset();

      equipShopMenu.show();
      screenState = 33;
    } else if (type == 3) {
      shopType = 3;
      smsItemMenu.reset();
      smsItemMenu.title = GameData.smsItemDescriptions[smsItemMenu.getSelected()];
      smsItemMenu.show();
      screenState = 37;
    } else if (type == 4) {
      shopType = 4;
      smsEquipMenu = buildShopMenu(4);
      smsEquipMenu.title = GameData.equipDescriptions[smsEquipMenu.getSelected()];
      smsEquipMenu.show();
      screenState = 38;
    }
  }

  /**
   * Item type of inventory entry i, parsed from its decimal string.
   */
  public final int itemTypeOf(int i) {
    return Tools.parseInt((String) inventory.elementAt(i));
  }

  /**
   * Gold price of item type itemID.
   */
  public final int itemPriceOf(int itemID) {
    return GameData.drugPrices[itemID];
  }

  /**
   * Appends a spell id unless it is already learned; the popup appears only for a new spell.
   */
  public final void addSpell(byte spellID, boolean showPopup) {
    if (spellCount > 0) {
      for (int j = 0; j < spellCount; j++) {
        if (spellIds[j] == spellID) {
          return;
        }
      }
    }
    spellIds[spellCount] = spellID;
    spellCount++;

    if (showPopup) {
      showTextPopup("掌握：" + GameData.magicNames[spellID], 1000);
    }
  }

  /**
   * Compares each owned id with i cast to byte.
   */
  public final boolean hasEquip(int i) {
    boolean flag = false;
    for (int j = 0; j < equipCount; j++) {
      if (equipIds[j] == (byte) i) {
        flag = true;
        break;
      }
    }
    return flag;
  }

  /**
   * Adds a piece of equipment unless it is already owned. In the equipment buy list (state 34) the
   * price is deducted unless the shop is the SMS one; callers check funds first.
   */
  public final void addEquip(byte equipID, boolean showPopup) {
    boolean flag = false;
    for (int i = 0; i < equipCount; i++) {
      if (equipIds[i] == equipID) {
        flag = true;
        break;
      }
    }
    if (flag) {
      showMessage("已有此装备！", 500, (byte) 0);
      return;
    }
    if ((screenState == 34) && (shopType != 4)) {
      hero.gold = hero.gold - (GameData.equipPrices[equipID]);
    }
    equipIds[equipCount] = equipID;
    equipCount++;
    if (showPopup) {
      showTextPopup("得到装备：\n  " + GameData.equipNames[equipID], 1000);
    }
  }

  // 购买或获得道具
  public final void addItem(int itemID, boolean showPopup) {
    // Gold is charged only while the item buy list is open (state 21) and the shop is not type 3;
    // in other states items are free. The bag holds 30 entries.
    int price = itemPriceOf(itemID);
    if (inventory.size() >= 30) {
      showTextPopup("物品箱已满！", 500);
    } else if ((hero.gold - price < 0) && (screenState == 21)) {
      // 金币不足
      if (shopType != 3) {
        showMessage("金币不足！", 500, (byte) 0);
      }
      if (shopType == 3) {
        inventory.addElement(String.valueOf(itemID));
      }
    } else {
      inventory.addElement(String.valueOf(itemID));
      if ((screenState == 21) && (shopType != 3)) {
        hero.gold = hero.gold - price;
      }
    }
    if (showPopup) {
      showTextPopup("得到：" + GameData.drugNames[itemID], 800);
    }
  }

  /**
   * Shows the loading screen (state 13) with an area-name message until another screen replaces
   * it, such as through command 'I'.
   */
  public final void enterArea(String areaName) {
    stageName = areaName;
    loadingTick = 0;
    loadingDots = new String(".");
    showMessage("进入" + stageName, 4000, (byte) 1);
    screenState = 13;
  }

  /**
   * Applies the position parked by loadGame once, then drops any overlay message and returns to
   * the map.
   */
  public final void restoreSavedPosition() {
    if (savedPosPending) {
      savedPosPending = false;
      mapOffsetX = savedMapX;
      mapOffsetY = savedMapY;
      hero.mapX = savedHeroX;
      hero.mapY = savedHeroY;
      hero.moveX = savedScreenX;
      hero.moveY = savedScreenY;
      hero.direction = savedDirection;
    }
    messageShowing = false;
    screenState = 11;
  }

  /**
   * Creates the variable list and script queue, then runs /Variable.spt to completion inside this
   * call. The loop ends only at state 5, so that script may use only commands that do not pause
   * it.
   */
  public final void runInitialScript() {
    variables = new Vector();

    scriptLines = new Vector();
    loadScript(iApp.resources, "/Variable.spt");
    scriptState = 3;
    while (scriptState != 5) {
      stepScript();
    }
  }

  /**
   * Handles the two commands of the form built by script command '`'. The first sends an SMS
   * carrying the hero's experience and then leaves for the main menu whether or not it was sent.
   * The second sends the revive SMS: on success the hero's HP is refilled and play continues,
   * otherwise the game leaves for the main menu.
   */
  public void commandAction(Command c, Displayable s) {
    if (okCommand == c) {
      if (iApp.canvas.sendSms(gatewayId, smsPassId + iApp.canvas.lang + "2007 " + hero.exp + " ABIRD S689")) {
        clearScene();
        iApp.display.setCurrent(iApp.canvas);
        return;
      }
      clearScene();
      iApp.display.setCurrent(iApp.canvas);
      return;
    }
    if (backCommand == c) {
      if (iApp.canvas.sendSms(gatewayId, smsResurgeId + iApp.canvas.lang + "2007 复活 已经复活，补满生命，继续游戏！")) {
        hero.hp = hero.maxHp;
        iApp.display.setCurrent(iApp.canvas);
        return;
      }
      clearScene();
      iApp.display.setCurrent(iApp.canvas);
    }
  }

  // 将脚本行加入脚本存储器中
  public final void queueScriptLine(String s) {
    scriptLines.addElement(s);
  }

  /**
   * Stops the script (state 5) and empties the queue; scriptLine keeps its value.
   */
  public final void clearScriptQueue() {
    setScriptState(5);
    scriptLines.removeAllElements();
    System.gc();
  }

  // 将脚本文件按行载入脚本存储器中
  public final boolean loadScript(ResourcePack pack, String path) {
    // The script is paused while the queue is rebuilt; a null or blank path returns false and
    // leaves it paused.
    scriptState = 4;
    if (path == null) {
      return false;
    }
    if (path.trim().length() <= 0) {
      return false;
    }
    currentScriptPath = path;
    // A final '\r' makes the last line end like the others. Lines split at '\r' and are trimmed,
    // which also removes '\n' and the '\r' carried at the start of each piece. Blank lines are
    // dropped, so queue indexes do not match file line numbers.
    String text = pack.loadText(path) + '\r';
    int start = 0;
    scriptLine = 0;
    scriptLines.removeAllElements();
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\r') {
        String line = new String(text.substring(start, i).trim());
        start = i;
        if (line.trim().length() > 0) {
          scriptLines.addElement(line);
        }
      }
    }
    System.gc();
    scriptState = 3;
    return true;
  }

  /**
   * Returns the code of the first character, which runScriptLine matches: '0' is 48 and 'A' is 65.
   */
  public final int commandId(String s) {
    return s.charAt(0);
  }

  // 执行一行脚本，第一个字符为命令号
  public final boolean runScriptLine(String s) {
    // 以 ':' 结尾的是标签行
    if (s.charAt(s.length() - 1) == ':') {
      // Label lines only serve as jump targets for gotoLabel.
      return true;
    }
    System.out.println("CID:" + commandId(s) + s.charAt(0) + "[" + s + "]");
    switch (commandId(s)) {
      // '0': scroll the view and the hero to tile (x, y).
      case 48:
        scrollToTile(argInt(s, 1), argInt(s, 2));
        break;
      // '1': dialog with speaker, text and layout.
      case 49:
        showDialog(argString(s, 1), argString(s, 2), argInt(s, 3));
        break;
      // '2': sends the pass SMS and exits the application whether or not it was sent.
      case 50:
        if (iApp.canvas.sendSms(gatewayId, smsPassId + iApp.canvas.lang + "2007 " + hero.exp + " ABIRD S689")) {
          iApp.exit();
          break;
        }
        iApp.exit();
        break;
      // '3': load map (scene id, tile image).
      case 51: {
        loadScene(argString(s, 1), argString(s, 2));
        break;
      }
      // '4': text popup with text, a duration (1000 when 0 or missing) and an optional black
      // backdrop.
      case 52: {
        String text = argString(s, 1);
        int duration = argInt(s, 2);
        blackout = argBool(s, 3);
        if (duration <= 0) {
          duration = 1000;
        }
        showTextPopup(text, duration);
        break;
      }
      // '5': give gold with a popup.
      case 53:
        giveGold(argInt(s, 1), true);
        break;
      case 54: {
        savedMapName = sceneUrl;
        String path = argString(s, 1);
        scriptState = 5;
        loadScript(scenePack, path);
        scriptLine = -1;
        break;
      }
      // '7': defines a variable with a value; an existing variable keeps its current value.
      case 55: {
        // 定义变量
        String name = argString(s, 1);
        int value = argInt(s, 2);
        if (findVariable(name) == -1) {
          Variable variable;
          (variable = new Variable()).name = name;
          variable.value = value;
          variables.addElement(variable);
        }
        break;
      }
      // '8': applies value to a variable with *, +, - or /, or assigns it when the operator is
      // missing, blank or anything else; unknown variables are ignored.
      case 56: {
        // 变量运算
        String name = argString(s, 1);
        int value = argInt(s, 2);
        String op = argString(s, 3);
        if (findVariable(name) == -1) {
          break;
        }
        Variable variable = (Variable) variables.elementAt(findVariable(name));
        if (op != null) {
          if (op.trim().length() > 0) {
            switch ((byte) op.charAt(0)) {
              case '*':
                variable.value *= value;
                break;
              case '+':
                variable.value += value;
                break;
              case '-':
                variable.value -= value;
                break;
              case '/':
                variable.value /= value;
                break;
              default:
                variable.value = value;
                break;
            }
            break;
          }
          variable.value = value;
          break;
        }
        variable.value = value;
        break;
      }
      // '9': jumps to the label when the condition holds.
      case 57: {
        String condition = argString(s, 1);
        String label = argString(s, 2);
        if (evalCondition(condition)) {
          gotoLabel(label);
        }
        break;
      }
      // ':': jumps to a label.
      case 58:
        gotoLabel(argString(s, 1));
        break;
      // ';': ends the script.
      case 59:
        scriptState = 5;
        scriptLine = scriptLines.size();
        break;
      // '<': adds an actor from /name.r facing a direction at tile (x, y). When both ranges are
      // positive, each coordinate is shifted by a random amount strictly inside plus or minus its
      // range, so x 5 with range 3 gives 3 to 7.
      case 60: {
        String file = "/" + argString(s, 1) + ".r";
        int direction = parseDirection(argString(s, 2).toLowerCase());
        int tx = argInt(s, 3);
        int ty = argInt(s, 4);
        int rangeX = argInt(s, 5);
        int rangeY = argInt(s, 6);
        if (rangeX > 0 && rangeY > 0) {
          addActor(file, direction, tx + iApp.random.nextInt() % rangeX, ty + iApp.random.nextInt() % rangeY);
          break;
        }
        addActor(file, direction, tx, ty);
        break;
      }
      // '=': scrolls the camera by x and y at a speed.
      case 61:
        startScroll(argInt(s, 1), argInt(s, 2), argInt(s, 3));
        break;
      // '>': turns the hero.
      case 62: {
        String direction = argString(s, 1).toLowerCase();
        hero.setDirection(parseDirection(direction));
        break;
      }
      // '?': sets a map cell (layer, x, y, value).
      case 63:
        setMapCell(argInt(s, 1), argInt(s, 2), argInt(s, 3), argInt(s, 4));
        break;
      // '@': removes an actor by id.
      case 64:
        removeActor(argInt(s, 1));
        break;
      // 'A': sets an actor's direction without moving it.
      case 65: {
        int id = argInt(s, 1);
        String direction = argString(s, 2).toLowerCase();
        getActorById(id).direction = (byte) parseDirection(direction);
        break;
      }
      // 'B': walks an actor, given by id, a number of tiles.
      case 66: {
        int id = argInt(s, 1);
        int direction = parseDirection(argString(s, 2).toLowerCase());
        int distance = argInt(s, 3);
        movingActorId = id;
        startMove(direction, distance);
        break;
      }
      // 'C': switches an actor's wandering on or off.
      case 67: {
        int id = argInt(s, 1);
        boolean roaming = argBool(s, 2);
        getActorById(id).roaming = roaming;
        break;
      }
      // 'D': starts a battle with the active actor.
      case 68:
        enterBattle(argString(s, 1));
        break;
      // 'E': removes the active actor.
      case 69:
        removeCurrentActor();
        break;
      // 'F': walks the hero opposite to the named direction.
      case 70: {
        int direction = oppositeDirection(parseDirection(argString(s, 1).toLowerCase()));
        int distance = argInt(s, 2);
        movingActorId = 0;
        startMove(direction, distance);
        break;
      }
      // 'G': opens shop type 1 to 4.
      case 71:
        openShop(argInt(s, 1));
        break;
      // 'H': loading screen for an area.
      case 72:
        enterArea(argString(s, 1));
        break;
      // 'I': restores a position parked by loadGame and returns to the map.
      case 73:
        restoreSavedPosition();
        break;
      // 'K': sets an actor's death script by id.
      case 75: {
        int id = argInt(s, 1);
        String script = argString(s, 2);
        getActorById(id).deathScript = script;
        break;
      }
      // 'L': sets an actor's touch script by id, trimmed.
      case 76: {
        int id = argInt(s, 1);
        String script = argString(s, 2);
        getActorById(id).touchScript = script.trim();
        break;
      }
      // 'M': opens or downloads a scene pack.
      case 77: {
        openScene(argString(s, 1));
        break;
      }
      // 'N', 'O' and 'P' grant a spell, equipment or an item, each with a popup.
      case 78:
        addSpell((byte) argInt(s, 1), true);
        break;
      case 79:
        addEquip((byte) argInt(s, 1), true);
        break;
      case 80:
        addItem(argInt(s, 1), true);
        break;
      // 'Q': overlay message with text, time and centring flag.
      case 81:
        showMessage(argString(s, 1), argInt(s, 2), (byte) argInt(s, 3));
        break;
      // 'R': marks a hotspot cell.
      case 82:
        markHotspot(argInt(s, 1), argInt(s, 2));
        break;
      // 'S': removes a cell's event.
      case 83:
        clearMapCell(argInt(s, 1), argInt(s, 2));
        break;
      case 84: {
        argString(s, 1);
        argInt(s, 2);
        break;
      }
      // 'U': saves the game.
      case 85:
        saveGame();
        break;
      // 'V': refills HP and MP.
      case 86:
        healHp(hero.maxHp);
        healMp(hero.maxMp);
        break;
      // 'W': an empty popup that serves as a timed pause, 1000 when no positive duration is given.
      case 87: {
        int duration;
        if ((duration = argInt(s, 1)) <= 0) {
          duration = 1000;
        }
        showTextPopup("", duration);
        break;
      }
      // 'X': stops an actor from wandering, found by name.
      case 88: {
        int index;
        if ((index = indexOfActor(findActorId(argString(s, 1)))) >= 0) {
          ((Actor) actors.elementAt(index)).roaming = false;
        }
        break;
      }
      // 'Y': walks an actor, found by name.
      case 89: {
        String name = argString(s, 1);
        int direction = parseDirection(argString(s, 2).toLowerCase());
        int distance = argInt(s, 3);
        int id;
        if ((id = findActorId(name)) >= 0) {
          movingActorId = id;
          startMove(direction, distance);
        }
        break;
      }
      // 'Z': sets an actor's death script, found by name.
      case 90: {
        String name = argString(s, 1);
        String script = argString(s, 2);
        int index;
        if ((index = indexOfActor(findActorId(name))) >= 0) {
          ((Actor) actors.elementAt(index)).deathScript = script;
        }
        break;
      }
      // '`': shows a form with the ranking and revive commands.
      case 96: {
        Form form = new Form("新建角色");
        connectionGroup = new ChoiceGroup("选择您的连接！！", 1);
        connectionGroup.append("移动", null);
        connectionGroup.append("联通", null);
        form.append(connectionGroup);
        playerNameField = new TextField("输入玩家名字：", "", 10, 0);
        form.append(playerNameField);
        form.append("点击排名将获得战绩评估，资费1.5元；点击复活人物将在原地满血复活，资费1.5元。");
        okCommand = new Command("排名", 4, 1);
        backCommand = new Command("复活", 2, 1);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        iApp.display.setCurrent(form);
        break;
      }
      // 'a': sends an SMS with the barrier code.
      case 97: {
        iApp.canvas.sendSms(gatewayId, smsBarrierId + iApp.canvas.lang + "2007 获取密码 过关密码是：1232125");
        break;
      }
    }
    return true;
  }

  // 方向字母转换为方向值
  public final int parseDirection(String s) {
    // Maps "l" to 2, "r" to 4, "u" to 3, and "d" or anything else to 1.
    int direction = 1;
    if (s.compareTo("l") == 0) {
      direction = 2;
    } else if (s.compareTo("r") == 0) {
      direction = 4;
    } else if (s.compareTo("d") == 0) {
      direction = 1;
    } else if (s.compareTo("u") == 0) {
      direction = 3;
    }
    return direction;
  }

  /**
   * Pairs 1 with 3 and 2 with 4; any other value gives 1.
   */
  public final int oppositeDirection(int direction) {
    switch (direction) {
      case 1:
        return 3;
      case 2:
        return 4;
      case 3:
        return 1;
      case 4:
        return 2;
      default:
        return 1;
    }
  }

  // 计算 "变量<数值" 形式的条件
  public final boolean evalCondition(String s) {
    String[] ops = {"<", "=", ">", "!"};
    int opIndex = 0;
    int pos = 0;
    // Uses the first operator found in the order <, =, >, !, so "hp>5" compares hp with 5, and a
    // string with no operator is false. Unknown variables read as 0.
    for (int i = 0; i < ops.length; i++) {
      if ((pos = s.indexOf(ops[i])) >= 0) {
        opIndex = i;
        break;
      }
    }
    if (pos < 0) {
      return false;
    }
    int left = getVariable(s.substring(0, pos));
    int right = Tools.parseInt(s.substring(pos + 1, s.length()));
    switch (opIndex) {
      case 0:
        if (left < right) {
          return true;
        }
        return false;
      case 1:
        if (left == right) {
          return true;
        }
        return false;
      case 2:
        if (left > right) {
          return true;
        }
        return false;
      case 3:
        if (left != right) {
          return true;
        }
        return false;
      default:
        return true;
    }
  }

  /**
   * Moves scriptLine to the label's line, ignoring case; stepScript's increment then runs the line
   * after it. An unknown label leaves scriptLine unchanged.
   */
  public final void gotoLabel(String s) {
    for (int i = 0; i < scriptLines.size(); i++) {
      String line = ((String) scriptLines.elementAt(i)).toLowerCase();
      s = s.toLowerCase();
      if (line.compareTo(s + ":") == 0) {
        scriptLine = i;
        return;
      }
    }
  }

  /**
   * Index of the variable named s, ignoring case, or -1.
   */
  public final int findVariable(String s) {
    for (int i = 0; i < variables.size(); i++) {
      if (((Variable) variables.elementAt(i)).name.toLowerCase().compareTo(s.toLowerCase()) == 0) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Value of the variable named s, ignoring case, or 0 when it is undefined.
   */
  public final int getVariable(String s) {
    for (int i = 0; i < variables.size(); i++) {
      Variable variable;
      if ((variable = (Variable) variables.elementAt(i)).name.toLowerCase().compareTo(s.toLowerCase()) == 0) {
        return variable.value;
      }
    }
    return 0;
  }

  // 取脚本行中以逗号分隔的第 index 个参数
  public final String argString(String s, int index) {
    try {
      String body;
      // Drops the command character, and an empty remainder gives null. A trailing comma is added
      // so the last field ends like the others; argInt and argBool call this method for each
      // argument.
      if ((body = new String(s.substring(1, s.length()).trim())).length() <= 0) {
        return null;
      }
      return Tools.token(body + ",", index, ",");
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * True only for the text true in any case; a missing argument gives false.
   */
  public final boolean argBool(String s, int index) {
    if (argString(s, index) != null) {
      try {
        if (argString(s, index).toLowerCase().compareTo("true") != 0) {
          return false;
        }
        return true;
      } catch (Exception e) {
        return false;
      }
    }
    return false;
  }

  /**
   * Parses the argument with Tools.parseInt; missing or unparsable arguments give 0.
   */
  public final int argInt(String s, int index) {
    if (argString(s, index) != null) {
      try {
        return Tools.parseInt(argString(s, index));
      } catch (Exception e) {
        return 0;
      }
    }
    return 0;
  }

  /**
   * Runs one queued line per call while the state is 3. Past the last line, the state becomes 5
   * and the queue is emptied. The line index advances after the command runs, so commands that set
   * scriptLine must allow for that increment.
   */
  public final void stepScript() {
    if (scriptState != 3) {
      return;
    }
    if (scriptLine >= scriptLines.size()) {
      scriptState = 5;
      scriptLines.removeAllElements();
      return;
    }
    runScriptLine((String) scriptLines.elementAt(scriptLine));
    scriptLine++;
  }

  /**
   * stepScript runs lines only at 3, and map walking and interaction need 5.
   */
  public final void setScriptState(int state) {
    scriptState = state;
  }

  /**
   * Creates 20 particles within 4 pixels of (x, y). Velocities are nextInt() % 10 * 200 + 1, from
   * -1799 to 1801, and are scaled down when applied. Each particle starts with life 1000, gravity
   * 50 and a decay of 0 to 120 in steps of five.
   */
  public final void spawnParticles(int x, int y) {
    particles = new Particle[20];
    for (int i = 0; i < particles.length; i++) {
      particles[i] = new Particle();
      particles[i].x = (iApp.random.nextInt() % 5 + x);
      particles[i].y = (iApp.random.nextInt() % 5 + y);
      particles[i].vx = (iApp.random.nextInt() % 10 * 200 + 1);
      particles[i].vy = (iApp.random.nextInt() % 10 * 200 + 1);
      particles[i].gravity = 50;
      particles[i].life = 1000;
      particles[i].decay =
              (5 * (Math.abs(iApp.random.nextInt()) % 25));
    }
  }

  /**
   * Moves each live particle by vx / 200 and vy / 100 pixels and adds gravity / j to vy, with j a
   * random value from 1 to 19. Life drops by decay / 100, which is 1 only for decays of 100 or
   * more, so most particles end by reaching a screen edge.
   */
  public final void updateParticles() {
    if ((particles != null) && (particles.length > 0)) {
      for (int i = 0; i < particles.length; i++) {
        if ((particles[i] != null) && (particles[i].life > 0)) {
          particles[i].x += particles[i].vx / 200;
          particles[i].y += particles[i].vy / 100;
          int j;
          if ((j = (Math.abs(iApp.random.nextInt()) + 1) % 20) == 0) {
            j = 1;
          }
          particles[i].vy += particles[i].gravity / j;
          particles[i].life -= particles[i].decay / 100;
          if ((particles[i].x <= 0) || (particles[i].x >= iApp.width)) {
            particles[i].life = 0;
          }
          if ((particles[i].y <= 0) || (particles[i].y >= iApp.height)) {
            particles[i].life = 0;
          }
        }
      }
    }
  }

  // 画粒子
  public final void drawParticles(Graphics g, Image image) {
    if (particles == null) {
      return;
    }
    for (int i = 0; i < particles.length; i++) {
      if ((particles[i] == null) || (particles[i].life <= 0)) {
        continue;
      }
      g.drawImage(image, particles[i].x, particles[i].y, 20);
    }

  }

  // 滚屏时只重画新露出的行或列
  public final void refreshMapCache() {
    if (mapNeedsRedraw) {
      redrawMapCache();
      mapNeedsRedraw = false;
    } else {
      int i = viewTileX();
      int j = viewTileY();
      int k = viewColsVisible();
      int l = viewRowsVisible();
      // At most one branch runs per call, checked in the order right, left, down, up; each shifts
      // the cache by one tile and draws the newly exposed column or row.
      if ((cachedTileX != i) || (cachedTileY != j)) {
        Graphics g = mapBuffer.getGraphics();
        Graphics g2 = rowBuffer.getGraphics();
        g2.setColor(0);
        int i2 = j + l - 1;
        int j2 = i + k - 1;
        int j1;
        // View moved right: the cache is drawn onto itself one tile to the left, and the new right
        // column is drawn.
        if (cachedTileX < i) {
          g.drawImage(mapBuffer, -tileWidth, 0, 20);
          for (j1 = j; j1 < j + l; j1++) {
            drawTile(g, j2, j1, i, j);
          }
          cachedTileX = i;
        } else if (cachedTileX > i) {
          for (int k2 = viewRows; k2 >= 0; k2--) {
            g2.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
            g2.drawImage(mapBuffer, 0, -k2 * tileHeight, 20);
            g.drawImage(rowBuffer, tileWidth, k2 * tileHeight, 20);
          }
          for (j1 = j; j1 < j + l; j1++) {
            drawTile(g, i, j1, i, j);
          }
          cachedTileX = i;
        } else if (cachedTileY < j) {
          g.drawImage(mapBuffer, 0, -tileHeight, 20);
          for (j1 = i; j1 < i + k; j1++) {
            drawTile(g, j1, i2, i, j);
          }
          cachedTileY = j;
        } else if (cachedTileY > j) {
          // View moved up: rows are copied from the bottom up through rowBuffer and drawn one row
          // lower, so no row is overwritten before it is copied; then the new top row is drawn.
          for (int l2 = viewRows; l2 >= 0; l2--) {

            g2.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
            g2.drawImage(mapBuffer, 0, -l2 * tileHeight, 20);
            g.drawImage(rowBuffer, 0, (l2 + 1) * tileHeight, 20);
          }
          for (j1 = i; j1 < i + k; j1++) {
            drawTile(g, j1, j, i, j);
          }
          cachedTileY = j;
        }
      }
    }
  }

  /**
   * Draws base-layer cell (i, j) into the cache at its position relative to the cache's top-left
   * cell (k, l). Off-map cells are skipped, and tile 0 is left black.
   */
  public final void drawTile(Graphics g, int i, int j, int k, int l) {
    if ((i >= mapCols) || (j >= mapRows) || (i < 0) || (j < 0)) {
      return;
    }
    g.setColor(0);
    int i1 = (i - k) * tileWidth;
    int j1 = (j - l) * tileHeight;
    byte tile = tileAt(i, j, 0);
    g.fillRect(i1, j1, tileWidth, tileHeight);
    if (tile != 0) {
      g.drawImage(mapTiles[tile - 1], i1, j1, 20);
    }
  }

  /**
   * Clears the cache, draws every visible base-layer cell, and records the top-left cell the cache
   * now shows.
   */
  public final void redrawMapCache() {
    Graphics g = mapBuffer.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
    int i = viewTileX();
    int j = viewTileY();
    int k = viewColsVisible();
    int l = viewRowsVisible();
    for (int j1 = j; j1 < j + l; j1++) {
      for (int i1 = i; i1 < i + k; i1++) {
        drawTile(g, i1, j1, i, j);
      }

    }

    cachedTileX = i;
    cachedTileY = j;
  }

  /**
   * Draws the cache at the sub-tile remainder of the offsets. Integer division truncates toward
   * zero, so an offset of -50 with 16-pixel tiles gives -50 + 48 = -2.
   */
  public final void drawMapScroll(Graphics g) {
    int i = mapOffsetX + Math.abs(mapOffsetX / tileWidth * tileWidth);
    int j = mapOffsetY + Math.abs(mapOffsetY / tileHeight * tileHeight);
    g.drawImage(mapBuffer, i, j, 20);
  }

  /**
   * Skips null images and draws the rest with anchor 20, which is TOP | LEFT.
   */
  public static final void drawImageSafe(Graphics g, Image image, int x, int y, int anchor) {
    if (image != null) {
      g.drawImage(image, x, y, 20);
    }
  }

  /**
   * Requests a repaint of iApp.canvas and waits until it has been painted before returning.
   */
  public final void repaintNow() {
    iApp.canvas.repaint();
    iApp.canvas.serviceRepaints();
  }

  /**
   * Stops the music when the canvas is hidden.
   */
  public final void hideNotify() {
    MainCanvas.stopMusic();
  }

  /**
   * When the canvas returns while the player is walking on the map, the main menu opens and the
   * music restarts.
   */
  public final void showNotify() {
    if (screenState == 11) {
      // 主菜单
      String as[] = new String[GameData.mainMenuLabels.length];

      for (int k2 = 0; k2 < GameData.mainMenuLabels.length; k2++) {
        as[k2] = GameData.mainMenuLabels[k2];
      }

      mainMenu = new Menu(as, (iApp.width / 2 - 45), 20, 6, 1);
      mainMenu.setListener(this);
      mainMenu.cellWidth = 105;
      mainMenu.autoHeight();
      mainMenu.autoWidth();
      mainMenu.reset();
      refreshMenuLabels();

      mainMenu.show();
      screenState = 18;
      iApp.canvas.playMusic("/bg.o", -1);
    }
  }
}
