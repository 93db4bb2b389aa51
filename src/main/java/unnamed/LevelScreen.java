/*
 * Runs a self-contained mini-game screen. On gaining focus it reads a level description and an
 * optional tile map. update then moves through four stages (title, play, a short pause, result
 * box), and paint draws the matching frame. Items from the level's entry table are placed into a
 * flat slot array and moved or aged on each update. They are collected when they overlap a walking
 * or jumping player or, when levelType is 4, when the player presses the key for one of five fixed
 * positions. Collected items change health or progress, which decide the win or loss reported
 * through the owner's result field, and losing focus releases cached images and arrays.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Callers set levelType, levelNumber and title before focus arrives, because onFocusChanged reads
 * level_<levelNumber>.bin and branches on levelType while loading.
 */
public final class LevelScreen
extends Component {
    /**
     * 1 is the jump mode, 2 and 3 the walk mode and 4 the position-tapping mode. For any other
     * value, loadMap builds no player frame table and paint draws no HUD.
     */
    public int levelType;
    public int levelNumber;
    public String title;
    private String winText = "\u6210\u529f\u8fc7\u5173!|\u6309(\u4efb\u610f\u952e)\u7ed3\u675f";
    private String loseText = "\u6e38\u620f\u5931\u8d25!|\u6309(\u786e\u5b9a\u952e)\u91cd\u8bd5|\u6309(\u5176\u4ed6\u952e)\u653e\u5f03";
    private String savedMusic;
    private boolean levelWon = false;
    /**
     * 0 shows the title until a key is pressed, 1 plays, 2 holds for Screen.tickRate updates after
     * the end, and 3 shows the win or lose box and waits for input.
     */
    private byte state = (byte)0;
    /**
     * 0 is grounded and 1 airborne in the jump mode. In the walk mode, 2 and 3 are standing and 4
     * and 5 are walking toward smaller and larger x; 2 and 4 share sprite rows, as do 3 and 5.
     */
    private byte jumpState = 0;
    /**
     * Play area as x, y, width, height; items leaving it are dropped and the player is kept inside
     * it.
     */
    private short[] bounds = new short[4];
    /**
     * Counts play updates since the last reset; non-type-4 entries spawn once it reaches their
     * field 0. After the level ends it is reused as the pause timer for states 2 and 3.
     */
    private int frameCount = 0;
    private String mapName;
    private byte[] mapData;
    private int mapWidth;
    private int mapHeight;
    private boolean mapDirty;
    /**
     * Items of kind 1 add their value here; reaching targetProgress wins an untimed level.
     */
    private short progress;
    private short targetProgress;
    /**
     * When set, the level is won by outlasting the whole entry table instead of reaching
     * targetProgress.
     */
    private boolean timeLimited;
    private short health;
    private byte maxHealth;
    /**
     * Width/height pairs, indexed by an entry's 1-based field 2.
     */
    private byte[] spriteSizes;
    /**
     * x/y pairs: spawn positions for moving items, indexed by an entry's 1-based field 1, or the
     * five fixed positions in levelType 4.
     */
    private short[] spawnPoints;
    /**
     * Per-update step that, multiplied by an entry's field 3, moves every active non-type-4 item
     * along x; moveY does the same along y.
     */
    private byte moveX;
    private byte moveY;
    private short entryCount;
    private short nextSpawnIndex;
    /**
     * Seven ints per entry. Field 0 is the spawn frame (lifetime in levelType 4), 1 the spawn
     * point, 2 the size, 3 the speed (stage length in levelType 4), 4 the kind (0 health, 1
     * progress), 5 a signed value and 6 a 1-based sprite frame.
     */
    private int[] entries;
    /**
     * Slot capacity; slots holds three shorts per slot, so ten slots take 30 shorts, of which
     * levelType 4 fills only the first five slots.
     */
    private byte maxActive = (byte)10;
    /**
     * Each slot holds the entry index plus one (0 marks a free slot), then the x and y of the item
     * centre. In levelType 4 the last two hold the age in updates and the animation stage instead.
     */
    private short[] slots;
    private byte activeCount;
    private boolean hasPlayer;
    /**
     * Player hit rectangle as x offset, y offset, width and height, measured from the top-left of
     * the player's hitWidth by hitHeight box.
     */
    private byte[] hitBox = new byte[4];
    private short startX;
    private short startY;
    private short playerX;
    private short playerY;
    private byte walkSpeed;
    private byte jumpVelocity;
    private byte gravity;
    private short velocityY;
    private int levelId;
    /**
     * playerWidth and playerHeight are read right after the item sprite name and give the cell
     * size used to centre item glyphs over their boxes.
     */
    private byte playerWidth;
    private byte playerHeight;
    private int playerSpriteId;
    private byte hitWidth;
    private byte hitHeight;
    private FrameSheet spriteSheet;
    private FrameSheet playerSheet;
    private int animFrame;
    private int animLength;
    /**
     * Frame offsets within a row of playerSheet, cycled by animFrame up to animLength; loadMap
     * builds it from the level type and the sheet's column count.
     */
    private byte[] playerFrames;
    /**
     * levelType 4 only: updates between spawns. It starts at initialSpawnInterval and changes by
     * spawnIntervalStep after every spawnStepCount spawns.
     */
    private byte spawnInterval;
    private byte initialSpawnInterval;
    private byte spawnIntervalStep;
    private byte spawnStepCount;
    private byte minSpawnInterval;
    private byte spawnTimer;
    private byte stepTimer;
    /**
     * Selects the popup arrow after a pickup: 0 and 2 mark a gain and share one image, 1 and 3 a
     * loss and share another. Each has its own offset pair in directionOffsets, and -1 hides the
     * arrow.
     */
    private byte effectDirection;
    private int tick;
    /**
     * Frame offsets for animation stages 0 to 3 of a levelType-4 item; the array length of 4 also
     * divides each lifetime into stages at load time.
     */
    private byte[] frameOffsets = new byte[]{0, 1, 1, 2};
    /**
     * Three x/y jitter pairs, stepped once per paint while the popup arrow shows.
     */
    private byte[] animOffsets = new byte[]{0, 0, 0, 1, 0, 0};
    private byte[] directionOffsets = new byte[]{1, -1, -6, -1, 1, -1, -6, -1};
    private int animIndex = 0;
    private int effectX;
    private int effectY;
    private byte effectType = (byte)0;
    private byte effectTimer = (byte)0;
    /**
     * Vertical offsets for the eight paints of a progress-gain number popup.
     */
    private static byte[] shakeOffsets = new byte[]{0, -7, -10, 0, -3, -5, 0, 0};
    private int effectValue = 0;
    /**
     * When true, finishing hands control to a stage script through enqueue instead of switching
     * screens directly; it is reset to true whenever this screen loses focus.
     */
    public static boolean introEnabled = true;

    public LevelScreen(GameMain scriptEngine) {
        super(scriptEngine);
    }

    /**
     * On focus it reads the level file field by field in a fixed order, loads the map and sprites,
     * resets play state, and raises the owner's transitionCount and blackCount, which state 3
     * lowers again on exit. On loss of focus it releases sheets, evicts cached images and drops
     * arrays. In both cases it then switches music.
     */
    @Override
    public final void onFocusChanged(boolean focused) {
        int i;
        if (focused) {
            // Remembered so the track can resume when focus leaves.
            this.savedMusic = MusicPlayer.getCurrentTrack();
            MusicPlayer.stop();
            LevelScreen levelScreen = this;
            StoreUtil.openResource("/mini/", "level_" + levelScreen.levelNumber + ".bin");
            DataInputStream dataInputStream = StoreUtil.input;
            try {
                // Play-area rectangle: x, y, width, height.
                levelScreen.bounds[0] = dataInputStream.readShort();
                levelScreen.bounds[1] = dataInputStream.readShort();
                levelScreen.bounds[2] = dataInputStream.readShort();
                levelScreen.bounds[3] = dataInputStream.readShort();
                // A flag says whether a map name follows; without one, paint skips the tile strip.
                if (dataInputStream.readBoolean()) {
                    levelScreen.mapName = dataInputStream.readUTF();
                } else {
                    levelScreen.mapName = null;
                }
                // targetProgress, the timed flag and maxHealth come in that order; maxHealth must
                // be non-zero because drawHud divides by it.
                levelScreen.targetProgress = dataInputStream.readShort();
                levelScreen.timeLimited = dataInputStream.readBoolean();
                levelScreen.maxHealth = dataInputStream.readByte();
                // A count byte followed by that many width/height byte pairs; the array holds both
                // values, so a count of 3 gives six bytes.
                int sizeCount = dataInputStream.readByte();
                levelScreen.spriteSizes = new byte[sizeCount << 1];
                for (i = 0; i < sizeCount << 1; i += 2) {
                    levelScreen.spriteSizes[i] = dataInputStream.readByte();
                    levelScreen.spriteSizes[i + 1] = dataInputStream.readByte();
                }
                // Same layout as the sizes, with short coordinates, for the spawn points.
                int spawnPointCount = dataInputStream.readByte();
                levelScreen.spawnPoints = new short[spawnPointCount << 1];
                for (i = 0; i < spawnPointCount << 1; i += 2) {
                    levelScreen.spawnPoints[i] = dataInputStream.readShort();
                    levelScreen.spawnPoints[i + 1] = dataInputStream.readShort();
                }
                levelScreen.moveX = dataInputStream.readByte();
                levelScreen.moveY = dataInputStream.readByte();
                String spriteName = dataInputStream.readUTF();
                // The digits after the first underscore, plus 1000, form the image id: a name
                // ending in _12 gives 1012. A name without digits there makes parseInt throw, and
                // the catch below then leaves the later fields unread.
                levelScreen.levelId = 1000 + Integer.parseInt(spriteName.substring(spriteName.indexOf("_") + 1));
                levelScreen.playerWidth = dataInputStream.readByte();
                levelScreen.playerHeight = dataInputStream.readByte();
                levelScreen.entryCount = dataInputStream.readShort();
                // Seven ints per entry, laid out as getEntryValue expects.
                levelScreen.entries = new int[levelScreen.entryCount * 7];
                for (i = 0; i < levelScreen.entryCount; ++i) {
                    levelScreen.entries[i * 7] = dataInputStream.readInt();
                    levelScreen.entries[i * 7 + 1] = dataInputStream.readInt();
                    levelScreen.entries[i * 7 + 2] = dataInputStream.readInt();
                    levelScreen.entries[i * 7 + 3] = dataInputStream.readInt();
                    levelScreen.entries[i * 7 + 4] = dataInputStream.readInt();
                    levelScreen.entries[i * 7 + 5] = dataInputStream.readInt();
                    levelScreen.entries[i * 7 + 6] = dataInputStream.readInt();
                    // In levelType 4, field 3 is replaced by the lifetime divided by four, the
                    // number of animation stages; a lifetime of 40 gives stages of 10 updates.
                    if (levelScreen.levelType != 4) continue;
                    levelScreen.entries[i * 7 + 3] = levelScreen.entries[i * 7] / levelScreen.frameOffsets.length;
                }
                // Player block: start position, walk speed, jump velocity, four hit-box bytes,
                // optional gravity, sprite name, hitWidth, hitHeight and one skipped byte.
                levelScreen.hasPlayer = dataInputStream.readBoolean();
                if (levelScreen.hasPlayer) {
                    levelScreen.startX = dataInputStream.readShort();
                    levelScreen.startY = dataInputStream.readShort();
                    levelScreen.walkSpeed = dataInputStream.readByte();
                    levelScreen.jumpVelocity = dataInputStream.readByte();
                    dataInputStream.read(levelScreen.hitBox);
                    // Gravity is present only when flagged; otherwise it keeps its earlier value,
                    // which is zero on first load.
                    if (dataInputStream.readBoolean()) {
                        levelScreen.gravity = dataInputStream.readByte();
                    }
                    spriteName = dataInputStream.readUTF();
                    levelScreen.playerSpriteId = 1000 + Integer.parseInt(spriteName.substring(spriteName.indexOf("_") + 1));
                    levelScreen.hitWidth = dataInputStream.readByte();
                    levelScreen.hitHeight = dataInputStream.readByte();
                    dataInputStream.readByte();
                }
                // An optional block read only to move the stream past it; none of its values are
                // stored.
                if (dataInputStream.readBoolean()) {
                    dataInputStream.readShort();
                    dataInputStream.readShort();
                    dataInputStream.readUTF();
                    dataInputStream.readByte();
                    dataInputStream.readByte();
                    dataInputStream.readByte();
                    dataInputStream.readByte();
                }
                // Spawn pacing for levelType 4; when the block is absent these fields keep their
                // earlier values.
                if (dataInputStream.readBoolean()) {
                    levelScreen.initialSpawnInterval = dataInputStream.readByte();
                    levelScreen.spawnIntervalStep = dataInputStream.readByte();
                    levelScreen.spawnStepCount = dataInputStream.readByte();
                    levelScreen.minSpawnInterval = dataInputStream.readByte();
                }
            }
            catch (Exception exception) {
                // empty catch block
            }
            // Reached even after a failed read, so the shared input stream is closed either way.
            StoreUtil.closeInput();
            levelScreen = this;
            // loadMap needs levelId, playerSpriteId and mapName from the reads above, and
            // resetLevel needs maxHealth and the start position.
            this.loadMap();
            levelScreen.resetLevel();
            ++this.screen.transitionCount;
            ++this.screen.blackCount;
        } else {
            LevelScreen levelScreen;
            levelScreen = this;
            // Drops the sheet references before eviction so the images can be reclaimed by
            // System.gc below.
            this.spriteSheet = null;
            this.playerSheet = null;
            ImageCache.evictImage(levelScreen.levelId);
            ImageCache.evictImage(6073);
            ImageCache.evictImage(6074);
            ImageCache.evictImage(6055);
            ImageCache.evictImage(2012);
            ImageCache.evictImage(6072);
            ImageCache.evictImage(6076);
            ImageCache.evictImage(6032);
            ImageCache.evictImage(6037);
            levelScreen.spriteSizes = null;
            levelScreen.spawnPoints = null;
            levelScreen.entries = null;
            System.gc();
            introEnabled = true;
        }
        // While focused the level plays 21.mid. On leaving, the saved track resumes, or music
        // stops when savedMusic is null.
        if (focused) {
            MusicPlayer.play("21.mid", -1);
        } else if (this.savedMusic != null) {
            MusicPlayer.play(this.savedMusic, -1);
        } else {
            MusicPlayer.stop();
        }
    }

    /**
     * tick increments on every call and drives the background stripes; then the current state
     * runs. In state 1 the order is end check, pickups, movement or ageing, spawning, then player
     * motion, so an item spawned in this update can be collected on the next one at the earliest.
     */
    @Override
    public final void update() {
        LevelScreen levelScreen;
        boolean finished;
        ++this.tick;
        switch (this.state) {
            case 0: {
                // Any key leaves the title.
                if (KeyInput.firstPressedKey() == -1) break;
                this.state = 1;
                break;
            }
            case 1: {
                LevelScreen screen = this;
                finished = false;
                // The checks run in this order, so a timed level that has spawned and cleared all
                // entries wins even with health at zero. Likewise, reaching targetProgress wins
                // before health is checked.
                if (screen.timeLimited && screen.nextSpawnIndex >= screen.entryCount && screen.activeCount <= 0) {
                    screen.levelWon = true;
                    finished = true;
                } else if (!screen.timeLimited && screen.progress >= screen.targetProgress) {
                    screen.levelWon = true;
                    finished = true;
                } else if (!screen.timeLimited && screen.nextSpawnIndex >= screen.entryCount && screen.activeCount <= 0 && screen.progress < screen.targetProgress) {
                    screen.levelWon = false;
                    finished = true;
                } else if (screen.health <= 0) {
                    screen.levelWon = false;
                    finished = true;
                }
                // Ending resets frameCount so state 2 times its pause from zero.
                if (finished) {
                    this.state = 2;
                    this.frameCount = 0;
                    return;
                }
                levelScreen = this;
                ++levelScreen.frameCount;
                screen = levelScreen;
                if (levelScreen.levelType == 4) {
                    // each key takes the item at one of the five fixed positions
                    int entry = 0;
                    // Only the first key of this update counts. Key codes 6, 4, 5, 2 and 3 map to
                    // positions 0 to 4, whose data start at slots 0, 3, 6, 9 and 12.
                    int key = KeyInput.firstPressedKey();
                    int value = 0;
                    int kind = -1;
                    int position = -1;
                    switch (key) {
                        case 6: {
                            if ((entry = screen.slots[0] - 1) >= 0) {
                                kind = screen.getEntryValue(entry, 4);
                                value = screen.getEntryValue(entry, 5);
                                screen.slots[0] = 0;
                                position = 0;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if ((entry = screen.slots[9] - 1) >= 0) {
                                kind = screen.getEntryValue(entry, 4);
                                value = screen.getEntryValue(entry, 5);
                                screen.slots[9] = 0;
                                position = 3;
                                break;
                            }
                            break;
                        }
                        case 4: {
                            if ((entry = screen.slots[3] - 1) >= 0) {
                                kind = screen.getEntryValue(entry, 4);
                                value = screen.getEntryValue(entry, 5);
                                screen.slots[3] = 0;
                                position = 1;
                                break;
                            }
                            break;
                        }
                        case 5: {
                            if ((entry = screen.slots[6] - 1) >= 0) {
                                kind = screen.getEntryValue(entry, 4);
                                value = screen.getEntryValue(entry, 5);
                                screen.slots[6] = 0;
                                position = 2;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if ((entry = screen.slots[12] - 1) >= 0) {
                                kind = screen.getEntryValue(entry, 4);
                                value = screen.getEntryValue(entry, 5);
                                screen.slots[12] = 0;
                                position = 4;
                                break;
                            }
                            break;
                        }
                    }
                    // The effects and the activeCount decrement need both a found item and a
                    // non-zero value.
                    if (kind != -1 && value != 0) {
                        int sizeIndex = screen.getEntryValue(entry, 2) - 1;
                        byte itemWidth = screen.spriteSizes[sizeIndex << 1];
                        byte itemHeight = screen.spriteSizes[(sizeIndex << 1) + 1];
                        // The popup is anchored at the top-left of the item's box at that
                        // position: the spawn point minus half the item size.
                        screen.effectX = screen.spawnPoints[position << 1] - itemWidth / 2;
                        screen.effectY = screen.spawnPoints[(position << 1) + 1] - itemHeight / 2;
                        // Kind 0 changes health and kind 1 changes progress; a health loss flashes
                        // the screen red and a progress gain pops up the gained number.
                        if (kind == 0) {
                            screen.health += value;
                            screen.effectDirection = value > 0 ? (byte)2 : 3;
                            screen.animIndex = 0;
                            if (value < 0) {
                                screen.setEffect((byte)1);
                            }
                        } else if (kind == 1) {
                            screen.progress += value;
                            screen.effectDirection = value > 0 ? (byte)0 : 1;
                            screen.animIndex = 0;
                            if (value > 0) {
                                screen.setEffect((byte)2);
                                screen.effectValue = value;
                            }
                        }
                        screen.activeCount = (byte)(screen.activeCount - 1);
                    }
                } else {
                    // Each occupied slot is tested for overlap with the player's hit rectangle.
                    for (int slot = 0; slot < screen.slots.length; slot += 3) {
                        int entry;
                        if ((entry = screen.slots[slot] - 1) < 0) continue;
                        int sizeIndex = screen.getEntryValue(entry, 2) - 1;
                        byte itemWidth = screen.spriteSizes[sizeIndex << 1];
                        byte itemHeight = screen.spriteSizes[(sizeIndex << 1) + 1];
                        int itemX = screen.slots[slot + 1] - itemWidth / 2;
                        int itemY = screen.slots[slot + 2] - itemHeight / 2;
                        int hitX = screen.playerX - screen.hitWidth / 2 + screen.hitBox[0];
                        int hitY = screen.playerY - screen.hitHeight / 2 + screen.hitBox[1];
                        int hitW = screen.hitBox[2];
                        byte hitH = screen.hitBox[3];
                        // The comparisons are strict, so boxes that only touch do not overlap.
                        // Example: an item centred at (50,40) sized 10 by 10 spans x 45 to 55; a
                        // hit rectangle starting at x 52 and 8 wide spans 52 to 60, and 55 > 52
                        // with 45 < 60 gives overlap on x.
                        boolean overlaps = itemX + (int)itemWidth > hitX && itemX < hitX + hitW && itemY + (int)itemHeight > hitY && itemY < hitY + hitH;
                        if (!overlaps) continue;
                        int kind = screen.getEntryValue(entry, 4);
                        int value = screen.getEntryValue(entry, 5);
                        // The popup is anchored near the player rather than at the item, half a
                        // hitHeight above the top of the player's box.
                        screen.effectX = screen.playerX - screen.hitWidth / 2;
                        screen.effectY = screen.playerY - screen.hitHeight;
                        if (kind == 0) {
                            screen.health += value;
                            screen.effectDirection = value > 0 ? (byte)2 : 3;
                            if (value < 0) {
                                screen.setEffect((byte)1);
                            }
                        } else if (kind == 1) {
                            screen.progress += value;
                            screen.effectDirection = value > 0 ? (byte)0 : 1;
                            if (value > 0) {
                                screen.setEffect((byte)2);
                                screen.effectValue = value;
                            }
                        }
                        screen.slots[slot] = 0;
                        screen.activeCount = (byte)(screen.activeCount - 1);
                    }
                }
                screen = this;
                // Second pass: levelType 4 items age and expire, while other items are dropped
                // when they leave the play area and are moved.
                for (int slot = 0; slot < screen.slots.length; slot += 3) {
                    int entry;
                    if ((entry = screen.slots[slot] - 1) < 0) continue;
                    if (screen.levelType == 4) {
                        // Age counts up in slots[slot+1], and reaching the entry's lifetime frees
                        // the position. Otherwise the stage advances each time the age reaches the
                        // next multiple of field 3, up to stage 3. With a stage length of 10,
                        // stages 1, 2 and 3 begin at ages 10, 20 and 30, and the item expires at
                        // 40.
                        if (++screen.slots[slot + 1] >= screen.getEntryValue(entry, 0)) {
                            screen.slots[slot] = 0;
                            screen.activeCount = (byte)(screen.activeCount - 1);
                            continue;
                        }
                        if (screen.slots[slot + 2] >= 3 || screen.slots[slot + 1] < (screen.slots[slot + 2] + 1) * screen.getEntryValue(entry, 3)) continue;
                        ++screen.slots[slot + 2];
                        continue;
                    }
                    int sizeIndex = screen.getEntryValue(entry, 2) - 1;
                    byte itemWidth = screen.spriteSizes[sizeIndex << 1];
                    byte itemHeight = screen.spriteSizes[(sizeIndex << 1) + 1];
                    int itemX = screen.slots[slot + 1] - itemWidth / 2;
                    int itemY = screen.slots[slot + 2] - itemHeight / 2;
                    // An item whose box extends past any edge of bounds is freed; the test uses
                    // the box edges, not the centre.
                    if (itemX < screen.bounds[0] || itemY < screen.bounds[1] || itemY + (int)itemHeight > screen.bounds[3] + screen.bounds[1] || itemX + (int)itemWidth > screen.bounds[2] + screen.bounds[0]) {
                        screen.slots[slot] = 0;
                        screen.activeCount = (byte)(screen.activeCount - 1);
                    }
                    // The step is moveX and moveY scaled by field 3, so an item with field 3 of 2
                    // moves twice as far per update.
                    screen.slots[slot + 1] += screen.moveX * screen.getEntryValue(entry, 3);
                    screen.slots[slot + 2] += screen.moveY * screen.getEntryValue(entry, 3);
                }
                screen = this;
                if (screen.levelType == 4) {
                    // At most five items exist at once, one per position; spawnTimer counts
                    // updates between spawns.
                    if (screen.activeCount < 5 && ++screen.spawnTimer >= screen.spawnInterval) {
                        screen.spawnTimer = 0;
                        // A random entry, stored plus one like every slot marker.
                        int entryId = StoreUtil.nextRandom(screen.entryCount) + 1;
                        // put the new item into a random free position
                        int skip = StoreUtil.nextRandom(5 - screen.activeCount);
                        int slot = 0;
                        // A continue inside a do-while jumps to the condition, so occupied slots
                        // are stepped over without using up skip. Example: with positions 0 and 2
                        // taken and skip 1, position 1 uses up the skip and position 3 receives
                        // the item.
                        do {
                            if (screen.slots[slot] > 0) {
                                continue;
                            }
                            if (skip == 0) {
                                screen.slots[slot] = (short)entryId;
                                screen.slots[slot + 1] = 0;
                                screen.slots[slot + 2] = 0;
                                screen.activeCount = (byte)(screen.activeCount + 1);
                                break;
                            }
                            --skip;
                        } while ((slot += 3) < 15);
                        // After every spawnStepCount spawns the interval changes by
                        // spawnIntervalStep, as long as it is still at least minSpawnInterval.
                        // Example: an interval of 30 with step -2 and count 3 becomes 28 after the
                        // third spawn.
                        if (screen.spawnInterval >= screen.minSpawnInterval && ++screen.stepTimer >= screen.spawnStepCount) {
                            screen.spawnInterval = (byte)(screen.spawnInterval + screen.spawnIntervalStep);
                            screen.stepTimer = 0;
                        }
                    }
                } else {
                    // Entries are taken strictly in file order from nextSpawnIndex. The loop stops
                    // at the first entry not yet due, so a later entry with an earlier frame waits
                    // behind it.
                    int entry = screen.nextSpawnIndex;
                    while (entry < screen.entryCount && screen.getEntryValue(entry, 0) <= screen.frameCount && screen.activeCount < screen.maxActive) {
                        for (int slot = 0; slot < screen.maxActive * 3; slot += 3) {
                            if (screen.slots[slot] > 0) continue;
                            screen.slots[slot] = (short)(entry + 1);
                            // Field 1 is a 1-based spawn point index, and the item starts centred
                            // on that point.
                            int point = screen.getEntryValue(entry, 1) - 1;
                            screen.slots[slot + 1] = screen.spawnPoints[point << 1];
                            screen.slots[slot + 2] = screen.spawnPoints[(point << 1) + 1];
                            screen.activeCount = (byte)(screen.activeCount + 1);
                            screen.nextSpawnIndex = (short)(screen.nextSpawnIndex + 1);
                            break;
                        }
                        ++entry;
                    }
                }
                screen = this;
                if (screen.hasPlayer) {
                    switch (screen.jumpState) {
                        case 0: {
                            // Key 2 starts a jump with the level's jump velocity and switches to
                            // the second entry of playerFrames.
                            if (!KeyInput.isKeyDown(2)) break;
                            screen.jumpState = (byte)1;
                            screen.velocityY = screen.jumpVelocity;
                            screen.animFrame = 1;
                            break;
                        }
                        case 1: {
                            // Each update adds the velocity to y, then gravity to the velocity.
                            // Example with velocity -6 and gravity 1: y moves by -6, -5, -4 and so
                            // on, rising 21 pixels before it starts to fall.
                            screen.playerY = (short)(screen.playerY + screen.velocityY);
                            screen.velocityY = (short)(screen.velocityY + screen.gravity);
                            // Landing is detected when the bottom of the hitHeight box reaches the
                            // bottom of bounds; y then snaps back to startY rather than to that
                            // edge.
                            if (screen.playerY + screen.hitHeight / 2 < screen.bounds[1] + screen.bounds[3]) break;
                            screen.jumpState = (byte)0;
                            screen.animFrame = 0;
                            screen.playerY = screen.startY;
                            break;
                        }
                        case 2: 
                        case 3: {
                            // Standing states only turn into walking; the smaller-x key wins when
                            // both keys are held.
                            if (KeyInput.isKeyDown(4)) {
                                screen.jumpState = (byte)4;
                                screen.animFrame = 0;
                                break;
                            }
                            if (KeyInput.isKeyDown(5)) {
                                screen.jumpState = (byte)5;
                                screen.animFrame = 0;
                                break;
                            }
                            break;
                        }
                        case 4: {
                            if (KeyInput.isKeyDown(4)) {
                                screen.playerX = (short)(screen.playerX - (short)screen.walkSpeed);
                                if (++screen.animFrame >= screen.animLength) {
                                    screen.animFrame = 0;
                                }
                                // A step that puts the left edge of the box at or past bounds is
                                // undone, and the player stands facing the same way.
                                if (screen.playerX - screen.hitWidth / 2 <= screen.bounds[0]) {
                                    screen.playerX = (short)(screen.playerX + (short)screen.walkSpeed);
                                    screen.jumpState = (byte)2;
                                    screen.animFrame = 0;
                                }
                                break;
                            }
                            if (KeyInput.isKeyDown(5)) {
                                screen.jumpState = (byte)5;
                                screen.animFrame = 0;
                                break;
                            }
                            screen.jumpState = (byte)2;
                            screen.animFrame = 0;
                            break;
                        }
                        case 5: {
                            if (KeyInput.isKeyDown(4)) {
                                screen.jumpState = (byte)4;
                                screen.animFrame = 0;
                                break;
                            }
                            if (KeyInput.isKeyDown(5)) {
                                screen.playerX = (short)(screen.playerX + (short)screen.walkSpeed);
                                if (++screen.animFrame >= screen.animLength) {
                                    screen.animFrame = 0;
                                }
                                // Hitting the right edge undoes the step and falls through to
                                // standing, as does releasing both keys.
                                if (screen.playerX + screen.hitWidth / 2 >= screen.bounds[0] + screen.bounds[2]) {
                                    screen.playerX = (short)(screen.playerX - (short)screen.walkSpeed);
                                } else {
                                    break;
                                }
                            }
                            screen.jumpState = (byte)3;
                            screen.animFrame = 0;
                        }
                    }
                }
                return;
            }
            case 2: {
                // State 2 holds for Screen.tickRate updates before the result box appears.
                if (++this.frameCount < Screen.tickRate) break;
                this.state = 3;
                break;
            }
            case 3: {
                // frameCount carries on from state 2, so input is ignored for another tickRate
                // updates after the box appears.
                if (++this.frameCount < 2 * Screen.tickRate) break;
                // A win accepts any key: the counters raised on focus are lowered and result 1 is
                // reported. Then either a stage script is queued or the screen switches directly.
                if (this.levelWon && KeyInput.firstPressedKey() != -1) {
                    --this.screen.transitionCount;
                    --this.screen.blackCount;
                    this.screen.result = 1;
                    if (introEnabled) {
                        this.screen.enqueue(new String[]{"stage", String.valueOf(4), "0"}, true);
                        return;
                    }
                    this.screen.switchScreen(0, 1);
                    return;
                }
                // After a loss, key 6 retries from the title. resetLevel keeps the loaded level
                // data and restores counters, slots and the player, and keys are cleared before
                // the title state reads them.
                if (!this.levelWon && KeyInput.isKeyDown(6)) {
                    this.state = 0;
                    this.resetLevel();
                    KeyInput.clearKeys();
                    return;
                }
                // Any other key after a loss gives up with result 0.
                if (this.levelWon || KeyInput.firstPressedKey() == -1) break;
                KeyInput.clearKeys();
                --this.screen.transitionCount;
                --this.screen.blackCount;
                this.screen.result = 0;
                if (introEnabled) {
                    this.screen.enqueue(new String[]{"stage", String.valueOf(4), "0"}, true);
                    return;
                }
                this.screen.switchScreen(0, 1);
                return;
            }
        }
    }

    /**
     * Draws the background, the map strip and the type-4 markers for every state, then the layer
     * for the current state. The timers for the popup arrow, red flash and number shake advance
     * here, so they run once per paint rather than once per update.
     */
    @Override
    public final void paint(Graphics g) {
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        Graphics graphics = g;
        LevelScreen levelScreen = this;
        // The stripe phase repeats every 52 ticks.
        DrawUtil.drawStripes(graphics, levelScreen.tick % 52, Screen.screenHeight);
        graphics = g;
        levelScreen = this;
        if (levelScreen.mapName != null) {
            FrameSheet tiles;
            // The tile map is drawn into DrawUtil's buffer once after loading; later paints only
            // call drawWrappedBuffer for the 16-pixel strip at the bottom of the screen.
            if (levelScreen.mapDirty) {
                DrawUtil.clearBuffer();
                levelScreen.mapDirty = false;
                tiles = ImageCache.getImage(2012);
                if (tiles != null) {
                    DrawUtil.drawTileMap(tiles, levelScreen.mapData, 0, 0, levelScreen.mapWidth, 0, 0, levelScreen.mapWidth, levelScreen.mapHeight);
                }
            }
            g.setClip(0, Screen.screenHeight - 16, Screen.screenWidth, 16);
            DrawUtil.drawWrappedBuffer(g, 0, Screen.screenHeight - 16, Screen.screenWidth, 16);
        }
        if (this.levelType == 4) {
            g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            FrameSheet marker = ImageCache.getImage(6072);
            if (marker != null) {
                // One marker is centred on each spawn point; in levelType 4 these are the five
                // positions where items appear.
                for (int i = 0; i < this.spawnPoints.length; i += 2) {
                    marker.draw(g, this.spawnPoints[i] - marker.getCellWidth() / 2, this.spawnPoints[i + 1] - marker.getCellHeight() / 2);
                }
            }
        }
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        switch (this.state) {
            case 0: {
                graphics = g;
                levelScreen = this;
                graphics.setColor(12368272);
                // The title box is centred vertically. With a screen height of 208, three lines
                // and a line height of 14, boxY is (208 - 20 - 42) / 2 = 73 and the box is 62
                // high.
                int lineCount = DrawUtil.countLines(levelScreen.title, Screen.screenWidth - 20);
                int boxY = (Screen.screenHeight - 20 - lineCount * Screen.lineHeight) / 2;
                DrawUtil.drawButtonFrame(graphics, 0, boxY, Screen.screenWidth, lineCount * Screen.lineHeight + 20, 1);
                DrawUtil.drawTabFrame(graphics, 0, boxY, Screen.screenWidth, lineCount * Screen.lineHeight + 20, 0);
                DrawUtil.drawWrappedText(levelScreen.title, Screen.screenWidth - 10, 0, 0, graphics, 10, boxY + 5, Screen.textShadow);
                break;
            }
            case 1: 
            case 2: {
                graphics = g;
                levelScreen = this;
                for (int slot = 0; slot < levelScreen.slots.length; slot += 3) {
                    int entry;
                    if ((entry = levelScreen.slots[slot] - 1) < 0) continue;
                    // levelType 4 items sit at their position's spawn point; the stage in
                    // slots[slot+2] is mapped to a frame offset that is added to field 6.
                    if (levelScreen.levelType == 4) {
                        int position = slot / 3;
                        int sizeIndex = levelScreen.getEntryValue(entry, 2) - 1;
                        byte itemWidth = levelScreen.spriteSizes[sizeIndex << 1];
                        byte itemHeight = levelScreen.spriteSizes[(sizeIndex << 1) + 1];
                        int drawX = levelScreen.spawnPoints[position << 1] - itemWidth / 2;
                        int drawY = levelScreen.spawnPoints[(position << 1) + 1] - itemHeight / 2;
                        byte frameOffset = levelScreen.frameOffsets[levelScreen.slots[slot + 2]];
                        levelScreen.spriteSheet.drawGlyph(graphics, levelScreen.getEntryValue(entry, 6) + frameOffset - 1, drawX, drawY);
                        continue;
                    }
                    int sizeIndex = levelScreen.getEntryValue(entry, 2) - 1;
                    byte itemWidth = levelScreen.spriteSizes[sizeIndex << 1];
                    byte itemHeight = levelScreen.spriteSizes[(sizeIndex << 1) + 1];
                    int itemX = levelScreen.slots[slot + 1] - itemWidth / 2;
                    int itemY = levelScreen.slots[slot + 2] - itemHeight / 2;
                    int frame = levelScreen.getEntryValue(entry, 6) - 1;
                    if (levelScreen.spriteSheet == null) continue;
                    // The playerWidth by playerHeight glyph cell is centred over the item's box: a
                    // 24-wide cell over a 16-wide item starts 4 pixels further left.
                    int drawX = itemX - (levelScreen.playerWidth - itemWidth) / 2;
                    int drawY = itemY - (levelScreen.playerHeight - itemHeight) / 2;
                    levelScreen.spriteSheet.drawGlyph(graphics, frame, drawX, drawY);
                }
                if (levelScreen.hasPlayer) {
                    int frameBase = 0;
                    // States 2 and 4 start at frame 9 or 6, and states 3 and 5 at frame 3 or 2,
                    // depending on whether the sheet has three columns; states 0 and 1 start at
                    // frame 0.
                    if (levelScreen.jumpState == 2 || levelScreen.jumpState == 4) {
                        frameBase = levelScreen.playerSheet.getColumns() == 3 ? 9 : 6;
                    } else if (levelScreen.jumpState == 3 || levelScreen.jumpState == 5) {
                        frameBase = levelScreen.playerSheet.getColumns() == 3 ? 3 : 2;
                    }
                    levelScreen.playerSheet.drawGlyph(graphics, frameBase + levelScreen.playerFrames[levelScreen.animFrame], levelScreen.playerX - levelScreen.hitWidth / 2, levelScreen.playerY - levelScreen.hitHeight / 2);
                }
                FrameSheet indicator = null;
                switch (levelScreen.effectDirection) {
                    case 0: 
                    case 2: {
                        indicator = ImageCache.getImage(6073);
                        break;
                    }
                    case 1: 
                    case 3: {
                        indicator = ImageCache.getImage(6074);
                    }
                }
                if (indicator != null) {
                    // The position is the anchor plus the direction's fixed offset plus the
                    // current jitter pair. After three paints the arrow hides because
                    // effectDirection becomes -1, which matches no case above.
                    indicator.draw(graphics, levelScreen.effectX + (int)levelScreen.directionOffsets[levelScreen.effectDirection << 1] + (int)levelScreen.animOffsets[levelScreen.animIndex << 1], levelScreen.effectY + (int)levelScreen.directionOffsets[(levelScreen.effectDirection << 1) + 1] + (int)levelScreen.animOffsets[(levelScreen.animIndex << 1) + 1]);
                    if (++levelScreen.animIndex >= levelScreen.animOffsets.length / 2) {
                        levelScreen.animIndex = 0;
                        levelScreen.effectDirection = -1;
                    }
                }
                graphics = g;
                levelScreen = this;
                FrameSheet hudIcon = ImageCache.getImage(6076);
                FrameSheet hudBar = ImageCache.getImage(6032);
                FrameSheet hudLabel = ImageCache.getImage(6037);
                // Placement of the health bar and progress number per level type; type 1 shows no
                // progress number.
                switch (levelScreen.levelType) {
                    case 1: {
                        levelScreen.drawHud(graphics, 12, 6, hudBar, hudLabel, hudIcon);
                        break;
                    }
                    case 3: {
                        levelScreen.drawHud(graphics, 12, 6, hudBar, hudLabel, hudIcon);
                        DrawUtil.drawNumber(levelScreen.progress, false, 2, graphics, Screen.screenWidth - 20, 1);
                        break;
                    }
                    case 2: {
                        levelScreen.drawHud(graphics, Screen.screenWidth - 70, 6, hudBar, hudLabel, hudIcon);
                        DrawUtil.drawNumber(levelScreen.progress, false, 0, graphics, 10, 1);
                        break;
                    }
                    case 4: {
                        levelScreen.drawHud(graphics, 12, 6, hudBar, hudLabel, hudIcon);
                        DrawUtil.drawNumber(levelScreen.progress, false, 2, graphics, Screen.screenWidth - 20, 1);
                    }
                }
                graphics = g;
                levelScreen = this;
                int shake = 0;
                // Effect 1 fills the screen red for one paint and then clears itself. Effect 2
                // draws the gained value shaken by shakeOffsets for eight paints and clears on the
                // ninth, which still draws the value unshaken.
                switch (levelScreen.effectType) {
                    case 1: {
                        if (levelScreen.effectTimer < 1) {
                            levelScreen.effectTimer = (byte)(levelScreen.effectTimer + 1);
                            graphics.setColor(0xFF0000);
                            graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                            graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                            break;
                        }
                        levelScreen.setEffect((byte)0);
                        break;
                    }
                    case 2: {
                        if (levelScreen.effectTimer < shakeOffsets.length) {
                            shake = shakeOffsets[levelScreen.effectTimer++];
                        } else {
                            levelScreen.setEffect((byte)0);
                        }
                        FrameSheet digits = ImageCache.getImage(6055);
                        DrawUtil.drawNumberWithSprite(levelScreen.effectValue, 0, digits, graphics, levelScreen.effectX, levelScreen.effectY + shake);
                    }
                }
                break;
            }
            case 3: {
                int lineCount;
                graphics = g;
                levelScreen = this;
                graphics.setColor(12368272);
                // The result box is 140 wide and centred horizontally; its text wraps at 120
                // pixels, leaving a 10-pixel margin on each side.
                if (levelScreen.levelWon) {
                    lineCount = DrawUtil.countLines(levelScreen.winText, 120);
                    int boxY = (Screen.screenHeight - 20 - lineCount * Screen.lineHeight) / 2;
                    DrawUtil.drawButtonFrame(graphics, (Screen.screenWidth - 140) / 2, boxY, 140, lineCount * Screen.lineHeight + 20, 1);
                    DrawUtil.drawTabFrame(graphics, (Screen.screenWidth - 140) / 2, boxY, 140, lineCount * Screen.lineHeight + 20, 0);
                    DrawUtil.drawWrappedText(levelScreen.winText, 120, 0, lineCount, graphics, (Screen.screenWidth - 140) / 2 + 10, boxY + 5, Screen.textShadow);
                    break;
                }
                lineCount = DrawUtil.countLines(levelScreen.loseText, 120);
                int boxY = (Screen.screenHeight - 20 - lineCount * Screen.lineHeight) / 2;
                DrawUtil.drawButtonFrame(graphics, (Screen.screenWidth - 140) / 2, boxY, 140, lineCount * Screen.lineHeight + 20, 1);
                DrawUtil.drawTabFrame(graphics, (Screen.screenWidth - 140) / 2, boxY, 140, lineCount * Screen.lineHeight + 20, 0);
                DrawUtil.drawWrappedText(levelScreen.loseText, 120, 0, lineCount, graphics, (Screen.screenWidth - 140) / 2 + 10, boxY + 5, Screen.textShadow);
            }
        }
    }

    /**
     * Reads the optional tile map and resolves the sprite sheets and player animation table. It
     * must run after the level file is read, since it uses mapName, levelId, playerSpriteId and
     * levelType.
     */
    private void loadMap() {
        DataInputStream dataInputStream;
        if (this.mapName != null) {
            // The map name is parsed as a number, so a name with leading zeros such as 007 opens
            // 7.map.
            StoreUtil.openResource("/mapdata/", Integer.parseInt(this.mapName) + ".map");
            dataInputStream = StoreUtil.input;
            try {
                // The map holds width and height as ints, one skipped byte, then width times
                // height tile bytes; a successful read marks the map for drawing on the next
                // paint.
                this.mapWidth = dataInputStream.readInt();
                this.mapHeight = dataInputStream.readInt();
                dataInputStream.readByte();
                this.mapData = new byte[this.mapWidth * this.mapHeight];
                dataInputStream.readFully(this.mapData, 0, this.mapWidth * this.mapHeight);
                this.mapDirty = true;
            }
            catch (Exception exception) {
                // empty catch block
            }
            StoreUtil.closeInput();
        }
        this.spriteSheet = ImageCache.getImage(this.levelId);
        if (this.hasPlayer) {
            this.playerSheet = ImageCache.getImage(this.playerSpriteId);
            // Type 1 uses two frames, idle at index 0 and jumping at index 1; types 2 and 3 cycle
            // four or five walking frames. Sheets with three columns use different frame numbers.
            switch (this.levelType) {
                case 1: {
                    this.playerFrames = this.playerSheet.getColumns() == 3 ? new byte[]{4, 5} : new byte[]{2, 3};
                    this.animLength = 2;
                    break;
                }
                case 2: 
                case 3: {
                    if (this.playerSheet.getColumns() == 3) {
                        this.playerFrames = new byte[]{1, 2, 1, 2, 0};
                        this.animLength = 5;
                        break;
                    }
                    this.playerFrames = new byte[]{0, 1, 0, 1};
                    this.animLength = 4;
                }
            }
        }
    }

    /**
     * Restores play state for a fresh attempt without rereading files. Progress goes to zero,
     * health to full, the slot array is emptied, the player returns to its start, counters clear
     * and the state returns to the title. Type 1 starts grounded, while types 2 and 3 start
     * standing in state 2.
     */
    private void resetLevel() {
        this.progress = 0;
        this.health = (short)this.maxHealth;
        this.slots = new short[this.maxActive * 3];
        if (this.hasPlayer) {
            this.playerX = this.startX;
            this.playerY = this.startY;
            this.animFrame = 0;
            switch (this.levelType) {
                case 1: {
                    this.velocityY = 0;
                    this.jumpState = 0;
                    break;
                }
                case 2: 
                case 3: {
                    this.jumpState = 2;
                }
            }
        }
        this.frameCount = 0;
        this.state = 0;
        this.nextSpawnIndex = 0;
        this.activeCount = 0;
        // Spawn pacing restarts from the loaded initial interval.
        if (this.levelType == 4) {
            this.spawnInterval = this.initialSpawnInterval;
            this.spawnTimer = 0;
            this.stepTimer = 0;
        }
    }

    // each entry is stored as seven consecutive ints
    private int getEntryValue(int index, int field) {
        // There is no range check: a field above 6 reads the next entry's data, and an index past
        // entryCount throws ArrayIndexOutOfBoundsException.
        return this.entries[index * 7 + field];
    }

    /**
     * Draws the icon, bar frame and label at fixed offsets around x, then fills three one-pixel
     * rows in proportion to health.
     */
    private void drawHud(Graphics graphics, int x, int y, FrameSheet bar, FrameSheet label, FrameSheet icon) {
        icon.draw(graphics, x - 12, 0);
        bar.drawGlyph(graphics, 0, x, 6);
        label.drawGlyph(graphics, 0, x - 8, 5);
        int topColor;
        int middleColor;
        int bottomColor;
        // At health 1 or less the bar turns one flat colour on every eighth frameCount, which
        // makes it blink.
        if (this.health <= 1 && this.frameCount % 8 == 0) {
            topColor = 16170510;
            middleColor = 16170510;
            bottomColor = 16170510;
        } else {
            topColor = 15215383;
            middleColor = 10691858;
            bottomColor = 6233106;
        }
        int barWidth = bar.getCellWidth() - 4;
        // Integer scaling: a 54-wide bar cell leaves 50 pixels, and health 3 of 5 fills 30. A
        // maxHealth of zero throws here; negative health gives a negative width, which fillRect
        // draws as nothing.
        int fillWidth = barWidth * this.health / this.maxHealth;
        graphics.setColor(topColor);
        graphics.fillRect(x + 1, 7, fillWidth, 1);
        graphics.setColor(middleColor);
        graphics.fillRect(x + 1, 8, fillWidth, 1);
        graphics.setColor(bottomColor);
        graphics.fillRect(x + 1, 9, fillWidth, 1);
    }

    /**
     * Starts the given effect from its first frame; type 0 turns effects off.
     */
    private void setEffect(byte type) {
        this.effectType = type;
        this.effectTimer = (byte)0;
    }
}
