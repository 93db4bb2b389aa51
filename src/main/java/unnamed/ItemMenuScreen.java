/*
 * Runs the in-game party menu: a tab bar, pop-up boxes and full-screen pages for using items and
 * skills, equipping, unit status, a quest log, a scrolling map, save and load, and volume, all
 * shown as levels of one Menu built over fourteen Vectors. Each frame update() reads the Menu's
 * input result, takes the top level's page id (stack value 0) and highlighted row (stack value 1),
 * and fills the Vector of the page about to open. It also sets needsRedraw and redrawPage. The
 * paint callbacks take a stack index, look up that level's page, and rebuild the static frames in
 * DrawUtil's shared off-screen buffer only when needsRedraw names their page; otherwise they copy
 * the buffer unchanged. onFocusChanged(true) must run first, because it builds itemList and
 * targetList, which every Record.index in the runtime lists points into.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Layout constants are instance fields, and many are derived from earlier ones when the object is
 * created, so changing marginX, cellWidth or the Screen sizes shifts every panel computed from
 * them.
 */
public final class ItemMenuScreen extends Component {
    /**
     * One Vector per page id, so lists[n] holds the rows of page n. The constructor fills pages 0,
     * 1, 3, 5, 9, 10 and 13 once. Pages 2, 4, 6, 11 and 12 are rebuilt by the refresh methods and
     * cleared when focus is lost.
     */
    private Vector[] lists;
    private Menu menu = null;
    /**
     * Icon index tables for paintIcon, indexed by row: typeIcons for the tab bar, rowIcons for the
     * page 1 box, and sideIcons for the six-row page 3 box.
     */
    private byte[] typeIcons;
    private byte[] rowIcons;
    private byte[] sideIcons;
    /**
     * Used to determine if player can access item menu during rpg battle.
     */
    private boolean inBattle = false;
    /**
     * The portrait cell is 58 wide and 192 tall. The tab page places three cells at x = (58 - 1) *
     * i + 2, that is 2, 59 and 116, so neighbouring borders overlap by one pixel.
     */
    private int cellWidth = 58;
    private int marginX = 2;
    private int marginY = 3;
    private int cellHeight = 192;
    private int iconDx = 5;
    private int iconDy = 4;
    private int nameWidth = 46;
    private int nameY = 117;
    /**
     * Horizontal crop offset into each portrait sheet, indexed by the sprite passed to paintStat
     * (a unit's dataId, or 1 in a raid). Any sprite value must be 0 to 5.
     */
    private byte[] iconOffsets = {16, 16, 16, 33, 12, 12};
    /**
     * Width of the cropped portrait region. It also places the right-hand arrow glyph at iconDx +
     * iconSize past the cell edge.
     */
    private byte iconSize = 42;
    /**
     * Height of the cropped portrait region. The arrow glyphs are centred vertically on it with
     * (rowHeight - cellHeight) / 2.
     */
    private byte rowHeight = 113;
    private int statIconX = 2;
    private int statIconY = 123;
    private int statX = 2;
    private int statY = 145;
    private int statStep = 18;
    /**
     * Set once from statY when the object is built: 145 - 5 = 140. Changing statY later does not
     * update it.
     */
    private int statValueY = statY - 5;
    private int valueX = 10;
    private int levelX = 2;
    private int levelY = 174;
    private int bottomBarHeight = 24;
    /**
     * Top of the bottom bar, 24 pixels above the screen bottom. The tab icons and the pop-up boxes
     * of pages 1 and 3 are all placed relative to this value.
     */
    private int bottomBarY = Screen.screenHeight - bottomBarHeight;
    /**
     * Horizontal spacing of the tab icons, which sit at x = 10 + 44 * row. It also gives the
     * pop-up x for the third tab: 3 + (44 << 1) = 91.
     */
    private int itemStep = 44;
    /**
     * X position of the pop-up box drawn by paintBox and of the icons in paintEntry cases 1 and 3.
     * update sets it to 3 for the first tab and 91 for the third, so the box opens above the
     * chosen tab.
     */
    private int scrollOffset = 0;
    /**
     * Height of the portrait panel on the equipment pages (4 and 11). It is 126 rather than
     * cellHeight, which leaves room for the info panel below.
     */
    private int upperHeight = 126;
    /**
     * The right-hand panels start one pixel inside the portrait cell: 2 + 58 - 1 = 59.
     */
    private int upperX = marginX + cellWidth - 1;
    private int upperY = this.marginY;
    private int upperWidth = Screen.screenWidth - upperX - 2;
    private int statsHeight = 55;
    /**
     * Pairs of (stat index, icon glyph) for the six stats on the status and equipment grids. Even
     * elements go to getStat and to the statsA/statsB lookups; odd elements choose the statIcons
     * glyph.
     */
    private int[] gridSlots = {2, 0, 4, 1, 6, 2, 8, 3, 11, 4, 12, 5};
    private int lowerX = upperX;
    /**
     * The lower panel overlaps the stats panel by one pixel: 3 + 55 - 1 = 57.
     */
    private int lowerY = upperY + statsHeight - 1;
    private int lowerWidth = upperWidth;
    /**
     * The lower panel height is 126 - 55 + 1 = 72, so it ends at 57 + 72 = 129, the same bottom
     * edge as the 126-high portrait panel that starts at y 3.
     */
    private int lowerHeight = upperHeight - statsHeight + 1;
    private int infoX = marginX;
    /**
     * The info panel starts at 3 + 126 - 1 = 128, sharing a border line with the panels above. Its
     * height gives three text lines, each lineHeight plus 4 pixels.
     */
    private int infoY = this.marginY + upperHeight - 1;
    private int infoWidth = Screen.screenWidth - 4;
    private int infoHeight = 3 * (Screen.lineHeight + 4);
    /**
     * Equipment slot captions, indexed by row in paintEntry case 4. They must line up with the
     * three entries of Unit.equippedIds.
     */
    private String[] labels;
    /**
     * Row 0 of the candidate list (page 11), inserted by refreshEquip. Choosing it unequips the
     * slot. paintEntryBack tells it apart by identity rather than by its contents.
     */
    private Record blankSlot;
    /**
     * Panel to the right of the portrait on the status page (page 5). It is as tall as the
     * portrait cell and ends 3 pixels from the right screen edge.
     */
    private int detailX = marginX + cellWidth - 1;
    private int detailY = this.marginY;
    private int detailWidth = Screen.screenWidth - detailX - 3;
    private int detailHeight = cellHeight;
    private int skillBoxX = marginX + cellWidth - 1;
    private int skillBoxY = this.marginY;
    private int skillBoxWidth = Screen.screenWidth - skillBoxX - 3;
    private int skillBoxHeight = 95;
    /**
     * The skill list panel ends at 3 + 95 - 1 = 97, and the description panel starts on that same
     * line.
     */
    private int infoBottom = skillBoxY + skillBoxHeight - 1;
    /**
     * 192 + 3 - 97 = 98, so the description panel ends at 195, level with the bottom of the
     * 192-high portrait cell that starts at y 3.
     */
    private int infoBottomHeight = cellHeight + this.marginY - infoBottom;
    /**
     * Caption drawn before an item's data[2] value in the page 6 description. That value is the
     * same cost refreshTargets compares with the unit's stat 5.
     */
    private String energyLabel = "消耗精力:";
    private int originX = 0;
    private int originY = 0;
    /**
     * Geometry of the skill page (page 2). A 52-high header holds the group tabs, and the list
     * panel begins just below it at y 53.
     */
    private int popupWidth = Screen.screenWidth;
    private int panelHeight = 52;
    private int panelY = 0 + panelHeight + 1;
    private int panelX = 0;
    private int panelBodyHeight = Screen.screenHeight - panelY;
    private int panelWidth = popupWidth;
    private int popupHeight = 80;
    /**
     * Separator line between the list and the description: 53 + 80 + 8 = 141. paintOverlay case 2
     * draws the description text 3 pixels below it.
     */
    private int popupBodyY = panelY + popupHeight + 8;
    /**
     * unitCursor, equipCursor and itemCursor index screen.activePlayers for pages 5, 4/11 and 6.
     * onFocusChanged pulls them back inside the party size. skillCursor indexes skillGroups, whose
     * length never changes.
     */
    private int unitCursor;
    private int equipCursor;
    private int skillCursor;
    private int itemCursor;
    /**
     * Item types shown for each skill group tab. collectItems keeps an item when its type equals
     * any entry of the chosen group, for example types 10 to 15 for group 1.
     */
    private short[][] skillGroups = {{0, 1, 2, 3}, {10, 11, 12, 13, 14, 15}, {30}};
    /**
     * One item type per equipment slot. equipSlot chooses the row, and only items of that type
     * appear as candidates.
     */
    private short[][] equipGroups = {{10}, {11}, {12}};
    /**
     * One shared placeholder for every empty equipment slot. paintEntry case 4 compares row names
     * with its name to decide whether to draw an item.
     */
    private final Record blankItem = new Record(ImageCache.getString(ImageCache.STR_EMPTY),
            ImageCache.getString(ImageCache.STR_EMPTY), -1);
    /**
     * Equipment row chosen on page 4. It is the index into both unit.equippedIds and equipGroups
     * while page 11 is open.
     */
    private int equipSlot = 0;
    /**
     * Used repeatedly to flash indicator cursor
     */
    private int frameTick;
    /**
     * Scratch stat tables for the equipment comparison: statsA for the equipped item, statsB for
     * the highlighted candidate. Stat ids stored in item data must be below 19.
     */
    private int[] statsA = new int[19];
    private int[] statsB = new int[19];
    /**
     * Y-offset of the log in view
     */
    private int scrollY;
    /**
     * Number of lines to shift per step when scrolling the log. (0, 1 or -1).
     */
    private int scrollSpeed;
    /**
     * Counter for the log handling. This is incremented in update() to speed up
     * scrolling.
     */
    private int scrollTimer;
    /**
     * paintItem case 7 draws the log frame and scroll bar while this timer is 1, then counts it
     * down.
     */
    private int indicatorTimer;
    /**
     * Log text built by update case 3, with entries joined by "|". It is drawn by paintItem case 7
     * and set back to null on focus loss.
     */
    private String descText;
    /**
     * One-based save slot taken from the page 9 row. It is used later by the confirm page when
     * reading or writing the archive.
     */
    private int saveSlot = 0;
    /**
     * Offset of the entire map from the current view
     */
    private int mapX;
    /**
     * mapX and mapY are the map's pixel offset inside the view. Both are zero or negative once the
     * map is larger than the view, and scrollView keeps them clamped.
     */
    private int mapY;
    /**
     * Previous map offsets; compared with mapX and mapY to calculate how much
     * of the buffered map needs shifting.
     */
    private int mapPrevX;
    private int mapPrevY;
    /**
     * Marker position in map pixels, read from ImageCache's tables for the current map index.
     */
    private int mapOffsetX;
    private int mapOffsetY;
    /**
     * Forces the next page 8 paint to redraw every visible tile into the buffer instead of
     * shifting the buffer and redrawing only the edges.
     */
    private boolean mapDirty = true;
    /**
     * A raid counts as a battle but still allows the skills tab. It also replaces every portrait
     * on the tab page with sprite 1.
     */
    private boolean isRaid = false;
    /**
     * The party inventory for this session. Record.index values on pages 2, 4 and 11 point into
     * it, so used-up items are set to null rather than removed, which keeps later indices valid.
     */
    private Vector itemList;
    /**
     * Item infos built from every active unit's skillIds. Rows on page 6 and the cost lookups in
     * paintOverlay index into this vector.
     */
    private Vector targetList;
    /**
     * A redraw request consumed by the paint branch whose page equals redrawPage. That branch
     * rebuilds the off-screen buffer and clears needsRedraw; any other branch only copies the
     * existing buffer.
     */
    private boolean needsRedraw = false;
    private int redrawPage = -1;
    /**
     * Colour and style table handed unchanged to DrawUtil.drawBorders for every portrait frame.
     */
    private int[] panelColors = {10460271, 0, 0, 16777215, 1, 1, 14855769, 2, 2};

