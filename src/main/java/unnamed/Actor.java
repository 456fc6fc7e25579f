/*
 * Builds a character from a key=value text resource, then moves, animates and draws it. The
 * constructor reads the config text through readValue and the typed getters, loads sprite tiles,
 * drops the text and calls resetMotion. stepOnScreen checks an offset against bounds and passes
 * each accepted step to moveStep, which advances the walk frame and moves the map position.
 * drawAnimated picks a tile from direction and frameIndex and draws it over a shadow ellipse, and
 * paintShifted draws a fixed front or back tile. contains tests a point against the hit box at the
 * current map position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mmae.util.ResourcePack;
import mmae.util.Tools;

public final class Actor {
   String name;
   int level;
   int exp;
   int gold;
   int hp;
   int maxHp;
   int mp;
   int maxMp;
   int attack;
   int defense;
   /**
    * Holds the type argument given to the constructor, where 0 means the application resource
    * pack.
    */
   int id;
   boolean looping;
   boolean roaming;
   /**
    * Only the value 1 is tested: paintShifted draws the front tile for 1 and the back tile for
    * anything else.
    */
   int state;
   int width;
   int height;
   /**
    * Read only by drawAnimated, where a value of 4 together with frameStep 1 turns on the
    * one-pixel bob.
    */
   int frameTotal;
   /**
    * Tiles per direction row: frames for direction d start at (d - 1) * frameStep, and frameIndex
    * cycles below this value.
    */
   int frameStep;
   int speed;
   public boolean active;
   String imagePath;
   String touchScript;
   String deathScript;
   /**
    * Screen offsets changed only by stepOnScreen and checked against its bounds; mapX and mapY
    * move with them through moveStep.
    */
   int moveX;
   int moveY;
   /**
    * Position used for drawing in drawAnimated and for hit testing in contains.
    */
   int mapX;
   int mapY;
   int frameIndex;
   /**
    * 1 up, 2 right, 3 down, 4 left; setDirection and face only ever store one of these four
    * values.
    */
   byte direction;
   /**
    * Tiles cut from imagePath at width by height; drawAnimated and the back tile in paintShifted
    * clamp their index to the last tile.
    */
   Image[] frames;
   /**
    * Hit box offset and size relative to mapX and mapY, read from the FR value as four
    * comma-separated numbers.
    */
   int boxX;
   int boxY;
   int boxWidth;
   int boxHeight;
   /**
    * Counts draws that follow a position change; its parity gives the bob in drawAnimated.
    */
   int tickCounter;
   /**
    * Map position seen by the previous drawAnimated call, compared with the current one to detect
    * movement.
    */
   int lastX;
   int lastY;
   /**
    * Raw config text, set only during construction; readValue and the get methods need it to be
    * non-null.
    */
   private String configText;

   /**
    * Type 0 reads its config from iApp.resources and any other type from GameCanvas.scenePack. Every
    * stat falls back to the default given here when its key is missing.
    */
   public Actor(String resName, int type) {
      ResourcePack pak;
      if(type == 0) {
         pak = iApp.resources;
      } else {
         pak = GameCanvas.scenePack;
      }

      // Must be loaded before any getter call below, since readValue searches this text.
      this.configText = pak.loadText(resName);
      this.id = type;
      this.name = this.getString("NM", "X");
      this.level = this.getInt("LV", 1);
      this.exp = this.getInt("E", 10);
      this.gold = this.getInt("MO", 10);
      this.hp = this.getInt("HP", 10);
      this.maxHp = this.getInt("XP", 10);
      this.mp = this.getInt("MP", 10);
      this.maxMp = this.getInt("XM", 10);
      this.attack = this.getInt("AK", 10);
      this.defense = this.getInt("DF", 10);
      this.width = this.getInt("WI", 24);
      this.height = this.getInt("HE", 24);
      this.frameTotal = this.getInt("XR", 1);
      this.frameStep = this.getInt("RF", 1);
      this.speed = this.getInt("SZ", 4);
      this.active = this.getBoolean("IA", false);
      // A trailing comma is added so that the last of the four FR fields is followed by a
      // separator like the others when the tokens are split out.
      String hitRect = new StringBuffer().append(this.getString("FR", "0,0,0,0")).append(",").toString();
      this.imagePath = this.getString("IM", "");
      this.touchScript = this.getString("SF", "");
      this.boxX = Tools.parseInt(Tools.token(hitRect, 1, ","));
      this.boxY = Tools.parseInt(Tools.token(hitRect, 2, ","));
      this.boxWidth = Tools.parseInt(Tools.token(hitRect, 3, ","));
      this.boxHeight = Tools.parseInt(Tools.token(hitRect, 4, ","));
      // Runs after imagePath, width and height are read; a missing IM key leaves imagePath null
      // here.
      this.frames = GameCanvas.loadSpriteTiles(this.imagePath, 0, 0, this.width, this.height);
      // Dropping the text frees it, so the getters no longer have text to read once construction
      // ends.
      this.configText = null;
      System.gc();
      this.resetMotion();
   }

   public final void resetMotion() {
      this.mapY = 0;
      this.mapX = 0;
      this.moveY = 0;
      this.moveX = 0;
      this.direction = 1;
      this.roaming = true;
      this.looping = true;
   }

   public final void paintShifted(Graphics g, int offsetX, int offsetY) {
      // Uses the direction 2 row; with frameStep 3 and frameIndex 1 this is tile 4, while
      // backFrame is tile 10 from the direction 4 row.
      int frontFrame = 1 * this.frameStep + this.frameIndex;

      int backFrame;
      if((backFrame = 3 * this.frameStep + this.frameIndex) >= this.frames.length) {
         backFrame = this.frames.length - 1;
      }

      // State 1 draws at x 115 plus offset and any other state at x 30 plus offset, both at y 75
      // plus offset.
      if(this.state == 1) {
         GameCanvas.drawImageSafe(g, this.frames[frontFrame], 90 + offsetX + 25, 50 + offsetY + 25, 0);
      } else {
         GameCanvas.drawImageSafe(g, this.frames[backFrame], 20 + offsetX + 10, 50 + offsetY + 25, 0);
      }
   }

   public final void paint(Graphics g) {
      this.paintShifted(g, 0, 0);
   }

   public final void drawAnimated(Graphics g, int offsetX, int offsetY) {
      // The counter goes back to 0 after passing 10000 so it stays small; only its parity is used.
      if(this.tickCounter > 10000) {
         this.tickCounter = 0;
      }

      // Counting only on a position change means an actor standing still keeps the same bob.
      if(this.lastX != this.mapX || this.lastY != this.mapY) {
         ++this.tickCounter;
      }

      // ellipse under the actor's hit box
      g.fillArc(this.mapX + offsetX + this.boxX, this.mapY + offsetY + this.boxY + 2, this.boxWidth, this.boxHeight - 2, 0, 360);
      int frame;
      // For example, direction 3 with frameStep 4 and frameIndex 2 gives tile 10, clamped to
      // frames.length - 1 if the sheet is shorter.
      if((frame = (this.direction - 1) * this.frameStep + this.frameIndex) >= this.frames.length) {
         frame = this.frames.length - 1;
      }

      int bob = 0;
      // The bob applies only to looping four-frame sheets with one tile per direction, lifting the
      // sprite one pixel on odd ticks.
      if(this.looping && this.frameTotal == 4 && this.frameStep == 1) {
         bob = this.tickCounter % 2;
      }

      GameCanvas.drawImageSafe(g, this.frames[frame], this.mapX + offsetX, this.mapY + offsetY - bob, 0);
      // Recorded after drawing so the next call can tell whether the actor moved.
      this.lastX = this.mapX;
      this.lastY = this.mapY;
   }

   /**
    * Directions are 1 up, 2 right, 3 down and 4 left; any other value does nothing. The bound is
    * checked before stepping, so an offset can pass it by up to speed - 1. With moveY 2, minY 0
    * and speed 4, the offset ends at -2.
    */
   public final void stepOnScreen(int direction, int minX, int minY, int maxX, int maxY) {
      switch(direction) {
      case 1:
         if(this.moveY > minY) {
            this.moveY -= this.speed;
            // moveStep also moves the map position by speed, so mapX and mapY track the offset
            // change.
            this.moveStep(direction);
         }
         break;
      case 2:
         if(this.moveX < maxX) {
            this.moveX += this.speed;
            this.moveStep(direction);
         }
         break;
      case 3:
         if(this.moveY < maxY) {
            this.moveY += this.speed;
            this.moveStep(direction);
         }
         break;
      case 4:
         if(this.moveX > minX) {
            this.moveX -= this.speed;
            this.moveStep(direction);
         }
      }

   }

   public final void moveStep(int direction) {
      // frameIndex goes back to 0 on reaching frameStep, so with frameStep 1 it stays 0; it
      // advances even when the direction matches no case.
      if(++this.frameIndex >= this.frameStep) {
         this.frameIndex = 0;
      }

      switch(direction) {
      case 1:
         this.mapY -= this.speed;
         return;
      case 2:
         this.mapX += this.speed;
         return;
      case 3:
         this.mapY += this.speed;
         return;
      case 4:
         this.mapX -= this.speed;
      default:
      }
   }

   /**
    * All four edges are inclusive, so the box spans boxWidth + 1 by boxHeight + 1 points.
    */
   public final boolean contains(int px, int py) {
      return px >= this.mapX + this.boxX && py >= this.mapY + this.boxY && px <= this.mapX + this.boxX + this.boxWidth && py <= this.mapY + this.boxY + this.boxHeight;
   }

   public final void setDirection(int direction) {
      // Values outside 1 to 4 leave the direction unchanged.
      switch(direction) {
      case 1:
         this.direction = 1;
         return;
      case 2:
         this.direction = 2;
         return;
      case 3:
         this.direction = 3;
         return;
      case 4:
         this.direction = 4;
      default:
      }
   }

   public final void face(int direction) {
      // Stores the opposite direction, with 1 and 3 swapped and 2 and 4 swapped, so face(2) leaves
      // the actor at 4.
      switch(direction) {
      case 1:
         this.direction = 3;
         return;
      case 2:
         this.direction = 4;
         return;
      case 3:
         this.direction = 1;
         return;
      case 4:
         this.direction = 2;
      default:
      }
   }

   // Finds "key=value" at the start of a line of the config text; the value ends at '\r' or the end of the text.
   private String readValue(String key) {
      int valueStart = 0;
      int keyIndex;
      // Prefixing "\n" lets a key on the first line match, and carriage returns count as line
      // breaks only for this search; the found index is the key's start in configText. Any line
      // that begins with the key matches, and the first such line is used.
      if((keyIndex = ("\n" + this.configText.replace('\r', '\n')).indexOf("\n" + key)) >= 0) {
         for(int pos = keyIndex; pos < this.configText.length(); ++pos) {
            // Takes the first '=' at or after the key's start.
            if(this.configText.charAt(pos) == '=') {
               valueStart = pos + 1;
               break;
            }
         }

         // valueStart stays 0 when no '=' follows, which gives null just as a missing key does.
         if(valueStart == 0) {
            return null;
         }

         int valueEnd = this.configText.length();
         // Only '\r' ends the value; without one the value runs to the end of the text.
         for(int pos = valueStart; pos < this.configText.length(); ++pos) {
            if(this.configText.charAt(pos) == '\r') {
               valueEnd = pos;
               break;
            }
         }

         return new String(this.configText.substring(valueStart, valueEnd).trim());
      } else {
         return null;
      }
   }

   public final int getInt(String key, int defaultValue) {
      String value;
      int result;
      // A blank value counts as missing and gives the default.
      if((value = this.readValue(key)) != null && value.trim().compareTo("") != 0) {
         result = Tools.parseInt(value);
      } else {
         result = defaultValue;
      }

      return result;
   }

   public final String getString(String key, String defaultValue) {
      String value;
      // A missing key with a blank default gives null rather than "", so imagePath and touchScript
      // are null when absent.
      if((value = this.readValue(key)) == null) {
         value = defaultValue;
         if(defaultValue.trim().length() <= 0) {
            return null;
         }
      }

      return value.trim();
   }

   public final boolean getBoolean(String key, boolean defaultValue) {
      boolean result = true;
      String value;
      // Only a value reading FALSE, in any letter case, gives false; any other value that is
      // present, including blank or "0", gives true.
      if((value = this.readValue(key)) == null) {
         result = defaultValue;
      } else if(value.trim().toUpperCase().compareTo("FALSE") == 0) {
         result = false;
      }

      return result;
   }
}
