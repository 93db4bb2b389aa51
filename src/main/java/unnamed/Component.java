/*
 * Abstract base for parts of a GameMain screen that update and paint each frame. Menu.paint calls
 * its hooks once per menu level, skips levels where allowsKey returns false, and draws its own
 * default wherever a paint hook returns false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Component {
   public GameMain screen;
   public int param;
   public boolean enabled = true;
   public boolean focused;

   public Component(GameMain screen) {
      this.screen = screen;
   }

   /**
    * Calls onFocusChanged only when focus actually changes. param is stored on every call.
    */
   public final void setActive(boolean active, int param) {
      if (this.focused != active) {
         this.focused = active;
         this.onFocusChanged(active);
      }

      this.param = param;
      System.gc();
   }

   public void onFocusChanged(boolean focused) {
   }

   public abstract void update();

   public abstract void paint(Graphics g);

   public boolean allowsKey(int depth) {
      return true;
   }

   public boolean paintItem(Graphics g, int index) {
      return false;
   }

   public boolean paintEntry(Graphics g, int depth, Record entry, int index, int x, int y) {
      return false;
   }

   public void paintEntryBack(Graphics g, int depth, Record entry, int x, int y) {
   }

   public boolean paintOverlay(Graphics g, int depth, Record entry) {
      return false;
   }
}