    /**
     * Builds the localized labels, creates all fourteen page lists, and hands them to a new Menu
     * together with the per-page layout rows. The component starts disabled.
     */
    public ItemMenuScreen(GameMain engine) {
        super(engine);
        labels = new String[]{ImageCache.getString(ImageCache.STR_SLOT_1),
                ImageCache.getString(ImageCache.STR_SLOT_2), ImageCache.getString(ImageCache.STR_SLOT_3)};
        blankSlot = new Record(ImageCache.getString(ImageCache.STR_BLANK_SLOT),
                ImageCache.getString(ImageCache.STR_EMPTY), -1);
        // values[0] and values[1] hold an image sheet id and a glyph, the same pair collectItems
        // and refreshUnitItems store for real items (6046 and item.data[0]).
        blankSlot.values[0] = 6031;
        blankSlot.values[1] = 0;

        // The count of 14 must match both the number of layout rows and the highest page id (13)
        // used in the switches below.
        lists = new Vector[14];

        for (int i = 0; i < 14; i++) {
            lists[i] = new Vector();
        }

        // Layout of each menu page, indexed like lists
        int[][] layout = {{100, 3, 0, 1, 0, 0, 0, 0}, {35, 3, 0, 1, 0, 1, 0, 0},
                {(short) (panelWidth - 20), (short) (popupHeight / Screen.lineHeight), 2, 1, 0,
                        (short) ((short) panelX + 10), (short) panelY, 15},
                {35, 6, 0, 1, 0, 96, 0, 0}, {160, 3, 2, 0, 0, 8, 135, 13}, {67, 1, 0, 0, 0, 0, 0, 0},
                {98, 3, 2, 1, 0, 68, 11, 13}, {176, 1, 0, 0, 1, -1, -1, 0}, {176, 1, 0, 0, 1, -1, -1, 0},
                {104, 3, 0, 1, 0, -1, -1, 53}, {48, 3, 0, 1, 1, -1, -1, 21}, {154, 3, 2, 0, 0, 12, 135, 15},
                {120, 3, 0, 1, 0, -1, -1, 21}, {48, 2, 0, 0, 1, -1, -1, 21}};
        // The layout rows above use the same page order. Row 2 is computed from the popup
        // geometry, so the skill list lands inside the panel drawn by paintItem case 2.
        String[] tabLabels = {ImageCache.getString(ImageCache.STR_TAB_1),
                ImageCache.getString(ImageCache.STR_TAB_2), ImageCache.getString(ImageCache.STR_TAB_3)};
        String[] sideLabels = {ImageCache.getString(ImageCache.STR_SIDE_1),
                ImageCache.getString(ImageCache.STR_SIDE_2), ImageCache.getString(ImageCache.STR_SIDE_3)};
        String[] systemLabels = {ImageCache.getString(ImageCache.STR_SYSTEM_1),
                ImageCache.getString(ImageCache.STR_SYSTEM_2), ImageCache.getString(ImageCache.STR_SYSTEM_3),
                ImageCache.getString(ImageCache.STR_SYSTEM_4), ImageCache.getString(ImageCache.STR_SYSTEM_5),
                ImageCache.getString(ImageCache.STR_SYSTEM_6)};
        // The int arrays hold, per row, the numbers of pages handled in update: tab rows give 1, 2
        // and 3, and the page 1 box gives 4, 5 and 6.
        StoreUtil.fillMenuItems(lists[0], tabLabels, null, new int[]{1, 2, 3});
        StoreUtil.fillMenuItems(lists[1], sideLabels, null, new int[]{4, 5, 6});
        // The page 3 rows give 7 (log), 8 (map), 9 twice, 10 (volume) and 13. Rows 2 and 3 share
        // the save-slot page, and update and the confirm branch tell them apart by reading this
        // level's row index, 2 for save and 3 for load.
        StoreUtil.fillMenuItems(lists[3], systemLabels, null, new int[]{7, 8, 9, 9, 10, 13});
        // Two-row confirm list. Row 0 goes ahead and row 1 backs out, as case 13 in update shows.
        StoreUtil.fillMenuItems(lists[13], new String[]{ImageCache.getString(ImageCache.STR_CONFIRM_1),
                ImageCache.getString(ImageCache.STR_CONFIRM_2)}, null, null);
        // Page 5 needs only a single placeholder row, because paintItem case 5 draws the whole
        // status page itself.
        StoreUtil.fillMenuItems(lists[5], new String[]{ImageCache.getString(ImageCache.STR_EMPTY)}, null,
                new int[]{-1});
        // Each save slot row gives page 13, so the confirm list follows. loadCounters later
        // replaces the labels of slots that hold play time.
        StoreUtil.fillMenuItems(lists[9], new String[]{ImageCache.getString(ImageCache.STR_SAVE_SLOT_1),
                ImageCache.getString(ImageCache.STR_SAVE_SLOT_2),
                ImageCache.getString(ImageCache.STR_SAVE_SLOT_3)}, null, new int[]{13, 13, 13});
        // Three volume rows. update uses the row index both as GameView.volume and as the volume
        // step, index * 33.
        StoreUtil.fillMenuItems(lists[10], new String[]{ImageCache.getString(ImageCache.STR_VOLUME_1),
                ImageCache.getString(ImageCache.STR_VOLUME_2),
                ImageCache.getString(ImageCache.STR_VOLUME_3)}, null, null);
        // The Menu keeps references to lists, so later changes to these Vectors show up without
        // building a new Menu.
        menu = new Menu(lists, layout);
        menu.border = 2;
        // Icon tables with 3, 3 and 6 entries, matching the row counts of pages 0, 1 and 3.
        typeIcons = new byte[]{5, 0, 1};
        rowIcons = new byte[]{4, 3, 2};
        sideIcons = new byte[]{6, 11, 7, 8, 9, 10};
        enabled = false;
    }

    /**
     * On activation it resets the menu, clamps cursors, positions the map, decides the battle mode
     * from the first unit, rebuilds the inventory and skill lists, and asks for a tab-page redraw.
     * On deactivation it releases those lists, so a deactivation expects an earlier activation.
     */
    public final void onFocusChanged(boolean active) {
        if (active) {
            // The party may have shrunk since the last visit. A cursor of 2 with two players
            // becomes 1. With an empty party elementAt(0) below would throw, so at least one
            // active player is required.
            this.menu.reset();
            int size = this.screen.activePlayers.size();
            if (this.unitCursor >= size) {
                this.unitCursor = size - 1;
            }

            if (this.equipCursor >= size) {
                this.equipCursor = size - 1;
            }

            if (this.itemCursor >= size) {
                this.itemCursor = size - 1;
            }

            // The map grid must be loaded before scrollView, which reads ImageCache.mapWidth and
            // mapHeight.
            ImageCache.loadMapGrid();
            int mapId;
            // A negative mapIndex means no map; the map page then draws nothing but the frame
            // text. The marker position comes from the table entry for this map.
            if ((mapId = screen.mapIndex) >= 0) {
                this.mapOffsetX = ImageCache.getTableCode(mapId);
                this.mapOffsetY = ImageCache.getTableValue(mapId);
                this.mapX = 0;
                this.mapY = 0;
                // Starting from offset 0, this shifts the map by half the screen minus the marker
                // position. For example, on a 240-wide screen with the marker at x 300, dx = 120 -
                // 300 = -180. scrollView then clamps the result to the map edges.
                this.scrollView(Screen.screenWidth / 2 - this.mapOffsetX,
                                Screen.screenHeight / 2 - this.mapOffsetY);
                // The shared buffer holds other pages' frames, so the first map paint must redraw
                // every tile.
                this.mapDirty = true;
            }

            // The first unit's dataId selects the mode: 1 is a battle, 4 a raid (also a battle),
            // and anything else the field. These flags decide which tabs open in update and
            // whether portraits are drawn.
            if (((Unit) this.screen.activePlayers.elementAt(0)).dataId == 1) {
                this.isRaid = false;
                this.inBattle = true;
            } else if (((Unit) this.screen.activePlayers.elementAt(0)).dataId == 4) {
                this.isRaid = true;
                this.inBattle = true;
            } else {
                this.isRaid = false;
                this.inBattle = false;
            }

            // Rebuilt on every activation, so counts and skills reflect changes made elsewhere
            // since the menu was last open.
            this.itemList = new Vector();
            ImageCache.collectItems(null, this.itemList);
            this.targetList = new Vector();

            // Every active unit's skills go into one shared vector. refreshTargets later picks
            // each unit's entries by id and stores their positions in this vector.
            for (int i = 0; i < screen.activePlayers.size(); i++) {
                ImageCache.addItemInfos(((Unit) screen.activePlayers.elementAt(i)).skillIds,
                                        this.targetList);
            }

            // The first paint after opening must build the tab page buffer.
            this.needsRedraw = true;
            this.redrawPage = 0;
        } else {
            // Drops the session lists so their Items are not held while the menu is closed. The
            // page Vectors are emptied too, because their Record.index values would be stale on
            // the next activation.
            this.descText = null;
            this.itemList.removeAllElements();
            this.itemList = null;
            this.targetList.removeAllElements();
            this.targetList = null;
            this.lists[2].removeAllElements();
            this.lists[4].removeAllElements();
            this.lists[6].removeAllElements();
            this.lists[11].removeAllElements();
            this.lists[12].removeAllElements();
        }

        // Restarts the bobbing and blinking animations, which are all derived from frameTick.
        frameTick = 0;
    }

    /**
     * Updates the three save-slot rows: a slot with play time shows its formatted play time as the
     * label. Slots are numbered from 1 in ArchiveManager and from 0 in lists[9].
     */
    private void loadCounters() {
        for (int i = 0; i < 3; i++) {
            Record item = (Record) lists[9].elementAt(i);
            if (ArchiveManager.getPlayTime(i + 1) > 0L) {
                item.label = ArchiveManager.getPlayTimeText(i + 1);
                item.values[3] = 10;
            }
        }
    }

    /**
     * Initialize equipped items
     *
     * @param unit
     */
    private void refreshUnitItems(Unit unit) {
        // Rebuilds page 4 with exactly three rows, one per equippedIds entry. An id of 0 or less
        // shows the shared blankItem. Every equipped id is expected to exist in itemList, because
        // the search result is used directly as an index.
        Vector slots = lists[4];
        slots.removeAllElements();

        for (int i = 0; i < 3; i++) {
            Record entry = blankItem;
            if (unit.equippedIds[i] > 0) {
                // Find the equipped item in the party's item list
                short selectedItem = unit.equippedIds[i];
                int found = -1;
                // Linear search by item id. The position found becomes entry.index, so later
                // lookups on this row go straight to the same Item.
                for (int i2 = 0; i2 < itemList.size(); i2++) {
                    Item candidate;
                    if ((candidate = (Item) itemList.elementAt(i2)) != null &&
                        candidate.id == selectedItem) {
                        found = i2;
                        break;
                    }
                }
                Item item = (Item) this.itemList.elementAt(found);
                entry = new Record(item.name, item.description, 11);
                // Same sheet and glyph layout as collectItems, so the menu draws the row's icon
                // from the item's data[0].
                entry.values[0] = 6046;
                entry.values[1] = item.data[0];
                entry.index = found;
            }

            // Level 11 is also set on the shared blankItem. This matches the candidate page id
            // that update opens from page 4.
            entry.level = 11;

            slots.addElement(entry);
        }
    }

