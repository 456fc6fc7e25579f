/*
 * Stand-in for the engine library's drawing and text helpers (mmae.util), which no registry
 * serves, written on MIDP Graphics and fonts.
 */
package mmae.util;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Tools {
  /** Set on phones whose key codes are to be read without their sign. */
  public static boolean absoluteKeys;
  public static int textColor = 0xffffff;
  static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

  public static int textWidth(String s) {
    return font.stringWidth(s);
  }

  /** Text in color, outlined in outline. */
  public static void drawText(Graphics g, String s, int x, int y, int color, int outline) {
    g.setFont(font);
    g.setColor(outline);
    g.drawString(s, x - 1, y, 20);
    g.drawString(s, x + 1, y, 20);
    g.drawString(s, x, y - 1, 20);
    g.drawString(s, x, y + 1, 20);
    g.setColor(color);
    g.drawString(s, x, y, 20);
  }

  public static void drawImage(Graphics g, Image img, int x, int y) {
    if (img != null) {
      g.drawImage(img, x, y, 20);
    }
  }

  /** Lines of s, broken at '\n' and wherever the next character would pass width. */
  public static String[] wrapText(String s, int width) {
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\n' || line.length() > 0 && textWidth(line.toString() + c) > width) {
        lines.addElement(line.toString());
        line.setLength(0);
      }
      if (c != '\n') {
        line.append(c);
      }
    }
    if (line.length() > 0) {
      lines.addElement(line.toString());
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /** A wave along the bottom of the box at x, y, w, h that moves with phase. */
  public static void drawWave(Graphics g, int phase, int x, int y, int w, int h) {
    g.setColor(textColor);
    for (int i = 0; i < w; i += 2) {
      int d = (i + phase / 10) % 8;
      int dy = d > 4 ? 8 - d : d;
      g.drawLine(x + i, y + h - dy, x + i + 1, y + h - dy);
    }
  }

  /** The first n frames of w by h, row by row; all of them when n is negative. */
  public static Image[] splitImage(Image img, int w, int h, int n) {
    int columns = img.getWidth() / w;
    int count = columns * (img.getHeight() / h);
    if (n >= 0 && n < count) {
      count = n;
    }
    Image[] frames = new Image[count];
    for (int i = 0; i < count; i++) {
      frames[i] = Image.createImage(img, i % columns * w, i / columns * h, w, h, Sprite.TRANS_NONE);
    }
    return frames;
  }

  public static int parseInt(String s) {
    return Integer.parseInt(s.trim());
  }

  /** The i-th piece of s (from 1) that ends with sep; null when s has fewer. */
  public static String token(String s, int i, String sep) {
    int start = 0;
    for (int k = 1; ; k++) {
      int end = s.indexOf(sep, start);
      if (end < 0) {
        return null;
      }
      if (k == i) {
        return s.substring(start, end);
      }
      start = end + sep.length();
    }
  }
}
