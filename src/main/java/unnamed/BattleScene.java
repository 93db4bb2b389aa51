/*
 * Runs a turn-based battle screen. Gaining focus loads the battle map, places every unit from
 * `units` into a screen slot and resets turn state. Losing focus frees images and state and
 * restores the previous music. Each `update` tick drains the banner, dialog and log queues first.
 * It then advances the current action through `prepareAction`, `tickAction` and the apply methods,
 * or ends the battle, or picks the next actor in `advanceTurn`. `paint` draws the map buffer, unit
 * rows, effect frames, status cards and text panels; the command `Menu` calls back into
 * `paintItem`, `paintEntry` and `paintEntryBack`. Units must be added with `addUnit` before focus
 * is gained, because placement happens only then.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A Component whose `update` and `paint` are driven externally; the public callbacks below are
 * used by the `Menu` built in the constructor.
 */
public final class BattleScene extends Component {

  /**
   * Screen-effect code taken from effect-sequence values in `tickAction` and consumed by `paint`:
   * 2 shakes the map, 3 to 6 fill one frame with a colour, 7 to 10 toggle `paused`, and 11 or 12
   * toggle `clickMode`.
   */
  private int pendingAction;

  /**
   * Paint calls since the last `setPendingAction`. The shake reads the pair at `frame << 1`, so
   * the ten offsets last five frames and the shake ends when `frame` reaches 5.
   */
  private int frame;
  /**
   * Slot list handed to `ImageCache.collectItems` and `StoreUtil.buildSelectedItems` to pick the
   * inventory entries shown in the item menu.
   */
  private static final short[] slotIndexes = {
    0, 1, 2, 3, 4, 5
  };
  /**
   * Parsed as a decimal integer to form the resource name; for example "07" opens
   * "/mapdata/7.map". A non-numeric id throws before anything is loaded.
   */
  public String mapId;
  /**
   * Tile bytes, row-major, `mapWidth * mapHeight` long. Filled on focus gain and set to null on
   * loss.
   */
  private byte[] mapData;
  private int mapWidth;
  private int mapHeight;
  /**
   * When set, `drawBackground` re-renders the tile map into the shared buffer; otherwise the
   * buffered picture is reused.
   */
  private boolean needsRedraw = true;
  /**
   * Strings shown one at a time through `screen.showMessage` once the log panel is empty; battle
   * logic waits until this queue is drained.
   */
  public ObjectList pendingCommands = new ObjectList(20);
  // uzdelstam komandom kas neišsprendžiamos akimirksniu
  public ObjectList deferredCommands = new ObjectList(20);
  /**
   * Every combatant in join order. `addUnit` sets each unit's `battleIndex` to its position here,
   * so `units.get(battleIndex)` and `Record.index` both address this list.
   */
  private ObjectList units = new ObjectList(10);
  /**
   * Number of currently visible units without the friendly flag; the recount in `update` keeps it
   * in step, and zero on either side ends the battle.
   */
  private int enemyCount;
  /**
   * Number of currently visible units with the friendly flag.
   */
  private int allyCount;

  /**
   * Level 0 of `battleCursor`: the four command labels. The next three vectors are levels 1 to 3
   * (skills, items, targets), matching the menu keys 0 to 3 read back through
   * `getStackValue(depth, 0)`.
   */
  private Vector commandMenu = new Vector<>();
  private Vector skillMenu = new Vector<>();
  private Vector itemMenu = new Vector<>();
  private Vector targetMenu = new Vector<>();
  /**
   * Item and skill descriptors; the `Record.index` values in `skillMenu` and `itemMenu` point into
   * this vector, so it must be rebuilt whenever inventory counts change.
   */
  private Vector itemInfos;
  /**
   * Top of a panel four text lines high, 8 px above the bottom edge; every menu level uses it as
   * its y.
   */
  private final short bottomPanelY =
      (short) (Screen.screenHeight - 4 * Screen.lineHeight - 8);
  private Menu battleCursor = null;

  private int panelHeight = 72;
  private int scrollOffset = 0;
  /**
   * Top of the status cards, one panel height above the bottom edge; the active unit's card is
   * lifted a further `buttonHeight`.
   */
  private int commandRowY = Screen.screenHeight - panelHeight - 1;
  // parodomos kortelies plotis
  private int cardWidth = 78;
  private int buttonHeight = 26;
  private int cursorIndex = 0;
  /**
   * Top of the four-icon command bar along the bottom edge.
   */
  private int buttonRowY = Screen.screenHeight - buttonHeight;

  /**
   * Lowest slot row. For example, with a 320 px screen it is 320 - 72 - 50 = 198, `slotGap` is
   * (198 - 90) / 2 = 54, and the three rows sit at y 90, 144 and 198.
   */
  private int logHeight = Screen.screenHeight - panelHeight - 50;
  private int slotWidth = 90;
  private int slotGap = (logHeight - slotWidth) / 2;
  private short rowOffset = (short) 54;

  /**
   * x,y pairs for units with the friendly flag, grouped by side size n, with the group starting at
   * index n*n - n. One unit uses index 0; two use 2 and 4; three use 6, 8 and 10. The table covers
   * sides of one to three units.
   */
  private short playerSlotPositions[] = {
    (short) (54 - 4),
    (short) (logHeight - slotGap),
    54,
    (short) (logHeight - 2 * slotGap),
    54,
    (short) logHeight,
    54,
    (short) (logHeight - 2 * slotGap),
    (short) (54 - 14),
    (short) (logHeight - slotGap),
    54,
    (short) logHeight,
  };
  /**
   * Mirror of the table above for unflagged units, measured from the right edge by `rowOffset`.
   */
  private short enemySlotPositions[] = {
    (short) (Screen.screenWidth - rowOffset + 4),
    (short) (logHeight - slotGap),
    (short) (Screen.screenWidth - rowOffset),
    (short) (logHeight - 2 * slotGap),
    (short) (Screen.screenWidth - rowOffset),
    (short) logHeight,
    (short) (Screen.screenWidth - rowOffset),
    (short) (logHeight - 2 * slotGap),
    (short) (Screen.screenWidth - rowOffset + 14),
    (short) (logHeight - slotGap),
    (short) (Screen.screenWidth - rowOffset),
    (short) logHeight,
  };
  // esamas
  private Unit activeUnit;
  /**
   * The unit most recently chosen by `advanceTurn`. The animation and apply steps treat it as the
   * actor; it is cleared when the battle ends.
   */
  private Unit pendingUnit;
  /**
   * Set by a successful flee roll together with `enemyCount = 0`, which ends the battle and
   * selects the escape result.
   */
  private boolean escaped;
  /**
   * Set once the end-of-battle results have been computed; afterwards `update` only decrements
   * `screen.transitionCount` each tick the log is empty.
   */
  private boolean battleOver;
  /**
   * 0 while waiting for a choice, 1 attack animation, 2 skill, 3 item, 4 waiting for target
   * animations to finish before returning to 0.
   */
  private int phase;
  // komandos id jej apibrezimui
  private int skillId;
  /**
   * Banner texts shown one at a time for `MESSAGE_TIMER` ticks each; while one is up, `update`
   * does nothing else.
   */
  private ObjectList messageQueue = new ObjectList(30);
  /**
   * Lines for the four-line log panel. While any remain, the battle does not advance; key 6
   * removes up to four at once.
   */
  private ObjectList logMessages = new ObjectList(20);
  /**
   * Text of the top banner; `paint` overwrites it each frame while an auto mode is on.
   */
  private String currentMessage;
  /**
   * Targets of the current action, filled by `prepareAction`; `unitOutcomes` holds one result per
   * entry at the same index (0 miss, 1 hit, 2 or 3 a second successful roll depending on the
   * attacker's side).
   */
  private Vector actingUnits = new Vector(4);
  private int[] unitOutcomes = new int[4];
  /**
   * Track that was playing when focus was gained; restored on focus loss.
   */
  private String previousBgm;
  /**
   * Remembered cursor positions: one row per `activePlayers` index and one column per menu key,
   * allocated fresh on each focus gain.
   */
  private int[][] slotTable;
  /**
   * dx,dy pairs for the shake; the last pair is 0,0, so the final shaken frame leaves the buffered
   * map unshifted.
   */
  private static byte shakeOffsets[] = { -2, -2, 2, -2, -2, 2, 2, -2, 0, 0,};
  // veiksmo grafiniai efektai
  private byte effectFrames[];
  /**
   * Placement mode for effect frames from `getTileWidth`; 0 anchors frames on the first target and
   * makes their row relative to its `alignY`.
   */
  private int effectMode;
  /**
   * Second placement selector from `getTileHeight`; see `drawEffects` for the four combinations.
   */
  private int effectOrigin;
  private int messageTimer;
  /**
   * Ticks since the last `setPhaseAndSkill`. It drives the low-HP blink (period 8), the target
   * pointer wobble and the log arrow bounce.
   */
  private int tickCount;
  /**
   * Index of the next effect-sequence step to load in `tickAction`; reset to 0 by `update` when an
   * action has no sequence.
   */
  private int effectStep;
  /**
   * Set when focus gain starts "1.mid"; `update` restarts that track once after `pendingCommands`
   * is empty and then clears the flag.
   */
  private boolean bgmIsBattle;

  /**
   * Toggled by `pendingAction` 7 to 10. While set, the background is not drawn, so the screen
   * stays filled with the `lastFlash` colour.
   */
  private boolean paused;
  private int lastFlash;
  /**
   * 1 hides `pendingUnit`, and 2 or more hides every unit on its side, in `drawUnitRow`;
   * `prepareAction` resets it to 0.
   */
  private int clickMode;
  /**
   * 0 manual menu, 1 automatic attack, 2 automatic flee; keys 8 and 9 toggle modes 1 and 2 when no
   * messages are queued.
   */
  private int commandMode;
  /**
   * 0 idle, 1 waiting for the `SaveProgress` step 7 that the end-of-battle check may start.
   */
  private int aiState;
  /**
   * `SaveProgress` slot (2, 3 or 4) chosen by the level-cap overrides after a win and started when
   * `needsSkill` is set.
   */
  private int pendingSkillSlot = -1;