    /**
     * Lists group items in lists[2] and tags each row: types 10 to 12 get -2, which makes update
     * show a "cannot use now" message. Other types above 4 get -1, which update ignores silently.
     * Types 0 to 4 get 12, matching the unit-target page id. Group 0 (types 0 to 3) is therefore
     * always usable, while group 2 (type 30) never is.
     */
    private void refreshSkills(int group) {
        Vector slots = lists[2];
        collectItems(skillGroups[group], slots);

        for (int i = 0; i < slots.size(); i++) {
            Record entry = (Record) slots.elementAt(i);
            Item item = (Item) itemList.elementAt(entry.index);
            if (item.type >= 10 && item.type <= 12) {
                entry.level = -2;
            } else if (item.type > 4) {
                entry.level = -1; // Disabled
            } else {
                entry.level = 12;
            }
        }
    }

    /**
     * Builds page 6 from the unit's skillIds against targetList, with 12 as the level for usable
     * rows. It then marks rows the unit cannot use now.
     */
    private void refreshTargets(Unit unit) {
        Vector slots = lists[6];
        // After this call each slot's index points into targetList, not itemList. paintEntry,
        // paintOverlay and update's case 12 all rely on that.
        StoreUtil.buildItemsById(unit.skillIds, targetList, slots, 12);

        // Each disabled item has negative level
        for (int i = 0; i < slots.size(); i++) {
            Record slot = (Record) (slots.elementAt(i));
            Item item = (Item) targetList.elementAt(slot.index);
            // Cost exceeds the unit's energy
            if (item.data[2] > unit.getStat(5, 0)) {
                slot.level = -1; // Disabled
            }

            // Checked after the cost test, so -2 wins. A skill costing 8 for a unit with 5 energy
            // gets -1, but if the unit has also acted it gets -2 and update shows the other
            // message.
            if (unit.acted || item.type > 23) {
                slot.level = -2;
            }
        }
    }

    /**
     * Collects the available items whose type is one of the given types.
     *
     * @param types
     * @param slots
     */
    private void collectItems(short[] types, Vector slots) {
        // Always starts from an empty list, so repeated calls for the same group never duplicate
        // rows.
        slots.removeAllElements();

        for (int i = 0; i < itemList.size(); i++) {
            Item item = (Item) itemList.elementAt(i);
            // Null entries are items used up in this session. Items whose count equals their level
            // have nothing left to show.
            if (item == null || item.count == item.level) {
                continue;
            }
            for (int j = 0; j < types.length; j++) {
                if (item.type == types[j]) {
                    Record entry = new Record(item.name, item.description, -1);
                    entry.index = i;
                    entry.values[0] = 6046;
                    entry.values[1] = item.data[0];
                    // Shows the remaining amount: count 5 with level 2 displays 3.
                    entry.values[2] = item.count - item.level;
                    slots.addElement(entry);
                    // Stops at the first matching type, so an item appears only once even if a
                    // group were to list its type twice.
                    break;
                }
            }
        }
    }

    /**
     * @param unit
     * @param group
     */
    private void refreshEquip(Unit unit, int group) {
        // Candidates for the equipment slot equipSlot. Items are removed when data[1] names a
        // different unit level; data[1] of 0 means any unit may use the item.
        Vector slots = lists[11];
        collectItems(equipGroups[group], slots);

        for (int i = 0; i < slots.size(); i++) {
            Record slot = (Record) slots.elementAt(i);
            Item item = (Item) itemList.elementAt(slot.index);
            if (item.data[1] != 0 && item.data[1] != unit.level) {
                // The index steps back after removeElementAt so the element that slides into
                // position i is still checked.
                slots.removeElementAt(i--);
            }
        }
        // Inserted after filtering, so the unequip row is always row 0 and update's case 11 can
        // treat menuKey 0 as "unequip".
        slots.insertElementAt(blankSlot, 0);
    }

    /**
     * @param mode 0 all units, 1 units that have not acted, 2 units that have acted
     */
    private void collectUnits(int mode) {
        // Fills the target picker (page 12). Each row's index is the unit's position in
        // activePlayers, which case 12 of update uses to find the unit.
        Vector units = this.lists[12];
        units.removeAllElements();

        for (int i = 0; i < this.screen.activePlayers.size(); i++) {
            Unit unit = (Unit) this.screen.activePlayers.elementAt(i);
            // && binds tighter than ||, so this reads: every unit for mode 0, units that have not
            // acted for mode 1, units that have acted for mode 2.
            if (mode == 0 || mode == 1 && !unit.acted || mode == 2 &&
                unit.acted) {
                Record entry = new Record(unit.name, (String) null, -1);
                entry.index = i;
                units.addElement(entry);
            }
        }
    }

