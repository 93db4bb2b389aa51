/*
 * Drives a stack of nested list menus. handleInput turns key state into cursor moves, selections
 * and back steps, and paint draws every open level from depth 0 up to the current one. Both share
 * cursorStack, which keeps four ints per depth: menu index, cursor, scrollStart and scrollEnd. The
 * current level's cursor and window also live in their own fields. A selection or back key only
 * records moveDirection; the descent or ascent happens at the top of the next handleInput call, so
 * callers see the return code before the level changes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu {
   public int itemWidth;
   private int listHeight;
   public int itemLeft;
   private int itemTop;
   public int paddingX;
   public int paddingY;
   public int boxWidth;
   public int boxHeight;
   private int boxX;
   public int boxY;
   private int scrollRows;
   public int scrollBarWidth;
   public int border;
   private int textLines;
   private int textScroll;
   private Vector[] itemLists;
   /**
    * Per-menu settings: [0] item width, [1] visible rows, [2] description rows, [3] nonzero to
    * restore the saved cursor, [4] nonzero to centre names, [5] and [6] left and top (or -1 to
    * centre on screen), [7] drawing flag bits.
    */
   private int[][] menuConfig;
   private int[] savedCursors;
   /**
    * Four ints per depth, so its 20 slots hold depths 0 to 4; the slot is depth << 2 plus the
    * field.
    */
   private int[] cursorStack;
   public boolean[] expanded;
   public int depth;
   private int currentMenu;
   private int cursor;
   /**
    * Each unit is one extra back step that handleInput performs before reading keys, so a value of
    * 2 pops two levels in one call.
    */
   public int pendingMove;
   private int moveDirection;
   private int nextMenu;
   private int scrollStart;
   private int scrollEnd;
   private int upState;
   private int upHold;
   private int downState;
   private int downHold;
   public boolean holdEnabled;
   public int lineHeight;

   public Menu(Vector[] itemLists, int[][] menuConfig) {
      this.textLines = this.textScroll = 0;
      this.lineHeight = Screen.lineHeight;
      this.paddingX = 3;
      this.paddingY = 3;
      this.border = 5;
      this.cursorStack = new int[20];
      this.expanded = new boolean[20];
      this.itemLists = itemLists;
      this.menuConfig = menuConfig;
      this.savedCursors = new int[itemLists.length];
      this.reset();
   }

   private int getSavedCursor(int menuIndex) {
      return this.menuConfig[menuIndex][3] == 0 ? 0 : this.savedCursors[menuIndex];
   }

   public final void reset() {
      this.currentMenu = 0;
      this.depth = 0;
      this.cursorStack[1] = 0;
      this.cursorStack[0] = 0;
      this.moveDirection = 0;
      this.pendingMove = 0;
      this.cursor = this.getSavedCursor(this.currentMenu);
      this.clampScroll();
   }

   public final Vector getItems(int depth) {
      return this.itemLists[this.cursorStack[depth << 2]];
   }

   public final int getStackValue(int depth, byte field) {
      return this.cursorStack[(depth << 2) + field];
   }

   /**
    * Returns the item under the stored cursor of that depth. It falls back to item 0 if the stored
    * cursor is out of range, and returns null for an empty list.
    */
   public final Record getItemAt(int depth) {
      Vector items = this.itemLists[this.cursorStack[depth << 2]];
      if (items.size() > 0) {
         int index;
         if ((index = this.getStackValue(depth, (byte)1)) < 0 || index >= items.size()) {
            index = 0;
         }

         return (Record)items.elementAt(index);
      } else {
         return null;
      }
   }

   /**
    * Updates the cursor of every open depth showing this menu, not just the top one, so paint and
    * getItemAt agree with the new value.
    */
   public final void setSavedCursor(int menuIndex, int value) {
      for(int i = 0; i <= this.depth; ++i) {
         if (menuIndex == this.getStackValue(i, (byte)0)) {
            this.cursorStack[(i << 2) + 1] = value;
         }
      }

      this.savedCursors[menuIndex] = value;
      if (this.currentMenu == menuIndex) {
         this.cursor = value;
         this.clampScroll();
      }

   }

   /**
    * Wraps around: with 5 items, cursor 0 and direction -1 give (0 - 1 + 5) % 5 = 4. It is only
    * reached with a non-empty list, and it resets description paging.
    */
   private void moveCursor(int direction) {
      this.cursor = (this.cursor + direction + this.itemLists[this.currentMenu].size()) % this.itemLists[this.currentMenu].size();
      this.clampScroll();
      this.textScroll = 0;
   }

   /**
    * Wraps an out-of-range cursor, then slides the window of menuConfig[1] rows so it stays inside
    * the list where possible and contains the cursor. With 4 rows, window [0,4) and cursor 6, the
    * window becomes [3,7).
    */
   private void clampScroll() {
      int size = this.itemLists[this.currentMenu].size();
      if (this.cursor < 0) {
         this.cursor = size - 1;
      }

      if (this.cursor >= size) {
         this.cursor = 0;
      }

      if (this.scrollStart <= 0) {
         this.scrollStart = 0;
         this.scrollEnd = this.menuConfig[this.currentMenu][1];
      }

      while(this.scrollStart > 0 && size < this.scrollEnd) {
         --this.scrollStart;
         this.scrollEnd = this.scrollStart + this.menuConfig[this.currentMenu][1];
      }

      if (this.cursor < this.scrollStart) {
         this.scrollStart = this.cursor;
         this.scrollEnd = this.scrollStart + this.menuConfig[this.currentMenu][1];
      }

      if (this.cursor >= this.scrollEnd) {
         this.scrollEnd = this.cursor + 1;
         this.scrollStart = this.scrollEnd - this.menuConfig[this.currentMenu][1];
      }

   }

   /**
    * Returns 0 when nothing happened, 1 after a cursor move or a description page, 2 when an item
    * was chosen, and 3 for the back key.
    */
   public final int handleInput() {
      while(this.moveDirection != 0 || this.pendingMove > 0) {
         // Descending saves the current window into this depth's slots 2 and 3, so going back
         // restores the exact view. A negative nextMenu means the item opens nothing.
         if (this.moveDirection > 0 && this.nextMenu >= 0) {
            this.cursorStack[(this.depth << 2) + 2] = this.scrollStart;
            this.cursorStack[(this.depth << 2) + 3] = this.scrollEnd;
            ++this.depth;
            this.currentMenu = this.nextMenu;
            this.cursor = this.getSavedCursor(this.currentMenu);
            this.cursorStack[this.depth << 2] = this.currentMenu;
            this.cursorStack[(this.depth << 2) + 1] = this.cursor;
            this.scrollStart = 0;
            this.clampScroll();
         }

         // Going back clears the expanded mark of the level being left and restores the parent's
         // menu, cursor and window from the stack.
         if (this.moveDirection < 0) {
            this.expanded[this.depth] = false;
            --this.depth;
            this.currentMenu = this.cursorStack[this.depth << 2];
            this.cursor = this.cursorStack[(this.depth << 2) + 1];
            this.scrollStart = this.cursorStack[(this.depth << 2) + 2];
            this.scrollEnd = this.cursorStack[(this.depth << 2) + 3];
         }

         this.moveDirection = 0;
         this.textScroll = 0;
         // Each pending move becomes a back step and the loop runs again, so several levels can be
         // popped in one call.
         if (this.pendingMove > 0) {
            this.moveDirection = -1;
            --this.pendingMove;
         }
      }

      this.clampScroll();
      this.cursorStack[(this.depth << 2) + 1] = this.cursor;
      if (this.itemLists[this.currentMenu].size() > 0) {
         // Key 2, or key 4 when holdEnabled, moves back one item. While held, it moves on the 1st
         // call, again on the 7th and then every third call, because the state cycles 0, 1, 2 but
         // leaves 2 only once upHold passes 3.
         if (!KeyInput.isKeyDown(2) && (!this.holdEnabled || !KeyInput.isKeyDown(4))) {
            this.upState = 0;
            this.upHold = 0;
         } else {
            // key repeat: step once, then again after a short hold
            if (this.upState < 2 || ++this.upHold > 3) {
               ++this.upState;
               this.upState %= 3;
            }

            if (this.upState == 1) {
               this.moveCursor(-1);
               return 1;
            }
         }

         // Key 3, or key 5 when holdEnabled, moves forward one item with the same repeat timing.
         if (!KeyInput.isKeyDown(3) && (!this.holdEnabled || !KeyInput.isKeyDown(5))) {
            this.downState = 0;
            this.downHold = 0;
         } else {
            if (this.downState < 2 || ++this.downHold > 3) {
               ++this.downState;
               this.downState %= 3;
            }

            if (this.downState == 1) {
               this.moveCursor(1);
               return 1;
            }
         }

         // Key 6 selects: the cursor is remembered for this menu, and the chosen item's level
         // becomes the submenu opened on the next call. Clearing keys stops the same press from
         // being read twice.
         if (KeyInput.isKeyDown(6)) {
            KeyInput.clearKeys();
            this.moveDirection = 1;
            this.nextMenu = ((Record)this.itemLists[this.currentMenu].elementAt(this.cursor)).level;
            this.savedCursors[this.currentMenu] = this.cursor;
            return 2;
         }
      }

      // Key 7 returns 3 even on an empty list, but schedules a back step only when a parent depth
      // exists.
      if (KeyInput.isKeyDown(7)) {
         KeyInput.clearKeys();
         if (this.depth > 0) {
            this.moveDirection = -1;
         }

         this.savedCursors[this.currentMenu] = this.cursor;
         return 3;
      } else {
         // Key 9 pages the description by menuConfig[2] lines and wraps to the start. With 3 lines
         // per page and 7 lines of text, the offset goes 0, 3, 6, 0.
         if (KeyInput.isKeyDown(9)) {
            KeyInput.clearKeys();
            if (this.textScroll + this.menuConfig[this.currentMenu][2] < this.textLines) {
               this.textScroll += this.menuConfig[this.currentMenu][2];
            } else {
               this.textScroll = 0;
            }

            return 1;
         } else {
            return 0;
         }
      }
   }

   /**
    * Draws each level the component allows, using the live cursor and window for the current depth
    * and the stored ones for parents. Layout fields such as itemLeft and boxY are recomputed per
    * level, so afterwards they describe the last level drawn.
    */
   public final void paint(Component component, Graphics g) {
      for(int level = 0; level <= this.depth; ++level) {
         if (component.allowsKey(level)) {
            int menuIndex = this.cursorStack[level << 2];
            int cursor = level == this.depth ? this.cursor : this.cursorStack[(level << 2) + 1];
            int index = level == this.depth ? this.scrollStart : this.cursorStack[(level << 2) + 2];
            int end = level == this.depth ? this.scrollEnd : this.cursorStack[(level << 2) + 3];
            Vector items = this.itemLists[menuIndex];
            this.itemWidth = this.menuConfig[menuIndex][0];
            // List height is visible rows times lineHeight, plus the description area and two
            // borders when config[2] is set. For example, 5 rows, lineHeight 16, 2 description
            // rows and border 5 give 80 + 32 + 10 = 122.
            this.listHeight = this.menuConfig[menuIndex][1] * this.lineHeight;
            this.scrollRows = this.menuConfig[menuIndex][2];
            if (this.scrollRows != 0) {
               this.listHeight += this.scrollRows * this.lineHeight + (this.border << 1);
            }

            this.itemTop = this.menuConfig[menuIndex][6] == -1 ? (Screen.screenHeight - this.listHeight) / 2 : this.menuConfig[menuIndex][6];
            this.itemLeft = this.menuConfig[menuIndex][5] == -1 ? (Screen.screenWidth - this.itemWidth) / 2 : this.menuConfig[menuIndex][5];
            // With the default padding and border, the box is 16 wider than itemWidth and starts 8
            // pixels left of itemLeft.
            this.boxWidth = this.itemWidth + 2 * this.paddingX + 2 * this.border;
            this.boxHeight = this.listHeight + 2 * this.paddingY + 2 * this.border;
            this.boxX = this.itemLeft - this.paddingX - this.border;
            this.boxY = this.itemTop - this.paddingY - this.border;
            FrameSheet font = ImageCache.getImage(6026);
            int textOffsetY = (Screen.lineGap + 2 - font.getCellHeight()) / 2 - 1;
            int flags = this.menuConfig[menuIndex][7];
            if (!component.paintItem(g, level)) {
               if ((flags & 16) != 0) {
                  DrawUtil.drawButtonFrame(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight, 0);
               }

               // A 5-pixel scroll bar appears only when the list has more items than visible rows;
               // it narrows the space used for centred names and numbers.
               this.scrollBarWidth = items.size() > this.menuConfig[menuIndex][1] ? 5 : 0;
               if (this.scrollBarWidth > 0) {
                  int barX = this.itemLeft + this.itemWidth;
                  if ((flags & 16) == 0) {
                     barX -= 3;
                  }

                  int barHeight = this.menuConfig[menuIndex][1] * this.lineHeight;
                  DrawUtil.drawScrollBar(g, barX, this.itemTop, barHeight, index, this.menuConfig[menuIndex][1], items.size());
               }

               Record selectedItem = null;
               for(int dy = 0; index < items.size() && index < end; ++dy) {
                  int rowOffset = dy * this.lineHeight + 1;
                  int x = this.itemLeft + 3;
                  int y = this.itemTop + rowOffset;
                  Record item = (Record)items.elementAt(index);
                  g.setColor(0);
                  // Flag 4 highlights the cursor row, or every row when the level is expanded.
                  // selectedItem ends as the last highlighted row, whose label feeds the
                  // description area.
                  if ((flags & 4) != 0 && (cursor == index || this.expanded[level])) {
                     DrawUtil.drawHeaderBar(g, this.itemLeft + 4, y + textOffsetY, this.menuConfig[menuIndex][0] - this.scrollBarWidth - 8);
                     selectedItem = item;
                  }

                  // Default entry drawing runs only when the component doesn't draw the entry
                  // itself. Flag 8 draws an icon from values[0] and values[1], flag 1 the name,
                  // flag 2 values[2] at the right unless it is 9999, and flag 32 the label after
                  // the text, shifted by values[3].
                  if (!component.paintEntry(g, level, item, index, x, y)) {
                     int offset = 0;
                     if ((flags & 8) != 0) {
                        FrameSheet image = ImageCache.getImage(item.values[0]);
                        image.drawGlyph(g, item.values[1], x - 1, y + 1);
                        offset = image.getCellWidth() + 2;
                     }

                     if ((flags & 1) != 0) {
                        if (this.menuConfig[menuIndex][4] == 0) {
                           DrawUtil.drawWrappedText(item.name, 999, 0, 99, g, x + offset, y, Screen.textShadow);
                           offset += DrawUtil.textWidth(item.name);
                        } else {
                           int centerX = (this.itemWidth - this.scrollBarWidth - DrawUtil.textWidth(item.name)) / 2;
                           DrawUtil.drawWrappedText(item.name, 999, 0, 99, g, this.itemLeft + centerX + 1, y, Screen.textShadow);
                           offset = this.itemLeft + centerX + 1 + DrawUtil.textWidth(item.name) - x;
                        }
                     }

                     if ((flags & 2) != 0 && item.values[2] != 9999) {
                        DrawUtil.drawNumber(item.values[2], false, 2, g, x + (this.itemWidth - this.scrollBarWidth - 6), y);
                     }

                     String label;
                     if ((flags & 32) != 0 && (label = item.label) != null) {
                        DrawUtil.drawWrappedText(label, 999, 0, 99, g, x + offset + item.values[3], y, Screen.textShadow);
                     }
                  }

                  component.paintEntryBack(g, level, item, x, y);
                  if ((flags & 16) != 0) {
                     DrawUtil.drawTabFrame(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight, 0);
                  }

                  ++index;
               }

               // The description area is drawn only under a highlighted item, when the component
               // has no overlay of its own and the menu reserves description rows.
               if (selectedItem != null && !component.paintOverlay(g, level, selectedItem) && this.scrollRows > 0) {
                  int lineY = this.boxY + this.menuConfig[menuIndex][1] * this.lineHeight + 8;
                  if ((flags & 16) == 0) {
                     g.setColor(15855839);
                     g.drawLine(this.itemLeft - 8 - 1, lineY + 1, this.itemLeft + this.itemWidth + 8, lineY + 4);
                  }

                  String selectedText;
                  if ((selectedText = selectedItem.label) != null) {
                     g.setColor(0);
                     // The returned line count goes into textLines, which key 9 paging compares
                     // against.
                     this.textLines = DrawUtil.drawWrappedText(selectedText, this.itemWidth - 4, this.textScroll, this.scrollRows, g, this.itemLeft + 3, lineY + 16 - 1, Screen.textShadow);
                  }
               }
            }
         }
      }

   }

   public final void setOffsetY(int offset) {
      this.boxY = offset;
      this.itemTop = this.boxY + this.paddingY + this.border;
   }
}
