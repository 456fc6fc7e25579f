/*
 * Runs the application shell on one canvas: a background thread calls tick once per frame, and
 * tick, paint, keyPressed and keyReleased all switch on the shared static state. That state drives
 * the splash, main menu, help page, about page and the in-game GameCanvas. The splash moves to the
 * main menu after a fixed number of ticks. Menu choices build help or about Menu pages, or hand
 * off to a new GameCanvas, which then receives ticks, keys, paints and the spare time in each
 * frame. Vibration and sound flags are static, persist as a two-byte record, and playMusic keeps
 * one shared Player for MIDI tracks read from iApp.resources.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import mmae.util.Tools;
import mmae.util.ResourcePack;
import mmae.util.RecordFile;

public final class MainCanvas
  extends Canvas
  implements Runnable, CommandListener
{
  public String lang;
  // 0 splash, 1 main menu, 2 game, 3 help, 4 about
  static byte state;
  public Thread thread;
  public int frameDelay;
  boolean stopped;
  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
  /**
   * Counts splash ticks. No method here resets it, so the splash-to-menu switch depends on it
   * starting at 0.
   */
  static int idleTicks = 0;
  boolean hasSave;
  /**
   * These menu images are null outside the main menu; startGame clears them so they can be
   * collected.
   */
  Image mainImage;
  Image adImage;
  Image auImage;
  Image splashImage;
  /**
   * Index into GameData.mainMenuItems of the single item shown on the main menu.
   */
  int menuIndex;
  /**
   * Cycles 1, 2, 3, 0 once per main-menu paint and moves the two arrow images in opposite
   * directions.
   */
  int animFrame;
  static byte vibrateOn;
  static byte soundOn;
  /**
   * Name of the track the player holds. It starts as " ", so the constructor's playMusic call
   * finds the name unchanged and builds no player.
   */
  String currentMusic = " ";
  Menu helpMenu;
  Menu aboutMenu;
  /**
   * One player is shared by all tracks and is replaced only when playMusic gets a different name.
   */
  static Player player;
  static GameCanvas game;
  
  public MainCanvas()
  {
    setFullScreenMode(true);
    this.stopped = true;
    this.frameDelay = 1000;
    // The loop starts before the settings load and before showSplash. Until then state is 0 and
    // paint skips the still-null splash image.
    startLoop(80);
    // Any failure while loading settings or starting sound is swallowed, and showSplash still
    // runs.
    try
    {
      // settings record: [0] vibration, [1] sound
      RecordStore recordStore = RecordStore.openRecordStore("ST", 
        true);
      // On first run the store is empty, so both flags default to 1 and are written as record 1.
      // That is the id saveSettings later overwrites.
      if (recordStore.getNumRecords() > 0)
      {
        byte[] recData;
        recData = recordStore.getRecord(1);
        vibrateOn = recData[0];
        soundOn = recData[1];
      }
      else
      {
        soundOn = (vibrateOn = 1);
        recordStore.addRecord(new byte[] { vibrateOn, soundOn }, 0, 
          2);
      }
      recordStore.closeRecordStore();
      System.out.println("ddddd");
      if (soundOn == 1) {
        playMusic(this.currentMusic, -1);
      } else {
        stopMusic();
      }
      System.out.println("eeeeee");
      if (vibrateOn == 1) {
        vibrate();
      }
      System.out.println("fffff");
    }
    catch (Exception e) {}
    showSplash();
  }
  
  /**
   * Only the flag is changed and saved; no vibration is triggered here.
   */
  public final void setVibrate(boolean on)
  {
    if (on) {
      vibrateOn = 1;
    } else {
      vibrateOn = 0;
    }
    saveSettings();
  }
  
  public final void commandAction(Command c, Displayable s) {}
  
  /**
   * While the game runs, the host's hide and show notices go on to it.
   */
  protected final void hideNotify()
  {
    if (state == 2) {
      game.hideNotify();
    }
  }
  
  protected final void showNotify()
  {
    if (state == 2) {
      game.showNotify();
    }
  }
  
  /**
   * Turning sound on replays currentMusic. Turning it off stops the player but keeps it, so the
   * same track can be resumed later.
   */
  public final void setMusic(boolean on)
  {
    if (on)
    {
      soundOn = 1;
      playMusic(this.currentMusic, -1);
    }
    else
    {
      soundOn = 0;
      stopMusic();
    }
    saveSettings();
    repaint();
  }
  
  /**
   * Returns true only when the send succeeded and the connection then closed without error. If
   * Connector.open fails, the connection stays null and the result is false.
   */
  public final boolean sendSms(String paramString1, String paramString2)
  {
    String str = "SUbjhk010806";
    boolean bool = true;
    MessageConnection localMessageConnection = null;
    try
    {
      String address = "sms://" + paramString1;
      localMessageConnection = 
        (MessageConnection)Connector.open(address);
      TextMessage localTextMessage = 
        (TextMessage)localMessageConnection.newMessage("text");
      localTextMessage.setAddress(address);
      if (this.lang == "N") {
        localTextMessage.setPayloadText("LS " + str);
      } else {
        localTextMessage.setPayloadText(str);
      }
      localMessageConnection.send(localTextMessage);
    }
    catch (Throwable localThrowable)
    {
      bool = false;
    }
    if (localMessageConnection != null) {
      try
      {
        localMessageConnection.close();
        return bool;
      }
      catch (Exception localException)
      {
        return false;
      }
    }
    return false;
  }
  
  /**
   * Overwrites record 1, so it depends on the record the constructor adds on first run. Errors are
   * ignored, leaving the flags changed only in memory.
   */
  private void saveSettings()
  {
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore("ST", true);
      byte[] recData = new byte[2];
      recData[0] = vibrateOn;
      recData[1] = soundOn;
      recordStore.setRecord(1, recData, 0, 2);
      recordStore.closeRecordStore();
    }
    catch (Exception e) {}
  }
  
  /**
   * Walks record ids 1 to count() of the PAK store and removes each one.
   */
  public final void unloadPaks()
  {
    // The text of each record from 1 to count() is passed to RecordFile.delete. The PAK store
    // itself is only closed.
    RecordFile records = new RecordFile();
    records.open("PAK");
    int i = records.count();
    for (int j = 0; j < i; j++) {
      RecordFile.delete(records.readText(j + 1));
    }
    records.close();
  }
  
  public final void keyPressed(int keyCode)
  {
    // In state -1, while startGame builds the game, no case matches and the key is dropped.
    switch (state)
    {
    case 4: 
      this.aboutMenu.handleKey(keyCode);
      // Soft keys, select and the other listed codes return to the main menu. Any other key only
      // scrolls the page through handleKey.
      if ((keyCode == -7) || (keyCode == 21) || 
        (keyCode == -6) || (keyCode == 22) || 
        (keyCode == -5) || (keyCode == 20) || 
        (keyCode == 9)) {
        state = 1;
      }
      repaint();
      return;
    case 3: 
      this.helpMenu.handleKey(keyCode);
      if ((keyCode == -7) || (keyCode == 21) || 
        (keyCode == -6) || (keyCode == 22) || 
        (keyCode == -5) || (keyCode == 20) || 
        (keyCode == 9)) {
        state = 1;
      }
      repaint();
      return;
    case 0: 
      return;
    case 2: 
      game.keyPressed(keyCode);
      return;
    case 1: 
      // Codes 50, 56 and 53 are the number keys 2, 8 and 5, while 1 and 6 are the MIDP UP and DOWN
      // game actions. Negative codes are device key codes.
      switch (keyCode)
      {
      case -2: 
      case 6: 
      case 56: 
        // Moving down from the last item wraps to 0, and moving up from the first wraps to the
        // last.
        if (this.menuIndex < GameData.mainMenuItems.length - 1)
        {
          this.menuIndex += 1;
        }
        else
        {
          this.menuIndex = 0;
          return;
        }
        break;
      case -1: 
      case 1: 
      case 50: 
        if (this.menuIndex > 0)
        {
          this.menuIndex -= 1;
        }
        else
        {
          this.menuIndex = (GameData.mainMenuItems.length - 1);
          return;
        }
        break;
      case -6: 
      case -5: 
      case 20: 
      case 22: 
      case 53: 
        switch (this.menuIndex)
        {
        case 0: 
          // hasSave is passed to the GameCanvas constructor; a new game always passes false.
          this.hasSave = false;
          startGame();
          repaint();
          serviceRepaints();
          return;
        case 1: 
          // continue only if a save record exists
          RecordFile records = new RecordFile();
          records.open("S1");
          if (records.count() <= 0) {
            this.hasSave = false;
          } else {
            this.hasSave = true;
          }
          records.close();
          
          startGame();
          repaint();
          serviceRepaints();
          return;
        case 2: 
          // The help text is wrapped to 20 pixels less than the screen width and shown through
          // createMenu.
          String[] lines = Tools.wrapText("       - 神之日落 -\n\n      欧戈大陆人魔之间持续三百年的战火终于熄灭了，魔王被人类的魔法封印在大黑山下，封印魔王的是一把七星神剑，剑上镶有七颗具有神力的宝石...\n\n      - 按键说明 -\n\n移动：\n    方向键或2,4,6,8\n\n确定：\n    左功能键或5\n\n取消及游戏菜单：\n    右功能键\n", 
            iApp.width - 20);
          this.helpMenu = createMenu(lines);
          state = 3;
          repaint();
          serviceRepaints();
          return;
        case 3: 
          lines = Tools.wrapText("版本号：1.0\n示例游戏工作室\nEXAMPLE版权所有\n公司网址:http://www.studio.example", 
            iApp.width - 20);
          this.aboutMenu = createMenu(lines);
          state = 4;
          repaint();
          serviceRepaints();
          return;
        case 4: 
          iApp.exit();
        }
        break;
      // 42 is the code of the '*' key.
      case 42: 
        unloadPaks();
      }
      return;
    }
  }
  
  /**
   * Builds a text-only page of 12 one-column rows at (-4, 5), with no cursor or frame and cells
   * the full screen wide. wrapAround is set, so updateScroll scrolls the page by itself until a
   * key press clears it.
   */
  public final Menu createMenu(String[] lines)
  {
    Menu menu = new Menu(lines, 
      -4, 5, 12, 1);
    menu.cursorEnabled = false;
    menu.bordered = false;
    menu.cellWidth = iApp.width;
    menu.wrapAround = true;
    return menu;
  }
  
  /**
   * Key releases matter only in the game; every other state ignores them.
   */
  public final void keyReleased(int keyCode)
  {
    switch (state)
    {
    case 0: 
    case 1: 
      return;
    case 2: 
      game.keyReleased(keyCode);
      return;
    }
  }
  
  /**
   * Called once per frame by run. In state 2 no repaint is requested here; the tick goes to
   * game.updateTick.
   */
  public final void tick()
  {
    switch (state)
    {
    case 0: 
      // Because of the post-increment, the test first passes when idleTicks was 26. So the 27th
      // splash tick opens the main menu, about 2.2 seconds at 80 ms per frame.
      if (idleTicks++ > 25) {
        showMainMenu();
      }
      repaint();
      return;
    case 1: 
      repaint();
      return;
    case 2: 
      game.updateTick();
      return;
    case 3: 
      this.helpMenu.updateScroll();
      repaint();
      return;
    case 4: 
      this.aboutMenu.updateScroll();
      repaint();
      return;
    }
  }
  
  public final void paint(Graphics g)
  {
    g.setFont(largeFont);
    switch (state)
    {
    case 0: 
      if (idleTicks <= 27) {
        g.setColor(255, 255, 255);
      }
      g.fillRect(0, 0, iApp.width, iApp.height);
      if (this.splashImage != null) {
        // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
        g.drawImage(this.splashImage, 
          iApp.width / 2, iApp.height / 2, 3);
      }
      return;
    case 1: 
      // Anchor 20 is TOP|LEFT.
      g.drawImage(this.mainImage, 0, 0, 20);
      int i = Tools.textWidth(GameData.mainMenuItems[this.menuIndex]);
      g.setColor(255, 255, 255);
      // The selected item is centred, then shifted 4 pixels right. For example, a 40-pixel label
      // on the 176-pixel screen is drawn at x = 136 / 2 + 4 = 72.
      Tools.drawText(g, GameData.mainMenuItems[this.menuIndex], 
        (iApp.width - i) / 2 + 4, 112, 0, 
        Tools.textColor);
      if (this.animFrame++ >= 3) {
        this.animFrame = 0;
      }
      if (this.auImage != null) {
        g.drawImage(this.auImage, 
          (iApp.width - 9) / 2 + 1, 
          74 + this.animFrame + 30, 20);
      }
      if (this.adImage != null) {
        g.drawImage(this.adImage, 
          (iApp.width - 9) / 2 + 1, 
          103 - this.animFrame + 30, 20);
      }
      return;
    case 2: 
      game.paint(g);
      return;
    case 3: 
      g.setColor(0);
      g.fillRect(0, 0, iApp.width, iApp.height);
      
      this.helpMenu.paint(g);
      return;
    case 4: 
      g.setColor(0);
      g.fillRect(0, 0, iApp.width, iApp.height);
      
      this.aboutMenu.paint(g);
    }
  }
  
  /**
   * Static so other classes can call it; it does nothing while vibration is off, and device errors
   * are only printed.
   */
  public static final void vibrate()
  {
    if (vibrateOn == 0) {
      return;
    }
    try
    {
      DeviceControl.startVibra(100, 100L);
    }
    catch (Exception e)
    {
      System.out.println("Vibra Error!");
    }
  }
  
  /**
   * Returns at once while sound is off. A new name replaces the player; the same name reuses the
   * loaded one. Either way the player is stopped, realized, given the loop count and started.
   */
  public final void playMusic(String name, int loopCount)
  {
    if (soundOn == 0) {
      return;
    }
    if (name.compareTo(this.currentMusic) != 0)
    {
      // soundOn is held at 0 while the old player is torn down and the new one built, then set
      // back to 1 at the end.
      soundOn = 0;
      try
      {
        if (player != null)
        {
          player.stop();
          player.close();
          player = null;
          // The old player is closed and collected before the new one is created, freeing its
          // memory first.
          System.gc();
        }
        player = 
        
          Manager.createPlayer(iApp.resources.openStream(name), 
          "audio/midi");
      }
      catch (MediaException e) {}catch (IOException e) {}
    }
    Thread.yield();
    if (player != null) {
      try
      {
        player.stop();
        player.realize();
        // -1, as the constructor and setMusic pass, loops without end under MMAPI's setLoopCount.
        player.setLoopCount(loopCount);
        player.start();
      }
      catch (MediaException e) {}
    }
    soundOn = 1;
    // If creation failed, player is null here, so currentMusic keeps its old name and a later call
    // with this name tries to create the player again.
    if (player != null) {
      this.currentMusic = name;
    }
  }
  
  /**
   * Stops but does not close the player, so playMusic can restart the same track without
   * rebuilding it.
   */
  public static final void stopMusic()
  {
    try
    {
      if (player != null) {
        player.stop();
      }
    }
    catch (MediaException e) {}
  }
  
  public final void showSplash()
  {
    iApp.maPak = new ResourcePack("/ma.pak");
    this.splashImage = iApp.maPak.loadImage("/m8.i");
    
    repaint();
    state = 0;
  }
  
  public final void showMainMenu()
  {
    this.splashImage = null;
    // ma.pak is opened again here because startGame sets maPak to null.
    iApp.maPak = new ResourcePack("/ma.pak");
    // iApp.resources must exist before any Menu is built, because Menu.init loads its images from
    // it.
    iApp.resources = new ResourcePack("/co.pak");
    this.mainImage = iApp.maPak.loadImage("/main.i");
    this.adImage = iApp.maPak.loadImage("/ad.i");
    this.auImage = iApp.maPak.loadImage("/au.i");
    this.menuIndex = 0;
    state = 1;
    stopMusic();
  }
  
  public final void startGame()
  {
    this.mainImage = null;
    this.adImage = null;
    this.auImage = null;
    iApp.maPak = null;
    System.gc();
    // -1 matches no case in tick, paint or the key handlers, and run's state == 2 test fails. So
    // nothing touches game while the GameCanvas constructor runs.
    state = -1;
    game = new GameCanvas(this.hasSave);
    state = 2;
  }
  
  /**
   * Each pass calls tick, then spins until frameDelay ms have passed since the frame began. With
   * 80 ms frames and a 30 ms tick, the game gets about 50 ms of stepScript calls. A tick longer
   * than the delay leaves no wait.
   */
  public final void run()
  {
    while (!this.stopped)
    {
      long frameStart = System.currentTimeMillis();
      tick();
      // busy-wait for the rest of the frame, letting the game work meanwhile
      while (System.currentTimeMillis() - frameStart < this.frameDelay)
      {
        if (state == 2) {
          game.stepScript();
        }
        Thread.yield();
      }
      if (this.stopped) {
        break;
      }
    }
  }
  
  /**
   * A thread is created only when none exists yet. Otherwise the call just sets the delay and
   * clears stopped.
   */
  public final void startLoop(int frameDelay)
  {
    this.frameDelay = frameDelay;
    this.stopped = false;
    if (this.thread == null)
    {
      this.thread = new Thread(this);
      this.thread.start();
    }
  }
}
