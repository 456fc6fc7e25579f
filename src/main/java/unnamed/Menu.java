/*
 * Draws a grid of text or image cells, with an optional framed background, title, moving cursor,
 * per-cell descriptions and wave effect. Keys move the selection or scroll the list. A select key
 * reports the chosen index to a GameCanvas listener through onMenuAction. pageCol works as a row
 * offset into the list, so each cell shows item pageCol*columns + row*columns + col. The frame and
 * cursor images are static, loaded once from iApp.resources. The static active field picks the one
 * menu that draws its cursor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mmae.util.Tools;

public final class Menu
{
  public String[] items;
  public String[] descriptions;
  public Image[] images;
  public int posX;
  public int posY;
  public int rows;
  public int columns;
  GameCanvas listener;
  public int cellWidth;
  public int cellHeight;
  /**
   * Position of the cursor within the visible grid, from 0 to rows*columns-1; -1 until reset.
   */
  int selected = -1;
  /**
   * A cursor row counter; the down and up keys change it before touching pageCol.
   */
  int pageRow;
  /**
   * Rows of items scrolled past: the first visible cell shows item pageCol*columns.
   */
  int pageCol;
  /**
   * Number of item rows, rounded up: 7 items in 2 columns give 3 full rows plus one, so 4.
   */
  int pageCount;
  public boolean cursorEnabled = true;
  public boolean bordered = true;
  public boolean highlighted = true;
  public boolean hasIcon;
  /**
   * When set, the active cell also gets Tools.drawWave, driven by wavePhase.
   */
  public boolean animated;
  public String title = null;
  private int cursorPhase;
  public int scrollX;
  static Image cursorImage;
  static Image borderTopImage;
  static Image borderLeftImage;
  static Image borderBottomImage;
  static Image borderRightImage;
  /**
   * Auto-scroll flag for updateScroll; any key press clears it.
   */
  public boolean wrapAround;
  /**
   * Pixel offset subtracted from cell y during auto-scroll, from 0 up to cellHeight.
   */
  int scrollY;
  int scrollTimer;
  public int totalCount;
  int wavePhase;
  static Menu active;
  /**
   * 1 centres each text line across the whole menu width.
   */
  public byte centerText;
  
  public Menu(String[] items, int posX, int posY, int rows, int columns)
  {
    this.items = items;
    // A null array gives zero items, and paint then draws no text.
    init(this.items == null ? 
      0 : this.items.length, posX, posY, rows, columns);
  }
  
  public Menu(Image[] images, int posX, int posY, int rows, int columns)
  {
    this.images = images;
    // Unlike the text constructor, this one reads images.length without a null check.
    init(this.images.length, posX, posY, rows, columns);
  }
  
  private void init(int count, int posX, int posY, int rows, int columns)
  {
    this.posX = posX;
    this.posY = posY;
    this.rows = rows;
    this.columns = columns;
    this.cellWidth = 53;
    this.cellHeight = 23;
    this.hasIcon = true;
    // Each static image is loaded once from iApp.resources, which must already be open.
    if (cursorImage == null) {
      cursorImage = iApp.resources.loadImage("/h.i");
    }
    if (borderTopImage == null) {
      borderTopImage = iApp.resources.loadImage("/r0.i");
    }
    if (borderLeftImage == null) {
      borderLeftImage = iApp.resources.loadImage("/r1.i");
    }
    if (borderBottomImage == null) {
      borderBottomImage = iApp.resources.loadImage("/r2.i");
    }
    if (borderRightImage == null) {
      borderRightImage = iApp.resources.loadImage("/r3.i");
    }
    this.totalCount = count;
    this.pageCount = (count / this.columns);
    if (this.pageCount * this.columns < count) {
      this.pageCount += 1;
    }
  }
  
  public final void reset()
  {
    this.pageCol = (this.pageRow = 0);
    this.selected = 0;
  }
  
  /**
   * handleKey sends event 0 with the absolute item index when a select key is pressed.
   */
  protected final void notifySelect(int event, int index)
  {
    if (this.listener != null) {
      this.listener.onMenuAction(this, event, index);
    }
  }
  
  public final void setListener(GameCanvas listener)
  {
    this.listener = listener;
  }
  
  public final void show()
  {
    active = this;
  }
  
  public final void paint(Graphics g)
  {
    // Advances the wave animation each paint and wraps it back to 0 past 10000.
    this.wavePhase += 70;
    if (this.wavePhase > 10000) {
      this.wavePhase = 0;
    }
    g.setFont(MainCanvas.largeFont);
    // extra vertical space taken by the title line
    int titleHeight = this.title == null ? 0 : 15;
    if (this.bordered)
    {
      if (this.highlighted) {
        g.setColor(-2063597568);
      } else {
        g.setColor(0);
      }
      int padding = 8;
      // A menu without rows, columns or items gets 2 fewer pixels of padding.
      if ((this.rows == 0) || (this.columns == 0) || (this.items == null)) {
        padding = 6;
      }
      // The fill is cellWidth*columns + 8 wide, the same width getWidth reports.
      g.fillRect(this.posX, this.posY - 1, 
        this.cellWidth * this.columns + 8, 
        this.cellHeight * this.rows + padding + titleHeight);
      
      g.setColor(0);
      g.drawRoundRect(this.posX - 2, this.posY - 3, 
        this.cellWidth * this.columns + 8 + 3, 
        this.cellHeight * this.rows + padding + titleHeight + 3, 3, 
        3);
      // right and bottom are where the corner images go; the coloured lines below join them.
      int right = this.posX + this.cellWidth * this.columns - 1;
      int bottom = this.posY + this.cellHeight * this.rows + padding - 3 + titleHeight - 5;
      Tools.drawImage(g, borderTopImage, this.posX - 1, this.posY - 2);
      Tools.drawImage(g, borderLeftImage, right, this.posY - 2);
      Tools.drawImage(g, borderBottomImage, this.posX - 1, bottom);
      Tools.drawImage(g, borderRightImage, right, bottom);
      // Three colours drawn 1, 2 and 3 pixels inside the frame make a shaded edge on all four
      // sides.
      g.setColor(255, 189, 67);
      g.drawLine(this.posX - 2 + 11, this.posY - 3 + 
        1, right - 1, this.posY - 3 + 1);
      g.drawLine(this.posX - 2 + 11, bottom + 7, right - 1, bottom + 7);
      g.drawLine(this.posX - 2 + 1, this.posY + 6, this.posX - 2 + 1, bottom - 1);
      g.drawLine(right + 9, this.posY + 6, right + 9, bottom - 1);
      g.setColor(173, 140, 3);
      g.drawLine(this.posX - 2 + 10, this.posY - 3 + 
        2, right, this.posY - 3 + 2);
      g.drawLine(this.posX - 2 + 10, bottom + 6, right, bottom + 6);
      g.drawLine(this.posX - 2 + 2, this.posY + 6, this.posX - 2 + 2, bottom - 1);
      g.drawLine(right + 8, this.posY + 6, right + 8, bottom - 1);
      g.setColor(103, 65, 31);
      g.drawLine(this.posX - 2 + 11, this.posY - 3 + 
        3, right - 1, this.posY - 3 + 3);
      g.drawLine(this.posX - 2 + 11, bottom + 5, right - 1, bottom + 5);
      g.drawLine(this.posX - 2 + 3, this.posY + 5, this.posX - 2 + 3, bottom + 1);
      g.drawLine(right + 7, this.posY + 5, right + 7, bottom + 1);
    }
    if (this.title != null)
    {
      g.setColor(255, 255, 255);
      g.drawString(this.title, this.posX + 8, this.posY, 
        20);
    }
    for (int row = 0; row < this.rows; row++) {
      for (int col = 0; col < this.columns; col++)
      {
        int cellX = this.posX + this.cellWidth * col;
        int cellY = this.posY + this.cellHeight * row;
        if ((this.selected == row * this.columns + col) && (this.cursorEnabled)) {
          g.setColor(255, 255, 100);
        } else {
          g.setColor(255, 255, 255);
        }
        // For example, with one column, pageCol 2 and row 3, this cell shows item 5.
        if ((this.images != null) && (this.pageCol * this.columns + row * this.columns + col < this.images.length)) {
          g.drawImage(
            this.images[(this.pageCol * this.columns + row * this.columns + col)], cellX + this.scrollX, cellY + titleHeight - this.scrollY, 20);
        }
        if (this.items != null)
        {
          int indent = 0;
          if ((this.centerText == 1) && (this.pageCol * this.columns + row * this.columns + col < this.items.length)) {
            // Centres across the whole menu: a 40-pixel item in a 176-pixel single column gets
            // (176 - 40) / 2 - 3 = 65.
            indent = (this.cellWidth * this.columns - 
              Tools.textWidth(this.items[
              (this.pageCol * this.columns + row * this.columns + col)])) / 2 - 3;
          }
          if (this.pageCol * this.columns + row * this.columns + col < this.items.length) {
            g.drawString(
              this.items[(this.pageCol * this.columns + row * this.columns + col)], 
              cellX + this.scrollX + 11 + indent, 
              cellY + titleHeight - this.scrollY + 3, 20);
          }
        }
        if ((active == this) && (this.selected == row * this.columns + col) && (this.cursorEnabled))
        {
          if (this.hasIcon)
          {
            // cursorPhase cycles 1, 2, 3, 0 and nudges the cursor image right by that many pixels.
            if (this.cursorPhase++ > 2) {
              this.cursorPhase = 0;
            }
            Tools.drawImage(g, cursorImage, cellX + this.cursorPhase + 
              this.scrollX, cellY + titleHeight - this.scrollY + 4);
          }
          if (this.descriptions != null) {
            // descriptions is indexed like items and drawn 18 pixels above the selected cell.
            Tools.drawText(
              g, 
              this.descriptions[
              (this.pageCol * this.columns + row * this.columns + col)], 
              cellX + this.cursorPhase + this.scrollX - 3, 
              cellY + titleHeight - 18, 0, Tools.textColor);
          }
          if (this.animated) {
            Tools.drawWave(g, this.wavePhase, cellX + this.cursorPhase + 
              this.scrollX, cellY + titleHeight, this.cellWidth - 2, 
              this.cellHeight - 1);
          }
        }
      }
    }
  }
  
  /**
   * Turns the grid position into an item index. It returns -1 when there is no content or when the
   * cursor is past the last item, for example pageCol 3 and selected 1 with 4 items in one column.
   */
  public final int getSelected()
  {
    if ((this.items == null) && (this.images == null)) {
      return -1;
    }
    if (this.totalCount <= 0) {
      return -1;
    }
    if (this.pageCol * this.columns + this.selected >= this.totalCount) {
      return -1;
    }
    return this.pageCol * this.columns + this.selected;
  }
  
  public final void handleKey(int keyCode)
  {
    // Negative codes become positive here and then match the cases of their positive values.
    if (Tools.absoluteKeys) {
      keyCode = Math.abs(keyCode);
    }
    // Any key ends auto-scrolling and snaps the partly scrolled line back into place.
    this.scrollY = 0;
    this.wrapAround = false;
    if (this.cursorEnabled) {
      switch (keyCode)
      {
      case -6: 
      case -5: 
      case 20: 
      case 22: 
      case 53: 
        // Select keys report only a real item, so empty trailing cells are ignored.
        if ((getSelected() < 0) || (getSelected() >= this.totalCount)) {
          return;
        }
        notifySelect(0, getSelected());
        return;
      case -4: 
      case 5: 
      case 54: 
        if (this.selected < this.rows * this.columns - 1) {
          this.selected += 1;
        }
        return;
      case -3: 
      case 2: 
      case 52: 
        if (this.selected >= 1)
        {
          this.selected -= 1;
          return;
        }
        break;
      case -2: 
      case 6: 
      case 56: 
        // Down first moves pageRow to the last row, then advances pageCol while pageCol <
        // pageCount - pageRow - 1. The cursor itself moves one row unless it is already in the
        // last row.
        if (this.pageRow < this.rows - 1) {
          this.pageRow += 1;
        } else if (this.pageCol < this.pageCount - this.pageRow - 1) {
          this.pageCol += 1;
        }
        if (this.selected < (this.rows - 1) * this.columns) {
          this.selected += this.columns;
          return;
        }
        break;
      case -1: 
      case 1: 
      case 50: 
        if (this.pageRow >= 1) {
          this.pageRow -= 1;
        } else if (this.pageCol >= 1) {
          this.pageCol -= 1;
        }
        if (this.selected >= this.columns) {
          this.selected -= this.columns;
        }
        break;
      }
    } else {
      switch (keyCode)
      {
      case -2: 
      case 6: 
      case 56: 
        // Without a cursor the list scrolls one row at a time until the last row is visible. For
        // example, 20 lines in 12 rows stop at pageCol 8.
        if (this.pageCol < this.pageCount - this.rows) {
          this.pageCol += 1;
        }
        return;
      case -1: 
      case 1: 
      case 50: 
        if (this.pageCol <= 0) {
          break;
        }
        this.pageCol -= 1;
        
        return;
      }
    }
  }
  
  /**
   * Each tick after the first 7 adds 4 pixels to scrollY. At 24, which reaches cellHeight 23, the
   * page moves down one row and the 7-tick wait starts again. Scrolling stops once the last row is
   * visible.
   */
  public final void updateScroll()
  {
    if (this.wrapAround)
    {
      if (this.scrollTimer++ <= 6) {
        return;
      }
      this.scrollY += 4;
      if (this.scrollY >= this.cellHeight)
      {
        this.scrollY = 0;
        this.pageCol += 1;
        this.scrollTimer = 0;
      }
      if (this.pageCol >= this.pageCount - this.rows) {
        this.wrapAround = false;
      }
    }
  }
  
  public final void autoWidth()
  {
    // Centres the menu horizontally using getWidth; autoHeight does the same vertically with
    // getHeight.
    this.posX = ((iApp.width - getWidth()) / 2);
  }
  
  public final void autoHeight()
  {
    this.posY = ((iApp.height - getHeight()) / 2);
  }
  
  /**
   * Cell columns plus the 8 pixels of frame, matching the fill in paint.
   */
  public final int getWidth()
  {
    return this.cellWidth * this.columns + 8;
  }
  
  public final int getHeight()
  {
    int titleHeight = 0;
    if (this.title != null) {
      // Example: a title over 3 rows of 23 gives 69 + 15 + 16 = 100; paint gives the title one line.
      titleHeight = 15;
    }
    return this.cellHeight * this.rows + titleHeight + 16;
  }
}
