package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mmae.util.Tools;

/**
 * Grid of text or image cells with optional border, cursor, title and auto-scroll. The border and
 * cursor images are static and shared by every instance.
 */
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
  int selected = -1;
  int pageRow;
  int pageCol;
  int pageCount;
  public boolean cursorEnabled = true;
  public boolean bordered = true;
  public boolean highlighted = true;
  public boolean hasIcon;
  public boolean animated;
  public String title = null;
  private int cursorPhase;
  public int scrollX;
  static Image cursorImage;
  static Image borderTopImage;
  static Image borderLeftImage;
  static Image borderBottomImage;
  static Image borderRightImage;
  public boolean wrapAround;
  int scrollY;
  int scrollTimer;
  public int totalCount;
  int wavePhase;
  static Menu active;
  public byte centerText;
  
  /**
   * items may be null, which gives a count of 0.
   */
  public Menu(String[] paramArrayOfString, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    this.items = paramArrayOfString;
    init(this.items == null ? 
      0 : this.items.length, paramInt1, paramInt2, paramInt3, paramInt4);
  }
  
  /**
   * images must be non-null.
   */
  public Menu(Image[] paramArrayOfImage, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    this.images = paramArrayOfImage;
    init(this.images.length, paramInt1, paramInt2, paramInt3, paramInt4);
  }
  
  /**
   * Cells default to 53x23. columns must be nonzero. pageCount is count divided by columns,
   * rounded up: 7 items in 2 columns give 4.
   */
  private void init(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    this.posX = paramInt2;
    this.posY = paramInt3;
    this.rows = paramInt4;
    this.columns = paramInt5;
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
    this.totalCount = paramInt1;
    this.pageCount = (paramInt1 / this.columns);
    if (this.pageCount * this.columns < paramInt1) {
      this.pageCount += 1;
    }
  }
  
  public final void reset()
  {
    this.pageCol = (this.pageRow = 0);
    this.selected = 0;
  }
  
  protected final void notifySelect(int paramInt1, int paramInt2)
  {
    if (this.listener != null) {
      this.listener.onMenuAction(this, paramInt1, paramInt2);
    }
  }
  
  public final void setListener(GameCanvas paramGameCanvas)
  {
    this.listener = paramGameCanvas;
  }
  
  /**
   * Only the active list draws its cursor, description and wave. One list is active at a time.
   */
  public final void show()
  {
    active = this;
  }
  
  public final void paint(Graphics paramGraphics)
  {
    // wavePhase advances 70 per draw and returns to 0 once past 10000.
    this.wavePhase += 70;
    if (this.wavePhase > 10000) {
      this.wavePhase = 0;
    }
    paramGraphics.setFont(MainCanvas.largeFont);
    // extra vertical space taken by the title line
    int i = this.title == null ? 0 : 15;
    if (this.bordered)
    {
      if (this.highlighted) {
        paramGraphics.setColor(-2063597568);
      } else {
        paramGraphics.setColor(0);
      }
      int m = 0;
      int n = 8;
      if ((this.rows == 0) || (this.columns == 0) || (this.items == null)) {
        n = 6;
      }
      paramGraphics.fillRect(this.posX, this.posY - 1, 
        this.cellWidth * this.columns + 8, 
        this.cellHeight * this.rows + n + i);
      
      paramGraphics.setColor(0);
      paramGraphics.drawRoundRect(this.posX - 2, this.posY - 3, 
        this.cellWidth * this.columns + 8 + 3, 
        this.cellHeight * this.rows + n + i + 3, 3, 
        3);
      int i1 = this.posX + this.cellWidth * this.columns - 1;
      int i2 = this.posY + this.cellHeight * this.rows + n - 3 + i - 5;
      Tools.drawImage(paramGraphics, borderTopImage, this.posX + m - 1, this.posY - 2);
      Tools.drawImage(paramGraphics, borderLeftImage, i1, this.posY - 2);
      Tools.drawImage(paramGraphics, borderBottomImage, this.posX + m - 1, i2);
      Tools.drawImage(paramGraphics, borderRightImage, i1, i2);
      paramGraphics.setColor(255, 189, 67);
      paramGraphics.drawLine(this.posX - 2 + m + 11, this.posY - 3 + m + 
        1, i1 - 1, this.posY - 3 + m + 1);
      paramGraphics.drawLine(this.posX - 2 + m + 11, i2 + m + 7, i1 - 1, i2 + m + 7);
      paramGraphics.drawLine(this.posX - 2 + m + 1, this.posY + m + 6, this.posX - 2 + m + 1, i2 + m - 1);
      paramGraphics.drawLine(i1 + m + 9, this.posY + m + 6, i1 + m + 9, i2 + m - 1);
      paramGraphics.setColor(173, 140, 3);
      paramGraphics.drawLine(this.posX - 2 + m + 10, this.posY - 3 + m + 
        2, i1 + m, this.posY - 3 + m + 2);
      paramGraphics.drawLine(this.posX - 2 + m + 10, i2 + m + 6, i1 + m, i2 + m + 6);
      paramGraphics.drawLine(this.posX - 2 + m + 2, this.posY + m + 6, this.posX - 2 + m + 2, i2 + m - 1);
      paramGraphics.drawLine(i1 + m + 8, this.posY + m + 6, i1 + m + 8, i2 + m - 1);
      paramGraphics.setColor(103, 65, 31);
      paramGraphics.drawLine(this.posX - 2 + m + 11, this.posY - 3 + m + 
        3, i1 + m - 1, this.posY - 3 + m + 3);
      paramGraphics.drawLine(this.posX - 2 + m + 11, i2 + m + 5, i1 + m - 1, i2 + m + 5);
      paramGraphics.drawLine(this.posX - 2 + m + 3, this.posY + m + 5, this.posX - 2 + m + 3, i2 + m + 1);
      paramGraphics.drawLine(i1 + m + 7, this.posY + m + 5, i1 + m + 7, i2 + m + 1);
    }
    if (this.title != null)
    {
      paramGraphics.setColor(255, 255, 255);
      paramGraphics.drawString(this.title, this.posX + 8, this.posY, 
        20);
    }
    for (int k = 0; k < this.rows; k++) {
      for (int i3 = 0; i3 < this.columns; i3++)
      {
        int i4 = this.posX + this.cellWidth * i3 + 0;
        int i5 = this.posY + this.cellHeight * k + 0;
        if ((this.selected == k * this.columns + i3) && (this.cursorEnabled)) {
          paramGraphics.setColor(255, 255, 100);
        } else {
          paramGraphics.setColor(255, 255, 255);
        }
        // Item index is pageCol*columns + row*columns + col. Example: 1 column, pageCol 3, row 2
        // gives item 5. selected counts within the visible grid only.
        if ((this.images != null) && (this.pageCol * this.columns + k * this.columns + i3 < this.images.length)) {
          paramGraphics.drawImage(
            this.images[(this.pageCol * this.columns + k * this.columns + i3)], i4 + 0 + this.scrollX, i5 + i - this.scrollY, 20);
        }
        if (this.items != null)
        {
          int i6 = 0;
          // Centres within the whole list width, then shifts 3 px left.
          if ((this.centerText == 1) && (this.pageCol * this.columns + k * this.columns + i3 < this.items.length)) {
            i6 = (this.cellWidth * this.columns - 
              Tools.textWidth(this.items[
              (this.pageCol * this.columns + k * this.columns + i3)])) / 2 - 3;
          }
          if (this.pageCol * this.columns + k * this.columns + i3 < this.items.length) {
            paramGraphics.drawString(
              this.items[(this.pageCol * this.columns + k * this.columns + i3)], 
              i4 + 0 + this.scrollX + 11 + i6, 
              i5 + i - this.scrollY + 3, 20);
          }
        }
        if ((active == this) && (this.selected == k * this.columns + i3) && (this.cursorEnabled))
        {
          if (this.hasIcon)
          {
            // cursorPhase cycles 0..3, nudging the cursor right to animate it.
            if (this.cursorPhase++ > 2) {
              this.cursorPhase = 0;
            }
            Tools.drawImage(paramGraphics, cursorImage, i4 + this.cursorPhase + 
              this.scrollX, i5 + i - this.scrollY + 4);
          }
          if (this.descriptions != null) {
            Tools.drawText(
              paramGraphics, 
              this.descriptions[
              (this.pageCol * this.columns + k * this.columns + i3)], 
              i4 + this.cursorPhase + this.scrollX - 3, 
              i5 + i - 18, 0, Tools.textColor);
          }
          if (this.animated) {
            Tools.drawWave(paramGraphics, this.wavePhase, i4 + this.cursorPhase + 
              this.scrollX, i5 + i, this.cellWidth - 2, 
              this.cellHeight - 1);
          }
        }
      }
    }
  }
  
  /**
   * Returns -1 when there is no content, the list is empty, or the position lies past the end.
   * Example: pageCol 2, columns 1, selected 0 gives 2.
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
  
  public final void handleKey(int paramInt)
  {
    if (Tools.absoluteKeys) {
      paramInt = Math.abs(paramInt);
    }
    // Any key stops the auto-scroll and snaps back to a whole line.
    this.scrollY = 0;
    this.wrapAround = false;
    if (this.cursorEnabled) {
      switch (paramInt)
      {
      case -6: 
      case -5: 
      case 20: 
      case 22: 
      case 53: 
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
        // Moves down a row until the last visible row, then scrolls the page by a line.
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
      switch (paramInt)
      {
      case -2: 
      case 6: 
      case 56: 
        // Without a cursor, each press scrolls one line. Example: 20 lines in 12 rows allow
        // pageCol 0..8.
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
  
  public final void updateScroll()
  {
    // Waits 7 ticks, then moves 4 px per tick. With cellHeight 23 that takes 6 steps per line, so
    // one line scrolls every 13 ticks. Scrolling stops at pageCount - rows.
    if (this.wrapAround)
    {
      int i = 6;
      if (this.scrollTimer++ <= i) {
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
    this.posX = ((iApp.width - getWidth()) / 2);
  }
  
  public final void autoHeight()
  {
    this.posY = ((iApp.height - getHeight()) / 2);
  }
  
  public final int getWidth()
  {
    // Example: 1 column of 53 gives 61.
    return this.cellWidth * this.columns + 8;
  }
  
  public final int getHeight()
  {
    int i = 0;
    if (this.title != null) {
      // Example: a title over 3 rows of 23 gives 69 + 15 + 16 = 100; paint gives the title one line.
      i = 15;
    }
    return this.cellHeight * this.rows + i + 16;
  }
}
