/*
 * Shows a shop list in one Menu, for buying or, when buyMode is false, for selling. On activation
 * the list is built, from itemIds when buying or from items collected for allowedIds when selling;
 * deactivation drops it and evicts image 6035. update reads menu input only when no dialog is
 * open. It checks money and a 99-count cap before a purchase and charges or pays on confirm. paint
 * passes this panel to menu.paint, while paintItem, paintEntryBack and paintOverlay draw the price
 * row, money row, counts and label.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopPanel extends Component
{
  /**
   * true builds the list from itemIds; false builds it from collected items and pays 60% of the
   * price on a sale.
   */
  public boolean buyMode = true;
  /**
   * Multiplies the buy price and the money check, yet each confirmed purchase adds one item.
   */
  public int quantity = 1;
  public int[] itemIds;
  private Vector items = new Vector();
  private Vector buyRows = new Vector();
  private Vector sellRows = new Vector();
  private Vector shopItems;
  /**
   * These layout fields read one another in declaration order and must stay in it. With
   * screenHeight 320 and lineHeight 20 they give listTop 260, listHeight 210, detailTop 120 and
   * rowCount 10, which the menu below uses.
   */
  private int listTop = Screen.screenHeight - 60;
  private int listHeight = this.listTop - (2 * Screen.lineHeight) - 10;
  private int scrollOffset = 0;
  private int selected = 0;
  private int panelWidth = Screen.screenWidth;
  private int detailTop = Screen.screenHeight - this.listHeight + 10;
  private int panelHeight = Screen.screenHeight;
  private int rowCount = (Screen.screenHeight - this.detailTop) / Screen.lineHeight;
  /**
   * The three lists are the items, the buy rows and the sell rows; the int arrays are passed to
   * Menu as they stand.
   */
  private Menu menu = new Menu(new Vector[] { this.items, this.buyRows, this.sellRows }, new int[][] { { this.panelWidth - 16, this.rowCount, 2, 1, 0, 10, 8, 13 }, { 3 << 4 | 3, 2, 0, 0, 1, -1, -1, 21 }, { 3 << 4 | 3, 2, 0, 0, 1, -1, -1, 21 } });

  /**
   * Item ids kept when the sell list is collected.
   */
  private short[] allowedIds = { 0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14 };
  private int frame;

  public ShopPanel(GameMain engine)
  {
    super(engine);
    StoreUtil.fillMenuItems(this.buyRows, new String[] { ImageCache.getString(ImageCache.buyTitleId), ImageCache.getString(ImageCache.STR_BACK) }, null, null);
    StoreUtil.fillMenuItems(this.sellRows, new String[] { ImageCache.getString(ImageCache.sellTitleId), ImageCache.getString(ImageCache.STR_BACK) }, null, null);
    this.menu.border = 5;
  }

  public final void onFocusChanged(boolean active)
  {
    if (active)
    {
      this.menu.reset();
      // shopItems holds the Item objects, and each Record in items keeps an index into it, so the
      // two lists must be rebuilt together.
      this.shopItems = new Vector();
      if (this.buyMode)
        fillItems();
      else
        refreshList();
      this.menu.setSavedCursor(0, 0);
    }
    else
    {
      this.shopItems.removeAllElements();
      this.shopItems = null;
      // Frees the icon image that paintItem loads.
      ImageCache.evictImage(6035);
    }
  }

  private void fillItems()
  {
    int i;
    Item item = null;
    this.shopItems.removeAllElements();
    this.items.removeAllElements();
    for (i = 0; i < this.itemIds.length; i++)
    {
      item = ImageCache.getItemInfo(this.itemIds[i]);
      this.shopItems.addElement(item);
      // Record values hold 6046, the item's data[0] and count minus level.
      Record slot = new Record(item.name, item.description, 1);
      slot.index = i;
      slot.values[0] = 6046;
      slot.values[1] = item.data[0];
      slot.values[2] = (item.count - item.level);
      this.items.addElement(slot);
    }
  }

  private void refreshList()
  {
    ImageCache.collectItems(this.allowedIds, this.shopItems);
    StoreUtil.buildSelectedItems(this.allowedIds, this.shopItems, this.items, 2);
  }

  public final void update()
  {
    int i;
    int j;
    Item item = null;
    this.frame += 1;
    GameMain engine;
    // Input is handled only while the dialog is done. item is the Item behind the menu's entry 0.
    if ((engine = this.screen).dialog.isDone())
    {
      i = this.menu.handleInput();
      j = this.menu.getStackValue(this.menu.depth, (byte)0);
      int k = this.menu.getStackValue(this.menu.depth, (byte)1);
      if (this.menu.getItemAt(0) != null)
        item = (Item)this.shopItems.elementAt(this.menu.getItemAt(0).index);

      // j is the first stack value at the current depth and k the second. j 0 is handled as the
      // item list and 1 or 2 as the two-row confirm lists.
      switch (j)
      {
      case 0:
        // When buying, if money cannot cover price times quantity, or the item already has a count
        // of 99 or more, pendingMove is set to 1 and a message is shown.
        if ((i == 2) && (this.buyMode))
        {
          if (this.screen.money < item.price * this.quantity)
          {
            this.menu.pendingMove = 1;
            this.screen.showMessage(-1, 0, "余额不足", null, true);
          }
          else if (item.count >= 99)
          {
            this.menu.pendingMove = 1;
            this.screen.showMessage(-1, 0, ImageCache.getString(ImageCache.MSG_BAG_FULL), null, true);
          }
        }
        // Result 3 leaves for screen 4.
        if (i == 3)
        {
          this.screen.switchScreen(4, 0);
          return;
        }
        break;
      case 1:
      case 2:
        if (i == 2)
        {
          // k 0 is the first row, built from the buy or sell title; the other row is back. Selling
          // pays price * 60 / 100 with integer division, so a price of 25 pays 15. It also removes
          // one item and rebuilds the list, since counts changed.
          if (k == 0)
          {
            if (this.buyMode)
            {
              this.screen.money -= item.price * this.quantity;
              ImageCache.addItemCount(item.id, 1);
            }
            else
            {
              int m = item.price * 60 / 100;
              this.screen.addMoney(m);
              ImageCache.addItemCount(item.id, -1);
              refreshList();
            }
          }
          // pendingMove is set on any confirm at this level, whether or not a trade happened.
          this.menu.pendingMove = 1;
        }
        break;
      }
    }
  }

  public final void paint(Graphics graphics)
  {
    // frame % 52 cycles the drawing offset every 52 updates.
    DrawUtil.applyOffset(graphics, this.frame % 52, true);

    graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);

    this.menu.paint(this, graphics);

    DrawUtil.resetOffset(graphics);
    DrawUtil.drawSoftKeyCorners(graphics, Screen.screenHeight);
  }

  public final boolean paintItem(Graphics graphics, int index)
  {
    // Only an index whose first stack value is 0 gets the detail panel. Every path returns false.
    if (this.menu.getStackValue(index, (byte)0) > 0)
      return false;
    Record slot = this.menu.getItemAt(index);
    Item item = null;
    if (slot != null)
      item = (Item)this.shopItems.elementAt(slot.index);
    // i and k are the y positions of the separator lines. Each line is drawn twice, the second one
    // pixel lower in another color.
    int i = this.listHeight - 4;
    int j = this.menu.itemLeft;
    int k = this.listTop - 2;
    int m = this.panelWidth + 12;

    DrawUtil.drawButtonFrame(graphics, 0, 0, this.panelWidth, this.panelHeight, 0);
    FrameSheet icon = ImageCache.getImage(6035);

    graphics.setColor(15855839);

    graphics.drawLine(-4, i, m, i);
    graphics.drawLine(-4, k, m, k);

    graphics.setColor(15395028);

    graphics.drawLine(-4, i + 1, m, i + 1);
    graphics.drawLine(-4, k + 1, m, k + 1);

    icon.draw(graphics, j + 2, k + 22 - icon.getCellHeight());
    String str;
    int n;
    // The price row shows price times quantity when buying and price * 60 / 100 when selling, or 0
    // with no item.
    if (this.buyMode)
    {
      str = ImageCache.getString(ImageCache.buyPriceLabelId);
      if (item != null)
        n = item.price * this.quantity;
      else
        n = 0;
    }
    else
    {
      str = ImageCache.getString(ImageCache.sellPriceLabelId);
      if (item != null)
        n = item.price * 60 / 100;
      else
        n = 0;
    }
    DrawUtil.drawWrappedText(str, 100, 0, 1, graphics, j + icon.getCellWidth() + 6, k + (24 - Screen.lineGap), Screen.textShadow);
    DrawUtil.drawNumber(n, false, 2, graphics, this.panelWidth - 8, k + 5);
    // The money row sits 27 pixels under the price row and reuses the same icon and line style.
    k += 27;

    graphics.setColor(15855839);

    graphics.drawLine(-4, k, m, k);

    graphics.setColor(15395028);

    graphics.drawLine(-4, k + 1, m, k + 1);

    icon.draw(graphics, j + 2, k + 22 - icon.getCellHeight());
    DrawUtil.drawWrappedText(ImageCache.getString(ImageCache.moneyLabelId), 100, 0, 1, graphics, j + icon.getCellWidth() + 6, k + (24 - Screen.lineGap), Screen.textShadow);
    DrawUtil.drawNumber(this.screen.money, false, 2, graphics, this.panelWidth - 8, k + 5);

    DrawUtil.drawTabFrame(graphics, 0, 0, this.panelWidth, this.panelHeight, 0);

    return false;
  }

  public final void paintEntryBack(Graphics graphics, int index, Record slot, int x, int y)
  {
    int i;
    Item item = null;
    // In sell mode, rows at stack value 0 get count minus level drawn near the right edge, left of
    // the scroll bar.
    if ((i = this.menu.getStackValue(index, (byte)0)) == 0)
      if (slot != null)
      {
        item = (Item)this.shopItems.elementAt(slot.index);
        if (!this.buyMode)
          DrawUtil.drawNumber(item.count - item.level, false, 2, graphics, x + (this.menu.itemWidth - this.menu.scrollBarWidth - 6), y);
      }
  }

  public final boolean paintOverlay(Graphics graphics, int index, Record slot)
  {
    // Draws the slot label at y listHeight within panelWidth - 16, then returns true.
    DrawUtil.drawTextWithColor(graphics, slot.label, 10, this.listHeight, this.panelWidth - 16, 2);

    return true;
  }
}