    /**
     * Item menu in field
     */
    public final void update() {
        // Menu input is frozen while a dialog is still running, so a message shown by this screen
        // must finish before the next key is handled. frameTick also stops counting during that
        // time.
        if (!this.screen.dialog.isDone()) {
            return;
        }

        // handleInput runs before the stack is read, so depth, page and row below reflect any
        // level it has just pushed or popped. Result 2 is handled as a selection and 3 as backing
        // out.
        int mkey = this.menu.handleInput();

        // Top of the stack
        int lvl = menu.depth;

        // Value 0 of a stack level is its page id, the index into lists. Value 1 is the
        // highlighted row.
        int latkey = menu.getStackValue(lvl, (byte) 0);

        int menuKey = menu.getStackValue(lvl, (byte) 1);

        // The highlighted Record of the top level. Pages 2, 6, 11 and 12 read its index and level.
        Record mt = this.menu.getItemAt(this.menu.depth);

        boolean changed = false;
        // Branches on the page now on top. For most pages, backing out (mkey 3) asks for a
        // tab-page redraw, because the tab buffer is what the screen falls back to.
        switch (latkey) {
            case 0:
                // User selects a tab
                if (mkey == 2) {
                    switch (menuKey) {
                        case 0:
                            // pendingMove = 1 is set wherever the level just reached must not stay
                            // open. Here the first tab is refused during any battle.
                            if (inBattle) {
                                this.menu.pendingMove = 1;
                                return;
                            }

                            // Positions the first tab's pop-up box at x 3. frameTick is advanced
                            // by hand because these branches return before the final increment.
                            this.scrollOffset = 3;
                            ++this.frameTick;
                            return;
                        case 1:
                            // Skills stay open in the field and in a raid. Only a plain battle
                            // refuses them.
                            if (inBattle && !isRaid) {
                                this.menu.pendingMove = 1;
                                return;
                            }

                            this.refreshSkills(this.skillCursor);
                            this.needsRedraw = true;
                            this.redrawPage = 2;
                            ++this.frameTick;
                            return;
                        case 2:
                            // Third tab's box: 3 + (44 << 1) = 91, under the third tab icon.
                            this.scrollOffset = 3 + (itemStep << 1);
                            ++this.frameTick;
                            return;
                        default:
                            ++this.frameTick;
                            return;
                    }
                }

                if (mkey == 3) {
                    // Backing out of the tab bar leaves the menu for screen 4.
                    this.screen.switchScreen(4, 0);
                }

                break;
            case 1:
                // Row 0 (equipment) prepares page 4 for the current equipCursor unit, and row 2
                // prepares page 6 for itemCursor. Row 1 needs no preparation, since paintItem
                // draws page 5 live.
                if (mkey == 2) {
                    switch (menuKey) {
                        case 0:
                            this.refreshUnitItems((Unit) this.screen.activePlayers.elementAt(
                                    this.equipCursor));
                            this.redrawPage = 4;
                            this.needsRedraw = true;
                            break;
                        case 2:
                            this.refreshTargets((Unit) this.screen.activePlayers.elementAt(
                                    this.itemCursor));
                            this.needsRedraw = true;
                            this.redrawPage = 6;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 2:
                // User chooses a skill group and a skill
                if (KeyInput.isKeyDown(4)) {
                    // Keys 4 and 5 cycle the skill group with wrap-around: left from group 0 goes
                    // to 2, right from 2 goes to 0.
                    --this.skillCursor;

                    if (this.skillCursor < 0) {
                        this.skillCursor = this.skillGroups.length - 1;
                    }

                    changed = true;
                } else if (KeyInput.isKeyDown(5)) {
                    ++this.skillCursor;

                    if (this.skillCursor >= this.skillGroups.length) {
                        this.skillCursor = 0;
                    }

                    changed = true;
                }

                // clearKeys stops one held key from moving again on the next frame. The saved
                // cursor goes back to row 0 because the new list may be shorter.
                if (changed) {
                    KeyInput.clearKeys();
                    this.menu.setSavedCursor(latkey, 0);
                    this.refreshSkills(this.skillCursor);
                    this.needsRedraw = true;
                    this.redrawPage = 2;
                }
                // mt is the highlighted skill row, and its index points into itemList.
                if (mkey == 2) {
                    Record slot = mt;

                    Item item = (Item) this.itemList.elementAt(slot.index);

                    // In a raid a usable row only closes the level; no target picker is filled.
                    if (this.isRaid) {
                        if (slot.level >= 0) {
                            this.menu.pendingMove = 1;
                        }

                        return;
                    }

                    if (slot.level == -2) {
                        this.screen.showMessage(-1, 0, ImageCache.getString(ImageCache.MSG_CANNOT_USE_NOW), null, true);
                        return;
                    }
                    if (slot.level == -1) {
                        return;
                    }

                    // An odd type marks the next level as expanded, and case 12 then applies the
                    // item to every listed unit. Type % 4 of 2 or 3 targets units that have acted;
                    // 0 or 1 targets units that have not. Type 3, for example, hits all units that
                    // have acted at once.
                    this.menu.expanded[this.menu.depth + 1] = item.type % 2 > 0;

                    if (item.type % 4 > 1) {
                        this.collectUnits(2);
                    } else {
                        this.collectUnits(1);
                    }

                    // No eligible target means the picker closes at once instead of showing an
                    // empty list.
                    if (this.lists[12].size() < 1) {
                        this.menu.pendingMove = 1;
                    }
                    break;
                }
                if (mkey == 3) {
                    this.needsRedraw = true;
                    this.redrawPage = 0;
                }

                break;
            // System box (page 3). Row order: 0 log, 1 map, 2 save, 3 load, 4 volume, 5 quit, as
            // the int arrays in the constructor and case 13 show.
            case 3:
                if (mkey == 2) {
                    switch (menuKey) {
                        case 0: {
                            // Log
                            StringBuffer buffer = new StringBuffer();
                            // Entries are walked from last to first, so the newest mission is
                            // listed first. Each is prefixed with "# " and separated by "|" with
                            // none after the final one; a level outside 0 to 2 adds only the
                            // prefix.
                            Vector entries = this.screen.missions;

                            for (int i = entries.size() - 1; i >= 0; --i) {
                                ItemRecord entry = (ItemRecord) entries.elementAt(i);
                                buffer.append("# ");
                                switch (entry.level) {
                                    case 0:
                                        buffer.append(ImageCache.getString(ImageCache.STR_UNKNOWN_QUEST));
                                        break;
                                    case 1:
                                        buffer.append('(');
                                        buffer.append(entry.label);
                                        buffer.append(')');
                                        break;
                                    case 2:
                                        buffer.append('[');
                                        buffer.append(entry.label);
                                        buffer.append(')');
                                        break;
                                    default:
                                        break;
                                }
                                if (i > 0) {
                                    buffer.append("|");
                                }
                            }
                            this.descText = buffer.toString();
                            break;
                        }
                        case 1:
                            // Redraw page 8 makes paintItem force a full tile redraw on the first
                            // map frame.
                            this.redrawPage = 8;
                            this.needsRedraw = true;
                            break;
                        case 2:
                        // Save and load share the slot page. Its cursor starts on the last used
                        // slot, converted from 1-based to 0-based.
                        case 3:
                            this.loadCounters();
                            this.menu.setSavedCursor(9, ArchiveManager.getLastSlot() - 1);
                            break;
                        // The volume cursor starts on the current level, 0 to 2.
                        case 4:
                            // Sound volume
                            this.menu.setSavedCursor(10, GameView.volume);
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Equipment page. Keys 4 and 5 cycle the unit with wrap-around and rebuild the three
            // slot rows for the new unit.
            case 4:
                if (KeyInput.isKeyDown(4)) {
                    --this.equipCursor;
                    if (this.equipCursor < 0) {
                        this.equipCursor = this.screen.activePlayers.size() - 1;
                    }
                    changed = true;
                } else if (KeyInput.isKeyDown(5)) {
                    ++this.equipCursor;
                    if (this.equipCursor >= this.screen.activePlayers.size()) {
                        this.equipCursor = 0;
                    }
                    changed = true;
                }
                if (changed) {
                    KeyInput.clearKeys();
                    this.refreshUnitItems((Unit) this.screen.activePlayers.elementAt(
                            this.equipCursor));
                    // redrawPage is left at the 4 set when the page opened, which paintDetail
                    // accepts.
                    this.needsRedraw = true;
                }
                // The chosen row becomes the slot; equipGroups[row] decides which item type is
                // listed as candidates.
                if (mkey == 2) {
                    this.equipSlot = menuKey;
                    this.refreshEquip((Unit) this.screen.activePlayers.elementAt(
                            this.equipCursor), this.equipSlot);
                    break;
                }
                if (mkey == 3) {
                    this.needsRedraw = true;
                    this.redrawPage = 0;
                }
                break;
            // Status page. Only the cursor changes, because paintItem case 5 reads the unit again
            // on every frame.
            case 5:
                if (KeyInput.isKeyDown(4)) {
                    --this.unitCursor;
                    if (this.unitCursor < 0) {
                        this.unitCursor = this.screen.activePlayers.size() - 1;
                    }
                    KeyInput.clearKeys();
                    break;
                }
                if (KeyInput.isKeyDown(5)) {
                    ++this.unitCursor;
                    if (this.unitCursor >= this.screen.activePlayers.size()) {
                        this.unitCursor = 0;
                    }
                    KeyInput.clearKeys();
                }
                break;
            // Unit skill page. It works like case 2, but the cursor chooses the caster and the
            // list is rebuilt with that caster's energy and acted state.
            case 6:
                if (KeyInput.isKeyDown(4)) {
                    --this.itemCursor;
                    if (this.itemCursor < 0) {
                        this.itemCursor = this.screen.activePlayers.size() - 1;
                    }
                    changed = true;
                } else if (KeyInput.isKeyDown(5)) {
                    ++this.itemCursor;
                    if (this.itemCursor >= this.screen.activePlayers.size()) {
                        this.itemCursor = 0;
                    }
                    changed = true;
                }
                if (changed) {
                    KeyInput.clearKeys();
                    this.menu.setSavedCursor(latkey, 0);
                    this.refreshTargets(((Unit) this.screen.activePlayers.elementAt(
                            this.itemCursor)));
                    this.needsRedraw = true;
                    this.redrawPage = 6;
                }

                // Blocked rows show a message and keep the level open. -1 is the energy shortfall
                // marked by refreshTargets; -2 means the unit has acted or the type is above 23.
                if (mkey == 2) {
                    if (mt.level == -1) {
                        this.screen.showMessage(-1, 0, ImageCache.getString(ImageCache.MSG_NO_MP), null, true);
                        return;
                    }

                    if (mt.level == -2) {
                        this.screen.showMessage(-1, 0, "此时不能使用", null, true);
                        return;
                    }

                    Item item = (Item) this.targetList.elementAt(mt.index);
                    // Same target rules as the item skills in case 2, but the item is looked up in
                    // targetList because page 6 rows index that vector.
                    this.menu.expanded[this.menu.depth + 1] = item.type % 2 > 0;
                    if (item.type % 4 > 1) {
                        this.collectUnits(2);
                    } else {
                        this.collectUnits(1);
                    }

                    if (this.lists[12].size() < 1) {
                        this.menu.pendingMove = 1;
                    }
                    break;
                }
                if (mkey == 3) {
                    this.needsRedraw = true;
                    this.redrawPage = 0;
                }
                break;
            // Log scrolling. A key press with the timer at 0 sets the speed and timer 3, and the
            // increment below makes it 4. The next paint sees more than 3, moves scrollY one step
            // and sets the timer to 1. The next update then finds the timer non-zero, takes the
            // else branch and sets the timer to 0. So a held key moves the log one line every
            // second update.
            case 7:
                // Log scrolling
                if (KeyInput.isKeyDown(2) && this.scrollTimer == 0) {
                    this.scrollSpeed = 1;
                    this.scrollTimer = 3;
                } else if (KeyInput.isKeyDown(3) && this.scrollTimer == 0) {
                    this.scrollSpeed = -1;
                    this.scrollTimer = 3;
                } else {
                    this.scrollSpeed = 0;
                }

                if (this.scrollSpeed != 0) {
                    ++this.scrollTimer;
                    this.indicatorTimer = 2;
                } else {
                    this.scrollTimer = 0;
                }

                // Selecting on the log closes it.
                if (mkey == 2) {
                    this.menu.pendingMove = 1;
                }

                break;
            case 8: {
                // map
                byte pressed = KeyInput.firstPressedKey();
                // Only keys 4 and 5 move the map, by 2 pixels per frame horizontally. Key 4 raises
                // mapX, which shifts the map right on screen.
                if (pressed == 4) {
                    this.scrollView(2, 0);
                } else if (pressed == 5) {
                    this.scrollView(-2, 0);
                }

                if (mkey == 3) {
                    this.needsRedraw = true;
                    this.redrawPage = 0;
                }

                break;
            }
            case 9:
                // Save slot selection
                if (mkey == 2) {
                    // The parent level's row shows whether this slot page was opened from save (2)
                    // or load (3).
                    int action = this.menu.getStackValue(this.menu.depth - 1, (byte) 1);
                    this.saveSlot = menuKey + 1;
                    int fileKey;
                    // fileKey is assigned inside the condition and is only read when the whole
                    // condition holds. Slot rows 1 and 2 map to flags 0 and 1, and row 0 is never
                    // checked. When saving, SaveProgress.start is called; otherwise a message is
                    // shown. Either way the level closes.
                    if (GameData.soundOn && (menuKey == 1 || menuKey == 2) &&
                        !SaveProgress.getFlag(fileKey = menuKey == 1 ? 0 : 1)) {
                        if (action == 2) {
                            SaveProgress.start(fileKey, -1);
                            this.menu.pendingMove = 1;
                            break;
                        }
                        this.screen.showMessage(-1, 0, "存档未开启", null, true);
                        this.menu.pendingMove = 1;
                    }
                }
                break;
            case 10:
                // sound volume
                if (mkey == 2) {
                    // Row 0, 1 and 2 give volume 0, 33 and 66. Row 0 closes the player; any other
                    // row plays the screen's current sound again at the chosen level.
                    MusicPlayer.setVolume(menuKey * 33);
                    GameView.volume = menuKey;
                    if (menuKey > 0) { // Start playing music again
                        MusicPlayer.play(this.screen.soundName,
                                       this.screen.soundVolume);
                    } else {
                        MusicPlayer.close();
                    }

                    this.menu.pendingMove = 1;
                }
                break;
            // Candidate page. Row 0 is blankSlot, so menuKey above 0 equips the highlighted item.
            // Row 0 unequips whatever is in the chosen slot, if anything.
            case 11: {
                // Equip
                Unit unit = (Unit) this.screen.activePlayers.elementAt(this.equipCursor);

                if (mkey == 2) {
                    Record slot = mt;

                    if (menuKey > 0) {
                        unit.setEquipped(((Item) this.itemList.elementAt(
                                slot.index)), true);
                    } else if (unit.equippedIds[this.equipSlot] > 0) {
                        // unequip the item in this slot
                        unit.setEquipped(ImageCache.getItemInfo(unit.
                                equippedIds[this.equipSlot]), false);
                    }

                    // The slot rows are rebuilt before the level closes, so page 4 shows the
                    // change. needsRedraw alone is enough because redrawPage is still 4.
                    this.refreshUnitItems(unit);
                    this.menu.pendingMove = 1;

                    this.needsRedraw = true;
                    break;
                }
                // Backing out also rebuilds and repaints page 4, since the buffer was left drawn
                // for the comparison view.
                if (mkey == 3) {
                    this.refreshUnitItems(unit);
                    this.needsRedraw = true;
                }
                break;
            }
            // Target picker. The parent level's page says where the used row came from: page 2
            // rows index itemList, and page 6 rows index targetList and cost the caster energy.
            case 12:
                // Apply the selected item or skill to the chosen units
                if (mkey == 2) {
                    int source = this.menu.getStackValue(this.menu.depth - 1, (byte) 0);
                    Record used;
                    if ((used = this.menu.getItemAt(this.menu.depth - 1)) != null) {
                        if (source == 2) {
                            Item skill = (Item) this.itemList.elementAt(used.index);

                            // If item is multi-targeted
                            if (skill.type % 2 > 0) {
                                // Multi-target items go to every row of lists[12], which
                                // collectUnits has already limited to acted or not-acted units.
                                for (int i2 = 0; i2 < this.lists[12].size(); i2++) {
                                    Record target = (Record) this.lists[12].elementAt(i2);
                                    Unit unit = (Unit) this.screen.activePlayers.elementAt(target.index);
                                    unit.applyBonus(skill);
                                }
                            } else { // Item is single-targeted
                                Record target = this.menu.getItemAt(this.menu.depth);
                                Unit unit = (Unit) this.screen.activePlayers.elementAt(target.index);
                                unit.applyBonus(skill);
                            }
                            // decrease item count by 1
                            ImageCache.addItemCount(skill.id, -1);
                            // The count is read after addItemCount. At zero or below the inventory
                            // slot becomes null rather than being removed, so the index of every
                            // other Record stays valid and collectItems skips the slot.
                            if (skill.count <= 0) { // if count reaches 0, remove the item
                                itemList.setElementAt(null, used.index);
                            }

                            if (skill.id == 101) {
                                this.screen.noFight = true;
                            }

                            // Rebuilt so the remaining counts and any emptied rows show on page 2
                            // when the picker closes.
                            this.refreshSkills(this.skillCursor);
                        } else {
                            Item item = (Item) targetList.elementAt(used.index);

                            Unit caster = (Unit) this.screen.activePlayers.elementAt(this.itemCursor);
                            // The caster's stat 5 is changed by minus the item's data[2], the same
                            // cost refreshTargets compares with that stat.
                            caster.setStat(5, 0, -item.data[2], false);

                            if (item.type % 2 > 0) {
                                for (int i2 = 0; i2 < this.lists[12].size(); i2++) {
                                    Record target = (Record) this.lists[12].elementAt(i2);
                                    Unit unit = (Unit) this.screen.activePlayers.elementAt(target.index);
                                    unit.applyItemEffect(caster, item);
                                }
                            } else { // Item is single-targeted
                                Record target = this.menu.getItemAt(this.menu.depth);
                                Unit unit = (Unit) this.screen.activePlayers.elementAt(target.index);
                                unit.applyItemEffect(caster, item);
                            }

                            // Recomputed for the caster's new energy, so skills now too expensive
                            // turn disabled on page 6.
                            refreshTargets(caster);
                        }
                    }
                    // The picker closes. redrawPage still holds the parent page (2 or 6), so that
                    // page's buffer is rebuilt.
                    this.menu.pendingMove = 1;
                    this.needsRedraw = true;
                }
                break;
            // Confirm page. Row 0 goes ahead and row 1 only closes. Depth above 2 means it came
            // through system, then slot page, then confirm, so the system row two levels down
            // decides between load and save.
            case 13:
                if (mkey == 2) {
                    if (menuKey == 0) {
                        if (this.menu.depth > 2) {
                            int action = this.menu.getStackValue(this.menu.depth - 2, (byte) 1);
                            String message;

                            if (action == 3) {
                                // Load
                                message = ArchiveManager.readRecord(this.saveSlot, (DataInputStream) null);
                                // A null message means nothing is shown and the menu stays open.
                                // The one rejection text closes the confirm level. Any other
                                // message is shown and the "reset" command is queued.
                                if (message != null) {
                                    this.screen.showMessage(-1, 0, message, null, true);
                                    if (message.equals("无效存档")) {
                                        this.menu.pendingMove = 1;
                                        return;
                                    }
                                    this.screen.enqueue(new String[]{"reset"}, false);
                                }
                                return;
                            }

                            if (action == 2) {
                                // Save
                                message = ArchiveManager.writeRecord(this.saveSlot, (DataOutputStream) null);
                                // A null result means the write succeeded and the stock message is
                                // shown; otherwise the returned text is shown.
                                if (message == null) {
                                    this.screen.showMessage(-1, 0, ImageCache.getString(ImageCache.MSG_SAVE_DONE), null, true);
                                } else {
                                    this.screen.showMessage(-1, 0, message, null, true);
                                }
                                // pendingMove 3 is set and handleInput is called again before
                                // returning, unlike the other branches, which leave pendingMove
                                // for the next update's handleInput.
                                this.menu.pendingMove = 3;
                                this.menu.handleInput();
                                return;
                            }
                        }

                        // Reached from the quit row, where the confirm page sits at depth 2 or
                        // lower.
                        this.screen.view.unload();
                        break;
                    }
                    this.menu.pendingMove = 1;
                }
                break;
            default:
                break;
        }
        // Counts the frames that reach the end of update; early returns skip it.
        ++this.frameTick;
    }

    public final void paint(Graphics g) {
        // The offset cycles through 0 to 51 as frameTick grows and is undone by resetOffset before
        // the soft-key corners are drawn.
        DrawUtil.applyOffset(g, frameTick % 52, true);
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        DrawUtil.drawButtonFrame(g, 0, 0, Screen.screenWidth, Screen.screenHeight, 1);
        DrawUtil.drawTabFrame(g, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);
        DrawUtil.drawCornerIcons(g, 1, Screen.screenHeight - 51, Screen.screenWidth - 2, 50, 0);
        // Cases 0 and 3 fall through into case 1, so pages 0, 1 and 3 all use 18-pixel rows. Every
        // other page uses the font's line height. This must be set before menu.paint, because
        // paintBox and paintEntry size their boxes from menu.lineHeight.
        switch (this.menu.getStackValue(this.menu.depth, (byte) 0)) {
            case 0:
                this.menu.lineHeight = 18;
            case 3:
                this.menu.lineHeight = 18;
            case 1:
                this.menu.lineHeight = 18;
                break;
            default:
                this.menu.lineHeight = Screen.lineHeight;
                break;
        }
        this.menu.paint(this, g);

        DrawUtil.resetOffset(g);
        DrawUtil.drawSoftKeyCorners(g, Screen.screenHeight);
    }

    /**
     * Draws the description of the highlighted entry.
     */
    public final boolean paintOverlay(Graphics g, int index, Record entry) {
        // Draws the highlighted row's description in the region of its page and returns true.
        // Pages without a description area return false.
        switch (menu.getStackValue(index, (byte) 0)) {
            case 2: {
                int x = panelX + menu.paddingX + 3;
                int y = popupBodyY + 3;
                // Shift binds looser than +, so the width is panelWidth - (paddingX + 3) * 2. With
                // paddingX 4 that is panelWidth - 14, the same margin on both sides as x.
                int width = panelWidth - (menu.paddingX + 3 << 1);
                DrawUtil.drawTextWithColor(g, entry.label, x, y, width, 3);
                return true;
            }
            case 4:
            case 11: {
                int x = lowerX + menu.paddingX + 3;
                int y = lowerY + 3;
                int width = lowerWidth - (menu.paddingX + 3 << 1);
                DrawUtil.drawTextWithColor(g, entry.label, x, y, width, 3);
                return true;
            }
            // entry.index points into targetList on page 6. The cost from data[2] sits on the
            // first line and the description text one line below it.
            case 6: {
                int x = skillBoxX + 4;
                int y = infoBottom + 3;
                int width = skillBoxWidth - 8;
                Item item = (Item) targetList.elementAt(entry.index);
                DrawUtil.drawWrappedText(energyLabel, 0, 0, 0, g, x, y, Screen.textShadow);
                DrawUtil.drawNumber(item.data[2], false, 2, g, x + width - 2, y);
                int textY = y + Screen.lineHeight;
                DrawUtil.drawTextWithColor(g, entry.label, x, textY, width, 3);
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Draws the full-page background for the page at stack index and returns true only for pages
     * 5, 7 and 8. holdEnabled is cleared for every page and switched back on only for the tab bar.
     */
    public final boolean paintItem(Graphics g, int index) {
        int page = menu.getStackValue(index, (byte) 0);
        menu.holdEnabled = false;

        switch (page) {
            case 0: {
                // Tab list
                menu.holdEnabled = true;
                // Static content is drawn into the shared buffer once per redraw request; every
                // frame then copies the buffer to the screen.
                if (needsRedraw && redrawPage == 0) {
                    // Draws into the buffer first, then copies the buffer to the screen
                    DrawUtil.clearBuffer();
                    Graphics g3 = DrawUtil.bufferGraphics;
                    g3.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                    DrawUtil.drawButtonFrame(g3, 0, 0, Screen.screenWidth, Screen.screenHeight, 1);
                    DrawUtil.drawTabFrame(g3, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);
                    DrawUtil.drawCornerIcons(g3, 1, Screen.screenHeight - 51, Screen.screenWidth - 2, 50, 0);
                    // Three portrait cells, whatever the party size. Cells past the party size, or
                    // every cell during a plain battle, stay empty frames.
                    for (int i = 0; i < 3; i++) {
                        int x = (cellWidth - 1) * i + marginX;
                        int y = marginY;
                        DrawUtil.drawButtonFrame(g3, x, y, cellWidth, cellHeight, 0);
                        DrawUtil.drawTabFrame(g3, x + 1, y + 1, cellWidth - 2, cellHeight - 2, 3);

                        Unit unit;
                        if ((isRaid || !inBattle) && i < screen.activePlayers.size() &&
                            (unit = (Unit) screen.activePlayers.elementAt(i)) != null) {
                            int sprite = unit.dataId;
                            // In a raid each portrait uses sprite 1 whatever the unit's dataId.
                            if (isRaid) {
                                sprite = 1;
                            }

                            paintStat(g3, sprite, x + iconDx, y + iconDy, nameWidth, nameY);

                            FrameSheet numbers = ImageCache.getImage(6053);
                            FrameSheet hpIcon = ImageCache.getImage(6034);
                            hpIcon.draw(g3, x + statIconX, y + statIconY);
                            DrawUtil.drawNumberWithSprite(unit.getStat(0, 0), 0, numbers, g3,
                                                          x + statIconX + 24, y + statIconY + 2);

                            // Unit stats
                            FrameSheet bars = ImageCache.getImage(6032);
                            bars.drawGlyph(g3, 0, x + statX, y + statY);
                            bars.drawGlyph(g3, 1, x + statX, y + statY + statStep);
                            FrameSheet sliders = ImageCache.getImage(6051);
                            DrawUtil.drawSlider(unit, true, false, g3, sliders, x + statX + valueX, statValueY);
                            DrawUtil.drawSlider(unit, false, false, g3, sliders, x + statX + valueX,
                                                statValueY + statStep);
                            DrawUtil.drawProgressBar(unit, true, g3, x + statX + 2, y + statY + 1, 48, 3);
                            DrawUtil.drawProgressBar(unit, false, g3, x + statX + 2, y + statY + statStep + 1, 48, 3);

                            FrameSheet levelIcon = ImageCache.getImage(6033);
                            int levelIconWidth = levelIcon.getCellWidth();
                            levelIcon.drawGlyph(g3, 0, x + levelX, y + levelY);
                            FrameSheet digits = ImageCache.getImage(6051);
                            // The level number is stat (1, 0) minus stat (1, 4).
                            DrawUtil.drawNumberWithSprite(unit.getStat(1, 0) - unit.getStat(1, 4), 0, digits, g3,
                                                          x + levelX + levelIconWidth + 2, y + levelY + 2);
                        }
                    }

                    DrawUtil.drawButtonFrame(g3, 0, bottomBarY, Screen.screenWidth, bottomBarHeight, 1);
                    DrawUtil.drawTabFrame(g3, 0, bottomBarY, Screen.screenWidth, bottomBarHeight, 0);
                    ImageCache.getImage(6035).draw(g3, Screen.screenWidth - 26, Screen.screenHeight - 20);
                    FrameSheet digits = ImageCache.getImage(6051);
                    // The party's money is drawn at the bottom right, next to the icon above.
                    DrawUtil.drawNumberWithSprite(screen.money, 2, digits, g3, Screen.screenWidth - 4,
                                                  Screen.screenHeight - 10);
                    // Cleared only after the whole buffer is complete, so another page's paint
                    // cannot consume the request halfway.
                    needsRedraw = false;
                }
                // The buffer is copied on every frame, even without a redraw, and clipped 2 pixels
                // inside the screen edges.
                DrawUtil.drawBufferClipped(g, 0, 0, 2, 2, Screen.screenWidth - 4, Screen.screenHeight - 4);
                return false;
            }
            case 1:
                paintBox(g, lists[1]);
                return false;
            case 2: {
                // Skill list
                menu.setOffsetY(panelY + 1);
                // Skill page buffer: header strip, one framed icon per group at x = 35 + 40 * i
                // (35, 75, 115), and the list panel below.
                if (needsRedraw && redrawPage == 2) {
                    DrawUtil.clearBuffer();
                    Graphics g3 = DrawUtil.bufferGraphics;
                    g3.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                    DrawUtil.drawButtonFrame(g3, 0, 0, Screen.screenWidth, Screen.screenHeight, 1);
                    DrawUtil.drawTabFrame(g3, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);
                    DrawUtil.drawCornerIcons(g3, 1, Screen.screenHeight - 51, Screen.screenWidth - 2, 50, 0);

                    DrawUtil.fillRectColor(g3, 0, 0 + panelHeight - 1, Screen.screenWidth, 5, 15395028);
                    DrawUtil.drawButtonFrame(g3, 0, 0, popupWidth, panelHeight, 1);
                    DrawUtil.drawTabFrame(g3, 0, 0, popupWidth, panelHeight, 0);
                    DrawUtil.drawCornerIcons(g3, 1, 1, popupWidth - 2, panelHeight - 2, 0);

                    FrameSheet groupIcons = ImageCache.getImage(6044);

                    for (int i = 0; i < skillGroups.length; i++) {
                        int tabX = 35 + i * 40;
                        DrawUtil.drawButtonFrame(g3, tabX - 4, 10, groupIcons.getCellWidth() + 8,
                                                 groupIcons.getCellHeight() + 8, 1);
                        DrawUtil.drawTabFrame(g3, tabX - 4, 10, groupIcons.getCellWidth() + 8,
                                              groupIcons.getCellHeight() + 8, 0);

                        // The selected group draws glyph i and the others draw glyph i + 3, so the
                        // sheet holds selected glyphs first and unselected ones after.
                        if (i == skillCursor) {
                            groupIcons.drawGlyph(g3, i, tabX, 14);
                        } else {
                            groupIcons.drawGlyph(g3, i + 3, tabX, 14);
                        }
                    }

                    DrawUtil.drawButtonFrame(g3, panelX, panelY, panelWidth, panelBodyHeight, 0);
                    DrawUtil.drawTabFrame(g3, panelX, panelY, panelWidth, panelBodyHeight, 0);
                    // Separator between the list and the description, at popupBodyY (141 with the
                    // default geometry).
                    DrawUtil.fillRectColor(g3, panelX + 1, popupBodyY, panelWidth - 2, 1, 15395028);
                    needsRedraw = false;
                }
                DrawUtil.drawBufferClipped(g, 0, 0, 1, 1, Screen.screenWidth - 2, Screen.screenHeight - 2);
                return false;
            }
            case 3:
                paintBox(g, lists[3]);
                return false;
            case 4:
                paintDetail(g);
                return false;
            // Status page, drawn straight to the screen each frame with no buffer, so unitCursor
            // changes show immediately.
            case 5: {
                // Unit
                Unit unit = (Unit) screen.activePlayers.elementAt(this.unitCursor);
                int realColumn = this.marginX;
                int realTop = this.marginY;

                paintPanel(g, realColumn, realTop, this.cellWidth, this.cellHeight, 3);

                this.paintStat(g, unit.dataId, realColumn + this.iconDx,
                               realTop + this.iconDy, this.nameWidth, this.nameY);

                g.setColor(28903);

                DrawUtil.drawText(g, unit.name, this.marginX + 4,
                                  realTop + this.iconDy + this.rowHeight + 5, Screen.textShadow);
                FrameSheet numbers = ImageCache.getImage(6053);
                FrameSheet hpIcon = ImageCache.getImage(6034);
                hpIcon.draw(g, realColumn + 8, realTop + 145);
                DrawUtil.drawNumberWithSprite(unit.getStat(0, 0), 0, numbers, g,
                                              realColumn + 8 + 24, realTop + 145 + 2);

                FrameSheet levelIcon = ImageCache.getImage(6033);
                levelIcon.drawGlyph(g, 0, realColumn + 18, realTop + 165);
                DrawUtil.drawNumberWithSprite(unit.getStat(1, 0) - unit.getStat(1, 4), 1, numbers, g,
                                              realColumn + 18 + 10, realTop + 165 + 15);

                paintPanel(g, this.detailX, this.detailY, this.detailWidth, this.detailHeight, 3);
                int x = this.detailX + 8;
                int y = this.detailY + 24;
                FrameSheet statIcons = ImageCache.getImage(6043);
                FrameSheet num = ImageCache.getImage(6051);
                FrameSheet statNames = ImageCache.getImage(6042);
                // Lines numbers up with the bottom of the stat icons, 5 pixels higher.
                int verticalOffset = statIcons.getCellHeight() - num.getCellHeight() - 5;

                // Six stats, one per 20-pixel row. The first two rows draw sliders; the others
                // draw getStat(stat, 3) as digits.
                int maxStat = this.gridSlots.length / 2;
                for (int j = 0; j < maxStat; j++) {
                    statIcons.drawGlyph(g, this.gridSlots[(j << 1) + 1], x, y + j * 20 + 3);
                    statNames.drawGlyph(g, j, x + 25, y + j * 20 + 3);
                    if (j < 2) {
                        DrawUtil.drawSlider(unit, j == 0, false, g, num, x + 58,
                                            y + j * 20 + verticalOffset + 2);
                    } else {
                        DrawUtil.drawNumberWithSprite(unit.getStat(this.gridSlots[j << 1], 3), 0, num, g,
                                                      x + 58, y + j * 20 + verticalOffset + 3);
                    }
                }

                FrameSheet arrows = ImageCache.getImage(6036);
                // frameTick / 2 % 4 moves each arrow outward by 0 to 3 pixels, one step every two
                // frames.
                arrows.drawGlyph(g, 0, realColumn + this.iconDx - 2 - this.frameTick / 2 % 4,
                            (this.rowHeight - arrows.getCellHeight()) / 2);
                arrows.drawGlyph(g, 1, realColumn + this.iconDx + this.iconSize + this.frameTick / 2 % 4,
                            (this.rowHeight - arrows.getCellHeight()) / 2);
                return true;
            }
            // Unit skill page. The buffer holds the portrait, the two bars, and the list and
            // description frames; only the arrows are drawn each frame.
            case 6: {
                // Unit using a skill
                if (needsRedraw && redrawPage == 6) {
                    DrawUtil.clearBuffer();
                    Graphics g3 = DrawUtil.bufferGraphics;
                    g3.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                    DrawUtil.drawButtonFrame(g3, 0, 0, Screen.screenWidth, Screen.screenHeight, 1);
                    DrawUtil.drawTabFrame(g3, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);
                    DrawUtil.drawCornerIcons(g3, 1, Screen.screenHeight - 51, Screen.screenWidth - 2, 50, 0);

                    // itemCursor chooses the unit here, matching the list refreshTargets built in
                    // update.
                    Unit unit = (Unit) screen.activePlayers.elementAt(this.itemCursor);
                    int realColumn = this.marginX;
                    int realTop = this.marginY;

                    paintPanel(g3, realColumn, realTop, this.cellWidth, this.cellHeight, 3);

                    this.paintStat(g3, unit.dataId, realColumn + this.iconDx,
                                   realTop + this.iconDy, this.nameWidth, this.nameY);

                    g3.setColor(28903);

                    DrawUtil.drawText(g3, unit.name, this.marginX + 4,
                                      realTop + this.iconDy + this.rowHeight + 5, Screen.textShadow);

                    int x = this.statX;
                    int y = this.statY + 10;

                    FrameSheet bars = ImageCache.getImage(6032);
                    bars.drawGlyph(g3, 0, realColumn + x, realTop + y);
                    bars.drawGlyph(g3, 1, realColumn + x, realTop + y + this.statStep);

                    FrameSheet sliders = ImageCache.getImage(6051);
                    DrawUtil.drawSlider(unit, true, false, g3, sliders, realColumn + x + this.valueX, realTop + y - 8);
                    DrawUtil.drawSlider(unit, false, false, g3, sliders, realColumn + x + this.valueX,
                                        realTop + y - 8 + this.statStep);
                    DrawUtil.drawProgressBar(unit, true, g3, realColumn + x + 2, realTop + y + 1, 48, 3);
                    DrawUtil.drawProgressBar(unit, false, g3, realColumn + x + 2,
                                             realTop + y + this.statStep + 1, 48, 3);

                    // Frame for the skill list and for the description box
                    paintPanel(g3, skillBoxX, skillBoxY, skillBoxWidth, skillBoxHeight, 3);
                    paintPanel(g3, skillBoxX, infoBottom, skillBoxWidth, infoBottomHeight, 3);
                    needsRedraw = false;
                }
                // These arrows move by frameTick % 6, so they sweep 0 to 5 pixels every frame,
                // faster than on the other pages.
                DrawUtil.drawBufferClipped(g, 0, 0, 2, 2, Screen.screenWidth - 4, Screen.screenHeight - 4);
                FrameSheet arrows = ImageCache.getImage(6036);
                arrows.drawGlyph(g, 0, this.marginX + this.iconDx - 2 - frameTick % 6,
                            (this.rowHeight - arrows.getCellHeight()) / 2);
                arrows.drawGlyph(g, 1, this.marginX + this.iconDx + this.iconSize + frameTick % 6,
                            (this.rowHeight - arrows.getCellHeight()) / 2);
                return false;
            }
            // The log page draws the wrapped descText shifted by scrollY lines, clamps scrollY,
            // and draws a scroll bar in proportion to the text.
            case 7: {
                // Log
                int maxLines = (Screen.screenHeight - 6) / Screen.lineHeight;
                // The local lineHeight is the count of visible lines, not a pixel height.
                int top = menu.paddingY + 1;
                int realWidth = Screen.screenWidth - 10 - (menu.paddingX << 1);
                int realHeight = Screen.screenHeight - top - (menu.paddingY << 1);
                int barX = realWidth + 10 + 2;
                int lineHeight = realHeight / Screen.lineHeight;

                // Set on every paint, so the frame and bar branches below are taken on every
                // frame.
                indicatorTimer = 1;
                int totalLines;
                if (indicatorTimer == 1) {
                    DrawUtil.drawButtonFrame(g, 3, 3, Screen.screenWidth - 6, Screen.screenHeight - 6, 0);
                    totalLines = DrawUtil.drawWrappedText(descText, realWidth - 4, -scrollY,
                                                          maxLines, g, 10, top, Screen.textShadow);
                } else {
                    totalLines = DrawUtil.drawWrappedText(descText, realWidth - 4, 99,
                                                          maxLines, g, 10, top, Screen.textShadow);
                }

                // Applies the step queued by update. For example, 30 lines with 10 visible keeps
                // scrollY between -20 and 0.
                if (scrollTimer > 3) {
                    scrollY += scrollSpeed;

                    if (scrollY < lineHeight - totalLines) {
                        scrollY = lineHeight - totalLines;
                    }
                    if (scrollY > 0) {
                        scrollY = 0;
                    }

                    scrollTimer = 1;
                }

                if (indicatorTimer == 1) { // Scroll bar
                    g.setColor(5136000);
                    g.fillRect(barX - 5, 6, 3, realHeight);
                    g.setColor(9279140);
                    // Thumb position and size scale with the text. With realHeight 200, 40 lines,
                    // 10 visible and scrollY -30, barTop is 150 and barHeight 50, ending exactly
                    // at 200.
                    int barTop = -scrollY * realHeight / totalLines;
                    int barHeight = lineHeight * realHeight / totalLines;

                    // Integer division can leave the thumb a pixel short of the track end; within
                    // 2 pixels it is stretched to the bottom.
                    if (Math.abs(barTop + barHeight - realHeight) < 2) {
                        barHeight = realHeight - barTop;
                    }

                    if (barHeight > realHeight) {
                        barHeight = realHeight;
                    }

                    g.fillRect(barX - 5, barTop + 6, 3, barHeight);
                }

                if (indicatorTimer > 0) {
                    indicatorTimer--;
                }
                return true;
            }
            // Map page. Visible tiles are drawn into the buffer, either fully or by shifting and
            // filling the edges. A marker and frame are then drawn over it.
            case 8: {
                // Draw map
                if (screen.mapIndex >= 0) {
                    // Coming from the system box with a redraw request forces a full tile redraw,
                    // since the buffer still holds another page.
                    if (needsRedraw && redrawPage == 8) {
                        mapDirty = true;
                        needsRedraw = false;
                    }

                    FrameSheet map = ImageCache.getImage(2013);
                    if (map != null) {
                        // the part of map displayed is [tileX, tileY] to [tileX2, tileY2]
                        int tileX = (0 - mapX) / 16;
                        // Tiles are 16 pixels. A negative mapX of -80 makes tile 5 the first
                        // visible column.
                        if (tileX < 0) {
                            tileX = 0;
                        }
                        // Last column, one past the screen. With mapWidth 40, tileX 5 and a
                        // 240-wide screen: (35 << 4) - 240 = 320, and 40 - 20 + 1 = 21. It is
                        // capped at the map width.
                        int tileX2 = ImageCache.mapWidth - ((ImageCache.mapWidth - tileX << 4) - Screen.screenWidth) / 16 + 1;
                        if (tileX2 > ImageCache.mapWidth) {
                            tileX2 = ImageCache.mapWidth;
                        }

                        // Same calculation for rows, using mapY and the screen height.
                        int tileY = (0 - mapY) / 16;
                        if (tileY < 0) {
                            tileY = 0;
                        }
                        int tileY2 = ImageCache.mapHeight - ((ImageCache.mapHeight - tileY << 4) - Screen.screenHeight) / 16 + 1;
                        if (tileY2 > ImageCache.mapHeight) {
                            tileY2 = ImageCache.mapHeight;
                        }

                        // Edge filling covers only two tiles, so a move of more than 16 pixels in
                        // either direction needs a full redraw.
                        if (Math.abs(mapPrevX - mapX) > 16 || Math.abs(mapPrevY - mapY) > 16) {
                            mapDirty = true;
                        }

                        if (mapDirty) {
                            DrawUtil.clearBuffer();
                            DrawUtil.drawTileMap(map, ImageCache.mapGrid, mapX, mapY, ImageCache.mapWidth,
                                                 tileX, tileY, tileX2, tileY2);
                            mapDirty = false;
                        } else {
                            // Shift the buffer and draw only the uncovered edges
                            int dirX = mapX - mapPrevX;
                            int dirY = mapY - mapPrevY;

                            // The buffer is shifted by the offset change. Moving left (dirX < 0)
                            // exposes the right edge, so the two last columns are drawn again;
                            // moving right exposes the first two columns. Rows work the same way.
                            DrawUtil.scroll(dirX, dirY);

                            if (dirX < 0) {
                                DrawUtil.drawTileEdge(map, false, ImageCache.mapGrid, mapX, mapY,
                                                      ImageCache.mapWidth, tileY, tileY2, tileX2 - 1);
                                DrawUtil.drawTileEdge(map, false, ImageCache.mapGrid, mapX, mapY,
                                                      ImageCache.mapWidth, tileY, tileY2, tileX2 - 2);
                            }
                            if (dirX > 0) {
                                DrawUtil.drawTileEdge(map, false, ImageCache.mapGrid, mapX, mapY,
                                                      ImageCache.mapWidth, tileY, tileY2, tileX);
                                DrawUtil.drawTileEdge(map, false, ImageCache.mapGrid, mapX, mapY,
                                                      ImageCache.mapWidth, tileY, tileY2, tileX + 1);
                            }
                            if (dirY < 0) {
                                DrawUtil.drawTileEdge(map, true, ImageCache.mapGrid, mapX, mapY,
                                                      ImageCache.mapWidth, tileX, tileX2, tileY2 - 1);
                                DrawUtil.drawTileEdge(map, true, ImageCache.mapGrid, mapX, mapY,
                                                      ImageCache.mapWidth, tileX, tileX2, tileY2 - 2);
                            }
                            if (dirY > 0) {
                                DrawUtil.drawTileEdge(map, true, ImageCache.mapGrid, mapX, mapY,
                                                      ImageCache.mapWidth, tileX, tileX2, tileY);
                                DrawUtil.drawTileEdge(map, true, ImageCache.mapGrid, mapX, mapY,
                                                      ImageCache.mapWidth, tileX, tileX2, tileY + 1);
                            }
                        }

                        // Stored after drawing, so the next frame's shift is measured from what
                        // the buffer now shows.
                        mapPrevX = mapX;
                        mapPrevY = mapY;
                    }

                    // The buffer is shown inside a 5-pixel border, leaving 25 pixels at the bottom
                    // for the map name.
                    g.setClip(5, 5, Screen.screenWidth - 10, Screen.screenHeight - 30);
                    DrawUtil.drawWrappedBuffer(g, 5, 5, Screen.screenWidth - 10, Screen.screenHeight - 30);

                    FrameSheet img = ImageCache.getImage(6071);

                    // The marker is centred on the map point horizontally, and its bottom edge
                    // sits on the point.
                    int markerX = mapX + mapOffsetX - img.getCellWidth() / 2;
                    int markerY = mapY + mapOffsetY - img.getCellHeight();

                    // Drawn only when fully inside the view horizontally, because the clip is
                    // reset before the frame lines are drawn.
                    if (markerX > 5 && markerX + img.getCellWidth() < Screen.screenWidth - 5) {
                        img.draw(g, markerX, markerY + frameTick % 4);
                        g.setColor(2236962);
                        // The shadow ellipse is 3 or 4 pixels tall, since frameTick % 3 / 2 is 0
                        // or 1.
                        g.fillArc(mapX + mapOffsetX - 5, markerY + img.getCellHeight() + 1,
                                  10, 3 + frameTick % 3 / 2, 0, 360);
                    }

                    g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                    g.setColor(6244657);
                    g.drawRect(4, 5, Screen.screenWidth - 9, Screen.screenHeight - 30);
                    g.drawRect(3, 4, Screen.screenWidth - 7, Screen.screenHeight - 28);
                    DrawUtil.drawWrappedText(ImageCache.getTableName(screen.mapIndex), 0, 0, 1, g, 5,
                                             Screen.screenHeight - Screen.lineHeight - 2, Screen.textShadow);
                    FrameSheet arrows = ImageCache.getImage(6036);
                    arrows.drawGlyph(g, 0, 5 - this.frameTick / 2 % 4,
                                (Screen.screenHeight - 30 - arrows.getCellHeight()) / 2);
                    arrows.drawGlyph(g, 1, Screen.screenWidth - 10 + this.frameTick / 2 % 4,
                                (Screen.screenHeight - 30 - arrows.getCellHeight()) / 2);
                }
                return true;
            }
            // Equipment candidates. The page 4 layout is drawn first, then stat arrows are laid
            // over the stats panel comparing the equipped item with the highlighted one.
            case 11: {
                // Equip: compare the equipped item with the highlighted one
                paintDetail(g);

                Unit unit = (Unit) screen.activePlayers.elementAt(this.equipCursor);
                // Looks up the item by id in the slot chosen on page 4. An empty slot passes a
                // non-positive id, and the null check below then leaves statsA at zero.
                Item equipped = ImageCache.getItemInfo(unit.equippedIds[this.equipSlot]);

                // Cleared every frame, because an item sets only the stats it names.
                for (int j = 0; j < statsA.length; j++) {
                    statsA[j] = 0;
                }

                // Item data after the first three values is read in triples: data[j] is a stat
                // index and data[j + 2] its value.
                if (equipped != null && equipped.data != null) {
                    short[] data = equipped.data;
                    for (int j = 3; j < data.length; j += 3) {
                        this.statsA[data[j]] = data[j + 2];
                    }
                }

                // On the unequip row blankSlot has index -1, so statsB stays all zero and every
                // stat the equipped item raises shows a drop.
                Record slot = menu.getItemAt(index);
                if (slot != null) {
                    // Candidate rows index itemList, the same vector refreshEquip filtered.
                    Item item = (slot.index > -1) ?
                            (Item) itemList.elementAt(slot.index) : null;
                    for (int j = 0; j < statsB.length; j++) {
                        statsB[j] = 0;
                    }

                    if (item != null && item.data != null) {
                        short[] data = item.data;
                        for (int j = 3; j < data.length; j += 3) {
                            this.statsB[data[j]] = data[j + 2];
                        }
                    }

                    // The arrow grid matches paintDetail's two-column stats layout, 53 pixels
                    // apart.
                    int x = upperX - 5 + 53;
                    int y = upperY;
                    FrameSheet ud = ImageCache.getImage(6038);
                    int maxStat = this.gridSlots.length / 2;
                    for (int j = 0; j < maxStat; j++) {
                        int frame = 0;
                        int k = this.gridSlots[j << 1];
                        // Glyph 0 when the candidate is higher, 1 when the equipped item is
                        // higher, nothing when they are equal. The arrow bobs 1 pixel every 4
                        // frames.
                        if (this.statsA[k] == statsB[k]) {
                            frame = 2;
                        }
                        if (this.statsA[k] > statsB[k]) {
                            frame = 1;
                        }
                        if (frame < 2) {
                            ud.drawGlyph(g, frame, x, y + 4 + frameTick / 4 % 2);
                        }
                        // After each odd stat the next row starts 16 pixels lower at the first
                        // column.
                        if (j % 2 == 1) {
                            y += 16;
                            x = upperX - 5 + 53;
                        } else {
                            x += 53;
                        }
                    }
                }
                return false;
            }
            default:
                return false;
        }
    }

    /**
     * Moves the map by (dx, dy) within limits. The move is recorded in mapPrevX and mapPrevY so
     * the next page 8 paint can shift its buffer by the difference.
     */
    private void scrollView(int dx, int dy) {
        int viewWidth = Screen.screenWidth - 10;
        int viewHeight = Screen.screenHeight - 30;
        mapPrevX = mapX;
        mapPrevY = mapY;
        int mapPixelWidth;
        // A map narrower than the view is centred and dx is ignored: a 230-pixel view and 10 tiles
        // (160 pixels) give mapX 35.
        if ((mapPixelWidth = ImageCache.mapWidth << 4) <= viewWidth) {
            mapX = (viewWidth - mapPixelWidth) / 2;
        } else {
            mapX += dx;
            if (mapX > 0) {
                mapX = 0;
            }
            // The right limit lets the map run 16 pixels past the view's edge horizontally; the
            // vertical limit below has no such slack.
            if (mapX + mapPixelWidth < viewWidth + 16) {
                mapX = viewWidth - mapPixelWidth + 16;
            }
        }
        int mapPixelHeight;
        // Vertical handling mirrors the horizontal, but returns early when centring.
        if ((mapPixelHeight = ImageCache.mapHeight << 4) <= viewHeight) {
            mapY = (viewHeight - mapPixelHeight) / 2;
            return;
        }
        mapY += dy;
        if (mapY > 0) {
            mapY = 0;
        }
        // Keeps the map's bottom edge from rising above the view's bottom.
        if (mapY + mapPixelHeight < viewHeight) {
            mapY = viewHeight - mapPixelHeight;
        }
    }

    /**
     * Equipment page background, shared by pages 4 and 11: portrait, stats grid for equipCursor's
     * unit, lower panel and info panel. The buffer is rebuilt only on a redraw request for page 4
     * or 11, and the arrows are drawn every frame.
     */
    private void paintDetail(Graphics g) {
        // Called on every paint of both pages, before the menu draws its rows.
        menu.setOffsetY(infoY);
        if (needsRedraw && (redrawPage == 4 || redrawPage == 11)) {
            DrawUtil.clearBuffer();
            Graphics g3 = DrawUtil.bufferGraphics;
            g3.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            DrawUtil.drawButtonFrame(g3, 0, 0, Screen.screenWidth, Screen.screenHeight, 1);
            DrawUtil.drawTabFrame(g3, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);
            DrawUtil.drawCornerIcons(g3, 1, Screen.screenHeight - 51, Screen.screenWidth - 2, 50, 0);
            Unit unit = (Unit) screen.activePlayers.elementAt(equipCursor);
            int realColumn = this.marginX;
            int realTop = this.marginY;
            paintPanel(g3, realColumn, realTop, cellWidth, upperHeight, 3);
            paintStat(g3, unit.dataId, realColumn + iconDx, realTop + iconDy, nameWidth, nameY);
            paintPanel(g3, upperX, upperY, upperWidth, statsHeight, 3);
            int x = upperX + 4;
            int y = upperY + 2;
            int column = 0;
            int row = 0;
            FrameSheet statIcons = ImageCache.getImage(6043);
            FrameSheet digits = ImageCache.getImage(6051);
            int verticalOffset = statIcons.getCellHeight() - digits.getCellHeight() - 5;
            int maxStat = gridSlots.length / 2;
            // Two columns 55 pixels apart and rows 16 pixels apart, so six stats fill three rows.
            for (int j = 0; j < maxStat; j++) {
                statIcons.drawGlyph(g3, gridSlots[(j << 1) + 1], x + column * 55, y + row * 16);
                DrawUtil.drawNumberWithSprite(unit.getStat(gridSlots[j << 1], 3), 0, digits, g3,
                                              x + column * 55 + 20, y + row * 16 + verticalOffset);
                if (++column > 1) {
                    column = 0;
                    row++;
                }
            }
            paintPanel(g3, lowerX, lowerY, lowerWidth, lowerHeight, 3);
            paintPanel(g3, infoX, infoY, infoWidth, infoHeight, 3);
            needsRedraw = false;
        }
        // Copied every frame, so the arrows drawn below always land on a fresh background.
        DrawUtil.drawBufferClipped(g, 0, 0, 2, 2, Screen.screenWidth - 4, Screen.screenHeight - 4);
        FrameSheet arrows = ImageCache.getImage(6036);
        arrows.drawGlyph(g, 0, this.marginX + iconDx - 2 - frameTick / 2 % 4, (rowHeight - arrows.getCellHeight()) / 2);
        arrows.drawGlyph(g, 1, this.marginX + iconDx + iconSize + frameTick / 2 % 4, (rowHeight - arrows.getCellHeight()) / 2);
    }

    /**
     * Draws an outer frame and an inner frame inset by 1 pixel in style 3.
     */
    private static void paintPanel(Graphics g, int x, int y, int width, int height, int style) {
        DrawUtil.drawButtonFrame(g, x, y, width, height, 0);
        DrawUtil.drawTabFrame(g, x + 1, y + 1, width - 2, height - 2, 3);
    }

    /**
     * Pop-up box that grows upward from the bottom bar to fit the list: 3 rows of 18 pixels give a
     * height of 64, starting 64 pixels above bottomBarY.
     */
    private void paintBox(Graphics g, Vector list) {
        int x = scrollOffset;
        // Uses menu.lineHeight, so paint must set it first for this page.
        int y = bottomBarY - list.size() * menu.lineHeight - 10;
        int width = menu.boxWidth;
        int height = list.size() * menu.lineHeight + 10;
        DrawUtil.drawButtonFrame(g, x, y, width, height, 1);
        DrawUtil.drawTabFrame(g, x, y, width, height + 2, 1);
    }

    /**
     * Frames a portrait and draws the unit's picture cropped to iconSize by rowHeight. Here width
     * and height only size the border.
     */
    private void paintStat(Graphics g, int sprite, int x, int y, int width, int height) {
        DrawUtil.drawBorders(g, x, y, width, height, panelColors);
        // Portrait sheets are numbered 3000 plus the sprite id.
        FrameSheet portrait = ImageCache.getImage(sprite + 3000);
        // The crop starts iconOffsets[sprite] pixels into the sheet, and the destination x is
        // moved back by the same amount.
        int drawX = x + 2 - iconOffsets[sprite];
        // A portrait shorter than rowHeight is pushed down so its bottom lines up: a 100-high
        // picture with rowHeight 113 is drawn 13 pixels lower.
        int extra = rowHeight - portrait.getCellHeight();
        int drawY = y + 2;
        if (extra > 0) {
            drawY += extra;
        }
        portrait.drawRegionAt(g, drawX, drawY, iconOffsets[sprite], 0, iconSize, rowHeight);
    }

    /**
     * Custom drawing for one row. Returning true tells the caller the row is fully drawn; false
     * leaves the row to the menu's default drawing.
     */
    public final boolean paintEntry(Graphics g, int index, Record entry, int row, int x, int y) {
        int latkey = menu.getStackValue(index, (byte) 0);
        int menuKey = menu.getStackValue(index, (byte) 1);
        int depth = menu.depth;

        switch (latkey) {
            case 0: {
                // Tabs
                ImageCache.getImage(6041);
                // Tab icons sit at x 10, 54 and 98. The highlighted one is drawn focused only
                // while the tab bar is the top level.
                int iconX = 10 + this.itemStep * row;
                int iconY = bottomBarY + 6;
                paintIcon(g, typeIcons, row, iconX, iconY, menuKey == row, depth == index);
                return true;
            }
            case 1: {
                FrameSheet frame = ImageCache.getImage(6041);
                // Icons are centred in the box. The y includes the box top, which paintBox
                // computes the same way from bottomBarY.
                int iconX = scrollOffset + (this.menu.boxWidth - frame.getCellWidth()) / 2;
                int iconY = y + (bottomBarY - this.lists[latkey].size() * this.menu.lineHeight - 3);
                paintIcon(g, rowIcons, row, iconX, iconY, menuKey == row, true);
                return true;
            }
            case 3: {
                FrameSheet frame = ImageCache.getImage(6041);
                int iconX = scrollOffset + (this.menu.boxWidth - frame.getCellWidth()) / 2;
                int iconY = y + (bottomBarY - this.lists[latkey].size() * this.menu.lineHeight - 3);
                paintIcon(g, sideIcons, row, iconX, iconY, menuKey == row, true);
                return true;
            }
            case 4: {
                // Equipment slot name and equipped item
                DrawUtil.drawWrappedText(this.labels[row], 0, 0, 1, g, x, y, Screen.textShadow);
                // Rows matching blankItem's name show only the slot label. Other rows add an icon
                // and the item name, with a marker when data[2] is non-zero.
                if (!entry.name.equals(this.blankItem.name)) {
                    Item item = (Item) this.itemList.elementAt(entry.index);

                    FrameSheet itemIcons = ImageCache.getImage(6046);
                    // The name starts after the icon plus two font spacings and 6 pixels, and the
                    // icon is drawn just before it.
                    int offset = itemIcons.getCellWidth() + (Screen.fontSpacing << 1) + 6;

                    DrawUtil.drawWrappedText(item.name, 0, 0, 1, g, x + offset, y, Screen.textShadow);
                    itemIcons.drawGlyph(g, item.data[0], x + offset - itemIcons.getCellWidth(), y + 1);
                    if (item.data[2] != 0) {
                        FrameSheet marker = ImageCache.getImage(6071);
                        marker.draw(g, x + DrawUtil.textWidth(item.name) + offset + 18, y);
                    }
                }

                return true;
            }
            // Only disabled rows (level below 0) are drawn here, with their own colour. Usable
            // rows return false and keep the menu's default look.
            case 6: {
                Item item;
                if ((item = (Item) targetList.elementAt(entry.index)) != null && entry.level < 0) {
                    short[] data = item.data;
                    int offset = 0;
                    if (data != null) {
                        FrameSheet itemIcons = ImageCache.getImage(6046);
                        itemIcons.drawGlyph(g, data[0], x - 1, y + 1);
                        offset = itemIcons.getCellWidth() + 2;
                    }
                    // The colour depends on Screen.textShadow, so disabled text keeps its contrast
                    // in both text modes.
                    if (Screen.textShadow) {
                        g.setColor(8623288);
                    } else {
                        g.setColor(1976379);
                    }
                    DrawUtil.drawText(g, item.name, x + offset, y, Screen.textShadow);
                    return true;
                }
                return false;
            }
            case 11:
                return false;
            default:
                return false;
        }
    }

    /**
     * Each icon has two glyphs: icons[i] << 1 normal and + 1 focused. Icon 5 uses 10 or 11. A
     * selected entry also gets the cursor image drawn 6 pixels left and 3 pixels up.
     */
    private static void paintIcon(Graphics g, byte[] icons, int index, int x, int y, boolean selected,
                                  boolean focused) {
        FrameSheet frames = ImageCache.getImage(6041);
        if (selected) {
            if (focused) {
                frames.drawGlyph(g, (icons[index] << 1) + 1, x, y);
            } else {
                frames.drawGlyph(g, icons[index] << 1, x, y);
            }
            ImageCache.getImage(6075).draw(g, x - 6, y - 3);
            return;
        }
        frames.drawGlyph(g, icons[index] << 1, x, y);
    }

    /**
     * Draws extras behind a row before its text. blankSlot rows are skipped because their index is
     * -1.
     */
    public final void paintEntryBack(Graphics g, int index, Record entry, int x, int y) {
        int latkey = menu.getStackValue(index, (byte) 0);

        switch (latkey) {
            case 2: // Use
            case 11: // Equip
                if (entry != this.blankSlot) {
                    Item item = (Item) this.itemList.elementAt(entry.index);
                    // Continues only when the item's data[2] is non-zero and the row is on page
                    // 11, or on page 2 while skill group 1 is selected. It then marks the row
                    // after its name.
                    if (latkey != 11 && (latkey != 2 || skillCursor != 1) || item.data[2] == 0) {
                        break;
                    }
                    FrameSheet marker = ImageCache.getImage(6071);
                    marker.draw(g, x + DrawUtil.textWidth(item.name) + 18, y);
                    return;
                }
                break;
            // Each unit in the target picker gets two bars, 8 pixels apart, drawn three font
            // spacings to the right of the name's start.
            case 12: { // Unit HP bars
                Unit unit = (Unit) screen.activePlayers.elementAt(entry.index);
                FrameSheet img = ImageCache.getImage(6032);
                int barX = x + (Screen.fontSpacing * 3 - 2);
                img.drawGlyph(g, 0, barX, y + 1);
                img.drawGlyph(g, 1, barX, y + 9);
                DrawUtil.drawProgressBar(unit, true, g, barX + 2, y + 2, 48, 3);
                DrawUtil.drawProgressBar(unit, false, g, barX + 2, y + 10, 48, 3);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns true when the level at index is the top level, or when a page 0 tab bar lies under
     * the pop-up pages 1, 3, 9, 10 or 13. It also returns true when a page 2 or 6 list lies under
     * the target picker (page 12).
     */
    public final boolean allowsKey(int index) {
        int current = this.menu.getStackValue(this.menu.depth, (byte) 0);
        int page = this.menu.getStackValue(index, (byte) 0);
        // The skill lists stay true under the picker, so the row chosen there can still be read by
        // case 12 of update.
        if ((page != 2 && page != 6) || current != 12) {
            if (page == 0 && (current == 1 || current == 3 || current == 9 || current == 13 || current == 10)) {
                return true;
            }
            if (index == this.menu.depth) {
                return true;
            }
            return false;
        }
        return true;
    }
}