  /**
   * Side sizes captured at focus gain, so slot-table lookups keep the original layout after units
   * drop out and the live counts shrink.
   */
  private int allyColumns;
  private int enemyColumns;
  /**
   * Wind-up counter for attacks: 0 before the attack phase starts, then incremented by
   * `tickAction` until it reaches 7 for friendly-flagged attackers or 1 for others.
   */
  private int attackStep;
  private static String menuLabels[] = null;
  /**
   * While false, `tickAction` preloads the images used by the action's effect frames before
   * stepping it; it is set once loading is done and cleared when the action finishes.
   */
  private boolean needsLoad = true;
  /**
   * Image ids (4000 + code) loaded during that preload; cleared when the action finishes or on
   * focus loss.
   */
  private ObjectList queuedEffects = new ObjectList(20);
  /**
   * Description ticker state for `paintItem`: the first visible character, the x position, whether
   * the text is held still, and ticks since the last step.
   */
  private int textScrollIndex = 0;
  private int textScrollPos = 0;
  private boolean textScrolling = false;
  private int textTimer = 0;

  private static final int MESSAGE_TIMER = 10;

  /**
   * Builds the four command labels and a `Menu` with four levels, one config row per level, then
   * fills level 0 with the labels.
   */
  public BattleScene(GameMain engine) {
    super(engine);
    menuLabels =
        new String[] {
          ImageCache.getString(ImageCache.STR_ATTACK),
          ImageCache.getString(ImageCache.STR_MAGIC),
          ImageCache.getString(ImageCache.STR_ITEMS),
          ImageCache.getString(ImageCache.STR_FLEE),
        };
    int[][] menuConfig = {
      {34, 4, 0, 1, 1, 8, bottomPanelY, 0},
      {224, 4, 0, 1, 0, 8, bottomPanelY, 31},
      {224, 4, 0, 1, 0, 8, bottomPanelY, 31},
      {127, 3, 0, 1, 0, 45, bottomPanelY, 0},
    };
    battleCursor =
        new Menu(
            new Vector[] {commandMenu, skillMenu, itemMenu, targetMenu},
            menuConfig);

    StoreUtil.fillMenuItems(
        commandMenu,
        menuLabels,
        null,
        new int[] {3, 1, 2, -1});
  }

  /**
   * Covers both directions. On gain it stops current music, reads the map, loads effect data if
   * absent, preloads unit images, places units and resets turn state. On loss it drops images,
   * clears units and counters, and restores the previous music.
   */
  public final void onFocusChanged(boolean focused) {
    textScrolling = true;
    if (focused) {
      previousBgm = MusicPlayer.getCurrentTrack();
      MusicPlayer.close();
    }
    if (focused) {
      // The map resource holds an int width, an int height, one skipped byte, then width*height
      // tile bytes; any read error is swallowed and the input is still closed.
      StoreUtil.openResource(
          "/mapdata/",
          Integer.parseInt(this.mapId) + ".map");
      DataInputStream input = StoreUtil.input;
      BattleScene battle = this;
      try {
        battle.mapWidth = input.readInt();
        battle.mapHeight = input.readInt();
        input.readByte();
        battle.mapData = new byte[battle.mapWidth * battle.mapHeight];
        input.readFully(
            battle.mapData,
            0,
            battle.mapWidth * battle.mapHeight);
      }
      catch (Exception ex) {
      }
      StoreUtil.closeInput();
      System.gc();
    }
    else {
      mapData = null;
      System.gc();
    }
    System.gc();
    needsRedraw = true;
    if (!focused) {
      BattleScene battle = this;
      ImageCache.releaseTileData();
      BattleScene alias = battle;
      alias.queuedEffects.clear();
      ImageCache.evictImage(6045);
      ImageCache.evictImage(6075);
      ImageCache.evictImage(6046);
      ImageCache.evictImage(6051);
      ImageCache.evictImage(6037);
      ImageCache.evictImage(6032);
      battle.mapData = null;
      System.gc();
    }
    // Effect tile data is shared through `ImageCache.tileData` and only loaded when it is not
    // already present.
    if (focused) {
      if (ImageCache.tileData == null) {
        StoreUtil.openResource("/", "effect.bin");
        ImageCache.loadTileData(StoreUtil.input);
        StoreUtil.closeInput();
        System.gc();
      }
      System.gc();
    }
    // On loss, each unit's image and its card portrait (3000 + `imageId` + 20) are evicted; on
    // gain only the battle image is requested.
    for (int i = 0; i < units.size; i++) {
      Unit unit = (Unit) units.get(i);
      if (focused) {
        ImageCache.getImage(unit.imageId);
      }
      else {
        ImageCache.evictImage(unit.imageId);
        ImageCache.evictImage(3000 + unit.imageId + 20);
      }
      System.gc();
    }
    if (focused) {
      screen.transitionCount++;
      // Four rows of five cursor slots, sized for up to four active players and menu keys 0 to 4.
      slotTable = new int[4][5];
      setPhaseAndSkill(0, 0); // normali stadija

      messageQueue.clear();
      logMessages.clear();
      aiState = 0;
      int allyIndex = 0;
      int enemyIndex = 0;
      for (int idx = 0; idx < units.size; idx++) {
        Unit unit;
        if ((unit = (Unit) units.get(idx)).friendly) {
          // Slot index for this unit in its side's group. For three friendly-flagged units the
          // indexes are 6, 8 and 10. With two units the second is given `alignY` 2, so the pair
          // sits on rows 0 and 2, and a lone unit sits on row 1.
          int pos = allyCount * allyCount - allyCount + allyIndex * 2;
          unit.controller.alignX = allyIndex;
          if ((allyCount == 2) && allyIndex == 1) {
            allyIndex++;
          }
          unit.controller.alignY = allyIndex++;
          if (allyCount == 1) {
            unit.controller.alignY = 1;
          }
          unit.controller.setBase(
              playerSlotPositions[pos],
              playerSlotPositions[pos + 1]);

          logMessages.add(unit.name + ImageCache.getString(ImageCache.STR_APPEARS));
        }
        else {
          int pos = enemyCount * enemyCount - enemyCount + enemyIndex * 2;
          unit.controller.alignX = enemyIndex;
          if ((enemyCount == 2) && enemyIndex == 1) {
            enemyIndex++;
          }
          unit.controller.alignY = enemyIndex++;
          if (enemyCount == 1) {
            unit.controller.alignY = 1;
          }
          unit.controller.setBase(
              enemySlotPositions[pos],
              enemySlotPositions[pos + 1]);
        }
        // Resets each unit's modifiers and fills its stat 10 slot 4 counter from the effective
        // value, which `advanceTurn` compares to order turns.
        unit.decayModifiers(true);
        unit.setStat(10, 4, unit.getEffectiveStat(10), true);
      }

      logMessages.add(ImageCache.getString(ImageCache.MSG_BATTLE_START));

      paused = false;
      allyColumns = allyCount;
      enemyColumns = enemyCount;

      commandMode = 0;

      currentMessage = null;
      itemInfos = new Vector();

      // `itemInfos` is fresh here, so the menus cannot be used until it has been filled.
      rebuildItemList();
    }
    else {
      pendingCommands.clear();
      deferredCommands.clear();
      units.clear();
      enemyCount = 0;
      allyCount = 0;
      escaped = false;
      battleOver = false;
      currentMessage = null;
      // `itemInfos` is only allocated on focus gain, so this branch expects a preceding gain.
      itemInfos.removeAllElements();
      itemInfos = null;
    }
    System.gc();
    if (focused) {
      // A fight with `fightId` 1, the only kind where flee rolls are made, plays "2.mid" and skips
      // the later music restart in `update`.
      if (screen.fightId == 1) {
        MusicPlayer.play("2.mid", -1);
        bgmIsBattle = false;
        return;
      }
      ObjectList pending = pendingCommands;
      int pendingSize = pending.size;
      MusicPlayer.play("1.mid", -1);
      bgmIsBattle = true;
      return;
    }
    // Focus loss restores the remembered track, or silences music when there was none.
    if (previousBgm != null) {
      MusicPlayer.play(previousBgm, -1);
      return;
    }
    MusicPlayer.close();
  }

  /**
   * Rebuilds `itemInfos` from the inventory slots plus every active player's skill ids, in that
   * order; menu records store positions in this vector.
   */
  private void rebuildItemList() {
    itemInfos.removeAllElements();
    ImageCache.collectItems(slotIndexes, itemInfos);
    for (int i = 0; i < screen.activePlayers.size(); i++) {
      Unit unit = (Unit) screen.activePlayers.elementAt(i);
      ImageCache.addItemInfos(unit.skillIds, itemInfos);
    }
  }

  /**
   * Clearing `activeUnit` ends menu input for the current turn, and `tickCount` restarts so blink
   * and wobble timing begin fresh.
   */
  private void setPhaseAndSkill(int newPhase, int newSkill) {
    phase = newPhase;
    skillId = newSkill;
    activeUnit = null;
    tickCount = 0;
  }

  /**
   * Restarting `frame` gives each screen effect its own timeline; the shake reads offsets by
   * `frame`.
   */
  private void setPendingAction(int action) {
    pendingAction = action;
    frame = 0;
  }

  /**
   * `battleIndex` is the unit's position in `units`, and both side counters are incremented here,
   * so units must be added before focus gain places them.
   */
  public final void addUnit(Unit unit) {
    ObjectList list;
    unit.battleIndex = (list = units).size;
    if (unit.friendly) {
      allyCount++;
    }
    else {
      enemyCount++;
    }
    unit.visible = true;
    unit.fled = false;
    units.add(unit);
  }

  /**
   * Fills `result` with one `Record` per unit matching the flag and `acted` state and not fled,
   * storing the `units` position in `index`. `acted` is also set for units knocked to zero by
   * `update`, so `acted = true` selects those.
   */
  private void collectUnits(Vector result, boolean friendly, boolean acted) {
    result.removeAllElements();
    for (int i = 0; i < units.size; i++) {
      Unit unit;
      if ((unit = (Unit) units.get(i)).friendly == friendly &&
          unit.acted == acted &&
          !unit.fled) {
        Record entry;
        (entry = new Record(unit.name, "", (byte) 0)).index = i;
        result.addElement(entry);
      }
    }
  }

  // Grazina atsitiktini nenuzudyta ir neveikusi nurodytos frakcijos
  private int pickRandomUnit(boolean friendly) {
    // Draws a roll from the side's visible count and counts down over eligible units of that side;
    // it returns the `battleIndex` of the matched unit, or throws if the walk ends first.
    int pool;
    int roll = StoreUtil.nextRandom(pool = friendly ? allyCount : enemyCount);
    for (int idx = 0; idx < units.size; idx++) {
      Unit unit = (Unit) units.get(idx);
      if (unit.friendly == friendly && !unit.fled && !unit.acted) {
        if (roll == 0) {
          return unit.battleIndex;
        }
        roll--;
      }
    }
    throw new RuntimeException();
  }

  /**
   * Position of the unit in `screen.activePlayers`, used as the `slotTable` row; -1 when absent.
   */
  private int indexOfUnit(Unit unit) {
    for (int i = 0; i < screen.activePlayers.size(); i++) {
      if (screen.activePlayers.elementAt(i) == unit) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Action 1 is an attack, 2 a skill and 3 an item. A `targetSelector` of -1 means every unit on
   * the actor's side, -2 every unit on the other side, and any other value a single `battleIndex`.
   * `activeUnit` must already be the actor.
   */
  private void prepareAction(
      int action,
      int targetSelector,
      boolean acted,
      int itemId)
  {
    clickMode = 0;
    // Targets are collected in `units` order, and the outcome for each is written at its position
    // in `actingUnits`.
    actingUnits.removeAllElements();
    Item item = ImageCache.getItemInfo(itemId);
    switch (action) {
      // Skills and items show their name as a banner; attacks show nothing.
      case 2:
        messageQueue.add(item.name);
        break;
      case 3:
        messageQueue.add(item.name);
        break;
    }
    for (int idx = 0; idx < units.size; idx++) {
      Unit unit = (Unit) units.get(idx);
      if (
          ((targetSelector == -1 &&
            activeUnit.friendly == unit.friendly) ||
           (targetSelector == -2 &&
            activeUnit.friendly != unit.friendly) ||
            targetSelector == unit.battleIndex) &&
          unit.acted == acted &&
          !unit.fled)
      {
        actingUnits.addElement(unit);
        int slot = actingUnits.size() - 1;
        // An attack hits when the roll exceeds `threshold`. For example, target stat 12 = 30 and
        // attacker stat 7 = 20 give 30 - 30*20/100 = 24, so rolls above 24 hit. A hit then gets a
        // second roll against attacker stat 11.
        if (action == 1) {
          int threshold =
              unit.getEffectiveStat(12) -
              unit.getEffectiveStat(12) * activeUnit.getEffectiveStat(7) / 100;
          if (StoreUtil.nextRandom(100) > threshold) {
            if (action == 1 &&
                StoreUtil.nextRandom(100) < activeUnit.getEffectiveStat(11))
            {
              unitOutcomes[slot] = activeUnit.friendly ? 2 : 3;
            }
            else {
              unitOutcomes[slot] = 1;
            }
          }
          else {
            // A miss puts the target controller in mode 3 and leaves its outcome at 0, so no
            // damage is applied later.
            unitOutcomes[slot] = 0;
            unit.controller.setMode(3);
          }
        }
        else {
          unitOutcomes[slot] = 1;
        }
      }
    }
    // veiksmo rezimas
    activeUnit.controller.state = action;
    // An attack moves the actor beside its first target: a friendly-flagged attacker stands 50 px
    // left of that target's slot, any other attacker 73 px right of it.
    if (action == 1) {
      int offset = activeUnit.friendly ? 50 : 73;
      Unit first = (Unit) actingUnits.elementAt(0);
      if (activeUnit.friendly) {
        int pos =
            enemyColumns * enemyColumns -
            enemyColumns +
            2 * first.controller.alignX;
        activeUnit.controller.drawX = enemySlotPositions[pos] - offset;
        activeUnit.controller.drawY = enemySlotPositions[pos + 1];
      }
      else {
        int pos =
            allyColumns * allyColumns -
            allyColumns +
            2 * first.controller.alignX;
        activeUnit.controller.drawX = playerSlotPositions[pos] + offset;
        activeUnit.controller.drawY = playerSlotPositions[pos + 1];
      }
    }
    else {
      // Skills and items keep the actor in its own slot; friendly-flagged actors are nudged 8 px
      // right.
      int offset = activeUnit.friendly ? 16 : 0;
      if (activeUnit.friendly) {
        int pos =
            allyColumns * allyColumns -
            allyColumns +
            2 * activeUnit.controller.alignX;
        activeUnit.controller.drawX =
            playerSlotPositions[pos] + offset / 2;
        activeUnit.controller.drawY = playerSlotPositions[pos + 1];
      }
      else {
        int pos =
            enemyColumns * enemyColumns -
            enemyColumns +
            2 * activeUnit.controller.alignX;
        activeUnit.controller.drawX = enemySlotPositions[pos];
        activeUnit.controller.drawY = enemySlotPositions[pos + 1];
      }
    }
    // Starts the matching phase with the item or skill id, which `update` uses to look up the
    // effect sequence.
    setPhaseAndSkill(action, itemId);
  }

  /**
   * Stages run in a fixed order, and each blocking stage returns early: auto-mode keys, banner
   * timer, open dialog, `pendingCommands`, music, log panel, finished battle, running action, then
   * the end check or the next turn.
   */
  public final void update() {
    tickCount++;
    textTimer++;

    // Auto modes can only be toggled while no log lines or queued dialogs are pending; pressing
    // the same key again returns to manual mode.
    if (logMessages.size == 0 && pendingCommands.size == 0) {
      if (KeyInput.isKeyDown(8)) {
        KeyInput.clearKeys();
        commandMode = commandMode == 0 ? 1 : 0;
        currentMessage = null;
      }
      if (KeyInput.isKeyDown(9)) {
        KeyInput.clearKeys();
        commandMode = commandMode == 0 ? 2 : 0;
        currentMessage = null;
      }
    }

    // A banner takes `MESSAGE_TIMER` ticks, and no battle logic runs until it clears.
    if (messageQueue.size > 0 && messageTimer == 0) {
      messageTimer = MESSAGE_TIMER;
      currentMessage = (String) messageQueue.removeFirst();
    }

    if (messageTimer > 0) {
      if (--messageTimer == 0) {
        currentMessage = null;
      }
      return;
    }

    if (!screen.dialog.isDone()) {
      return;
    }

    // One queued text opens per tick, and the next is shown only after `screen.dialog` reports
    // done.
    if (logMessages.size == 0 && pendingCommands.size > 0) {
      screen.showMessage(
          -1,
          0,
          (String) pendingCommands.removeFirst(),
          null,
          false);
      return;
    }

    if (
        bgmIsBattle &&
        pendingCommands.size == 0)
    {
      bgmIsBattle = false;
      MusicPlayer.play("1.mid", -1);
    }

    // The log panel shows four lines, so key 6 removes one page of up to four.
    if (logMessages.size > 0) {
      if (KeyInput.isKeyDown(6)) {
        KeyInput.clearKeys();
        for (int i = 0; i < 4 && logMessages.size > 0; i++) {
          logMessages.removeFirst();
        }
      }
      return;
    }

    if (battleOver && logMessages.size == 0) {
      screen.transitionCount--;
      return;
    }

    // Runs while a menu-driven unit is choosing (`activeUnit` set in phase 0) or while an action
    // phase is active.
    if (activeUnit != null || phase != 0)
    {
      boolean allDone = true;
      int actionId = 0;
      switch (phase) {
        case 0:
          if (activeUnit != null &&
              this.screen.dialog.isDone())
          {
            // `holdEnabled` is on only at the top command level.
            if (this.commandMode == 0) {
              if (battleCursor.depth == 0) {
                battleCursor.holdEnabled = true;
              }
              else {
                battleCursor.holdEnabled = false;
              }
              // `handleInput` returns 2 to act on the highlighted entry, 1 to restart the
              // description ticker, 3 only to store the cursor, and 0 for no change.
              int selection = this.battleCursor.handleInput();
              int menuDepth = this.battleCursor.depth;
              // `slotKey` is the key of the level at the current depth (0 commands, 1 skills, 2
              // items, 3 targets) and `slotValue` its highlighted position.
              int slotKey =
                  this.battleCursor.getStackValue(
                      menuDepth,
                      (byte) 0);
              int slotValue =
                  this.battleCursor.getStackValue(
                      menuDepth,
                      (byte) 1);
              Record entry = this.battleCursor.getItemAt(menuDepth);
              Unit unit = this.activeUnit;
              switch (slotKey) {
                case 0:
                  int sub = slotValue;
                  int chosen = selection;
                  BattleScene battle = this;
                  if (chosen == 2) {
                    switch (sub) {
                      // The attack command lists living, unfled units that carry the friendly flag
                      // as targets.
                      case 0:
                        battle.collectUnits(
                            battle.targetMenu,
                            true,
                            false);
                        break;
                      case 1:
                        // An actor without skills gets `pendingMove` = 1. Otherwise skills whose
                        // cost `data[2]` exceeds the actor's stat 5 are marked with level -1:
                        // `paintEntry` draws them with its own colour and confirming them shows
                        // the cannot-use message.
                        if (battle.activeUnit.skillIds.length < 1) {
                          this.battleCursor.pendingMove = 1;
                          break;
                        }
                        else {
                          StoreUtil.buildItemsById(
                              battle.activeUnit.skillIds,
                              battle.itemInfos,
                              battle.skillMenu,
                              (byte) 3);
                          for (int i = 0; i < battle.skillMenu.size(); i++) {
                            Record entry1 = (Record) battle.skillMenu.elementAt(i);
                            Item items;
                            if ((items = (Item) battle.itemInfos.elementAt(entry1.index)).data[2] >
                                battle.activeUnit.getStat(5, 0)) {
                              entry1.level = -1;
                            }
                          }
                          break;
                        }
                      case 2:
                        StoreUtil.buildSelectedItems(
                            slotIndexes,
                            battle.itemInfos,
                            battle.itemMenu,
                            (byte) 3);
                        break;
                      // Fleeing is only rolled when `fightId` is 1: success zeroes `enemyCount`,
                      // which ends the battle on the next tick. Either way `activeUnit` is
                      // cleared, so the turn is spent.
                      case 3:
                        if (battle.screen.fightId == 1) {
                          if (StoreUtil.nextRandom(100) <
                              battle.activeUnit.getEffectiveStat(13)) {
                            battle.escaped = true;
                            battle.enemyCount = 0;
                          }
                          else {
                            battle.messageQueue.add(
                                ImageCache.getString(ImageCache.MSG_FLEE_FAILED));
                          }
                          battle.activeUnit = null;
                        }
                        break;
                    }
                  }
                  break;
                case 1:
                case 2:
                  Record item = entry;
                  int slotKey1 = slotKey;
                  int chosen2 = selection;
                  BattleScene battle2 = this;
                  if (chosen2 == 2) {
                    if (item == null) {
                    }
                    else if (item.level != -1) {
                      Item item1 =
                          (Item) battle2.itemInfos.elementAt(item.index);
                      // Skill types are stored 20 higher than item types. For example, skill type
                      // 25 gives kind 5: kinds above 3 target friendly-flagged units, kinds 2 and
                      // 3 target units marked acted, and odd kinds hit every listed unit at once
                      // through `expanded`.
                      int targetKind =
                          slotKey1 == 1 ?
                              item1.type - 20 :
                              item1.type;
                      battle2.collectUnits(
                          battle2.targetMenu,
                          targetKind > 3,
                          targetKind == 2 || targetKind == 3);
                      int nextDepth = battle2.battleCursor.depth + 1;
                      battle2.battleCursor.expanded[nextDepth] =
                          item1.type % 2 > 0;
                      // With no eligible target, `pendingMove` = 1 moves the menu instead of
                      // opening an empty target level.
                      if (battle2.targetMenu.size() < 1) {
                        battle2.battleCursor.pendingMove = 1;
                      }
                    }
                    else {
                      battle2.screen.showMessage(
                          -1,
                          0,
                          ImageCache.getString(ImageCache.MSG_CANNOT_USE_NOW),
                          null,
                          true);
                    }
                  }
                  else if (chosen2 == 1) {
                    // Restarts the description ticker from the left margin with the text held
                    // still.
                    battle2.textScrollPos = MESSAGE_TIMER;
                    battle2.textScrollIndex = 0;
                    battle2.textScrolling = true;
                    battle2.textTimer = 0;
                  }
                  break;
                case 3: // tikslo pasirinkimas
                  Record r2 = entry;
                  int entryKey = menuDepth;
                  int selection2 = selection;
                  BattleScene battle3 = this;
                  if (selection2 == 2) {
                    int commandId;
                    // Level 0's highlighted index decides the action: 0 attacks the chosen unit, 1
                    // uses the skill and 2 the item selected one level up.
                    if ((commandId =
                        battle3.battleCursor.getStackValue(
                            0,
                            (byte) 1)) == 0) {
                      battle3.prepareAction(
                          1,
                          ((Unit) battle3.units.get(r2.index)).battleIndex,
                          false,
                          0);
                    }
                    else {
                      if (commandId > 0) {
                        Record parentEntry;
                        if ((parentEntry =
                            battle3.battleCursor.getItemAt(entryKey - 1)) != null) {
                          Item item2 =
                              (Item) battle3.itemInfos.elementAt(parentEntry.index);
                          int targetKind2 =
                              commandId == 1 ?
                                  item2.type - 20 :
                                  item2.type;
                          int targetRef = ((Unit) battle3.units.get(r2.index)).battleIndex;
                          // For odd kinds the chosen unit only shows the side: kinds above 3
                          // become -2 and the rest -1, relative to the actor.
                          if (targetKind2 % 2 == 1) {
                            targetRef =
                                targetKind2 > 3 ?
                                    -2 :
                                    -1;
                          }
                          battle3.prepareAction(
                              commandId == 2 ?
                                  3 :
                                  2,
                              targetRef,
                              targetKind2 == 2 || targetKind2 == 3,
                              item2.id);
                        }
                      }
                    }
                  }
                  break;
              }
              // Cursor memory per active player and level: on confirm, a changed choice is stored
              // and the level named by `entry.level` (0 when negative) starts at 0; an unchanged
              // choice restores that level's remembered cursor.
              if (selection != 0) {
                int unitIdx = this.indexOfUnit(unit);
                if (selection == 2) {
                  int slotIdx;
                  if ((slotIdx = entry.level) < 0) {
                    slotIdx = 0;
                  }
                  if (this.slotTable[unitIdx][slotKey] != slotValue) {
                    this.slotTable[unitIdx][slotKey] = slotValue;
                    this.battleCursor.setSavedCursor(slotIdx, 0);
                  }
                  else {
                    this.battleCursor.setSavedCursor(slotIdx, this.slotTable[unitIdx][slotIdx]);
                  }
                }
                if (selection == 3) {
                  this.slotTable[unitIdx][slotKey] = slotValue;
                }
              }
            }
            else if (this.commandMode == 1) {
              // Auto-attack targets the first unfled, unacted unit with the friendly flag in
              // `units` order and throws when none exists.
              BattleScene battle2 = this;
              int idx = 0;
              while (true) {
                if (idx >= battle2.units.size) {
                  throw new RuntimeException();
                }
                Unit unit2;
                if ((unit2 = (Unit) battle2.units.get(idx)).friendly &&
                    !unit2.fled &&
                    !unit2.acted)
                {
                  prepareAction(1, unit2.battleIndex, false, 0);
                  break;
                }
                idx++;
              }
            }
            else if (this.screen.fightId == 1) {
              // Auto-flee rolls against stat 13 only when `fightId` is 1; in other fights nothing
              // happens and the unit keeps waiting.
              if (StoreUtil.nextRandom(100) <
                  this.activeUnit.getEffectiveStat(13)) {
                this.escaped = true;
                this.enemyCount = 0;
              }
              else {
                this.messageQueue.add(
                    ImageCache.getString(ImageCache.MSG_FLEE_FAILED));
              }
              this.activeUnit = null;
            }
          }
          break;
        case 1:
          // The first attack tick starts the wind-up counter and restarts the attacker's frames.
          if (attackStep == 0) {
            attackStep = 1;
            pendingUnit.controller.frameIndex = 0;
          }
          // Outcomes 0 and 1 use the plain sequence. A friendly-flagged attacker uses sequence 2
          // or 3; others use `dataId * 2` or `dataId * 2 + 1` (for example dataId 5 gives 10 or
          // 11).
          boolean hit = unitOutcomes[0] < 2;
          if (pendingUnit.friendly) {
            actionId = hit ? 2 : 3;
          }
          else {
            actionId = hit ? pendingUnit.dataId << 1 : (pendingUnit.dataId << 1) + 1;
          }
          break;
        // Skills and items name their effect sequence in `data[1]`.
        case 2:
          actionId = ImageCache.getItemInfo(skillId).data[1];
          break;
        case 3:
          actionId = ImageCache.getItemInfo(skillId).data[1];
          break;
      }
      // Without a sequence, `effectStep` is rewound and only the units' own animations run.
      if (actionId != 0) {
        allDone = tickAction(allDone, actionId);
      }
      else {
        effectStep = 0;
      }
      // Every target's controller is advanced each tick; one still moving keeps the action from
      // finishing.
      for (int i = 0; i < actingUnits.size(); i++) {
        Unit actingUnit;
        if (!(actingUnit = (Unit) actingUnits.elementAt(i)).controller.advance()) {
          allDone = false;
        }
      }
      // In phase 4, once all animations finish, the frame deltas are cleared, units whose stat 3
      // is zero are marked acted, hidden and announced, and the scene returns to waiting.
      if (phase == 4 && allDone) {
        for (int i = 0; i < actingUnits.size(); i++) {
          Unit actingUnit;
          Unit actingUnit2 = actingUnit = (Unit) actingUnits.elementAt(i);
          actingUnit.mpDelta = 0;
          actingUnit2.hpDelta = 0;
          if (actingUnit.getStat(3, 0) == 0) {
            actingUnit.acted = true;
            actingUnit.controller.visible = false;
            if (actingUnit.friendly) {
              messageQueue.add(actingUnit.name + "\u88ab\u6d88\u706d"); // bus sunaikinti
            }
            else {
              messageQueue.add(
                  actingUnit.name +
                      "\u65e0\u6cd5\u6218\u6597"); // negali kovoti
            }
          }
        }
        setPendingAction(0);
        setPhaseAndSkill(0, 0);
        attackStep = 0;
      }
      return;
    }
    // nera komandos ir niekas nevyksta
    // perskaiciuoja matomus kovotojus
    for (int idx = 0; idx < units.size; idx++) {
      Unit unit;
      // A visible unit that has acted or fled is hidden and uncounted, and an unacted, unfled
      // hidden unit is shown and counted again. This keeps `allyCount` and `enemyCount` equal to
      // the units still standing.
      if ((unit = (Unit) units.get(idx)).visible && (unit.acted || unit.fled)) {
        unit.visible = false;
        if (unit.friendly) {
          unit.controller.visible = false;
          allyCount--;
        }
        else {
          enemyCount--;
        }
      }
      if (!unit.acted && !unit.visible && !unit.fled) {
        unit.visible = true;
        if (unit.friendly) {
          unit.controller.visible = true;
          allyCount++;
        }
        else {
          enemyCount++;
        }
      }
    }
    // Reached only when no unit is choosing and no action runs; a side with zero units ends the
    // battle.
    if (!(enemyCount > 0 && allyCount > 0)) {
      BattleScene battle = this;
      // When the unflagged side is gone in `fightArea` 1 with `vibrateOn`, a `SaveProgress` step 7
      // runs first. If it finishes in the paused state, the first active player gains item 92, the
      // lists are rebuilt and item 100 is applied to every acted unit on that player's side, so
      // the battle continues.
      if (
          GameData.vibrateOn &&
          battle.enemyCount == 0 &&
          !battle.escaped &&
          battle.screen.fightArea == 1)
      {
        boolean handled = false;
        if (battle.aiState == 0) {
          battle.aiState = 1;
          SaveProgress.start(7, -1);
          handled = true;
        }
        else if (battle.aiState == 1) {
          if (SaveProgress.isIdle()) {
            battle.aiState = 0;
            if (SaveProgress.paused) {
              battle.activeUnit =
                  (Unit) battle.screen.activePlayers.elementAt(0);
              battle.commandMode = 0;
              battle.currentMessage = null;
              ImageCache.addItemCount(92, 1);
              battle.rebuildItemList();
              battle.prepareAction(3, -1, true, 100);
              handled = true;
            }
          }
          else {
            handled = true;
          }
        }
        if (handled) {
          return;
        }
      }
      // Deferred texts are shown one per tick before the results, each waiting for its dialog.
      if (!battle.battleOver) {
        if (battle.deferredCommands.size > 0) {
          battle.screen.showMessage(
              -1,
              0,
              (String) battle.deferredCommands.removeFirst(),
              null,
              false);
          return;
        }
        // Set before the results so this block runs only once.
        battle.battleOver = true;
        BattleScene battle2 = battle;
        // An escape, a surviving unflagged side or `fightArea` 0 queues stage 4. Otherwise the
        // session state is saved and stage 0 with argument 2 is queued.
        if (battle.escaped ||
            battle2.enemyCount > 0 ||
            battle2.screen.fightArea == 0)
        {
          battle2.screen.enqueue(
              new String[] {"stage", String.valueOf(4), "0"},
              true);
        }
        else if (!battle2.escaped && battle2.enemyCount == 0) {
          ArchiveManager.saveSessionState();
          battle2.screen.enqueue(
              new String[] {"stage", String.valueOf(0), String.valueOf(2)},
              true);
        }

        // An escape or an empty unflagged side sets result 0. Only when that side survives is
        // result 1 set and rewards granted.
        if (battle2.escaped) {
          battle2.screen.result = 0;
          battle2.logMessages.add(
              ImageCache.getString(ImageCache.MSG_ESCAPED));
        }
        else if (battle2.enemyCount <= 0) {
          battle2.screen.result = 0;
          battle2.logMessages.add(
              ImageCache.getString(ImageCache.MSG_DEFEAT));
        }
        else {
          battle2.screen.result = 1;
          battle2.logMessages.add(
              ImageCache.getString(ImageCache.MSG_VICTORY));
          MusicPlayer.play("3.mid", 1);
          // Rewards add up stats 1 and 18 of every unfled friendly-flagged unit, and each unit's
          // `dropIds` pairs (item id, percent chance) roll separately. For example, the pair {40,
          // 25} pushes item 40 when the roll is below 25.
          int powerSum = 0;
          int rewardSum = 0;
          IntStack drops = new IntStack(20);

          for (int unitIdx = 0; unitIdx < battle2.units.size; unitIdx++) {
            Unit unit;

            if ((unit = (Unit) battle2.units.get(unitIdx)).friendly && !unit.fled) {
              powerSum += unit.getStat(1, 0);
              rewardSum += unit.getStat(18, 0);

              for (int dropIdx = 0; unit.dropIds != null && dropIdx < unit.dropIds.length; dropIdx += 2) {
                if (StoreUtil.nextRandom(100) < unit.dropIds[dropIdx + 1]) {
                  drops.push(unit.dropIds[dropIdx]);
                }
              }

            }
          }

          // With `soundOn` and save flag 6, the message shows the base amount and the amount given
          // is doubled: 120 is shown and 240 granted.
          if (GameData.soundOn && SaveProgress.getFlag(6)) {
            battle2.logMessages.add(ImageCache.getString(ImageCache.STR_GOT_EXP) + powerSum + ImageCache.getString(ImageCache.STR_DOUBLED));
            powerSum <<= 1;
          }
          else {
            battle2.logMessages.add(ImageCache.getString(ImageCache.STR_GOT_EXP) + powerSum);
          }

          boolean needsSkill = false;

          // Unflagged units gain the summed stat 1 amount unless their stat 0 has reached the
          // limit from their level table. For example, a table of length 33 starting at 1 gives 1
          // + 32/8 - 1 = 4.
          for (int unitIdx = 0; unitIdx < battle2.units.size; unitIdx++) {
            Unit unit;
            if (!(unit = (Unit) battle2.units.get(unitIdx)).friendly) {
              int current = unit.getStat(0, 0);
              int[] levels = GameData.intLists[unit.dataId - 1];
              int limit = levels[0] + (levels.length - 1) / 8 - 1;
              boolean useAlt = false;
              // With `fullscreen`, the first unset save flag among 2, 3 and 4 can replace the
              // limit with `GameData.intValues` and pick the `SaveProgress` slot to start later.
              if (GameData.fullscreen) {
                if (!SaveProgress.getFlag(2)) {
                  if (GameData.intValues[0] != 0) {
                    limit = GameData.intValues[0];
                    battle2.pendingSkillSlot = 2;
                    useAlt = true;
                  }
                }
                else if (!SaveProgress.getFlag(3)) {
                  if (GameData.intValues[1] != 0) {
                    limit = GameData.intValues[1];
                    battle2.pendingSkillSlot = 3;
                    useAlt = true;
                  }
                }
                else if (!SaveProgress.getFlag(4)) {
                  if (GameData.intValues[2] != 0) {
                    limit = GameData.intValues[2];
                    battle2.pendingSkillSlot = 4;
                    useAlt = true;
                  }
                }
              }

              if (current < limit) {
                unit.setStat(1, 4, powerSum, false);
              }
              else if (useAlt && StoreUtil.nextRandom(1) == 0) {
                // A unit at an overridden limit gains nothing; `needsSkill` is set instead when
                // `nextRandom(1)` returns 0.
                needsSkill = true;
              }

              // When stat 1 slot 4 reaches stat 1 slot 0, `levelUpTo` raises stat 0 by one. Each
              // skill id it reports is registered on the screen and logged.
              if (unit.getStat(1, 4) >= unit.getStat(1, 0)) {
                Vector newSkills = new Vector();
                if (unit.levelUpTo(current + 1, newSkills)) {
                  battle2.logMessages.add(unit.name + ImageCache.getString(ImageCache.STR_LEVEL_UP));

                  for (int skillIdx = 0; skillIdx < newSkills.size(); skillIdx++) {
                    int newSkillId;
                    Item reward = ImageCache.getItemInfo(newSkillId = ((Integer)newSkills.elementAt(skillIdx)).intValue());
                    battle2.screen.setUnitSkill(unit.dataId, true, newSkillId);
                    battle2.logMessages.add(ImageCache.getString(ImageCache.STR_LEARNED) + reward.name);
                  }
                }
              }
            }
          }

          if (GameData.soundOn && SaveProgress.getFlag(6)) {
            battle2.logMessages.add(ImageCache.getString(ImageCache.STR_GOT_MONEY) +
                rewardSum + ImageCache.getString(ImageCache.STR_DOUBLED));
            rewardSum <<= 1;
          }
          else {
            battle2.logMessages.add(ImageCache.getString(ImageCache.STR_GOT_MONEY) +
                rewardSum);
          }

          battle2.screen.addMoney(rewardSum);

          // Each drop adds one of the item unless its count is already 99 or more, in which case
          // only the bag-full line is logged.
          for (int dropIndex = 0; dropIndex < drops.size; dropIndex++) {
            Item dropped = ImageCache.getItemInfo(drops.at(dropIndex));
            battle2.logMessages.add("\u83b7\u5f97(" + dropped.name);
            if (dropped.count >= 99) {
              battle2.logMessages.add(ImageCache.getString(ImageCache.MSG_BAG_FULL));
            }
            else {
              ImageCache.addItemCount(dropped.id, 1);
            }
          }

          if (needsSkill) {
            SaveProgress.start(battle2.pendingSkillSlot, -1);
          }
        }
        battle.pendingUnit = null;
        return;
      }
      return;
    }
    advanceTurn();
  }

  /**
   * Steps the current action's effect sequence by one entry per call and returns `allDone` false
   * while steps remain. For example, with three steps, calls one to three load frames 0 to 2 and
   * the fourth applies the result and moves to phase 4.
   */
  private boolean tickAction(boolean allDone, int actionId) {
    // Images for every frame of the sequence are requested up front, and the ids that were not yet
    // cached are remembered in `queuedEffects`.
    if (!needsLoad) {
      int id = actionId;
      BattleScene battle = this;
      queuedEffects.clear();
      int count = ImageCache.getTileCount(id);
      for (int tileIdx = 0; tileIdx < count; tileIdx++) {
        byte[] bytes;
        if ((bytes = ImageCache.getTileBytes(id, tileIdx)) != null) {
          for (int k = 0; k < bytes.length; k += 5) {
            byte code = bytes[k];
            if (!ImageCache.isCached(code + 4000)) {
              ImageCache.getMapImage(code);
              battle.queuedEffects.add(
                  new Integer(code + 4000));
            }
          }
        }
      }
      needsLoad = true;
    }
    int stepLimit = pendingUnit.friendly ? 7 : 1;
    // Attacks wait for the wind-up counter; skills and items step on every call.
    if (phase != 1 || ++attackStep >= stepLimit) {
      if (effectStep >= ImageCache.getTileCount(actionId)) {
        switch (phase) {
          case 1:
            // Damage is applied only for outcomes above 0, and the outcome value is passed
            // through. The attacker hops back in both cases.
            if (unitOutcomes[0] > 0) {
              BattleScene battle = this;
              Unit targetUnit;
              (targetUnit = (Unit) battle.actingUnits.elementAt(0)).applyAttack(
                  battle.pendingUnit,
                  battle.unitOutcomes[0]);
              targetUnit.controller.setMode(5);
            }
            pendingUnit.controller.hopOffset = 5;
            break;
          case 2:
            applySkillEffects();
            break;
          case 3:
            applyItemEffects();
            break;
        }
        // The actor returns to controller state 0, and phase 4 lets target animations finish
        // before the next turn.
        pendingUnit.controller.state = 0;
        setPhaseAndSkill(4, 0);
        queuedEffects.clear();
        needsLoad = false;
      }
      else {
        effectMode = ImageCache.getTileWidth(actionId);
        effectOrigin = ImageCache.getTileHeight(actionId);
        effectFrames = ImageCache.getTileBytes(actionId, effectStep);
        int effectCode;
        // Positive step values trigger a screen effect. Negative values set every hit target to
        // mode -value; in skill and item actions, targets with outcome 0 get mode 4 instead.
        if ((effectCode = ImageCache.getTileValue(actionId, effectStep)) > 0) {
          setPendingAction(effectCode);
        }
        if (effectCode < 0) {
          for (int unitIdx = 0; unitIdx < actingUnits.size(); unitIdx++) {
            Unit unit = (Unit) actingUnits.elementAt(unitIdx);
            if (unitOutcomes[unitIdx] > 0) {
              unit.controller.setMode(-effectCode);
            }
            else if (phase != 1) {
              unit.controller.setMode(4);
            }
          }
        }
      }
      allDone = false;
      effectStep++;
    }
    return allDone;
  }

  // tikrina kieno komandos eile
  private void advanceTurn() {
    // Picks the unit with the largest stat 10 slot 4 counter among those not acted or fled. Ties
    // keep the earlier unit, and `units[0]` is replaced whenever it is itself acted or fled.
    Unit best;
    while (true) {
      best = (Unit) units.get(0);
      for (int i = 1; i < units.size; i++) {
        Unit candidate;
        if (
            !(candidate = (Unit) units.get(i)).acted &&
             !candidate.fled &&
              (candidate.getStat(10, 4) > best.getStat(10, 4) ||
               best.acted ||
                best.fled))
        {
          best = candidate;
        }
      }
      // A zero best counter means every eligible unit has spent its turn this round. All counters
      // are refilled from the effective stat and modifiers decay before choosing again. For
      // example, counters 12, 9 and 0 give turns to 12, then 9, then a refill.
      if (best.getStat(10, 4) != 0) {
        break;
      }
      for (int i = 0; i < units.size; i++) {
        Unit unit;
        (unit = (Unit) units.get(i)).setStat(10, 4, unit.getEffectiveStat(10), true);
        unit.decayModifiers(false);
      }
    }
    // Zeroing the chosen counter lets each unit act once per round.
    best.setStat(10, 4, 0, true);
    // Friendly-flagged units act automatically. The 300 ms sleep blocks the calling thread, so
    // each automatic turn pauses the game.
    if (best.friendly) {
      try {
        Thread.sleep(300);
      }
      catch (Exception ex) {
      }
      Unit actor = best;
      BattleScene battle = this;
      // In `fightId` 1 fights an automatic unit may flee on a stat 13 roll, which uses up its
      // turn.
      if (battle.screen.fightId == 1 &&
          StoreUtil.nextRandom(100) < actor.getEffectiveStat(13))
      {
        actor.fled = true;
        battle.messageQueue.add(
            actor.name + ImageCache.getString(ImageCache.MSG_RAN_AWAY));
      }
      else {
        int commandId;
        // `skillIds` is a turn script read at `turnCount`. -1 means flee. Another negative -n
        // picks one of the next n entries at random and skips them. For example, {0, -2, 15, 16,
        // 7} at position 1 uses 15 or 16, then moves to position 4.
        if ((commandId = actor.skillIds[actor.turnCount]) < 0) {
          if (commandId == -1) {
            actor.fled = true;
            battle.messageQueue.add(
                actor.name + ImageCache.getString(ImageCache.MSG_RAN_AWAY));
            pendingUnit = best;
            return;
          }
          int span = -commandId;
          int pickIdx = actor.turnCount + StoreUtil.nextRandom(span) + 1;
          actor.turnCount = actor.turnCount + span;
          commandId = actor.skillIds[pickIdx];
        }
        // Script entry 0 is a plain attack on a random unflagged unit; anything else is a skill
        // id.
        int kind = commandId == 0 ? 1 : 2;
        int target = battle.pickRandomUnit(false);
        if (kind == 2) {
          Item item;
          if ((item = ImageCache.getItemInfo(commandId)).data[2] <= actor.getStat(5, 0)) {
            // An affordable skill with type below 22 targets the friendly-flagged side: even types
            // hit one random unit, odd types all (-1). Higher types target the unflagged side,
            // using -2 for all.
            if (item.type < 22) {
              target =
                  item.type % 2 == 0 ?
                      battle.pickRandomUnit(true) :
                      -1;
            }
            else {
              target =
                  item.type % 2 == 0 ?
                      battle.pickRandomUnit(false) :
                      -2;
            }
          }
          else {
            // A skill costing more than the unit's stat 5 becomes a plain attack.
            kind = 1;
          }
        }
        // The script position wraps to 0 after the last entry.
        actor.turnCount = ++actor.turnCount % actor.skillIds.length;

        battle.activeUnit = actor;
        battle.prepareAction(kind, target, false, commandId);
      }
    }
    else {
      // Unflagged units get the command menu, reset to the top level with the cursor remembered
      // for this player.
      activeUnit = best;
      battleCursor.reset();
      battleCursor.setSavedCursor(0, slotTable[indexOfUnit(activeUnit)][0]);
    }
    pendingUnit = best;
  }

  /**
   * Each hit target receives the skill's effect from the caster. The cost `data[2]` is then taken
   * from the caster's stat 5 once, whether or not anything was hit.
   */
  private void applySkillEffects() {
    Item item = ImageCache.getItemInfo(skillId);
    for (int i = 0; i < actingUnits.size(); i++) {
      Unit unit = (Unit) actingUnits.elementAt(i);
      if (unitOutcomes[i] > 0) {
        unit.applyItemEffect(pendingUnit, item);
        unit.controller.setMode(5);
      }
    }
    pendingUnit.setStat(5, 0, -item.data[2], false);
  }

  /**
   * Every target receives the item's bonus regardless of outcome, and exactly one item is removed
   * from the inventory.
   */
  private void applyItemEffects() {
    Item item = ImageCache.getItemInfo(skillId);
    for (int i = 0; i < actingUnits.size(); i++) {
      Unit targetUnit;
      (targetUnit = (Unit) actingUnits.elementAt(i)).applyBonus(item);
      targetUnit.controller.setMode(5);
    }
    ImageCache.addItemCount(item.id, -1);
  }

  /**
   * Draws the current effect frame records whose row byte equals `row`, so effects interleave with
   * unit rows.
   */
  private void drawEffects(Graphics graphics, int row) {
    // negali būti paveikslelio
    if (effectFrames == null) {
      return;
    }
    // Each record is five bytes: image code, glyph, x, y, row. Walking backwards draws earlier
    // records last, on top.
    for (int entryIdx = (effectFrames.length / 5) - 1; entryIdx >= 0; entryIdx--) {
      if (effectFrames[entryIdx * 5 + 4] == row) {
        Unit unit = (Unit) actingUnits.elementAt(0);
        int base = entryIdx * 5;
        int x = effectFrames[base + 2];
        int y = effectFrames[base + 3];
        // Origin 0 with mode 0 offsets from the first target's base point, raised by half its cell
        // height. Origin 0 with any other mode uses the raw coordinates.
        if (effectOrigin == 0) {
          FrameSheet img = ImageCache.getImage(unit.imageId);
          if (effectMode == 0) {
            x += unit.controller.baseX;
            y += unit.controller.baseY - (img.getCellHeight() / 2);
          }
        }
        else if (effectMode == 0) {
          // A target whose draw point is still 0,0 has not been moved, so its base point anchors
          // the effect.
          if (unit.controller.drawX == 0 && unit.controller.drawY == 0) {
            x += unit.controller.baseX;
            y += unit.controller.baseY;
          }
          else {
            x += unit.controller.drawX;
            y += unit.controller.drawY;
          }
        }
        else if (unit.friendly) {
          // Other modes use a fixed anchor 120 px in from the left for friendly-flagged targets,
          // or from the right edge for others.
          x += 120;
          y += 120;
        }
        else {
          x += Screen.screenWidth - 120;
          y += 120;
        }

        FrameSheet frameImage;
        if ((frameImage =
            ImageCache.getMapImage(effectFrames[base])) != null) {
          frameImage.drawGlyph(
              graphics,
              effectFrames[base + 1],
              x,
              y);
        }
      }
    }
  }

  /**
   * Draws units on one `alignY` row, last-added first, skipping those hidden by `clickMode`. Both
   * branches paint on calls with `friendly` set, so each matching unit is painted once for its
   * row.
   */
  private void drawUnitRow(Graphics graphics, int row, boolean friendly) {
    for (int idx = units.size - 1; idx >= 0; idx--) {
      Unit unit;
      if ((unit = ((Unit) units.get(idx))).controller.alignY == row) {
        if ((clickMode >= 2 && pendingUnit.friendly == unit.friendly) ||
             (clickMode == 1 && unit == pendingUnit))
        {
        }
        else if (unit.friendly && friendly) {
          unit.controller.paint(graphics);
        }
        else if (!unit.friendly && friendly) {
          unit.controller.paint(graphics);
        }
      }
    }
  }

  /**
   * Applies pending screen effects, fills the backdrop, draws map, units, effects, status cards,
   * banner, log and menu, then a one-frame flash; each call advances `frame`.
   */
  public final void paint(Graphics graphics) {
    if (pendingAction == 7 ||
        pendingAction == 10 ||
         pendingAction == 8 ||
          pendingAction == 9)
    {
      paused = !paused;
      lastFlash = pendingAction;
      setPendingAction(0);
    }
    // 11 and 12 turn hiding on (hiding only `pendingUnit`, or its whole side) when none is active,
    // and off otherwise.
    if (pendingAction == 11 || pendingAction == 12) {
      BattleScene battle;
      int mode;
      if (clickMode > 0) {
        battle = this;
        mode = 0;
      }
      else {
        battle = this;
        mode = (pendingAction == 11 ? 1 : 2);
      }
      battle.clickMode = mode;
      setPendingAction(0);
    }
    graphics.setClip(
        0,
        0,
        Screen.screenWidth,
        Screen.screenHeight);
    // The backdrop colour comes from the last pause toggle and shows through while `paused` skips
    // the map.
    switch (lastFlash) {
      case 7: // juoda
        graphics.setColor(0);
        break;
      case 8: // balta
        graphics.setColor(0xffffff);
        break;
      case 9: // raudona
        graphics.setColor(0xff0000);
        break;
      case 10: // melyna
        graphics.setColor(255);
        break;
    }
    graphics.fillRect(
        0,
        0,
        Screen.screenWidth,
        Screen.screenHeight);

    if (!paused) {
      if (pendingAction == 2) {
        // Five shaken frames use `shakeOffsets` pairs 0 to 4; on the sixth the effect ends and the
        // plain map is drawn.
        if ((frame << 1) >= shakeOffsets.length) {
          setPendingAction(0);
        }
        else {
          needsRedraw = true;
          drawBackground(
              graphics,
              shakeOffsets[frame << 1],
              shakeOffsets[(frame << 1) + 1]);
        }
      }
      if (pendingAction != 2) {
        drawBackground(graphics, 0, 0);
      }
    }
    // Rows -1 to 2 are drawn in order, so lower rows overlap higher ones; effects follow each row,
    // with the row taken relative to the first target when `effectMode` is 0.
    for (int i = 0; i < 4; i++) {
      drawUnitRow(graphics, i - 1, true);
      drawUnitRow(graphics, i - 1, false);
      if (phase != 0) {
        Unit unit = (Unit) actingUnits.elementAt(0);
        if (effectMode == 0) {
          drawEffects(graphics, i - unit.controller.alignY);
        }
        else {
          drawEffects(graphics, i);
        }
      }
    }
    Graphics canvas = graphics;
    BattleScene battle = this;
    Menu menu;
    int depth = (menu = battle.battleCursor).depth;
    int cardX = 0;
    // One card per active player, laid left to right 83 px apart.
    int cardStep = battle.cardWidth + 5;
    FrameSheet numberFont = ImageCache.getImage(6051);
    FrameSheet labelFrame = ImageCache.getImage(6037);
    FrameSheet barFrame;
    int barWidth = (barFrame = ImageCache.getImage(6032)).getCellWidth() - 4;
    for (int index = 0; index < battle.screen.activePlayers.size(); index++) {
      Unit unit;
      int cardY;
      // The acting player's card is raised by the bar height while the menu is at its top level.
      if ((unit = (Unit) battle.screen.activePlayers.elementAt(index)) == battle.activeUnit && depth == 0) {
        cardY = battle.commandRowY - battle.buttonHeight;
      }
      else {
        cardY = battle.commandRowY;
      }
      // piesia korele
      DrawUtil.drawButtonFrame(canvas, cardX, cardY, battle.cardWidth, battle.panelHeight, 0);
      DrawUtil.drawTabFrame(canvas, cardX, cardY, battle.cardWidth, battle.panelHeight, 0);
      int hp = unit.getStat(3, 0);
      int maxHp = unit.getStat(2, 3);
      ImageCache.getImage((3000 + unit.typeId) + 20).draw(canvas, cardX + 5, cardY + 6);
      labelFrame.drawGlyph(canvas, 0, cardX + 4, cardY + 48);
      labelFrame.drawGlyph(canvas, 1, cardX + 4, cardY + 58);
      barFrame.drawGlyph(canvas, 0, cardX + 14, cardY + 48 + 2);
      barFrame.drawGlyph(canvas, 1, cardX + 14, cardY + 58 + 2);
      if (hp > 0) {
        // Below 30% HP the bar alternates every four ticks. For example, 20 of 100 gives 20 < 30,
        // so the thin bar and the normal bar swap.
        if (hp * 100 / maxHp < 30 && battle.tickCount / 4 % 2 == 1) {
          DrawUtil.drawThinBar(unit, canvas, cardX + 14 + 2, cardY + 48 + 2 + 1, barWidth, 3);
        }
        else {
          DrawUtil.drawProgressBar(unit, true, canvas, cardX + 14 + 2, cardY + 48 + 2 + 1, barWidth, 3);
        }
      }
      // The digit count right-aligns the number. For example, 250 HP has 3 digits, so its x is
      // `cardX + barWidth - 3 * cellWidth`.
      int hpDigits = hp / 1000 > 0 ? 4 : hp / 100 > 0 ? 3 : hp / 10 > 0 ? 2 : 1;
      DrawUtil.drawSlider(unit, true, true, canvas, numberFont, cardX + barWidth - numberFont.getCellWidth() * hpDigits, cardY + 48 + 2 - 5);
      int mp = unit.getStat(5, 0);
      DrawUtil.drawProgressBar(unit, false, canvas, cardX + 14 + 2, cardY + 58 + 2 + 1, barWidth, 3);
      int mpDigits = mp / 1000 > 0 ? 4 : mp / 100 > 0 ? 3 : mp / 10 > 0 ? 2 : 1;
      DrawUtil.drawSlider(unit, false, true, canvas, numberFont, cardX + barWidth - numberFont.getCellWidth() * mpDigits, cardY + 58 + 2 - 5);

      cardX += cardStep;
    }
    graphics.setClip(
        0,
        0,
        Screen.screenWidth,
        Screen.screenHeight);
    // parodo komandos rezimas
    if (commandMode == 1) {
      // Auto modes replace the banner text every frame, so it stays up while a mode is on.
      currentMessage = ImageCache.getString(ImageCache.STR_AUTO_ATTACK);
    }
    else if (commandMode == 2) {
      currentMessage = ImageCache.getString(ImageCache.STR_AUTO_FLEE);
    }
    if (currentMessage != null) {
      DrawUtil.drawButtonFrame(graphics, 0, 0, Screen.screenWidth, Screen.lineHeight + 4, 0);
      // parode teksta
      DrawUtil.drawWrappedText(
          currentMessage,
          Screen.screenWidth - 8,
          0,
          1,
          graphics,
          (Screen.screenWidth - DrawUtil.textWidth(currentMessage)) / 2,
          2,
          Screen.textShadow);
      DrawUtil.drawTabFrame(graphics, 0, 0, Screen.screenWidth, Screen.lineHeight + 4, 0);
    }
    ObjectList logs;
    // Only the first four log lines are drawn, matching what key 6 removes; the arrow bobs by
    // `tickCount % 4`.
    if ((logs = logMessages).size > 0) {
      int panelW = Screen.screenWidth;
      int panelY = (Screen.screenHeight - (Screen.lineHeight << 2) - 8);
      DrawUtil.drawButtonFrame(graphics, 0, panelY, panelW, (Screen.lineHeight << 2) + 8, 1);
      // parode tekstus
      graphics.setColor(0);
      ObjectList logsCount;
      for (int row = 0; row < 4 && row < (logsCount = logMessages).size; row++) {
        String line;
        DrawUtil.drawWrappedText((line = (String) logMessages.get(row)), panelW, 0, 1,
          graphics, 7, panelY + 4 + row * Screen.lineHeight, Screen.textShadow);
      }
      DrawUtil.drawTabFrame(graphics, 0, panelY, panelW, (Screen.lineHeight << 2) + 8, 0);
      ImageCache.getImage(6030).draw(
          graphics,
          (Screen.screenWidth / 2) - 5,
          (Screen.screenHeight - 12 + tickCount % 4));
    }
    // The menu is painted only while a menu-driven unit is choosing; it calls back into the
    // methods below.
    if (activeUnit != null) {
      battleCursor.paint(this, graphics);
    }
    int flashOn = 0;
    int flashColor = 0;
    // Flashes 3 to 6 cover one whole frame and then clear `pendingAction`.
    switch (pendingAction) {
      case 3: // juoda
        flashOn = 1;
        flashColor = 0;
        break;
      case 4: // balta
        flashOn = 1;
        flashColor = 0xffffff;
        break;
      case 5: // raudona
        flashOn = 1;
        flashColor = 0xff0000;
        break;
      case 6: // mėlyna
        flashOn = 1;
        flashColor = 255;
        break;
    }
    if (flashOn != 0) {
      graphics.setColor(flashColor);
      graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
      graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
      setPendingAction(0);
    }
    frame++;
    DrawUtil.drawSoftKeyCorners(graphics, Screen.screenHeight);
  }

  /**
   * Returns true only when the menu depth equals `key`.
   */
  public final boolean allowsKey(int key) {
    Menu menu;
    if ((menu = battleCursor).depth != key) {
      return false;
    }
    return true;
  }

  /**
   * Draws extra graphics for the menu level at `index`: the icon bar for level 0, target pointers
   * and HP bars for the target level, and the description ticker for skill and item levels.
   */
  public final boolean paintItem(Graphics graphics, int index) {
    Menu menu;
    int depth = (menu = battleCursor).depth;
    int stackA = battleCursor.getStackValue(depth, (byte) 0);
    // Four icons share the width equally. Glyph i*2 is drawn normally, and glyph i*2+1 plus a
    // centred highlight frame for the command highlighted at level 0.
    if (index == 0) {
      int just = 1;
      Graphics canvas = graphics;
      BattleScene battle = this;
      DrawUtil.drawButtonFrame(canvas, 0, battle.buttonRowY, Screen.screenWidth, battle.buttonHeight, 1);
      DrawUtil.drawTabFrame(canvas, 0, battle.buttonRowY, Screen.screenWidth, battle.buttonHeight, 0);
      FrameSheet cmdIcon = ImageCache.getImage(6045);
      FrameSheet cmdIconSel = ImageCache.getImage(6075);
      int rowY = battle.buttonRowY + 2 + (battle.buttonHeight - 4 - cmdIcon.getCellHeight()) / 2;
      int slotW;
      int firstX = ((slotW = Screen.screenWidth / 4) - cmdIcon.getCellWidth()) / 2;
      int selOffsetX = (cmdIconSel.getCellWidth() - cmdIcon.getCellWidth()) / 2;
      int selOffsetY = (cmdIconSel.getCellHeight() - cmdIcon.getCellHeight()) / 2 + 1;
      int selectedIdx = battleCursor.getStackValue(0, (byte) 1);
      for (int i = 0; i < 4; i++) {
        int x = firstX + slotW * i;
        if (i == selectedIdx) {
          cmdIcon.drawGlyph(canvas, (i << 1) + 1, x, rowY);
          cmdIconSel.draw(canvas, x - selOffsetX, rowY - selOffsetY);
        }
        else {
          cmdIcon.drawGlyph(canvas, i << 1, x, rowY);
        }
      }
      return true;
    }
    // Only the target level (key 3) draws something when the key is neither 1 nor 2; other keys
    // return false.
    if (stackA != 2 && stackA != 1) {
      if (stackA == 3) {
        Record selected = battleCursor.getItemAt(depth);
        Unit actor;
        if ((actor = (Unit) units.get(selected.index)) != null) {
          FrameSheet cursorIcon = ImageCache.getImage(6039);
          int selectedIdx = battleCursor.getStackValue(depth, (byte) 1);
          for (int i = 0; i < targetMenu.size(); i++) {
            Record target = (Record) targetMenu.elementAt(i);
            Unit targetUnit = (Unit) units.get(target.index);
            Menu menuRef = battleCursor;
            int depthRef = depth;
            // An expanded target level points at every listed unit, otherwise only at the
            // highlighted one. The pointer sits right of friendly-flagged units and left of
            // others, wobbling 0 to 3 px.
            if (battleCursor.expanded[depth] || i == selectedIdx) {
              FrameSheet targetIcon = ImageCache.getImage(targetUnit.imageId);
              int wobble = tickCount / 2 % 4;
              cursorIcon.drawGlyph(
                  graphics,
                  actor.friendly ? 1 : 0,
                  actor.friendly ? (targetUnit.controller.baseX + targetIcon.getCellWidth() / 2 + wobble) : (targetUnit.controller.baseX - 24 - cursorIcon.getCellWidth() - wobble),
                  targetUnit.controller.baseY - targetIcon.getCellHeight() / 2);
            }
          }
          graphics.setClip(
              0,
              0,
              Screen.screenWidth,
              Screen.screenHeight);
          if (actor.friendly) {
            Menu menuRef2 = battleCursor;
            int depthRef2 = index;
            Menu menuAlias = menuRef2;
            boolean expandedHere;
            String title = (expandedHere = menuRef2.expanded[depthRef2]) ? "\u5168\u4f53\u6cd5\u672f" : actor.name;
            Vector entries = battleCursor.getItems(index);
            // The header width is fixed by the width of a five-character sample string plus 6.
            int barMax = DrawUtil.textWidth("\u4e00\u4e8c\u4e09\u56db\u4e94") + 6;
            int rowTop = Screen.lineHeight + 4;
            DrawUtil.drawHeaderBar(graphics, 2, 1, barMax - 3);
            DrawUtil.drawWrappedText(title, 0, 0, 0, graphics, 5, 4, Screen.textShadow);
            if (expandedHere) {
              for (int memberIdx = 0; memberIdx < entries.size(); memberIdx++) {
                Record member = (Record) entries.elementAt(memberIdx);
                Unit memberUnit;
                int memberMax = (memberUnit = (Unit) units.get(member.index)).getStat(2, 3);
                int memberHp;
                // Bar fill is HP times (`barMax` - 1) / max HP. For example, 30 of 120 with a 60
                // px track fills 15 px.
                drawBar(
                    graphics,
                    (memberHp = memberUnit.getStat(3, 0)) * (barMax - 1) / memberMax,
                    barMax - 1,
                    2,
                    rowTop + 1 + memberIdx * 5);
              }
            }
            else {
              int actorMax = actor.getStat(2, 3);
              int actorHp;
              drawBar(
                  graphics,
                  (actorHp = actor.getStat(3, 0)) * (barMax - 1) / actorMax,
                  barMax - 1,
                  2,
                  rowTop + 1);
            }
            graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
          }
          return true;
        }
      }
      return false;
    }
    Record selectedEntry;
    if ((selectedEntry = battleCursor.getItemAt(index)) == null) {
      return false;
    }
    Item item;
    if ((item = (Item) itemInfos.elementAt(selectedEntry.index)) != null) {
      DrawUtil.drawHeaderBar(graphics, 3, 0, Screen.screenWidth - 6);
      // The description first stays still for two tick-rate periods, then starts scrolling.
      if (textScrolling) {
        DrawUtil.drawWrappedTextRange(
            item.description,
            Screen.screenWidth - 16,
            0,
            0,
            1,
            graphics,
            8,
            (24 - Screen.lineGap - 2) / 2,
            Screen.textShadow);
        if (textTimer >= (Screen.tickRate << 1)) {
          textScrolling = false;
        }
      }
      else {
        // `textTimer` is advanced by `update` and reset after each step, so the ticker moves once
        // every five update ticks.
        if (textTimer % 5 == 0) {
          // At the left margin the text advances one character per step. Past the end it restarts
          // from the right edge and slides left by `fontSpacing + 3` until it reaches the margin
          // and holds still again.
          if (textScrollPos == MESSAGE_TIMER) {
            if (++textScrollIndex >= item.description.length()) {
              textScrollIndex = 0;
              textScrollPos = Screen.screenWidth - 16 - Screen.fontSpacing - 3;
            }
          }
          else {
            textScrollPos -= Screen.fontSpacing + 3;
            if (textScrollPos <= MESSAGE_TIMER) {
              textScrollPos = MESSAGE_TIMER;
              textScrolling = true;
            }
          }
          textTimer = 0;
        }
        DrawUtil.drawWrappedTextRange(
            item.description,
            0,
            textScrollIndex,
            0,
            1,
            graphics,
            textScrollPos,
            (24 - Screen.lineGap - 2) / 2,
            Screen.textShadow);
      }
    }
    return false;
  }

  /**
   * Draws the right-aligned number beside a skill entry (its cost `data[2]`, in black) or an item
   * entry (its count); other levels draw nothing.
   */
  public final void paintEntryBack(
      Graphics graphics,
      int index,
      Record entry,
      int x,
      int y)
  {
    int stackA = battleCursor.getStackValue(index, (byte) 0);
    // The number's x is 6 px inside the scroll bar, measured from the menu item width.
    int numberX = battleCursor.itemWidth - battleCursor.scrollBarWidth - 6;
    if (stackA == 1) {
      graphics.setColor(0);
      Item item;
      DrawUtil.drawNumber(
          (item = (Item) itemInfos.elementAt(entry.index)).data[2],
          false,
          2,
          graphics,
          x + numberX,
          y);
      return;
    }
    if (stackA == 2) {
      Item item;
      byte count;
      DrawUtil.drawNumber(
          count = (item = (Item) itemInfos.elementAt(entry.index)).count,
          false,
          2,
          graphics,
          x + numberX,
          y);
      return;
    }
  }

  /**
   * Takes over drawing only for skill entries marked -1 (unaffordable): it draws the skill icon
   * glyph `data[0]` and the name in a colour chosen by `textShadow`, and returns true.
   */
  public final boolean paintEntry(
      Graphics graphics,
      int index,
      Record entry,
      int ignored,
      int x,
      int y)
  {
    int stackA;
    Item item;
    if ((stackA = battleCursor.getStackValue(index, (byte) 0)) == 1 &&
        (item = (Item) itemInfos.elementAt(entry.index)) != null &&
         entry.level == -1)
    {
      short[] stats = item.data;
      int iconW = 0;
      FrameSheet icon;
      if (stats != null && (icon = ImageCache.getImage(6046)) != null) {
        icon.drawGlyph(graphics, stats[0], x - 1, y + 1);
        iconW = icon.getCellWidth() + 2;
      }
      if (Screen.textShadow) {
        graphics.setColor(8623288);
      }
      else {
        graphics.setColor(1976379);
      }
      DrawUtil.drawText(graphics, item.name, x + iconW, y, Screen.textShadow);
      return true;
    }
    return false;
  }

  /**
   * Redraws the tile map into the shared buffer, with the given shift, only when `needsRedraw` is
   * set, then copies the buffer to the screen every call.
   */
  private void drawBackground(Graphics graphics, int shiftX, int shiftY) {
    // The shake sets `needsRedraw` each frame so every offset is rendered; otherwise the last
    // rendered buffer is reused.
    if (needsRedraw) {
      needsRedraw = false;
      FrameSheet bg;
      if ((bg =
          ImageCache.getImage(screen.map.mapEffect)) != null) {
        DrawUtil.clearBuffer();
        DrawUtil.drawTileMap(
            bg,
            mapData,
            shiftX,
            shiftY,
            mapWidth,
            0,
            0,
            mapWidth,
            mapHeight);
      }
    }
    graphics.setClip(
        0,
        0,
        Screen.screenWidth,
        Screen.screenHeight);
    DrawUtil.drawWrappedBuffer(
        graphics,
        0,
        0,
        Screen.screenWidth,
        Screen.screenHeight);
  }

  /**
   * Draws a two-pixel bar at x 2: an outline, a full-width track, then `filled` pixels of fill
   * over it.
   */
  private static void drawBar(Graphics graphics, int filled, int total, int height, int y) {
    graphics.setColor(3606022);
    graphics.drawRect(1, y - 1, total + 1, 3);
    graphics.setColor(10032652);
    graphics.fillRect(2, y, total, 2);
    graphics.setColor(15255650);
    graphics.fillRect(2, y, filled, 2);
  }
}
